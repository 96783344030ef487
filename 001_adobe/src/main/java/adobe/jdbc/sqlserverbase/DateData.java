/*
 * Holds one java.sql.Date value and converts it to strings, dates and DateTimeValue results. The
 * date comes in through setObject, loadFromParams, populate or readValue; writeValue and readValue
 * move it as a null flag followed by epoch milliseconds. The calendar overload of getDateTime
 * shifts the date and then returns the getDateTime result of a new value that the connection
 * creates with type 11, so that path and populate from a foreign source both need
 * super.connection.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class DateData extends BaseData
{
    private static String footprint = "$Revision: #1 $";
    /**
     * Null after setNull or clear, or after setObject or loadFromParams with a null value;
     * readValue's null path leaves it as it was.
     */
    private Date date;

    public DateData()
    {
        typeCode = 11;
    }

    @Override
    public void populate(BaseData sourceData) throws SQLException
    {
        super.populate(sourceData);
        if(!(isNull))
        {
            if(sourceData instanceof DateData)
                date = ((DateData)sourceData).date;
            else
                date = sourceData.getDate(-9999, super.connection.getExceptions());
        }
        typeCode = 11;
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        byte index = 0;
        // The first params slot must hold a Date or null, since anything else throws
        // ClassCastException.
        Date value = (Date)params[index];
        if(value == null)
            isNull = true;
        else
            isNull = false;
        date = value;
    }

    @Override
    public void setNull(int jdbcType) throws SQLException
    {
        if(!supportsType(jdbcType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        this.typeCode = jdbcType;
        date = null;
        parsed = false;
        params = null;
    }

    @Override
    public void clear()
    {
        isNull = true;
        date = null;
        parsed = false;
        params = null;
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
            date = null;
        } else
        {
            isNull = false;
            // Stored by reference, so a caller that later changes the Date changes this value too.
            date = (Date)val;
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        if(isNull)
            return null;
        else
            return date;
    }

    @Override
    public String getString(int maxLength, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        // Date.toString gives the 10-character yyyy-mm-dd form, so a maxLength of 4 keeps only the
        // year.
        String s = date.toString();
        if(maxLength != -1 && s.length() > maxLength)
            return s.substring(0, maxLength);
        else
            return s;
    }

    @Override
    public Date getDate(int columnType, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        // -9999 and every type other than 91, 92 and 93 return the stored Date itself. Those three
        // get a new Date built with the deprecated year, month and day getters, which drops any
        // time of day the stored value carried.
        if(columnType == -9999)
            return date;
        switch(columnType)
        {
        default:
            return date;

        case 91:
        case 92:
        case 93:
            return new Date(date.getYear(), date.getMonth(), date.getDate());
        }
    }

    @Override
    public Date getDate(int columnType, Calendar calendar, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        else
            return adjustToCalendar(date, calendar, false);
    }

    @Override
    public DateTimeValue getDateTime(int columnType, ExceptionGenerator context) throws SQLException
    {
        // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND are zeroed in the default time zone. This
        // branch does the same work as the try block, but outside it.
        if(!isNull && columnType != -9999 && (columnType == 93 || columnType == 92 || columnType == 91))
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return new DateTimeValue(calendar, 0);
        }
        if(isNull)
            return null;
        try
        {
            Calendar calendar = null;
            calendar = Calendar.getInstance();
            calendar.setTime(date);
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
        {
            return null;
        } else
        {
            // Shifts the date by calendar, wraps it in a new value of type 11 from the connection,
            // and returns that value's getDateTime result for columnType.
            return super.connection.implConnection.createValue(11, NullDriverFactory.INSTANCE, adjustToCalendar(date, calendar, false))
                .getDateTime(columnType, context);
        }
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        // The null flag comes first, and only a non-null value adds the date as epoch milliseconds
        // from getTime.
        out.writeBoolean(isNull);
        if(!isNull)
            out.writeLong(date.getTime());
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        isNull = in.readBoolean();
        if(!isNull)
        {
            long l = in.readLong();
            // Builds a new Date from the milliseconds, so the value read never shares an object
            // with the one written.
            date = new Date(l);
        }
        parsed = false;
        params = null;
    }
}
