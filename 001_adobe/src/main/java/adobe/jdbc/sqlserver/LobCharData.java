/*
 * Decodes a character value that starts with a text-pointer prefix: a one-byte pointer length
 * (zero means null), the pointer, eight more bytes, then a four-byte little-endian byte count and
 * the data. writeHeader decodes the whole value into the inherited CharSink buffer through the
 * column's codec. getColumnValue instead returns a fresh BaseData wrapping a lazy reader over the
 * packet stream, unless it is asked to materialize. writeEnd skips the value without decoding it.
 * All three read the same prefix from the stream, so only one of them should consume a given
 * value.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.CodecState;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import adobe.sqlserverutil.CharSink;
public class LobCharData extends StreamedData {

    /**
     * Codec for this column's bytes. getColumnValue installs it on the packet reader only for the
     * moment the reader is opened.
     */
    final Codec converter;

    public LobCharData(BaseConnection conn, Codec converter) {
        super(conn, 73);
        this.converter = converter;
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokReader) throws SQLException {
        try {
            TdsPacketReader tdsReader = tdsTokReader.tdsReader;
            // Called before any read, so each value starts from reset state.
            reset();

            int ptrLen = tdsReader.readUnsignedByte();
            if (ptrLen == 0) {
                isNull = true;
            } else {
                isNull = false;

                // skip the text pointer and the 8 bytes following it
                tdsReader.skipBytes(ptrLen + 8);
                int len = tdsReader.readIntLittleEndian();
                
                // The sink is created once and reused for later values. Its capacity comes from
                // maxLength, or is 2048 when maxLength is -1.
                if ( buffer == null ) {
                    int cap = (maxLength == -1) ? 2048 : maxLength;
                    buffer = new CharSink(cap, connection.getExceptions());
                } else {
                    buffer.reset();
                }

                bufferReady = true;

                boolean stateful = converter.isStateful();
                // Single-byte and stateful codecs decode straight from the packet through
                // appendFromPacket. Other codecs take the stream loop below.
                boolean charCompatible = (converter.bytesPerChar() == 1) || stateful;
                
                if ( charCompatible ) {
                    byte[] buf = tdsTokReader.conn.getScratchBuffer(16384);
                    buffer.appendFromPacket(tdsReader, converter, len, buf);
                } else {
                    InputStream is = tdsReader.openInputStream(len, false);
                    CodecState state = converter.getCachedState();
                    byte[] inputBuf = tdsTokReader.conn.getScratchBuffer(16384);
                    char[] cbuf = tdsTokReader.conn.allocateChars(16384);

                    try {
                        // Reads up to 16384 bytes per pass and decodes them into a 16384-char
                        // buffer, appending each chunk. The loop ends when the stream returns -1.
                        int read = is.read(inputBuf, 0, 16384);
                        while (read != -1) {
                            int charsRead = state.decode(inputBuf, 0, read, cbuf, 0, 16384, false);
                            buffer.appendChars(cbuf, 0, charsRead);
                            read = is.read(inputBuf, 0, 16384);
                        }
                        
                        // The final call passes the end flag with empty input and output, so the
                        // codec state can finish the input.
                        state.decode(null, 0, 0, null, 0, 0, true);
                        
                    } catch (IOException ioex) {
                        throw connection.getExceptions().translateException(ioex);
                    }
                }

            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public BaseData getColumnValue(TdsTokenReader tdsTokReader, int ignore) throws SQLException {
        // A value of 20 materializes the column into this object through writeHeader. Any other
        // value returns a separate BaseData backed by a stream reader.
        if (ignore == 20) {
            writeHeader(tdsTokReader);
            return this;
        }

        try {
            TdsPacketReader tdsReader = tdsTokReader.tdsReader;
            BaseData retValue = BaseData.forConnection(connection);

            int ptrLen = tdsReader.readUnsignedByte();
            if (ptrLen == 0) {
                retValue.setNull();
            } else {
                tdsReader.skipBytes(ptrLen + 8);
                int len = tdsReader.readIntLittleEndian();
                // Set up the input stream buffer as the next data source.
                tdsReader.codec = converter;
                retValue.setReader(tdsReader.openReader(len, false));
                // Restores the connection's unicode codec right after openReader, so later reads
                // are not decoded with this column's codec.
                tdsReader.codec = tdsTokReader.conn.unicodeCodec;
            }

            return retValue;
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            TdsPacketReader rdr = tdsTokenReader.tdsReader;

            int ptrLen = rdr.readUnsignedByte();
            if (ptrLen != 0) {
                rdr.skipBytes(ptrLen + 8);
                int len = rdr.readIntLittleEndian();
                // Skips the data bytes as well, which leaves the reader at the next column.
                rdr.skipBytes(len);
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

}
