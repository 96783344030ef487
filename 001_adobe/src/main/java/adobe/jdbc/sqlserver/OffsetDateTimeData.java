/*
 * Decodes a scaled date-time, with a minutes offset in its last two bytes, from little-endian
 * bytes read from a TDS stream. The reader methods store the raw bytes. decodeFields splits them
 * into the days, seconds, nanos and offsetMinutes fields, and getDateTime builds a DateTimeValue
 * from these through a Gregorian-only calendar. getString and getObject choose, on hasOffset,
 * between that DateTimeValue and formatWithOffset, which shifts the time by offsetMinutes and
 * appends the offset as text. The decoded fields and the calendar belong to the instance and are
 * overwritten on each getter call.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseScaledTemporalData;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class OffsetDateTimeData extends BaseScaledTemporalData implements RowValueWriter {
	int days;
	int seconds;
	int nanos;
	int offsetMinutes;
	/**
	 * When true, decodeFields decodes ticks as scale 7 whatever the column scale.
	 */
	boolean useMaxScale;
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
	private final boolean hasOffset;
	private static java.util.Date minDate = new java.util.Date(Long.MIN_VALUE);

	public OffsetDateTimeData(BaseConnection jdbc, int type, int scale, int length, boolean useMaxScale) {
		super(jdbc, type, scale, length);
		this.useMaxScale = useMaxScale;
		// True only for type code 167; it decides which branch getString and getObject take.
		hasOffset = (type == 167);
	}

	@Override
	public void writeHeader(TdsTokenReader in) throws SQLException {
		try {
			TdsPacketReader tdsReader = in.tdsReader;
			short actualLength = tdsReader.readUnsignedByte();
			if (actualLength != 0) {
				tdsReader.read2(data, 0, actualLength);
				dataLength = actualLength;
				isNull = false;
			} else {
				isNull = true;
			}
		} catch (BufferException ex) {
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeEnd(TdsTokenReader in) throws SQLException {
		try {
			TdsPacketReader tdsReader = in.tdsReader;
			short dataLength = tdsReader.readUnsignedByte();
			if (dataLength != 0) {
				tdsReader.skipBytes(dataLength);
			}
		} catch (BufferException ex) {
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeLength(TdsTokenReader in, int length) throws SQLException {
		try {
			in.tdsReader.read2(data, 0, length);
			this.dataLength = length;
			isNull = false;
		} catch (BufferException ex) {
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public BaseData copyData() throws SQLException {
		// Passes data.length rather than dataLength as the length argument, together with this
		// type code, scale and useMaxScale.
		OffsetDateTimeData copy = new OffsetDateTimeData(connection, typeCode, scale, data.length, useMaxScale);

		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = dataLength;
			System.arraycopy(data, 0, copy.data, 0, dataLength);
		}

		return copy;
	}

	@Override
	public String getString() throws SQLException {
		String result;

		if (isNull)
			return null;

		if (hasOffset)
			result = getDateTime(null).toString();
		else
			result = formatWithOffset();
		return result;
	}

	@Override
	public java.lang.String getString(int maxLen, ExceptionGenerator h) throws SQLException {
		String result;
		if (isNull)
			return null;

		try {
			if (hasOffset)
				result = getDateTime(null).toString();
			else
				result = formatWithOffset();
			// Cut the string to maxLen if a limit is given
			if (maxLen != -1 && result.length() > maxLen)
				result = result.substring(0, maxLen);
		} catch (Exception ex) {
			if ((ex instanceof SQLException))
				throw (SQLException) ex;
			// Any failure that is not a SQLException is reported as the exception built for code
			// 6024.
			throw h.createException(6024);
		}
		return result;
	}

	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;

		if (hasOffset)
			return getDateTime(null);
		else
			return formatWithOffset();
	}

	@Override
	protected DateTimeValue getDateTime(Calendar cal) throws SQLException {
		decodeFields();

		// Extract the days since January 1, 0001.
		// Days are counted on a purely Gregorian calendar.
		calendar.setGregorianChange(minDate);
		// The lenient calendar turns a large seconds count into a time of day: 3725 seconds
		// becomes 01:02:05 on the given day, and days rolls across month ends from January 1,
		// 0001.
		calendar.set(1, 0, days, 0, 0, seconds);
		DateTimeValue v = new DateTimeValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), nanos, cal);
		return v;
	}

	// Little-endian time ticks, a 3-byte zero-based day count and a 2-byte offset in minutes
	final void decodeFields() {
		long tmpSeconds = 0;
		int i;
		// Everything before the last 5 bytes is the tick count, least significant byte first; with
		// dataLength 10, bytes 0 to 4 hold ticks.
		for (i = (dataLength - 6); i >= 0; --i) {
			tmpSeconds *= 256;
			tmpSeconds += (data[i] & 255);
		}

		int tmpScale = scale;
		if (useMaxScale == true)
			tmpScale = 7; // use the maximum scale
		// Ticks divided by the divisor for the scale give whole seconds, and the remainder times
		// the matching multiplier gives nanoseconds.
		int divisor = BaseData.DIVISORS[tmpScale];
		seconds = (int) (tmpSeconds / divisor);
		nanos = (int) (tmpSeconds % divisor) * BaseData.MULTIPLIERS[tmpScale];
		// Nanoseconds

		int dayOffset = (dataLength - 5);
		// The three bytes that start 5 from the end hold the day count, low byte first; the
		// increment makes a stored 0 land on January 1, 0001.
		days = 0;
		for (i = 2; i >= 0; --i) {
			days = (days << 8) + (data[i + dayOffset] & 255);
		}

		days++;

		// The last two bytes form a signed offset, high byte last, whose sign carries through the
		// shift: {0xD4, 0xFE} gives -512 + 212 = -300 minutes, and {0x2C, 0x01} gives 300.
		offsetMinutes = (data[dataLength - 1] << 8) + (data[dataLength - 2] & 0xFF);
	}

	/**
	 * Indexed by column scale, these divisors cut nanoseconds down to that many fractional digits.
	 */
	private final static int SCALE_DIVISORS[] = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };

	final String formatWithOffset() throws SQLException {
		// Formats the value shifted by the offset, followed by the offset itself.
		DateTimeValue dtv;
		dtv = getDateTime(null);
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		utcCal.set(dtv.getYear(), dtv.getMonth(), dtv.getDay(), dtv.getHour(), dtv.getMinute(), dtv.getSecond());
		// The offset is added in a GMT calendar, so no local daylight-saving rule changes the
		// shifted time.
		utcCal.add(Calendar.MINUTE, offsetMinutes);

		// Scale the nanoseconds properly to the scale of the column.
		// e.g. a scale of 3 divides the nanoseconds by 10^6
		int scaleFactor = SCALE_DIVISORS[scale];
		int scaledNanos = dtv.getNanos();
		if (scaledNanos != 0)
			scaledNanos /= scaleFactor;

		// Build a string of the appropriate length based on the scale
		int offsetSign = (offsetMinutes >= 0) ? '+' : '-'; // determine the offset sign
		// 10 date chars, a space, 8 time chars, a dot and the scale digits when the scale is above
		// 0, then a space, a sign and 5 offset chars. Scale 3 gives 30 chars, scale 0 gives 26.
		char[] baseBuf = new char[26 + (scale > 0 ? 1 + scale : 0)];
		int pos = 0;
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.YEAR), 4);
		baseBuf[pos++] = '-';
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.MONTH) + 1, 2);
		baseBuf[pos++] = '-';
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.DATE), 2);
		baseBuf[pos++] = ' ';
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.HOUR_OF_DAY), 2);
		baseBuf[pos++] = ':';
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.MINUTE), 2);
		baseBuf[pos++] = ':';
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, utcCal.get(Calendar.SECOND), 2);
		if (scale > 0) {
			baseBuf[pos++] = '.';
			pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, scaledNanos, scale);
		}
		baseBuf[pos++] = ' ';
		baseBuf[pos++] = (char) offsetSign;
		// An offset of -300 writes '-', then 300 / 60 = 05 and 300 % 60 = 00, so the string ends
		// in -05:00.
		pos = adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, Math.abs(offsetMinutes) / 60, 2);
		baseBuf[pos++] = ':';
		adobe.sqlserverutil.DigitFormatter.writePadded(baseBuf, pos, Math.abs(offsetMinutes) % 60, 2);

		String result = new String(baseBuf);
		return result;
	}

	//
	// RowValueWriter members
	//

	@Override
	public void writeBytes(TdsTokenReader in, byte bytes[]) throws SQLException {
		if (null != bytes && 0 != bytes.length) {
			int newLength = bytes.length;
			// The buffer is replaced by a larger one when the incoming value does not fit; a null
			// or empty array marks the value null instead.
			if (data.length < newLength)
				data = new byte[newLength];
			System.arraycopy(bytes, 0, data, 0, newLength);
			dataLength = newLength;
			isNull = false;
		} else {
			isNull = true;
		}
	}
}
