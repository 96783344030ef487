package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseVariantData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.sqlserverutil.DataBuffer;
/**
 * image column value: a one-byte text pointer length (0 means null), the pointer, an 8-byte
 * timestamp and a four-byte length precede the bytes. They are copied into a DataBuffer that is
 * kept between rows.
 */
public class ImageData
    extends BaseVariantData
    implements RowValueWriter, RowValueProvider {

    public ImageData (BaseConnection conn) {
        super(conn, 75);
    }

    @Override
    public void writeHeader (TdsTokenReader reader) throws SQLException {

        try {
            TdsPacketReader pr = reader.tdsReader;

        // Drop a handed-out buffer that cannot be reused
        if (this.bufferShared && buffer != null && !buffer.reusable)
            buffer = null;

        // Cleared so the buffer counts as not handed out until a value is exposed again.
        this.bufferShared = false;
        
        // A text pointer length of zero marks a null value. Nothing more is read for it.
        short propBytes = pr.readUnsignedByte();
        if (propBytes == 0) {
            isNull = true;
        }
        else {
            isNull = false;
            // skip the text pointer and the 8-byte timestamp
            pr.skipBytes(8 + propBytes);
            // Value length in bytes. With a 16-byte pointer, 24 bytes are skipped before it.
            int l = pr.readIntLittleEndian();
            if (buffer == null) {
                // A bufferSize of -1 means unset, and a 2048-byte buffer is used then.
                int t = (maxLength == -1)? 2048: maxLength;
                buffer = new DataBuffer(t);
            }
            else {
                buffer.reset(2);
            }
            buffer.readFrom(0L, pr, l);
        }
        } catch (BufferException e) {
            // BufferException surfaces as SQLException through the connection's exception wrapper.
            throw connection.getExceptions().translateException(e);
        }
    }

    @Override
    public void writeEnd (TdsTokenReader reader) throws SQLException {
        // Skips the value without storing it.

        try {

            TdsPacketReader pr = reader.tdsReader;

        // Must consume exactly the bytes that writeHeader reads, so that the reader stays aligned
        // on the next column.
        short propBytes = pr.readUnsignedByte();
        if (propBytes != 0) {
            // skip the text pointer and the 8-byte timestamp
            pr.skipBytes(8 + propBytes);
            int l = pr.readIntLittleEndian();
            pr.skipBytes(l);
        }
        } catch (BufferException e) {
            throw connection.getExceptions().translateException(e);
        }
    }

    @Override
    public void writeLength (TdsTokenReader r, int byteLength)
        throws SQLException {
        // This class reads its own length inside writeHeader, so the length-first path never
        // applies.
        throw new SQLException("It is a development-time error to call " +
            "'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public BaseData getColumnValue (TdsTokenReader reader, int dataType)
        throws SQLException {
        // Type 19 keeps the value in this object's buffer. Any other type returns a new data
        // object.
        if (dataType == 19) {
            writeHeader(reader);
            return this;
        }

        try {

            TdsPacketReader pr = reader.tdsReader;
        BaseData data =
            BaseData.forConnection(connection);

        short propBytes = pr.readUnsignedByte();
        if (propBytes == 0) {
            data.setNull();
        }
        else {
            // skip the text pointer and the 8-byte timestamp
            pr.skipBytes(8 + propBytes);
            // The value is not copied here; the stream reads that many bytes from the packet
            // reader.
            data.setInputStream(pr.openInputStream(
                pr.readIntLittleEndian(), false));
        }

        return data;

        } catch (BufferException e) {
            throw connection.getExceptions().translateException(e);
        }
    }

    @Override
    public void writeBytes (TdsTokenReader r, byte[] b) throws SQLException {
        // Raw byte access is not supported for image values.
        throw StreamedData.unsupported(r);
    }

    @Override
    public BaseData getColumnBytes (TdsTokenReader r, byte[] b) throws SQLException {
        throw StreamedData.unsupported(r);
    }
}
