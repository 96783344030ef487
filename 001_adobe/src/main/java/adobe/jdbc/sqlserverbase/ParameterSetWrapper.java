/*
 * Implements JDBC ParameterMetaData over a ParameterSet, answering each question from the
 * ParameterInfo at that position in the set's parameters array. The reported type is the
 * parameter's sqlType, and signedness, precision and class name all follow from that type. Decimal
 * precision and scale, and the length of other types, read the value currently set, so the answers
 * change as values are set or cleared. The mode comes from which of the set's input and output
 * arrays hold an entry. Each per-index method checks the index through parameter(), directly or
 * through getParameterType.
 */
package adobe.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The ParameterMetaData of a prepared statement, read from its ParameterSet: each marker is
 * described by the value set for it. A marker without a value is sent as text, and is described
 * so.
 */
public class ParameterSetWrapper implements ParameterMetaData
{
    private static String footprint = "$Revision: #1 $";

    protected ParameterSet parameters;

    public ParameterSetWrapper(ParameterSet parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Maps a 1-based index to the set's parameters array, which holds the input or else the output
     * parameter. It may return null for an unset position. Any index outside 1..count throws
     * SQLState 07009, so every per-index method fails the same way.
     */
    private ParameterInfo parameter(int param) throws SQLException
    {
        if (param < 1 || param > parameters.getParameterCount())
            throw new SQLException("Parameter index " + param + " is out of range.", "07009");
        return parameters.parameters[param - 1];
    }

    /**
     * Returns null when there is no parameter, no value, or an SQL NULL value; callers turn null
     * into 0.
     */
    private BigDecimal decimalValue(ParameterInfo p) throws SQLException
    {
        if (p == null || p.getValue() == null || p.getValue().isNull())
            return null;
        return p.getValue().getBigDecimal(null);
    }

    @Override
    public int getParameterCount() throws SQLException
    {
        return parameters.getParameterCount();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
        // Called only to check the index; nullability is never known here.
        parameter(param);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
        switch (getParameterType(param))
        {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
        // Fixed types give fixed digit counts. DECIMAL and NUMERIC give the precision of the set
        // value, so 123.45 gives 5. Other types give the value's length: the byte count of a
        // byte[], or else the character count of its string form, so "abc" gives 3.
        ParameterInfo p = parameter(param);
        switch (getParameterType(param))
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
            case Types.NUMERIC:
                BigDecimal v = decimalValue(p);
                return (v == null) ? 0 : v.precision();
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 23;
            default:
                if (p == null || p.getValue() == null || p.getValue().isNull())
                    return 0;
                Object value = p.getValue().getObject();
                return (value instanceof byte[]) ? ((byte[]) value).length : p.getValue().getString().length();
        }
    }

    @Override
    public int getScale(int param) throws SQLException
    {
        ParameterInfo p = parameter(param);
        int type = getParameterType(param);
        if (type != Types.DECIMAL && type != Types.NUMERIC)
            return 0;
        BigDecimal v = decimalValue(p);
        // A negative scale is reported as 0: 1.2E+3 has scale -2.
        return (v == null) ? 0 : Math.max(v.scale(), 0);
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
        ParameterInfo p = parameter(param);
        // A missing parameter, or one typed NULL or OTHER, is described as VARCHAR.
        if (p == null || p.sqlType == Types.NULL || p.sqlType == Types.OTHER)
            return Types.VARCHAR;
        return p.sqlType;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        try
        {
            // JDBCType.valueOf throws IllegalArgumentException for a code with no JDBCType
            // constant; such codes are named OTHER.
            return JDBCType.valueOf(getParameterType(param)).getName();
        }
        catch (IllegalArgumentException e)
        {
            return "OTHER";
        }
    }

    @Override
    public String getParameterClassName(int param) throws SQLException
    {
        // TINYINT reports Integer. Every type not listed, the VARCHAR fallback included, reports
        // String.
        switch (getParameterType(param))
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimal.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public int getParameterMode(int param) throws SQLException
    {
        parameter(param);
        // Mode 1 asks for the input and mode 2 for the output. Both present gives InOut and only
        // an output gives Out. Only an input, or neither, gives In.
        boolean in = parameters.getParameter(param, 1) != null;
        boolean out = parameters.getParameter(param, 2) != null;
        if (out)
            return in ? parameterModeInOut : parameterModeOut;
        return parameterModeIn;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself is unwrapped; any other interface throws SQLState HY000.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
    }
}
