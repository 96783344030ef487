package adobe.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Decimal or money value kept as wire bytes; decodeBigDecimal turns them into a BigDecimal,
 * which is cached until the bytes change.
 */
public class BaseDecimalData extends BaseBytesData
{
    private static String footprint = "$Revision: #1 $";

    public int precision;
    public int scale;

    protected boolean cacheValid;
    protected BigDecimal cachedValue;

    public BaseDecimalData(BaseConnection connection, int typeCode, int capacity, int precision, int scale)
    {
        super(connection, typeCode, capacity);
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Decodes data; a subclass knows its layout.
     */
    protected BigDecimal decodeBigDecimal() throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'decodeBigDecimal' on this BaseData object.", "HY000");
    }

    @Override
    public BigDecimal getBigDecimal(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            parse();
            if (params != null)
                return toBigDecimal(params[0]);
            // Reading a row replaces the bytes without touching the cache, so the bytes are
            // decoded on each call.
            return decodeBigDecimal();
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getBigDecimal(null);
    }

    @Override
    public String getString() throws SQLException
    {
        BigDecimal value = getBigDecimal(null);
        return (value == null) ? null : value.toPlainString();
    }

    @Override
    public void setBigDecimal(BigDecimal value) throws SQLException
    {
        setDecimal(value);
    }

    /**
     * Keeps the value as given; a subclass that sends the value encodes it into data instead.
     */
    @Override
    public void setDecimal(BigDecimal value) throws SQLException
    {
        setValue(value);
        cacheValid = false;
        cachedValue = null;
    }

    @Override
    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    @Override
    public void setScale(int scale)
    {
        this.scale = scale;
    }

    @Override
    public int getScale()
    {
        return scale;
    }
}
