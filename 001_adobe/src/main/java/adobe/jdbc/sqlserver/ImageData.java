package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseVariantData;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.DataBuffer;

import java.sql.SQLException;

/**
 * sql_variant column value. The value bytes are copied into a DataBuffer that is kept between
 * rows.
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
        if (this.bufferExposed && buffer != null && !buffer.reusable)
            buffer = null;

        // Cleared so the buffer counts as not handed out until a value is exposed again.
        this.bufferExposed = false;
        
        // A property byte count of zero marks a null variant. Nothing more is read for it.
        short propBytes = pr.readUnsignedByte();
        if (propBytes == 0) {
            isNull = true;
        }
        else {
            isNull = false;
            // skip the 8 fixed bytes and the property bytes
            pr.skipBytes(8 + propBytes);
            // Value length in bytes. With propBytes of 2, 10 bytes are skipped before it.
            int l = pr.readIntLittleEndian();
            if (buffer == null) {
                // A bufferSize of -1 means unset, and a 2048-byte buffer is used then.
                int t = (bufferSize == -1)? 2048: bufferSize;
                buffer = new DataBuffer(t);
            }
            else {
                buffer.reset(2);
            }
            buffer.read(0L, pr, l);
        }
        } catch (BufferException e) {
            // BufferException surfaces as SQLException through the connection's exception wrapper.
            throw connection.getExceptions().wrap(e);
        }
    }

    @Override
    public void writeEnd (TdsTokenReader reader) throws SQLException {
        // Skips the variant value without storing it.

        try {

            TdsPacketReader pr = reader.tdsReader;

        // Must consume exactly the bytes that writeHeader reads, so that the reader stays aligned
        // on the next column.
        short propBytes = pr.readUnsignedByte();
        if (propBytes != 0) {
            // skip the 8 fixed bytes and the property bytes
            pr.skipBytes(8 + propBytes);
            int l = pr.readIntLittleEndian();
            pr.skipBytes(l);
        }
        } catch (BufferException e) {
            throw connection.getExceptions().wrap(e);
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
            connection.dataFactory.createData();

        short propBytes = pr.readUnsignedByte();
        if (propBytes == 0) {
            data.setNull();
        }
        else {
            // skip the 8 fixed bytes and the property bytes
            pr.skipBytes(8 + propBytes);
            // The value is not copied here; the stream reads that many bytes from the packet
            // reader.
            data.setInputStream(pr.openInputStream(
                pr.readIntLittleEndian(), false));
        }

        return data;

        } catch (BufferException e) {
            throw connection.getExceptions().wrap(e);
        }
    }

    @Override
    public void writeBytes (TdsTokenReader r, byte[] b) throws SQLException {
        // Raw byte access is not supported for variants.
        throw StreamedData.unsupported(r);
    }

    @Override
    public BaseData getColumnBytes (TdsTokenReader r, byte[] b) throws SQLException {
        throw StreamedData.unsupported(r);
    }
}
