/*
 * Reads a non-null float of element type 61 as four bytes with no length prefix, either from the
 * packet stream or from a byte array. getFloat returns the stored value directly.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseRealData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class RealData extends BaseRealData implements RowValueWriter {

    public RealData(BaseConnection bc) {
        super(bc, 61);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // No prefix is read, which matches the fixed four-byte skip in writeEnd.
            value = tdsTokenReader.tdsReader.readFloat();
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
        // The length argument is ignored because the width is fixed.
        writeHeader(tdsTokenReader);
    }

    @Override
    public float getFloat(ExceptionGenerator exFactory) throws SQLException {
        return value;
    }

    @Override
    public boolean isNull() {
        // writeHeader reads no null marker, so the value is never null.
        return false;
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // The input holds the raw IEEE 754 bit pattern, which readInt turns into an int.
        value = Float.intBitsToFloat(readInt(bytes));
    }
}
