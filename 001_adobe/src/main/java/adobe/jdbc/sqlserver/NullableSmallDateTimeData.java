/*
 * Holds an element type 165 value as raw bytes behind a one-byte length prefix, where zero means
 * null. The bytes are copied into the inherited data array, and dataLength records how many there
 * are. copyData and writeBytes follow the same null rule, and writeLength always throws.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class NullableSmallDateTimeData extends SmallDateTimeData implements RowValueWriter {

    public NullableSmallDateTimeData(BaseConnection bc) {
        super(bc, 165);
    }

    @Override
    public void writeHeader(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            TdsPacketReader tdsReader = tdsTokenReader.tdsReader;
            short len = tdsReader.readUnsignedByte();
            if (len != 0) {
                // Reads exactly len bytes so the reader stays aligned. For example, a prefix of 4
                // fills data[0..3] and sets dataLength to 4.
                tdsReader.read2(data, 0, len);
                dataLength = len;
                isNull = false;
            } else {
                // On null, data and dataLength keep their earlier contents, so isNull is the only
                // signal.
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
                rdr.skipBytes(len);
            }
        } catch (BufferException ex) {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public BaseData copyData() throws SQLException {
        NullableSmallDateTimeData vbd = new NullableSmallDateTimeData(connection);

        // A null source copies only the flag, because its bytes carry no value.
        if (isNull) {
            vbd.isNull = true;
        } else {
            vbd.isNull = false;
            vbd.dataLength = dataLength;
            System.arraycopy(data, 0, vbd.data, 0, dataLength);
        }

        return vbd;
    }

    @Override
    public void writeLength(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void writeBytes(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // Null and empty arrays both count as SQL null. Otherwise the whole array is copied, so it
        // must fit in data.
        int len = (null == bytes ? 0 : bytes.length);
        if (len == 0) {
            isNull = true;
        } else {
            System.arraycopy(bytes, 0, this.data, 0, len);
            dataLength = len;
            isNull = false;
        }
    }
}
