package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseDateTimeData;
import adobe.jdbc.sqlserverbase.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
/**
 * Holds a 4-byte value made of two unsigned little-endian 16-bit fields, days and minutes, so it
 * has no seconds or fraction.
 */
public abstract class SmallDateTimeData extends BaseDateTimeData
{
	int days;
	int seconds;
	GregorianCalendar calendar;

	public SmallDateTimeData(BaseConnection c, int jdbcType)
	{
		super(c,
			jdbcType,
			0,
			4);
	}

	/**
	 * Helper method to handle null checking and exception handling for getDate
	 *
	 * @param columnIndex	the one-base column number
	 * @param cal			the calendar to use for the time zone
	 * @param locus			the exception originator
	 * @exception			SQLException returned
	 * @return				the java.sql.Date
	 */
	public Date getDate(int columnIndex, Calendar cal, ExceptionGenerator locus) throws SQLException
	{
		Date d = null;

		if(isNull)
			return null;

		try
		{
			d = toDate(cal);
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}

		return d;
	}

	/**
	 * Helper method to handle null checking and exception handling for getTime
	 *
	 * @param columnIndex	the one-base column number
	 * @param cal			the calendar to use for the time zone
	 * @param locus			the exception originator
	 * @exception			SQLException returned
	 * @return				the java.sql.Time
	 */
	public Time getTime(int columnIndex, Calendar cal, ExceptionGenerator locus) throws SQLException
	{
		Time t = null;

		if(isNull)
			return null;

		try
		{
			t = toTime(cal);
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}
		return t;
	}

	/**
	 * Helper method to handle null checking and exception handling for getDateTime
	 *
	 * @param columnIndex	the one-base column number
	 * @param cal			the calendar to use for the time zone
	 * @param locus			the exception originator
	 * @exception			SQLException returned
	 * @return				the DateTimeValue
	 */
	public DateTimeValue getDateTime(int columnIndex, Calendar cal, ExceptionGenerator locus) throws SQLException
	{
		DateTimeValue dtv = null;

		if(isNull)
			return null;

		try
		{
			dtv = toDateTime(cal);
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}
		return dtv;
	}

	/**
	 * Return the value as a String
	 *
	 * @exception		return SQLExceptions
	 * @return			the value as a String
	 */
	public String getString() throws SQLException
	{
		if (isNull)
			return null;
		return getDateTimeValue((Calendar)null).toString();
	}

	/**
	 * Return the value as a String
	 *
	 * @param length	the maximum length, or -1 for none
	 * @param locus		column description for errors
	 * @exception		return SQLExceptions
	 * @return			the value as a String
	 */
	public String getString(int length, ExceptionGenerator locus) throws SQLException
	{
		String s = null;

		if(isNull)
			return null;

		try
		{
			s = getDateTimeValue((Calendar)null).toString();
			// A length of -1, or one at least as long as the text, leaves the string whole.
			if( -1 != length && s.length() > length )
					s = s.substring( 0, length );
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}

		return s;
	}

	/**
	 * Do the actual work of getting a Timestamp
	 *
	 * @param locus			the exception originator
	 * @exception			returns SQLException
	 * @return				the timestamp
	 */
	public Timestamp getTimestamp(ExceptionGenerator locus ) throws SQLException
	{
		Timestamp ts = null;

		if(isNull)
			return null;

		try
		{
			GregorianCalendar cal = calendar;

			// The calendar is cached across calls and cleared before each use.
			if (null == cal)
			  calendar = cal = new GregorianCalendar();

			cal.clear();
			decodeFields();
			cal.set(1900,0,days,0,0,seconds);
			long tim = cal.getTimeInMillis();
			// Timestamp nanos stay zero, as the value has minute precision.
			ts = new Timestamp(tim);
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}
		return ts;
	}

	/**
	 * Get the data as a DateTimeValue
	 *
	 * @param cal			the calendar to use for the time zone
	 * @exception			SQLException returned
	 * @return				the DateTimeValue representation for this data
	 */
	protected DateTimeValue getDateTimeValue(Calendar cal) throws SQLException
	{
		decodeFields();
		// The fraction is always 0 for this type.
		return new DateTimeValue(1900,0,days,0,0,seconds,0,cal);
	}

	/**
	 * the value is cached as a byte array; decode the value for use in
	 * writing to java sql classes
	 */
	final void decodeFields()
	{
		// Unlike the 8-byte form, the day count is unsigned here, so the date never falls before
		// the base date.
		days = (data[0] & 0xFF) |
				 ((data[1] & 0xFF) << 8);
		int minutes = (data[2] & 0xFF) |
					((data[3] & 0xFF) << 8);

		// For minutes = 90, seconds = 5400, which the calendar rolls over to 01:30:00.
		seconds = minutes * 60;

		days++; // there is a 1-day offset in translation Java <-> message
	}

	/**
	 * Write the data to a java.sql.Date
	 *
	 * @param cal	calendar used for internal state
	 * @return		the converted SQL Date
	 */
	final Date toDate(Calendar cal)
	{
		decodeFields();
		// Cloned so the caller's calendar is left as it was.
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		// Day counts past the month end rely on the calendar rolling over leniently.
		cal.set(1900,0, days, 0, 0, seconds);

		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Write the data to a DateTimeValue
	 *
	 * @param cal	calendar used for internal state
	 * @return		the converted DateTimeValue
	 */
	final DateTimeValue toDateTime(Calendar cal)
	{
		decodeFields();
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		// Forced lenient so large day and second counts roll into later months and hours.
		cal.setLenient(true);
		cal.set(1900,0, days, 0, 0, seconds);
		return new DateTimeValue(cal, 0);
	}

	/**
	 * Write the data to a java.sql.Time
	 *
	 * @param cal	calendar used for internal state
	 * @return		the converted SQL Time
	 */
	final Time toTime(Calendar cal)
	{
		decodeFields();
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		// Seconds of the day roll over into hours and minutes on 1970-01-01; the date part is
		// dropped.
		cal.set(1970, 0, 1, 0, 0, seconds);

		return new Time(cal.getTimeInMillis());
	}
}
