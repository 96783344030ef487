/*
 * Holds one String value and mostly reads it as a date: getObject, getDate and getDateTime parse
 * it with Date.valueOf, while getString, getBytes and the stream getters return the text itself.
 * Values come in through setObject, setStringWithOptions, loadFromParams, or populate from another
 * StringData. getBytes passes the caller's codec to toBytes, but the stream getters encode with
 * String.getBytes, and streamable decides whether streams are wrapped in BlobStream. The calendar
 * overload of getDateTime needs super.connection, because it hands the parsed date to a value the
 * connection creates.
 */
package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class StringData extends BaseData
{
    private static String footprint = "$Revision: #1 $";
    /**
     * Null after setNull or clear, or after a setter or loadFromParams with a null value.
     * getString() with no arguments returns it without checking isNull.
     */
    private String string;
    private boolean useVarchar;
    private boolean streamable;

    public StringData()
    {
        useVarchar = false;
        streamable = true;
        typeCode = 207;
    }

    @Override
    public void setStreaming(boolean b)
    {
        // Sets streamable, which decides BlobStream wrapping in the stream getters. The useVarchar
        // field is set only by setStringWithOptions.
        streamable = b;
    }

    @Override
    public void populate(BaseData sourceData) throws SQLException
    {
        super.populate(sourceData);
        // With isNull set, the class test is skipped, so a null source of any class is accepted.
        if(!((isNull)))
            if(sourceData instanceof StringData)
                string = ((StringData)sourceData).string;
            else
            {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }
        // typeCode goes back to this class's default, whatever the source carried.
        typeCode = 207;
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        byte index = 0;
        // The first params slot must hold a String or null, since anything else throws
        // ClassCastException.
        String s = (String)params[index];
        if(s == null)
            isNull = true;
        else
            isNull = false;
        string = s;
    }

    @Override
    public void setNull(int jdbcType) throws SQLException
    {
        if(!supportsType(jdbcType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        this.typeCode = jdbcType;
        string = null;
        parsed = false;
        params = null;
    }

    @Override
    public void clear()
    {
        isNull = true;
        string = null;
        parsed = false;
        params = null;
    }

    @Override
    public void setStringWithOptions(String value, boolean useVarchar, int jdbcType) throws SQLException
    {
        this.typeCode = jdbcType;
        parsed = false;
        params = null;
        // useVarchar is recorded even when value is null.
        this.useVarchar = useVarchar;
        if(value == null)
        {
            isNull = true;
            string = null;
        } else
        {
            isNull = false;
            string = value;
        }
    }

    @Override
    public void setObject(int jdbcType, Object val) throws SQLException
    {
        this.typeCode = jdbcType;
        parsed = false;
        params = null;
        if(val == null)
        {
            isNull = true;
            string = null;
        } else
        {
            isNull = false;
            // A non-String value throws ClassCastException, because no conversion is attempted.
            string = (String)val;
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        if(isNull)
            return null;
        // Returns a java.sql.Date, not the text, with no trim and no catch. Text that is not in
        // yyyy-[m]m-[d]d form, surrounding spaces included, makes Date.valueOf throw
        // IllegalArgumentException straight to the caller.
        return Date.valueOf(string);
    }

    @Override
    public byte[] getBytes(int maxLength, adobe.sqlserverutil.Codec codec, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Truncation counts encoded bytes, not characters; for example 12 encoded bytes with
            // maxLength 10 keep the first 10.
            byte result[] = toBytes(string, codec, context);
            if(maxLength != -1 && result.length > maxLength)
            {
                byte truncated[] = new byte[maxLength];
                System.arraycopy(result, 0, truncated, 0, maxLength);
                return truncated;
            }
            return result;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public String getString() throws SQLException
    {
        // Returns the field as it is, null included, with none of the maxLength handling or
        // exception mapping of the other overload.
        return string;
    }

    @Override
    public String getString(int maxLength, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            String s = string;
            // maxLength counts characters and -1 means no limit; for example a 12-character string
            // with maxLength 5 keeps 5.
            if(maxLength != -1 && s.length() > maxLength)
                return s.substring(0, maxLength);
            else
                return s;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public Date getDate(int columnType, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Whitespace is trimmed first; text that Date.valueOf still rejects ends in the 6024
            // exception.
            return Date.valueOf(string.trim());
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public Date getDate(int columnType, Calendar calendar, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Surrounding whitespace is trimmed before parsing.
            return adjustToCalendar(Date.valueOf(string.trim()), calendar, false);
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTime(int columnType, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // The hour, minute, second and millisecond are zeroed in the default time zone.
            Calendar calendar = Calendar.getInstance();
            // Date.valueOf already yields local midnight, so the zeroing below keeps the same
            // instant in the default time zone.
            calendar.setTime(Date.valueOf(string.trim()));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return new DateTimeValue(calendar, 0);
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTime(int columnType, Calendar calendar, ExceptionGenerator context)
        throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Trims, parses and shifts by calendar, then returns the getDateTime result of a new
            // value of type 11 that the connection creates for this date.
            Date date = Date.valueOf(string.trim());
            date = adjustToCalendar(date, calendar, false);
            return super.connection.implConnection.createValue(11, NullDriverFactory.INSTANCE, date)
                .getDateTime(columnType, context);
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // getBytes() uses the platform default charset, not the codec given to
            // getBytes. Stream and byte results can therefore differ for non-ASCII text.
            byte data[] = string.getBytes();
            // With streamable set, the bytes are wrapped in a BlobStream sized to their length and
            // capped by maxLength unless it is -1. Otherwise the plain stream comes back and
            // maxLength has no effect.
            InputStream stream = new ByteArrayInputStream(data);
            int length = data.length;
            if(stream != null && streamable)
            {
                if(!(stream instanceof BlobStream))
                    stream = new BlobStream(stream, length, connection, context);
                if(maxLength != -1)
                    ((BlobStream)stream).limit = maxLength;
            }
            return stream;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, ExceptionGenerator context, boolean flag)
        throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Same as the getBinaryStream above.
            byte data[] = string.getBytes();
            InputStream stream = new ByteArrayInputStream(data);
            int length = data.length;
            if(stream != null && streamable)
            {
                if(!(stream instanceof BlobStream))
                    stream = new BlobStream(stream, length, connection, context);
                if(maxLength != -1)
                    ((BlobStream)stream).limit = maxLength;
            }
            return stream;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }
}
