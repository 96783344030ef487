/*
 * Holds a four-byte floating-point column or parameter in the float value, with isNull as its null
 * flag. Getters return null or 0 while isNull is set, and otherwise call parse before reading
 * value. loadFromParams fills value from params[0]. writeValue and readValue move the flag and
 * then the value in one fixed order.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Four-byte floating-point value.
 */
public class BaseRealData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public float value;

    public BaseRealData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        isNull = (o == null);
        // A Number narrows directly with floatValue, so Double 1e40 becomes Infinity. Other
        // objects go through toBigDecimal.
        value = isNull ? 0f : (o instanceof Number ? ((Number) o).floatValue() : toBigDecimal(o).floatValue());
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return Float.valueOf(value);
    }

    @Override
    public String getString() throws SQLException
    {
        return isNull ? null : String.valueOf(getFloat(null));
    }

    @Override
    public float getFloat(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0f;
        parse();
        return value;
    }

    @Override
    public double getDouble(ExceptionGenerator errors) throws SQLException
    {
        // Widening shows the float's binary value: 0.1f reads back as 0.10000000149011612.
        return getFloat(errors);
    }

    @Override
    public void setFloat(float value) throws SQLException
    {
        this.value = value;
        isNull = false;
        params = null;
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        out.writeBoolean(isNull);
        out.writeFloat(value);
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        value = in.readFloat();
        params = null;
    }
}
