/*
 * Holds an eight-byte floating-point column or parameter in the double value, with isNull as its
 * null flag. Getters return null or 0.0 while isNull is set, and otherwise call parse before
 * reading value. loadFromParams fills value and isNull from params[0]. setDouble and readValue
 * clear params after storing a value. writeValue and readValue move the flag and then the value in
 * one fixed order.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Eight-byte floating-point value.
 */
public class BaseFloatingData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public double value;

    public BaseFloatingData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        isNull = (o == null);
        // A Number converts directly with doubleValue, so Integer 3 gives 3.0. Any other object
        // goes through toBigDecimal, and null gives 0.0 with isNull set.
        value = isNull ? 0.0 : (o instanceof Number ? ((Number) o).doubleValue() : toBigDecimal(o).doubleValue());
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return Double.valueOf(value);
    }

    @Override
    public String getString() throws SQLException
    {
        return isNull ? null : String.valueOf(getDouble(null));
    }

    @Override
    public double getDouble(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0.0;
        parse();
        return value;
    }

    @Override
    public void setDouble(double value) throws SQLException
    {
        this.value = value;
        isNull = false;
        params = null;
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        // The value is written even when isNull is set, so readValue can always read a boolean
        // followed by a double.
        out.writeBoolean(isNull);
        out.writeDouble(value);
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        value = in.readDouble();
        params = null;
    }
}
