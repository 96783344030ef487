/*
 * Provides the two read paths StreamedData uses for unicode text. readDataBlock decodes the value
 * fully into the inherited buffer, while readInto gives a target BaseData a lazy reader instead.
 * Both take bytes either from an already-read peek buffer or straight from the packet stream, as
 * usePeekBuf selects.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Character value streamed into the inherited buffer through the connection codec. A length of -1
 * marks null.
 */
public class StreamedCharData extends StreamedData {

    public StreamedCharData(BaseConnection bc, int elementType) {
        super(bc, elementType);
    }

    @Override
    protected void readDataBlock(TdsTokenReader tdsTokReader, byte[] peekBuf, boolean usePeekBuf) throws SQLException {
        try {
            reset();

            // readLength returns -1 for null. Any other value is a byte count, narrowed to int
            // when the stream is opened.
            long len = readLength(tdsTokReader, peekBuf, usePeekBuf);

            if (len == -1L) {
                isNull = true;
            } else {
                isNull = false;
                
                ensureBuffer();
                
                // When usePeekBuf is set, the whole peek buffer is decoded and len does not bound
                // it.
                InputStream is = usePeekBuf ? new ByteArrayInputStream(peekBuf) : tdsTokReader.tdsReader.openInputStream((int) len, true);
                
                // Set up the input stream buffer as the next data source.
                Reader rdr = tdsTokReader.conn.unicodeCodec.openReader(is);
                buffer.append(rdr);
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }

    }

    @Override
    protected void readInto(TdsTokenReader tdsTokReader, byte[] peekBuf, boolean usePeekBuf, BaseData dt, long len)
            throws BufferException, SQLException {
        if (len == -1L) {
            dt.setNull();
        } else {
            if (usePeekBuf) {
                ByteArrayInputStream is = new ByteArrayInputStream(peekBuf);
                dt.setReader(tdsTokReader.conn.unicodeCodec.openReader(is));
            } else {
                TdsPacketReader rdr = tdsTokReader.tdsReader;
                // The codec must be set on the packet reader before openReader, so the reader
                // decodes with the unicode codec.
                rdr.codec = tdsTokReader.conn.unicodeCodec;
                dt.setReader(rdr.openReader((int) len, true));
            }
        }
    }

}
