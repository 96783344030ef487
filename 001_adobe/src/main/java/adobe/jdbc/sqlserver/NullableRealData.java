/*
 * Reads a float that may be null, using a one-byte length prefix. A zero prefix means null and
 * resets value to 0; any other prefix is followed by a float read from the stream. writeBytes
 * applies the same null rule using the array's length.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseRealData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class NullableRealData extends BaseRealData implements RowValueWriter {

    public NullableRealData(BaseConnection bc) {
        super(bc, 62);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            if (tdsTokenReader.tdsReader.readUnsignedByte() == 0) {
                isNull = true;
                // Zeroing value keeps a float left over from an earlier read out of the null
                // state.
                value = 0;
            } else {
                isNull = false;
                // The prefix is not used to size this read; readFloat consumes its own width.
                value = tdsTokenReader.tdsReader.readFloat();
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeLength(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        // Only prefixed reads are supported here, so this call always fails with SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            TdsPacketReader rdr = tdsTokenReader.tdsReader;
            short len = rdr.readUnsignedByte();
            if (len != 0) {
                // Skips as many bytes as the prefix gives, so a null value consumes only the
                // prefix byte.
                rdr.skipBytes(len);
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        if (null == bytes || bytes.length == 0) {
            isNull = true;
            value = 0;
        } else {
            isNull = false;
            value = Float.intBitsToFloat(readInt(bytes));
        }
    }
}
