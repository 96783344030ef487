package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.NumericValue;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * One parameter of a statement: its name and type and the value that holds it. An output value
 * read from the server (RETURNVALUE) is stored into the same value.
 */
public class ParameterInfo
{
    private static String footprint = "$Revision: #1 $";

    public String name;

    /**
     * java.sql.Types code of the parameter.
     */
    public int sqlType;

    /**
     * The TDS type the server declared for the parameter, sent in place of the one sqlType
     * gives; 0 for none.
     */
    public int tdsType;

    /**
     * What the server's description of the parameter carries beside its type.
     */
    public Object typeMetadata;

    private BaseData value;

    public ParameterInfo()
    {
    }

    public ParameterInfo(String name, int sqlType, BaseData value)
    {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public BaseData getValue()
    {
        return value;
    }

    public void setValue(BaseData value)
    {
        this.value = value;
    }

    /**
     * The value that an output value read from the server goes into.
     */
    public BaseData getValueSink()
    {
        return value;
    }

    public void setNull(int type) throws SQLException
    {
        value.setNull(type);
    }

    public void setString(String s) throws SQLException
    {
        value.setString(s);
    }

    public void setBytes(byte[] bytes) throws SQLException
    {
        value.setBytes(bytes);
    }

    public void setBytes(byte[] bytes, int type) throws SQLException
    {
        value.setBytes(bytes, type);
    }

    public void setByte(byte b) throws SQLException
    {
        value.setByte(b);
    }

    public void setInt(int i) throws SQLException
    {
        value.setInt(i);
    }

    public void setLong(long l) throws SQLException
    {
        value.setLong(l);
    }

    public void setFloat(float f) throws SQLException
    {
        value.setFloat(f);
    }

    public void setDouble(double d) throws SQLException
    {
        value.setDouble(d);
    }

    public void setBigDecimal(BigDecimal d) throws SQLException
    {
        value.setBigDecimal(d);
    }

    public void setNumeric(NumericValue n) throws SQLException
    {
        value.setNumeric(n);
    }

    public void setTemporal(byte[] bytes, int length, int scale, boolean withOffset, int type)
            throws SQLException
    {
        value.setTemporal(bytes, length, scale, withOffset, type);
    }

    public void setTemporal(String s, boolean flag, int type) throws SQLException
    {
        value.setTemporal(s, flag, type);
    }

    public void setBinaryStream(InputStream stream) throws SQLException
    {
        value.setBinaryStream(stream);
    }

    public void setCharacterStream(Reader reader) throws SQLException
    {
        value.setCharacterStream(reader);
    }
}
