package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;

import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.DigitFormatter;
import adobe.sqlserverutil.NumericValue;

/**
 * One column or parameter value. The value classes read it from the wire and keep it in their own
 * form; a plain BaseData keeps whatever object a setter gave it in params[0]. The getters convert
 * through getObject(): they return null, 0 or false for NULL, and a failed conversion becomes
 * error 6024 from the caller's ExceptionGenerator.
 */
public class BaseData implements Cloneable
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Two-digit tables for the decimal formatters: for 0 to 99, the ones and the tens digit.
     */
    public static final char[] UNITS_DIGITS = new char[100];
    public static final char[] TENS_DIGITS = new char[100];

    /**
     * Indexed by scale: DIVISORS[s] is 10^s units per second, MULTIPLIERS[s] is 10^(9-s)
     * nanoseconds per unit.
     */
    public static final int[] DIVISORS = DateTimeConstants.unitsPerSecond;
    public static final int[] MULTIPLIERS = DateTimeConstants.ticksPerUnit;

    static
    {
        for (int i = 0; i < 100; i++)
        {
            UNITS_DIGITS[i] = (char) ('0' + i % 10);
            TENS_DIGITS[i] = (char) ('0' + i / 10);
        }
    }

    /**
     * True while the value is SQL NULL. A new value is not null until a read or a setter says so.
     */
    public boolean isNull;

    public BaseConnection connection;

    /**
     * The type id the value was built for (a TDS handler id or a java.sql.Types code).
     */
    public int typeCode;

    /**
     * The value as a setter gave it, turned into the subclass's own form by loadFromParams on
     * first use.
     */
    protected Object[] params;
    protected boolean parsed;

    protected boolean streaming;

    private int scale;

    public BaseData()
    {
    }

    public BaseData(BaseConnection connection, int typeCode)
    {
        this.connection = connection;
        this.typeCode = typeCode;
    }

    /**
     * A new value of the connection that holds what a setter gives it: a stream, a reader or
     * NULL.
     */
    public static BaseData forConnection(BaseConnection connection)
    {
        return new BaseData(connection, 0);
    }

    //	-- State --

    public boolean isNull()
    {
        return isNull;
    }

    public int getTypeCode()
    {
        return typeCode;
    }

    /**
     * Fraction digits of the value's type; 0 for types without a scale unless setScale gave one,
     * as registering a DECIMAL output does.
     */
    public int getScale()
    {
        return scale;
    }

    public boolean matchesType(int type)
    {
        return typeCode == type;
    }

    public boolean supportsType(int type)
    {
        return true;
    }

    /**
     * True for values kept as a stream or a chunk buffer rather than in a fixed field.
     */
    public boolean isLongValue()
    {
        return false;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public void setStreaming(boolean streaming)
    {
        this.streaming = streaming;
    }

    public int getDisplayWidth()
    {
        return 0;
    }

    /**
     * Frees buffers held for the current value.
     */
    public void release()
    {
    }

    public void clear()
    {
        isNull = true;
        parsed = false;
        params = null;
    }

    //	-- Setters --

    public void setNull()
    {
        isNull = true;
        parsed = false;
        params = null;
    }

    public void setNull(int type) throws SQLException
    {
        typeCode = type;
        setNull();
    }

    public void setObject(int type, Object value) throws SQLException
    {
        typeCode = type;
        setValue(value);
    }

    /**
     * Keeps value as params[0] for loadFromParams.
     */
    protected void setValue(Object value)
    {
        params = new Object[] { value };
        parsed = false;
        isNull = (value == null);
    }

    public void setString(String value) throws SQLException
    {
        setValue(value);
    }

    /**
     * Sets a string parameter; useVarchar asks for it to be sent as single-byte text.
     */
    public void setStringWithOptions(String value, boolean useVarchar, int type) throws SQLException
    {
        typeCode = type;
        setString(value);
    }

    public void setBytes(byte[] value) throws SQLException
    {
        setValue(value);
    }

    public void setBytes(byte[] value, int type) throws SQLException
    {
        typeCode = type;
        setBytes(value);
    }

    public void setBoolean(boolean value) throws SQLException
    {
        setValue(Boolean.valueOf(value));
    }

    public void setByte(byte value) throws SQLException
    {
        setValue(Byte.valueOf(value));
    }

    public void setShort(short value) throws SQLException
    {
        setValue(Short.valueOf(value));
    }

    public void setInt(int value) throws SQLException
    {
        setValue(Integer.valueOf(value));
    }

    public void setLong(long value) throws SQLException
    {
        setValue(Long.valueOf(value));
    }

    public void setFloat(float value) throws SQLException
    {
        setValue(Float.valueOf(value));
    }

    public void setDouble(double value) throws SQLException
    {
        setValue(Double.valueOf(value));
    }

    public void setBigDecimal(BigDecimal value) throws SQLException
    {
        setValue(value);
    }

    public void setDecimal(BigDecimal value) throws SQLException
    {
        setBigDecimal(value);
    }

    public void setNumeric(NumericValue value) throws SQLException
    {
        setValue(value);
    }

    public void setTemporal(DateTimeValue value) throws SQLException
    {
        setValue(value);
    }

    /**
     * Sets a date or time from its wire form: type 112 is a date (3 bytes of days since
     * 0001-01-01), 113 a time (units of the scale since midnight), 114 a datetime2 (time, then
     * days) and 115 a datetimeoffset (UTC time, days, then the offset in minutes). A time is kept
     * on 1970-01-01. For 115, withOffset keeps the local time and its offset as text.
     */
    public void setTemporal(byte[] bytes, int length, int scale, boolean withOffset, int type) throws SQLException
    {
        int timeLength = (type == 112) ? 0 : (type == 113) ? length : (type == 114) ? length - 3 : length - 5;
        long units = 0;
        for (int i = timeLength - 1; i >= 0; i--)
            units = (units << 8) | (bytes[i] & 0xFF);
        long days = 0;
        if (type != 113)
        {
            for (int i = 2; i >= 0; i--)
                days = (days << 8) | (bytes[timeLength + i] & 0xFF);
        }
        LocalDateTime value = ((type == 113) ? LocalDate.of(1970, 1, 1) : LocalDate.of(1, 1, 1).plusDays(days))
            .atStartOfDay().plusSeconds(units / DIVISORS[scale]);
        int nanos = (int) (units % DIVISORS[scale]) * MULTIPLIERS[scale];
        typeCode = type;
        if (type == 115 && withOffset)
        {
            int offset = (short) ((bytes[length - 2] & 0xFF) | (bytes[length - 1] & 0xFF) << 8);
            value = value.plusMinutes(offset);
            int abs = Math.abs(offset);
            char[] text = new char[6];
            text[0] = (offset < 0) ? '-' : '+';
            int pos = DigitFormatter.write(text, 1, abs / 60);
            text[pos++] = ':';
            DigitFormatter.write(text, pos, abs % 60);
            setValue(toDateTime(value, nanos).formatWithScale(scale) + " " + new String(text));
            return;
        }
        setValue(toDateTime(value, nanos));
    }

    /**
     * Sets a date or time sent as text (types 207 to 210); the getters parse it.
     */
    public void setTemporal(String value, boolean flag, int type) throws SQLException
    {
        typeCode = type;
        setValue(value);
    }

    private static DateTimeValue toDateTime(LocalDateTime t, int nanos)
    {
        return new DateTimeValue(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
            t.getSecond(), nanos, null);
    }

    public void setPrecision(int precision)
    {
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    public void setInputStream(InputStream value) throws SQLException
    {
        setValue(value);
    }

    public void setBinaryStream(InputStream value) throws SQLException
    {
        setInputStream(value);
    }

    public void setReader(Reader value) throws SQLException
    {
        setValue(value);
    }

    public void setCharacterStream(Reader value) throws SQLException
    {
        setReader(value);
    }

    /**
     * Turns params into the subclass's own fields. A plain BaseData reads params[0] directly.
     */
    protected void loadFromParams() throws SQLException
    {
    }

    protected final void parse() throws SQLException
    {
        if (!parsed && params != null)
        {
            loadFromParams();
            parsed = true;
        }
    }

    //	-- Copies --

    /**
     * Takes the null state and type of source; subclasses copy their own fields after it.
     */
    public void populate(BaseData source) throws SQLException
    {
        isNull = source.isNull;
        typeCode = source.typeCode;
        params = source.params;
        parsed = false;
    }

    /**
     * A copy that keeps its value when this one reads the next row; array fields are copied by
     * the subclasses that own them.
     */
    public BaseData copyData() throws SQLException
    {
        try
        {
            return (BaseData) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }

    public void writeValue(DataWriter out) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'writeValue' on this BaseData object.", "HY000");
    }

    public void readValue(DataReader in) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readValue' on this BaseData object.", "HY000");
    }

    //	-- Getters --

    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return (params == null) ? null : params[0];
    }

    /**
     * The object a setter last gave, so a reader can refill it in place.
     */
    public Object getCurrentValue()
    {
        return (params == null) ? null : params[0];
    }

    /**
     * The value as text without a length limit; null for NULL.
     */
    public String getString() throws SQLException
    {
        Object value = getObject();
        if (value == null)
            return null;
        if (value instanceof Reader)
            return readAll((Reader) value);
        if (value instanceof NumericValue)
            return ((NumericValue) value).getBigDecimal().toPlainString();
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        if (value instanceof byte[])
            return toHex((byte[]) value);
        if (value instanceof InputStream)
            return toHex(readAll((InputStream) value));
        return value.toString();
    }

    public String getString(int maxLength, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            String s = getString();
            if (s != null && maxLength != -1 && s.length() > maxLength)
                s = s.substring(0, maxLength);
            return s;
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public byte[] getBytes() throws SQLException
    {
        Object value = getObject();
        if (value == null)
            return null;
        if (value instanceof byte[])
            return (byte[]) value;
        if (value instanceof InputStream)
            return readAll((InputStream) value);
        throw new SQLException("It is a development-time error to call 'getBytes' on this BaseData object.", "HY000");
    }

    public byte[] getBytes(int maxLength, ExceptionGenerator errors) throws SQLException
    {
        return getBytes(maxLength, null, errors);
    }

    public byte[] getBytes(int maxLength, Codec codec, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            byte[] result = (value instanceof String || value instanceof Reader) ? toBytes(getString(), codec, errors)
                : getBytes();
            if (result != null && maxLength != -1 && result.length > maxLength)
            {
                byte[] truncated = new byte[maxLength];
                System.arraycopy(result, 0, truncated, 0, maxLength);
                result = truncated;
            }
            return result;
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public boolean getBoolean(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return false;
        try
        {
            Object value = getObject();
            if (value instanceof Boolean)
                return ((Boolean) value).booleanValue();
            if (value instanceof String)
            {
                String s = ((String) value).trim();
                if (s.equalsIgnoreCase("true"))
                    return true;
                if (s.equalsIgnoreCase("false"))
                    return false;
            }
            return toBigDecimal(value).signum() != 0;
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public byte getByte(ExceptionGenerator errors) throws SQLException
    {
        long v = getLong(errors);
        // An unsigned tinyint (0 to 255) keeps its low byte.
        if (v < Byte.MIN_VALUE || v > 0xFF)
            throw conversionFailed(new ArithmeticException("Value out of range for byte"), errors);
        return (byte) v;
    }

    public short getShort(ExceptionGenerator errors) throws SQLException
    {
        long v = getLong(errors);
        if (v != (short) v)
            throw conversionFailed(new ArithmeticException("Value out of range for short"), errors);
        return (short) v;
    }

    public int getInt(ExceptionGenerator errors) throws SQLException
    {
        long v = getLong(errors);
        if (v != (int) v)
            throw conversionFailed(new ArithmeticException("Value out of range for int"), errors);
        return (int) v;
    }

    public long getLong(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0L;
        try
        {
            Object value = getObject();
            if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte)
                return ((Number) value).longValue();
            return toBigDecimal(value).longValue();
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public float getFloat(ExceptionGenerator errors) throws SQLException
    {
        return (float) getDouble(errors);
    }

    public double getDouble(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return 0.0;
        try
        {
            Object value = getObject();
            if (value instanceof Double || value instanceof Float)
                return ((Number) value).doubleValue();
            return toBigDecimal(value).doubleValue();
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public BigDecimal getBigDecimal(ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toBigDecimal(getObject());
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public Date getDate(int columnType, ExceptionGenerator errors) throws SQLException
    {
        return getDate(columnType, null, errors);
    }

    public Date getDate(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            if (value instanceof Date && cal == null)
                return (Date) value;
            DateTimeValue dtv = getDateTime(columnType, cal, errors);
            return (dtv == null) ? null : new Date(dayStart(dtv, cal));
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public Time getTime(int columnType, ExceptionGenerator errors) throws SQLException
    {
        return getTime(columnType, null, errors);
    }

    public Time getTime(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            if (value instanceof Time && cal == null)
                return (Time) value;
            DateTimeValue dtv = getDateTime(columnType, cal, errors);
            if (dtv == null)
                return null;
            Calendar c = (cal == null) ? Calendar.getInstance() : (Calendar) cal.clone();
            c.clear();
            c.set(1970, 0, 1, dtv.getHour(), dtv.getMinute(), dtv.getSecond());
            c.set(Calendar.MILLISECOND, dtv.getNanos() / 1000000);
            return new Time(c.getTimeInMillis());
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public Timestamp getTimestamp(ExceptionGenerator errors) throws SQLException
    {
        DateTimeValue dtv = getDateTime(-1, null, errors);
        return (dtv == null) ? null : dtv.toTimestamp();
    }

    public DateTimeValue getDateTime(int columnType, ExceptionGenerator errors) throws SQLException
    {
        return getDateTime(columnType, null, errors);
    }

    /**
     * The value as date-time fields; with a calendar, the fields are read in its time zone.
     */
    public DateTimeValue getDateTime(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            if (value instanceof DateTimeValue)
                return (cal == null) ? (DateTimeValue) value : DateTimeValue.fromDateTime((DateTimeValue) value, cal);
            if (value instanceof Timestamp)
                return new DateTimeValue((Timestamp) value, cal);
            if (value instanceof java.util.Date)
                return new DateTimeValue(new Timestamp(((java.util.Date) value).getTime()), cal);
            String s = getString().trim();
            DateTimeValue dtv = (connection != null) ? DateTimeValue.parseWithConnection(s, connection)
                : DateTimeValue.parseTimestamp(s);
            return (cal == null) ? dtv : DateTimeValue.fromDateTime(dtv, cal);
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionGenerator errors) throws SQLException
    {
        return getBinaryStream(maxLength, conn, errors, false);
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionGenerator errors, boolean forceNew)
        throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            if (value instanceof InputStream)
                return (InputStream) value;
            byte[] bytes = getBytes(maxLength, errors);
            return new ByteArrayInputStream(bytes);
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    public Reader getCharacterStream(int maxLength, BaseConnection conn, ExceptionGenerator errors) throws SQLException
    {
        return getCharacterStream(maxLength, conn, errors, false);
    }

    public Reader getCharacterStream(int maxLength, BaseConnection conn, ExceptionGenerator errors, boolean forceNew)
        throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            Object value = getObject();
            if (value instanceof Reader)
                return (Reader) value;
            return new StringReader(getString(maxLength, errors));
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    //	-- Helpers for the subclasses --

    /**
     * A SQLException passes through; anything else is reported as error 6024 (conversion failed).
     */
    protected static SQLException conversionFailed(Exception e, ExceptionGenerator errors)
    {
        if (e instanceof SQLException)
            return (SQLException) e;
        if (errors == null)
            return new SQLException(e.toString(), "22018");
        return errors.createException(6024);
    }

    static BigDecimal toBigDecimal(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof NumericValue)
            return ((NumericValue) value).getBigDecimal();
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        if (value instanceof Double || value instanceof Float)
            return new BigDecimal(value.toString());
        if (value instanceof Number)
            return BigDecimal.valueOf(((Number) value).longValue());
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        // A string that is no number throws NumberFormatException, which the getters report as
        // error 6024.
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Encodes s with codec, or as UTF-16LE when no codec is given.
     */
    protected byte[] toBytes(String s, Codec codec, ExceptionGenerator errors) throws SQLException
    {
        if (s == null)
            return null;
        try
        {
            if (codec != null)
                return codec.encode(s);
            return s.getBytes("UTF-16LE");
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    /**
     * Moves the wall-clock fields of value into the zone of cal; with a null cal the value is
     * returned unchanged.
     */
    public Date adjustToCalendar(Date value, Calendar cal, boolean keepTime)
    {
        if (value == null || cal == null)
            return value;
        Calendar local = Calendar.getInstance();
        local.setTime(value);
        Calendar target = (Calendar) cal.clone();
        target.clear();
        if (keepTime)
            target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        else
            target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE), 0, 0, 0);
        return new Date(target.getTimeInMillis());
    }

    public Time adjustToCalendar(Time value, Calendar cal, boolean keepDate)
    {
        if (value == null || cal == null)
            return value;
        Calendar local = Calendar.getInstance();
        local.setTime(value);
        Calendar target = (Calendar) cal.clone();
        target.clear();
        target.set(1970, 0, 1, local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE),
            local.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return new Time(target.getTimeInMillis());
    }

    private static long dayStart(DateTimeValue dtv, Calendar cal)
    {
        Calendar c = (cal == null) ? Calendar.getInstance() : (Calendar) cal.clone();
        c.clear();
        c.set(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
        c.set(Calendar.ERA, dtv.getEra());
        return c.getTimeInMillis();
    }

    //	-- Little-endian decoders. They read only the low bytes they need, so an integer sent as
    //	eight bytes (always-encrypted columns) decodes like its narrow form. --

    public static short readUByte(byte[] b)
    {
        return (short) (b[0] & 0xFF);
    }

    public static short readShort(byte[] b)
    {
        return (short) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
    }

    /**
     * Reads four bytes; fewer are read as an unsigned value of that width.
     */
    public static int readInt(byte[] b)
    {
        return readIntAt(b, 0);
    }

    public static int readIntAt(byte[] b, int offset)
    {
        int n = Math.min(4, b.length - offset);
        int v = 0;
        for (int i = offset + n - 1; i >= offset; i--)
            v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    public static long readLong(byte[] b)
    {
        int n = Math.min(8, b.length);
        long v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    static String toHex(byte[] b)
    {
        char[] hex = "0123456789ABCDEF".toCharArray();
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++)
        {
            out[2 * i] = hex[(b[i] >> 4) & 0x0F];
            out[2 * i + 1] = hex[b[i] & 0x0F];
        }
        return new String(out);
    }

    static String readAll(Reader r) throws SQLException
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n = r.read(buf); n != -1; n = r.read(buf))
                sb.append(buf, 0, n);
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }

    static byte[] readAll(InputStream in) throws SQLException
    {
        try
        {
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }
}
