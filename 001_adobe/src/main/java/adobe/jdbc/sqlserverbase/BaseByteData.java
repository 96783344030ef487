/*
 * Bit value held as one byte, which this class sets to 1 or 0. loadFromParams turns a bound
 * parameter into that byte. The getters call parse before they read byteValue. setBoolean and
 * readValue clear params, dropping any bound parameter. writeValue sends a null flag and then the
 * byte, and readValue reads them back in that order.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Bit value kept in one byte; any nonzero byte is true.
 */
public class BaseByteData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public byte byteValue;

    public BaseByteData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        isNull = (o == null);
        // A Boolean is used as it is; any other object goes through toBigDecimal and is true when
        // nonzero, so -3 gives 1 and 0.0 gives 0. Null gives 0 with isNull set.
        byteValue = (byte) ((!isNull && (o instanceof Boolean ? ((Boolean) o).booleanValue()
            : toBigDecimal(o).signum() != 0)) ? 1 : 0);
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return Boolean.valueOf(byteValue != 0);
    }

    @Override
    public String getString() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return (byteValue != 0) ? "1" : "0";
    }

    @Override
    public boolean getBoolean(ExceptionGenerator errors) throws SQLException
    {
        // Null reads as false, so getLong also returns 0 for null.
        if (isNull)
            return false;
        parse();
        return byteValue != 0;
    }

    @Override
    public long getLong(ExceptionGenerator errors) throws SQLException
    {
        return getBoolean(errors) ? 1L : 0L;
    }

    @Override
    public void setBoolean(boolean value) throws SQLException
    {
        byteValue = (byte) (value ? 1 : 0);
        isNull = false;
        params = null;
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        out.writeBoolean(isNull);
        out.writeByte(byteValue);
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        byteValue = in.readByte();
        params = null;
    }
}
