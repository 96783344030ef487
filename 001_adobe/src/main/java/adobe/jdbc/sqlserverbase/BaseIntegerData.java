/*
 * Holds an integer column or parameter of up to four bytes in the int value, with isNull as its
 * null flag. Getters return null or 0 while isNull is set, and otherwise call parse before reading
 * value. loadFromParams fills value from params[0]. getLong and setShort widen through the int
 * path. writeValue and readValue move the flag and then the value in one fixed order, even for a
 * null.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Integer value of up to four bytes, kept in an int.
 */
public class BaseIntegerData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public int value;

    public BaseIntegerData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        isNull = (o == null);
        // BigDecimal.intValue drops any fraction and keeps only the low 32 bits, so 2.9 gives 2
        // and 4294967301 gives 5.
        value = isNull ? 0 : toBigDecimal(o).intValue();
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return Integer.valueOf(value);
    }

    @Override
    public String getString() throws SQLException
    {
        return isNull ? null : String.valueOf(getInt(null));
    }

    @Override
    public int getInt(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0;
        parse();
        return value;
    }

    @Override
    public long getLong(ExceptionGenerator errors) throws SQLException
    {
        return getInt(errors);
    }

    @Override
    public void setInt(int value) throws SQLException
    {
        this.value = value;
        isNull = false;
        params = null;
    }

    @Override
    public void setShort(short value) throws SQLException
    {
        setInt(value);
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        out.writeBoolean(isNull);
        out.writeInt(value);
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        value = in.readInt();
        params = null;
    }
}
