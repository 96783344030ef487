/*
 * Holds an integer column or parameter of up to eight bytes in longValue, with isNull as its null
 * flag. Getters return null or 0 while isNull is set, and otherwise call parse before reading
 * longValue. loadFromParams fills it from params[0]. writeValue and readValue move the flag and
 * then the value in the same order, even for a null.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Integer value of up to eight bytes, kept in a long.
 */
public class BaseLongData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public long longValue;

    public BaseLongData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        isNull = (o == null);
        // BigDecimal.longValue drops any fraction and keeps only the low 64 bits, so -7.8 gives
        // -7.
        longValue = isNull ? 0L : toBigDecimal(o).longValue();
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return Long.valueOf(longValue);
    }

    @Override
    public String getString() throws SQLException
    {
        return isNull ? null : String.valueOf(getLong(null));
    }

    @Override
    public long getLong(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0L;
        parse();
        return longValue;
    }

    @Override
    public void setLong(long value) throws SQLException
    {
        longValue = value;
        isNull = false;
        params = null;
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        out.writeBoolean(isNull);
        out.writeLong(longValue);
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        longValue = in.readLong();
        params = null;
    }
}
