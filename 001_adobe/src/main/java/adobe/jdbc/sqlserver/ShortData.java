/*
 * Reads a two-byte little-endian integer of element type 57 with no length prefix and no null
 * state. The number is stored in the inherited integer value and narrowed back to short by
 * getShort.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class ShortData extends BaseIntegerData implements RowValueWriter {

    public ShortData(BaseConnection bc) {
        super(bc, 57);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            value = tdsTokenReader.tdsReader.readShortLittleEndian();
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Skipping two bytes matches the width that writeHeader reads.
            tdsTokenReader.tdsReader.skipBytes(2);
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeLength(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        // The length is ignored because the width is always two bytes.
        writeHeader(tdsTokenReader);
    }

    @Override
    public short getShort(ExceptionGenerator exFactory) throws SQLException {
        // Narrowing cast of a value that came from readShortLittleEndian or readShort.
        return (short) value;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        value = readShort(bytes);
    }
}
