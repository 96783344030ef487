/*
 * Routes the time getters through two decoding hooks. getDateTime and getTimestamp use
 * getCalendarValue, and getTime uses getTimeValue. The public getters return null while isNull is
 * set and wrap any failure with conversionFailed. getString and getObject call the hooks directly,
 * so their failures are not wrapped. scale sets how many fraction digits the text form shows.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * time values kept as wire bytes. Subclasses decode them in getCalendarValue and getTimeValue.
 * getObject returns a Time, or a Timestamp on 1970-01-01 when asTimestamp is set.
 */
public class BaseTimeData extends BaseBytesData
{
    private static String footprint = "$Revision: #1 $";

    public int scale;
    protected final boolean asTimestamp;

    public BaseTimeData(BaseConnection connection, int typeCode, int scale, int length, boolean asTimestamp)
    {
        super(connection, typeCode, length);
        this.scale = scale;
        this.asTimestamp = asTimestamp;
    }

    protected DateTimeValue getCalendarValue(Calendar cal) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'getCalendarValue' on this BaseData object.", "HY000");
    }

    protected Time getTimeValue(Calendar cal) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'getTimeValue' on this BaseData object.", "HY000");
    }

    @Override
    public DateTimeValue getDateTime(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return getCalendarValue(cal);
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public Time getTime(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return getTimeValue(cal);
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public Timestamp getTimestamp(ExceptionGenerator errors) throws SQLException
    {
        // getDateTime here never reads the column type -1, and the null calendar is passed to
        // getCalendarValue as is.
        DateTimeValue dtv = getDateTime(-1, null, errors);
        return (dtv == null) ? null : dtv.toTimestamp();
    }

    /**
     * hh:mm:ss with as many fraction digits as the scale.
     */
    @Override
    public String getString() throws SQLException
    {
        if (isNull)
            return null;
        String s = getCalendarValue(null).formatWithScale(scale);
        // Drops everything up to and including the first space, which is the date part. With no
        // space, indexOf gives -1, so the whole string is kept.
        return s.substring(s.indexOf(' ') + 1);
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        // The Timestamp form comes from the same DateTimeValue that getDateTime returns, decoded
        // without a calendar.
        return asTimestamp ? getCalendarValue(null).toTimestamp() : getTimeValue(null);
    }

    @Override
    public int getScale()
    {
        return scale;
    }
}
