/*
 * Reads a long character value from a TDS response and turns its bytes into characters with the
 * codec given at construction. readDataBlock fills this object's own character buffer, using the
 * chunked path when the codec's mode is 1 and a single reader over the whole value otherwise;
 * readInto instead gives a reader to another data object. In both, a length of -1 marks NULL. The
 * base class reaches these through writeHeader, writeBytes, getColumnValue and getColumnBytes.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.CodecState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class CodecStreamedData extends StreamedData
{
    final Codec codec;
    
    public CodecStreamedData(BaseConnection context, Codec codec)
    {
        super(context, 76);
        this.codec = codec;
    }
    
    @Override
    public boolean isLongValue()
    {
        return true;
    }

    @Override
    protected void readDataBlock(TdsTokenReader tdsReader, byte[] dataBytes, boolean bytesFormat) throws SQLException
    {
        try
        {
            getDisplayWidth();

            // When bytesFormat is true no length is read: a null dataBytes yields -1 and any array
            // yields 0. Otherwise an 8-byte length comes from the packet stream.
            long totalDataLength = readLength(tdsReader, dataBytes, bytesFormat);

            if (totalDataLength == -1L)
            {
                this.isNull = true;
                return;
            }
            
            this.isNull = false;
            // Allocates the sink on first use, sized to maxLength or to 2048 when maxLength is -1,
            // and resets it on later rows so earlier characters are dropped.
            ensureBuffer();
            
            // codec mode 1 is decoded chunk by chunk
            boolean processChunks = codec.getMode() == 1;
            if (processChunks )
            {
                if (bytesFormat)
                {
                    readCharChunks(tdsReader, dataBytes);
                }
                else
                {
                    readChunks(tdsReader);
                }
            }
            else
            {
                readStream(tdsReader.tdsReader, dataBytes, bytesFormat, totalDataLength);
            }
            return;
        }
        catch (BufferException e)
        {
            throw connection.getExceptions().translateException(e);
        }
    }
    
    private final void readStream(TdsPacketReader packetReader, byte[] dataBytes, boolean isBytesFormat, long totalDataLength)
            throws BufferException, SQLException
    {
        InputStream stream;
        
        if (isBytesFormat)
        {
            stream = new ByteArrayInputStream(dataBytes);
        }
        else
        {
            stream = packetReader.openInputStream((int) totalDataLength, true);
        }
        
        Reader reader = codec.openReader(stream);
        buffer.append(reader);
    }
    
    private final void readChunks(TdsTokenReader tds) throws SQLException, BufferException
    {
        byte[] in = tds.conn.getScratchBuffer(16 * 1024);

        TdsPacketReader packet = tds.tdsReader;
        // Each chunk starts with a little-endian int length, and a zero length ends the value, the
        // same layout skipRemaining walks; lengths 5, 3, 0 give two appends and then stop.
        int chunkSize = packet.readIntLittleEndian();
        
        while (chunkSize != 0)
        {
            buffer.appendFromPacket(packet, codec, chunkSize, in);
            chunkSize = packet.readIntLittleEndian();
        }
    }

    private final void readCharChunks(TdsTokenReader tds, byte[] dataBytes) throws SQLException, BufferException
    {
        // get scratch array for conversion
        char[] out = tds.conn.allocateChars(16 * 1024); 

        // get state for chunking
        CodecState state = codec.getCachedState();

        // the amount of data read so far
        int readSoFar  = 0; 
        // the amount of data left to be read 
        int remaining  = dataBytes.length;
        // Input is cut into 16 KB slices: 40000 bytes gives slices of 16384, 16384 and 7232, with
        // remaining going to 23616, then 7232, then below zero, which ends the loop.
        int inputSize  = 16 * 1024;

        do
        {
            // the amount of data to read
            int len = Math.min(inputSize, remaining);

            // decode the data
            len = state.decode(dataBytes, readSoFar, len, out, 0, len, false);

            buffer.appendChars(out, 0, len);
            
            readSoFar += inputSize;
            remaining -= inputSize;
        }
        while (remaining > 0);

        // Every slice above is decoded with the last argument false; this one empty call with it
        // true ends the sequence on the cached state.
        state.decode(null, 0, 0, null, 0, 0, true);
    }

    @Override
    protected void readInto(TdsTokenReader tdsReader, byte[] dataBytes, boolean bytesFormat, BaseData column, long totalDataLength)
            throws BufferException, SQLException
    {
        // Uses the same NULL marker as readLength: the target is set to null and no reader is
        // opened.
        if (totalDataLength == -1L)
        {
            column.setNull();
            return;
        }

        if (bytesFormat)
        {
            ByteArrayInputStream inp = new ByteArrayInputStream(dataBytes);
            column.setReader(codec.openReader(inp));
        }
        else
        {
            TdsPacketReader packet = tdsReader.tdsReader;

            // The codec is swapped in only around openReader, then reset to the connection's
            // codec.
            packet.codec = codec;
            column.setReader(packet.openReader((int) totalDataLength, true));
            packet.codec = tdsReader.conn.unicodeCodec;
        }
    }
}
