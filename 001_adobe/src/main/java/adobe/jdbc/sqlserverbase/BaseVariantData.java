package adobe.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.SQLException;

import adobe.sqlserverutil.DataBuffer;

/**
 * Long binary value (image, varbinary(max)) collected into a DataBuffer that is kept between
 * rows. Once a stream over the buffer is handed out, bufferShared is set and the next read
 * starts a new buffer unless the old one is reusable.
 */
public class BaseVariantData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected DataBuffer buffer;

    /**
     * True while a stream over buffer may still be read by the caller.
     */
    protected boolean bufferShared;

    /**
     * Starting size of the buffer; -1 means unknown.
     */
    protected int maxLength = -1;

    public BaseVariantData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    public boolean isLongValue()
    {
        return true;
    }

    @Override
    public void release()
    {
        buffer = null;
        bufferShared = false;
    }

    @Override
    public BaseData copyData() throws SQLException
    {
        // The copy keeps reading the current buffer, so this value must not refill it: the next
        // read starts a new buffer.
        bufferShared = true;
        if (buffer != null)
            buffer.reusable = false;
        return super.copyData();
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionGenerator errors, boolean forceNew)
        throws SQLException
    {
        if (isNull)
            return null;
        if (params != null || buffer == null)
            return super.getBinaryStream(maxLength, conn, errors, forceNew);
        try
        {
            bufferShared = true;
            InputStream in = buffer.getStream();
            if (maxLength != -1)
            {
                byte[] b = new byte[maxLength];
                int n = in.readNBytes(b, 0, maxLength);
                in = new java.io.ByteArrayInputStream(b, 0, n);
            }
            return in;
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public byte[] getBytes() throws SQLException
    {
        if (isNull)
            return null;
        if (params != null || buffer == null)
            return super.getBytes();
        return readAll(getBinaryStream(-1, connection, null, false));
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        if (params != null)
            return super.getObject();
        return getBytes();
    }

    @Override
    public String getString() throws SQLException
    {
        byte[] b = getBytes();
        return (b == null) ? null : toHex(b);
    }

    /**
     * The length code of a parameter from its type name, for catalog rows: the (max) forms give
     * -1 (varchar), -16 (nvarchar) and -4 (varbinary), xml gives the connection's xml type, and
     * other types keep the server's sqlType. ColumnTypeAccessor reports it as the row's DATA_TYPE.
     */
    public static short getMaxLength(short sqlType, String typeName, adobe.jdbc.sqlserver.SQLServerImplConnection connection)
    {
        String name = (typeName == null) ? "" : typeName.trim().toLowerCase();
        if (name.equals("varchar(max)"))
            return -1;
        if (name.equals("nvarchar(max)"))
            return connection.connection.useUnboundedNVarcharLength() ? (short) -1 : (short) -16;
        if (name.equals("varbinary(max)"))
            return -4;
        if (name.equals("xml"))
            return connection.xmlSqlType;
        return sqlType;
    }
}
