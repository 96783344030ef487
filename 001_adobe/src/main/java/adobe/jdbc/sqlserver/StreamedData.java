package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseStreamData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.sqlserverutil.CharSink;
/**
 * Base class for column data streamed from the server.
 */
public abstract class StreamedData extends BaseStreamData implements RowValueWriter, RowValueProvider
{
    public StreamedData(BaseConnection context, int type)
    {
        super(context, type);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsReader) throws SQLException
    {
        // No bytes are passed in, so the length and data are read from the packet.
        readDataBlock(tdsReader, null, false);
    }

    @Override
    public BaseData getColumnValue(TdsTokenReader tdsReader, int columnNum) throws SQLException
    {
        // column 20 is read into this object itself
        if (columnNum == 20)
        {
            writeHeader(tdsReader);
            return this;
        }
        else
        {
            return readData(tdsReader, null, false);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader r) throws SQLException
    {
        skipRemaining(r, connection);
    }

    /**
     * Skips the chunks of a non-NULL value up to the zero-length terminating chunk.
     * 
     * @param r
     *            the reader
     * @param context
     *            the connection
     * @throws SQLException
     *             if an error occurs
     */
    static void skipRemaining(TdsTokenReader r, BaseConnection context) throws SQLException
    {
        try
        {
            TdsPacketReader packetReader = r.tdsReader;
            // a length of -1 marks a NULL value
            if (packetReader.readLong() != -1L)
            {
                // Each chunk starts with a little-endian int length, and a zero length ends the
                // value.
                for (int bytesInSubblock = packetReader.readIntLittleEndian(); bytesInSubblock != 0;
                        bytesInSubblock = packetReader.readIntLittleEndian())
                {
                    packetReader.skipBytes(bytesInSubblock);
                }
            }
        }
        catch (BufferException e)
        {
            throw context.getExceptions().translateException(e);
        }
    }

    @Override
    public void writeLength(TdsTokenReader tdsReader, int length) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public void writeBytes(TdsTokenReader tdsReader, byte[] dataBytes) throws SQLException
    {
        readDataBlock(tdsReader, dataBytes, true);
    }

    @Override
    public BaseData getColumnBytes(TdsTokenReader tdsReader, byte[] dataBytes) throws SQLException
    {
        return readData(tdsReader, dataBytes, true);
    }

    protected void ensureBuffer()
    {
        if (buffer == null)
        {
            // A maxLength of -1 gives a starting size of 2048; an existing buffer is reset and
            // reused at its current size.
            int size = maxLength == -1 ? 2048 : maxLength;
            buffer = new CharSink(size, connection.getExceptions());
        }
        else
        {
            buffer.reset();
        }

        bufferReady = true;
    }

    /**
     * Read the stream from a TDS response into a new data object.
     * 
     * @param tdsReader
     *            the reader to stream from
     * @param dataBytes
     *            the data that has already been read for this column
     * @param dataReady
     *            whether the data that has already been read for this column is available
     * @throws SQLException
     *             if an error occurs
     */
    protected BaseData readData(TdsTokenReader tdsReader, byte[] dataBytes, boolean dataReady) throws SQLException
    {
        try
        {
            BaseData result = BaseData.forConnection(connection);

            // The target object is created first, then readLength reads or derives the total
            // length before readInto fills the target.
            readInto(tdsReader, dataBytes, dataReady, result, readLength(tdsReader, dataBytes, dataReady));
            return result;
        }
        catch (BufferException e)
        {
            throw connection.getExceptions().translateException(e);
        }
    }

    protected long readLength(TdsTokenReader tdsReader, byte[] dataBytes, boolean dataReady) throws SQLException, BufferException
    {
        long totalDataLength = 0;

        if (dataReady)
        {
            // When the bytes are already available, the result is only a marker: -1 for null bytes
            // and 0 otherwise, whatever the array's real length.
            totalDataLength = null == dataBytes ? -1L : 0L;
        }
        else
        {
            totalDataLength = tdsReader.tdsReader.readLong();
        }

        return totalDataLength;
    }

    protected void readDataBlock(TdsTokenReader tdsReader, byte[] dataBytes, boolean dataReady) throws SQLException
    {
        // These defaults fail with error 7046 unless a subclass overrides them.
        throw unsupported(tdsReader);
    }

    protected void readInto(TdsTokenReader tdsReader, byte[] dataBytes, boolean dataReady, BaseData target, long totalDataLength)
            throws BufferException, SQLException
    {
        throw unsupported(tdsReader);
    }

    static SQLException unsupported(TdsTokenReader tdsReader)
    {
        return tdsReader.conn.baseConnection.getExceptions().createException(7046);
    }
}
