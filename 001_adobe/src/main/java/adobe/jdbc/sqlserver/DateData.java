/*
 * Decodes an eight-byte date-time held in the inherited data array into day and time fields, then
 * converts them to java.sql Date, Time, Timestamp, DateTimeValue or String. Each getter first
 * checks isNull and then calls decodeFields, directly or through a to* helper, so that days,
 * seconds, millis and nanos are refreshed from the bytes before they are used. The getters that
 * take a locus turn any non-SQL exception into error 6024. The calendar field is a lazily created
 * GregorianCalendar shared by getTimestamp and getTimeDefaultZone.
 */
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
public class DateData extends BaseDateTimeData
{
	private int nanos;
	private int seconds;
	private int days;
	private int millis;
	GregorianCalendar calendar;

	public DateData(BaseConnection c,
			int jdbcType)
	{
		super(c,
			  jdbcType,
			  3,
			  8);
	}

	protected DateTimeValue getDateTimeValue(Calendar cal) throws SQLException
	{
		decodeFields();
		return new DateTimeValue(1900,0,days,0,0,seconds,nanos,cal);
	}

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
	 * The cached calendar is cleared before it is reused. toTime works on a clone, so the
	 * conversion leaves the cached instance unchanged.
	 */
	public Time getTimeDefaultZone(int columnIndex, ExceptionGenerator locus ) throws SQLException
	{
		if (null == calendar)
			calendar = new GregorianCalendar();

		calendar.clear();

		return getTime(columnIndex, calendar, locus);
	}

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

	public String getString() throws SQLException
	{
		if (isNull)
			return null;
		return getDateTimeValue((Calendar)null).toString();
	}

	public String getString(int length, ExceptionGenerator locus) throws SQLException
	{
		String s = null;

		if(isNull)
			return null;

		try
		{
			s = getDateTimeValue((Calendar)null).toString();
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

	public Timestamp getTimestamp(ExceptionGenerator locus ) throws SQLException
	{
		Timestamp ts = null;

		if(isNull)
			return null;

		try
		{
			GregorianCalendar cal = calendar;

			if (null == cal)
			  calendar = cal = new GregorianCalendar();

			cal.clear();
			decodeFields();
			// The day count is relative to day 0 of January 1900, and the lenient default calendar
			// rolls days into month and year and seconds into hours and minutes. For example, days
			// 1 with seconds 3600 gives 1 January 1900 01:00:00.
			cal.set(1900,0,days,0,0,seconds);
			long tim = cal.getTimeInMillis();
			ts = new Timestamp(tim);
			ts.setNanos(nanos);
		}
		catch(Exception e)
		{
			if( e instanceof SQLException)
				throw (SQLException)e;
			throw locus.createException( 6024 );
		}
		return ts;
	}

	final void decodeFields()
	{
		byte data[] = (byte[]) this.data;

		nanos = 0;

		// Bytes 0 to 3 form a little-endian day count. Byte 3 is left unmasked, so its sign
		// extends and negative counts are possible.
		days = (data[0] & 0xFF) |
				 ((data[1] & 0xFF) << 8) |
				 ((data[2] & 0xFF) << 16) |
				 (data[3] << 24);
		// time of day in 1/300 second ticks
		int time = (data[4] & 0xFF) |
					((data[5] & 0xFF) << 8) |
					((data[6] & 0xFF) << 16) |
					(data[7] << 24);

		// For example, time 450 gives seconds 1 and nanos ((150*10+1)/3)*1000000 = 500000000,
		// which is 1.5 s. Adding 1 before dividing by 3 turns one tick (3.33 ms) into 3 ms.
		seconds = time / 300;
		millis = ((time * 10) + 1) / 3;

		nanos = ((((time - seconds * 300) * 10) + 1) / 3) * 1000000;

		days++; // there is a 1-day offset in translation Java <-> message
	}

	final Date toDate(Calendar cal)
	{
		decodeFields();
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		cal.set(1900,0, days, 0, 0, seconds);

		return new Date(cal.getTimeInMillis());
	}

	final DateTimeValue toDateTime(Calendar cal)
	{
		decodeFields();
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		cal.setLenient(true);
		cal.set(1900,0, days, 0, 0, seconds);
		return new DateTimeValue(cal, nanos);
	}

	final Time toTime(Calendar cal)
	{
		decodeFields();
		cal = (cal == null) ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		// Only the time of day is kept. The date is fixed at 1 January 1970, and millis is applied
		// as a lenient MILLISECOND value, so values above 999 roll into seconds, minutes and
		// hours.
		cal.set(1970, 0, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, millis);

		return new Time(cal.getTimeInMillis());
	}
}
