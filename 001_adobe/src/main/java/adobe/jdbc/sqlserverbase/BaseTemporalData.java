/*
 * Turns the DateTimeValue from the getDateTime(Calendar) hook into java.sql values. The public
 * getters call that hook, or getDate(Calendar), inside a try that routes failures through
 * conversionFailed. getTimestamp reaches the hook through the public getDateTime, with no
 * calendar. getString and getObject treat type code 162 as date-only and call the hooks directly,
 * so their failures reach the caller unwrapped.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * date, datetime2 and datetimeoffset values kept as wire bytes. Subclasses decode them in the
 * getDateTime(Calendar) and getDate(Calendar) hooks; this class adds the null check and turns any
 * other failure into error 6024.
 */
public class BaseTemporalData extends BaseBytesData
{
    private static String footprint = "$Revision: #1 $";

    public BaseTemporalData(BaseConnection connection, int typeCode, int length)
    {
        super(connection, typeCode, length);
    }

    protected DateTimeValue getDateTime(Calendar cal) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'getDateTime' on this BaseData object.", "HY000");
    }

    protected Date getDate(Calendar cal) throws SQLException
    {
        DateTimeValue dtv = getDateTime(cal);
        // Without a calendar, the deprecated three-argument Date constructor builds midnight in
        // the default zone from getLegacyYear. Both branches pass getMonth unchanged to APIs that
        // take a zero-based month.
        if (cal == null)
            return new Date(dtv.getLegacyYear(), dtv.getMonth(), dtv.getDay());
        // The date's midnight in the calendar's zone.
        Calendar c = (Calendar) cal.clone();
        // clear drops every field of the clone, milliseconds included, so the result is exactly
        // midnight rather than carrying part of the calendar's current time.
        c.clear();
        c.set(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
        return new Date(c.getTimeInMillis());
    }

    @Override
    public DateTimeValue getDateTime(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return getDateTime(cal);
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public Date getDate(int columnType, Calendar cal, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return getDate(cal);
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
            DateTimeValue dtv = getDateTime(cal);
            // java.sql.Time keeps only the time of day, so the date is pinned to 1970-01-01, in
            // the given zone or in the default zone when cal is null.
            Calendar c = (cal == null) ? Calendar.getInstance() : (Calendar) cal.clone();
            c.clear();
            c.set(1970, 0, 1, dtv.getHour(), dtv.getMinute(), dtv.getSecond());
            // Nanos are truncated to milliseconds: 123456789 ns gives 123 ms.
            c.set(Calendar.MILLISECOND, dtv.getNanos() / 1000000);
            return new Time(c.getTimeInMillis());
        }
        catch (Exception e)
        {
            throw conversionFailed(e, errors);
        }
    }

    @Override
    public Timestamp getTimestamp(ExceptionGenerator errors) throws SQLException
    {
        DateTimeValue dtv = getDateTime(-1, null, errors);
        return (dtv == null) ? null : dtv.toTimestamp();
    }

    /**
     * A date (162) as yyyy-mm-dd, the others as date and time with the fraction trimmed.
     */
    @Override
    public String getString() throws SQLException
    {
        if (isNull)
            return null;
        String s = getDateTime(null).toString();
        // Keeps only the text before the first space, which is the date part of the date-and-time
        // string.
        return (typeCode == 162) ? s.substring(0, s.indexOf(' ')) : s;
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        return (typeCode == 162) ? getDate(null) : getDateTime(null).toTimestamp();
    }
}
