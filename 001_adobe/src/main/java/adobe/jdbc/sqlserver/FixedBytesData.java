/*
 * Holds a value of element type 153 as exactly four raw bytes in the inherited data array. The
 * bytes come either from the TDS packet stream or from a caller's byte array. Neither path ever
 * marks the value null, and copyData duplicates the bytes into a fresh instance.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseBytesData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class FixedBytesData extends SmallDateTimeData implements RowValueWriter {

    public FixedBytesData(BaseConnection bc) {
        super(bc, 153);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // No length prefix is read. The value always occupies four bytes, so dataLength is
            // forced to 4 and the null flag is cleared.
            tdsTokenReader.tdsReader.read2(data, 0, 4);
            dataLength = 4;
            isNull = false;
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Skipping four bytes mirrors the fixed read in writeHeader, so the reader lands on
            // the next column.
            tdsTokenReader.tdsReader.skipBytes(4);
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeLength(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        writeHeader(tdsTokenReader);
    }

    @Override
    public BaseData copyData() throws SQLException {
        BaseBytesData bd = new FixedBytesData(connection);
        bd.dataLength = dataLength;
        System.arraycopy(data, 0, bd.data, 0, dataLength);
        return bd;
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // Only the first four bytes of the array are copied, so the array needs at least four
        // bytes or arraycopy throws.
        System.arraycopy(bytes, 0, this.data, 0, 4);
        dataLength = 4;
        isNull = false;
    }
}
