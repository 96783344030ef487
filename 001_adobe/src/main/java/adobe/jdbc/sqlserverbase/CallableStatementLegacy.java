/*
 * Implements CallableStatement on top of the prepared-statement machinery it inherits. Parameter
 * names map to positions through parameterNames, which the constructor seeds with the return value
 * and findParameter fills as new names arrive. Every by-name getter and setter resolves its
 * position there and then delegates to the by-index overload. registerOutParameter stores a mode 2
 * ParameterInfo holding a typed NULL value. Every by-index getter goes through getOutValue, which
 * first drains the pending results and then sets the shared outWasNull flag that the getter and
 * wasNull read afterwards.
 */
package adobe.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC CallableStatement of the driver (the class creator's createStatement). Its
 * parameters are those of the PreparedStatement; an OUT parameter is the output ParameterInfo
 * (mode 2) of its position, whose value the statement half fills from the RETURNVALUE token, and
 * the return value of {? = call ...} (parameter 1) gets the RETURNSTATUS.
 */
public class CallableStatementLegacy extends ResultSetLegacy implements CallableStatement
{
    private static String footprint = "$Revision: #1 $";

    /**
     * The names given to the parameters by 0-based position, with their '@'. A name not seen
     * before takes the next position without one; RETURN_VALUE is the return value.
     */
    protected String[] parameterNames;

    /** true when the last OUT value read was NULL */
    protected boolean outWasNull;

    public CallableStatementLegacy(BaseConnection connection, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, false,
                null, null);
        // One name slot per parameter marker, so slot i names position i + 1.
        int count = parameters.getParameterCount();
        parameterNames = new String[count];
        // Starts at 2; findParameter switches it to 1 the first time it gives a name a position.
        parameters.bindMode = 2;
        // a marker right after EXEC is the return value of {? = call ...}, as the statement half
        // finds it when it names the markers
        ParsedStatement info = implStatement.getStatementInfo();
        // getTextBefore(0) asks for the text ahead of the first marker, which exists only when
        // there is at least one marker.
        if (count > 0)
        {
            // Trimming and upper-casing make "exec " and "Exec" match as well; for instance, text
            // "EXEC " before marker 0 becomes "EXEC", so position 1 is taken as the return status.
            String before = info.getTextBefore(0).trim().toUpperCase();
            if (before.endsWith("EXEC") || before.endsWith("EXECUTE"))
            {
                parameters.callType = 2;
                // Giving slot 0 this name lets findParameter("RETURN_VALUE") or
                // findParameter("@return_value") resolve to position 1.
                parameterNames[0] = "@RETURN_VALUE";
            }
        }
    }

    /**
     * The position of a named parameter. assign gives a name not seen before the next free
     * position; parameters set by name are sent with their names.
     */
    protected int findParameter(String name, boolean assign) throws SQLException
    {
        // Every by-name getter and setter passes through here, so a closed statement fails before
        // any name is looked up.
        checkOpen();
        if (name == null || name.length() == 0)
            throw exceptions.createException(6069, new String[] {"parameterName"});
        // Names are kept with a leading '@', so "id" and "@id" become the same key "@id".
        String key = (name.charAt(0) == '@') ? name : "@" + name;
        // The match ignores case, and null slots never match; for instance, "@ID" finds a slot
        // holding "@id" and returns its 1-based position.
        for (int i = 0; i < parameterNames.length; i++)
        {
            if (key.equalsIgnoreCase(parameterNames[i]))
                return i + 1;
        }
        if (assign)
        {
            // A new name takes the lowest position that has neither a name nor a value set by
            // index. With three markers and no return value, setInt("a", ..) claims 1 and
            // setInt("b", ..) claims 2, unless position 1 was already set by index, in which case
            // "a" takes 2.
            for (int i = 0; i < parameterNames.length; i++)
            {
                if (parameterNames[i] == null && parameters.parameters[i] == null)
                {
                    parameterNames[i] = key;
                    parameters.bindMode = 1;
                    return i + 1;
                }
            }
        }
        // Reached when a getter (assign false) asks for an unknown name, or when a setter finds no
        // free position left.
        throw exceptions.createException(6050, new String[] {name}, "07009");
    }

    private String nameOf(int index)
    {
        // An index outside the markers gives null rather than an error, so setParameter and
        // registerOutParameter can call this before any range check of their own.
        return (index >= 1 && index <= parameterNames.length) ? parameterNames[index - 1] : null;
    }

    @Override
    protected void setParameter(int index, int sqlType, BaseData value) throws SQLException
    {
        super.setParameter(index, sqlType, value);
        // The name, or null for a position never named, is copied onto the input entry the
        // superclass just stored.
        parameters.getParameter(index, 1).name = nameOf(index);
    }

    /**
     * The OUT value of a position once every result of the execution has been read: the
     * RETURNVALUE and RETURNSTATUS tokens come after the rows.
     */
    protected BaseData getOutValue(int index) throws SQLException
    {
        checkOpen();
        // Checked against the marker count before any lookup; for instance, index 0, or index 4
        // with three markers, fails with 07009.
        if (index < 1 || index > parameters.getParameterCount())
            throw exceptions.createException(6047, new String[] {Integer.toString(index)}, "07009");
        // Only a position passed to registerOutParameter has a mode 2 entry; asking for any other
        // position fails with 6049.
        ParameterInfo out = parameters.getParameter(index, 2);
        if (out == null)
            throw exceptions.createException(6049, new String[] {Integer.toString(index)}, "07009");
        // Any results the caller has not read yet are stepped past, so reading an OUT value before
        // the result sets leaves those rows out of reach.
        while (!resultsDone)
            getMoreResults();
        BaseData value = out.getValue();
        // A missing value and an SQL NULL both count as NULL; every getter reads this flag right
        // after the call.
        outWasNull = (value == null || value.isNull());
        return value;
    }

    private int typeOf(int index)
    {
        // -1 marks a position with no registration; the date and time getters pass this type on to
        // the conversion.
        ParameterInfo out = parameters.getParameter(index, 2);
        return (out == null) ? -1 : out.sqlType;
    }

    /*
     * CallableStatement: OUT parameters
     */

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // -1 means no scale is applied to the registered value.
        registerOutParameter(parameterIndex, sqlType, -1);
    }

    /**
     * scale is that of a DECIMAL or NUMERIC value; -1 for none.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        checkOpen();
        if (parameterIndex < 1 || parameterIndex > parameters.getParameterCount())
            throw exceptions.createException(6047, new String[] {Integer.toString(parameterIndex)}, "07009");
        // The value is created for the registered type and set to NULL, so it reads as NULL until
        // the execution fills it.
        BaseData value = newValue(sqlType);
        value.setNull(sqlType);
        // Only a scale of 0 or more is set; the -1 passed by the other overloads leaves the value
        // as newValue made it.
        if (scale >= 0)
            value.setScale(scale);
        // Stored as mode 2, apart from any input value set at the same position, and tagged with
        // the position's name, if it has one.
        parameters.setParameter(parameterIndex, 2, new ParameterInfo(nameOf(parameterIndex), sqlType, value));
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The type name is not used; this registers the same way as the two-argument form.
        registerOutParameter(parameterIndex, sqlType, -1);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // Registering by name may claim a new position through findParameter, just as a setter
        // does.
        registerOutParameter(findParameter(parameterName, true), sqlType, -1);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        registerOutParameter(findParameter(parameterName, true), sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(findParameter(parameterName, true), sqlType, -1);
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkOpen();
        // Reflects only the latest getOutValue call, whichever getter made it.
        return outWasNull;
    }

    /*
     * Getters by index
     */

    @Override
    public String getString(int parameterIndex) throws SQLException
    {
        // Each getter reads the value first, then returns null (or 0 or false for a primitive) on
        // NULL without converting anything.
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? null : value.getString(-1, exceptions);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        // The && stops at NULL, so getBoolean is never called on a NULL value and the result is
        // false.
        return !outWasNull && value.getBoolean(exceptions);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        // The primitive getters give 0 on NULL; wasNull tells that apart from a real zero.
        return outWasNull ? 0 : value.getByte(exceptions);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? 0 : value.getShort(exceptions);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? 0 : value.getInt(exceptions);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? 0 : value.getLong(exceptions);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? 0 : value.getFloat(exceptions);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? 0 : value.getDouble(exceptions);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? null : value.getBigDecimal(exceptions);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(parameterIndex);
        // The value is rounded half up to the requested scale; for instance, 2.345 at scale 2
        // becomes 2.35, and 2.5 at scale 0 becomes 3.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? null : value.getBytes(-1, exceptions);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException
    {
        // A null calendar is passed through to the conversion as is.
        return getDate(parameterIndex, (Calendar) null);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        // The registered type tells the conversion what kind of value it is reading.
        return outWasNull ? null : value.getDate(typeOf(parameterIndex), cal, exceptions);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException
    {
        return getTime(parameterIndex, (Calendar) null);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? null : value.getTime(typeOf(parameterIndex), cal, exceptions);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return getTimestamp(parameterIndex, (Calendar) null);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        if (outWasNull)
            return null;
        // The conversion may return null; that is passed on rather than turned into an error.
        DateTimeValue dtv = value.getDateTime(typeOf(parameterIndex), cal, exceptions);
        return dtv == null ? null : dtv.toTimestamp();
    }

    /**
     * The OUT value as the class of the type it was registered with.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        if (outWasNull)
            return null;
        // getOutValue has already thrown for an unregistered position, so the switch sees a
        // registered type.
        switch (typeOf(parameterIndex))
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.valueOf(value.getBoolean(exceptions));
        case Types.TINYINT:
        // TINYINT and SMALLINT are widened to Integer, not returned as Byte or Short.
        case Types.SMALLINT:
        case Types.INTEGER:
            return Integer.valueOf(value.getInt(exceptions));
        case Types.BIGINT:
            return Long.valueOf(value.getLong(exceptions));
        case Types.REAL:
            return Float.valueOf(value.getFloat(exceptions));
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.valueOf(value.getDouble(exceptions));
        case Types.DECIMAL:
        case Types.NUMERIC:
            return value.getBigDecimal(exceptions);
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
            return value.getString(-1, exceptions);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return value.getBytes(-1, exceptions);
        case Types.DATE:
            // getDate and getTime call getOutValue again; the results are already drained, so that
            // second call only resets outWasNull to the same answer.
            return getDate(parameterIndex);
        case Types.TIME:
            return getTime(parameterIndex);
        case Types.SQLXML:
            // XML goes through getNClob, so a character value comes back wrapped as SQLXML.
            return getSQLXML(parameterIndex);
        default:
            // TIMESTAMP and any type not listed land here; a DateTimeValue becomes a Timestamp,
            // and any other object is returned as stored.
            Object o = value.getObject();
            return (o instanceof DateTimeValue) ? getTimestamp(parameterIndex) : o;
        }
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
    {
        // The type map is not used.
        return getObject(parameterIndex);
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        if (type == null)
            throw exceptions.createException(6069, new String[] {"type"});
        Object result;
        // Each supported class goes to its own getter; the primitive getters are boxed, so
        // Integer.class on NULL first gives 0.
        if (type == String.class)
            result = getString(parameterIndex);
        else if (type == Integer.class)
            result = getInt(parameterIndex);
        else if (type == Long.class)
            result = getLong(parameterIndex);
        else if (type == Short.class)
            result = getShort(parameterIndex);
        else if (type == Byte.class)
            result = getByte(parameterIndex);
        else if (type == Boolean.class)
            result = getBoolean(parameterIndex);
        else if (type == Double.class)
            result = getDouble(parameterIndex);
        else if (type == Float.class)
            result = getFloat(parameterIndex);
        else if (type == BigDecimal.class)
            result = getBigDecimal(parameterIndex);
        else if (type == byte[].class)
            result = getBytes(parameterIndex);
        else if (type == Date.class)
            result = getDate(parameterIndex);
        else if (type == Time.class)
            result = getTime(parameterIndex);
        else if (type == Timestamp.class)
            result = getTimestamp(parameterIndex);
        else if (type == java.time.LocalDate.class)
        {
            // The java.time classes are built from the java.sql values, and null stays null.
            Date d = getDate(parameterIndex);
            result = d == null ? null : d.toLocalDate();
        }
        else if (type == java.time.LocalTime.class)
        {
            Time t = getTime(parameterIndex);
            result = t == null ? null : t.toLocalTime();
        }
        else if (type == java.time.LocalDateTime.class)
        {
            Timestamp ts = getTimestamp(parameterIndex);
            result = ts == null ? null : ts.toLocalDateTime();
        }
        else if (type == Blob.class)
            result = getBlob(parameterIndex);
        else if (type == Clob.class || type == NClob.class)
            result = getNClob(parameterIndex);
        else
        {
            // For any other class, the registered-type object must already be an instance of that
            // class; otherwise the call fails with 6024, and nothing is converted.
            result = getObject(parameterIndex);
            if (result != null && !type.isInstance(result))
                throw exceptions.createException(6024);
        }
        // Checked after the getter ran, so a NULL comes back as null even where a primitive getter
        // returned 0 or false.
        if (outWasNull)
            return null;
        return type.cast(result);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
        // Ref values are not supported.
        throw exceptions.createException(6003);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        if (outWasNull)
            return null;
        // A value that already is a Blob is returned as is; anything else is read as a binary
        // stream into a new buffered Blob.
        Object o = value.getObject();
        if (o instanceof Blob)
            return (Blob) o;
        InputStream in = value.getBinaryStream(-1, connection, exceptions);
        return new ManagedBlob(new TempBufferBlob(exceptions, in), connection, exceptions);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
        return getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        if (outWasNull)
            return null;
        // The same split as getBlob: an NClob is returned directly, and any other value is read as
        // characters into a new ClobImpl.
        Object o = value.getObject();
        if (o instanceof NClob)
            return (NClob) o;
        Reader in = value.getCharacterStream(-1, connection, exceptions);
        return new ClobImpl(new TempBufferClob(exceptions, in), connection, exceptions);
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException
    {
        // The text goes through getString, so NULL gives null and no URL is built.
        String s = getString(parameterIndex);
        if (s == null)
            return null;
        try
        {
            return new URL(s);
        }
        catch (MalformedURLException e)
        {
            // Text that cannot be parsed as a URL fails as a conversion error.
            throw exceptions.createException(6024);
        }
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        NClob clob = getNClob(parameterIndex);
        // NULL stays null; otherwise the NClob from getNClob becomes the XML's content.
        return clob == null ? null : new SQLXMLImpl(clob, exceptions);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
        // National and ordinary strings are read the same way.
        return getString(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        return getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        BaseData value = getOutValue(parameterIndex);
        return outWasNull ? null : value.getCharacterStream(-1, connection, exceptions);
    }

    /*
     * Getters by name
     */

    @Override
    public String getString(String parameterName) throws SQLException
    {
        // Getters look names up with assign false, so a name never set or registered fails with
        // 6050 instead of claiming a position.
        return getString(findParameter(parameterName, false));
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
        return getBoolean(findParameter(parameterName, false));
    }

    @Override
    public byte getByte(String parameterName) throws SQLException
    {
        return getByte(findParameter(parameterName, false));
    }

    @Override
    public short getShort(String parameterName) throws SQLException
    {
        return getShort(findParameter(parameterName, false));
    }

    @Override
    public int getInt(String parameterName) throws SQLException
    {
        return getInt(findParameter(parameterName, false));
    }

    @Override
    public long getLong(String parameterName) throws SQLException
    {
        return getLong(findParameter(parameterName, false));
    }

    @Override
    public float getFloat(String parameterName) throws SQLException
    {
        return getFloat(findParameter(parameterName, false));
    }

    @Override
    public double getDouble(String parameterName) throws SQLException
    {
        return getDouble(findParameter(parameterName, false));
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        return getBigDecimal(findParameter(parameterName, false));
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
        return getBytes(findParameter(parameterName, false));
    }

    @Override
    public Date getDate(String parameterName) throws SQLException
    {
        return getDate(findParameter(parameterName, false));
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        return getDate(findParameter(parameterName, false), cal);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException
    {
        return getTime(findParameter(parameterName, false));
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        return getTime(findParameter(parameterName, false), cal);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        return getTimestamp(findParameter(parameterName, false));
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        return getTimestamp(findParameter(parameterName, false), cal);
    }

    @Override
    public Object getObject(String parameterName) throws SQLException
    {
        // Like every getter by name, this drains the pending results once the position is found.
        return getObject(findParameter(parameterName, false));
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
    {
        // The map is passed on, and the index overload does not use it.
        return getObject(findParameter(parameterName, false), map);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        return getObject(findParameter(parameterName, false), type);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
        return getRef(findParameter(parameterName, false));
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
        return getBlob(findParameter(parameterName, false));
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
        return getClob(findParameter(parameterName, false));
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
        return getNClob(findParameter(parameterName, false));
    }

    @Override
    public Array getArray(String parameterName) throws SQLException
    {
        return getArray(findParameter(parameterName, false));
    }

    @Override
    public URL getURL(String parameterName) throws SQLException
    {
        return getURL(findParameter(parameterName, false));
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
        return getRowId(findParameter(parameterName, false));
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        return getSQLXML(findParameter(parameterName, false));
    }

    @Override
    public String getNString(String parameterName) throws SQLException
    {
        return getNString(findParameter(parameterName, false));
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        return getNCharacterStream(findParameter(parameterName, false));
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        return getCharacterStream(findParameter(parameterName, false));
    }

    /*
     * Setters by name
     */

    @Override
    public void setURL(String parameterName, URL val) throws SQLException
    {
        // Setters look names up with assign true, so the first use of a name claims the next free
        // position, and a later use of the same name reuses it.
        setURL(findParameter(parameterName, true), val);
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        // A NULL set by name still claims a position for that name.
        setNull(findParameter(parameterName, true), sqlType);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        setNull(findParameter(parameterName, true), sqlType, typeName);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        setBoolean(findParameter(parameterName, true), x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException
    {
        setByte(findParameter(parameterName, true), x);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException
    {
        setShort(findParameter(parameterName, true), x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException
    {
        setInt(findParameter(parameterName, true), x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException
    {
        setLong(findParameter(parameterName, true), x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException
    {
        setFloat(findParameter(parameterName, true), x);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException
    {
        setDouble(findParameter(parameterName, true), x);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        setBigDecimal(findParameter(parameterName, true), x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException
    {
        setString(findParameter(parameterName, true), x);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException
    {
        setNString(findParameter(parameterName, true), value);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        setBytes(findParameter(parameterName, true), x);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException
    {
        setDate(findParameter(parameterName, true), x);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        setDate(findParameter(parameterName, true), x, cal);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException
    {
        setTime(findParameter(parameterName, true), x);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        setTime(findParameter(parameterName, true), x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        // Setting by name also makes findParameter switch the bind mode to 1 the first time it
        // assigns a name.
        setTimestamp(findParameter(parameterName, true), x);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        setTimestamp(findParameter(parameterName, true), x, cal);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setAsciiStream(findParameter(parameterName, true), x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        setAsciiStream(findParameter(parameterName, true), x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        setAsciiStream(findParameter(parameterName, true), x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        setBinaryStream(findParameter(parameterName, true), x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        setBinaryStream(findParameter(parameterName, true), x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        setBinaryStream(findParameter(parameterName, true), x);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        setCharacterStream(findParameter(parameterName, true), reader, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        setCharacterStream(findParameter(parameterName, true), reader, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        setCharacterStream(findParameter(parameterName, true), reader);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
        setNCharacterStream(findParameter(parameterName, true), value, length);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
        setNCharacterStream(findParameter(parameterName, true), value);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        setObject(findParameter(parameterName, true), x, targetSqlType, scale);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        setObject(findParameter(parameterName, true), x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException
    {
        // The value itself is converted by the index overload; this method only maps the name.
        setObject(findParameter(parameterName, true), x);
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        setBlob(findParameter(parameterName, true), x);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        setBlob(findParameter(parameterName, true), inputStream, length);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        setBlob(findParameter(parameterName, true), inputStream);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException
    {
        setClob(findParameter(parameterName, true), x);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        setClob(findParameter(parameterName, true), reader, length);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        setClob(findParameter(parameterName, true), reader);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException
    {
        setNClob(findParameter(parameterName, true), value);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        setNClob(findParameter(parameterName, true), reader, length);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        setNClob(findParameter(parameterName, true), reader);
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        setRowId(findParameter(parameterName, true), x);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
        // As with the other setters, the name must resolve or a free position must remain;
        // otherwise findParameter fails with 6050 and nothing is set.
        setSQLXML(findParameter(parameterName, true), xmlObject);
    }
}
