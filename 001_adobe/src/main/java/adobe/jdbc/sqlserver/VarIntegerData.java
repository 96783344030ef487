/*
 * Reads a nullable integer whose one-byte length prefix picks the encoding. Zero means null, one
 * means an unsigned byte, and any other length means a little-endian short. writeBytes applies the
 * same rule using the array's length, and writeEnd skips a value by its prefix.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class VarIntegerData extends BaseIntegerData implements RowValueWriter {

    public VarIntegerData(BaseConnection bc) {
        super(bc, 58);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            TdsPacketReader r = tdsTokenReader.tdsReader;
            short len = r.readUnsignedByte();
            if (len == 0) {
                isNull = true;
                // Zeroing value keeps a number left over from an earlier read out of the null
                // state.
                value = 0;
            } else {
                isNull = false;
                if (len == 1) {
                    // For example, prefix 1 followed by byte 0xFF yields 255, because the byte is
                    // read unsigned.
                    value = r.readUnsignedByte();
                } else {
                    // Two bytes are read for any prefix other than 0 or 1.
                    value = r.readShortLittleEndian();
                }
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            TdsPacketReader rdr = tdsTokenReader.tdsReader;
            short len = rdr.readUnsignedByte();
            if (len != 0) {
                // Skips the payload width given by the prefix, so a null value consumes only the
                // prefix byte.
                rdr.skipBytes(len);
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeLength(TdsTokenReader writeLength, int length) throws SQLException {
        // Only prefixed reads are supported here, so this call always fails with SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // The array length plays the role of the prefix. Null or empty input is SQL null, one byte
        // goes through readUByte, and longer input goes through readShort.
        int len = (null == bytes ? 0 : bytes.length);
        if (len == 0) {
            isNull = true;
            value = 0;
        } else {
            isNull = false;
            if (len == 1) {
                value = readUByte(bytes);
            } else {
                value = readShort(bytes);
            }
        }
    }

}
