/*
 * Holds a nullable value of element type 66 as raw bytes behind a one-byte length prefix, where
 * zero means null. The bytes go into the inherited data array, and dataLength records their count.
 * copyData duplicates the bytes and the null flag, and writeBytes loads the value from an array.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class VarMoneyData extends SmallMoneyData implements RowValueWriter {

    public VarMoneyData(BaseConnection bc) {
        super(bc, 66);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        TdsPacketReader tdsReader = tdsTokenReader.tdsReader;
        int len = 0;
        try {
            len = tdsReader.readUnsignedByte();
            if (len != 0) {
                // Reads exactly the prefixed number of bytes. For example, a prefix of 8 reads
                // eight bytes and sets dataLength to 8.
                tdsReader.read2(data, 0, len);
                dataLength = len;
                isNull = false;
            } else {
                isNull = true;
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
                // Skipping by the prefix keeps the reader aligned whether or not the value was
                // null.
                rdr.skipBytes(len);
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
    public BaseData copyData() throws SQLException {
        VarMoneyData vmd = new VarMoneyData(connection);

        // A null source copies only the flag, because its bytes carry no value.
        if (isNull) {
            vmd.isNull = true;
        } else {
            vmd.isNull = false;
            vmd.dataLength = dataLength;
            System.arraycopy(data, 0, vmd.data, 0, dataLength);
        }

        return vmd;
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        int len = (null == bytes ? 0 : bytes.length);
        if (len == 0) {
            isNull = true;
        } else {
            // Non-empty input always takes bytes 4 through 7 and sets dataLength to 4. The array
            // therefore needs at least eight bytes, or arraycopy throws.
            System.arraycopy(bytes, 4, this.data, 0, 4);
            dataLength = 4;
            isNull = false;
        }
    }
}
