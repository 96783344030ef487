/*
 * Reads a four-byte value of element type 65 into the inherited data buffer, with no length prefix
 * and no null state. copyData duplicates it into a fresh instance.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class IntData2 extends SmallMoneyData implements RowValueWriter {

    public IntData2(BaseConnection bc) {
        super(bc, 65);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Four bytes are read with no prefix, which matches the fixed four-byte skip in
            // writeEnd.
            tdsTokenReader.tdsReader.read2(data, 0, 4);
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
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
    public boolean isNull() {
        // writeHeader reads no null marker, so this value always reports non-null.
        return false;
    }

    @Override
    public BaseData copyData() throws SQLException {
        IntData2 id = new IntData2(connection);
        id.dataLength = dataLength;
        System.arraycopy(data, 0, id.data, 0, dataLength);
        return id;
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // Takes bytes 4 through 7 of the input, so the array needs at least eight bytes. For
        // example, an eight-byte input copies its second half into data[0..3].
        System.arraycopy(bytes, 4, this.data, 0, 4);
        dataLength = 4;
    }
}
