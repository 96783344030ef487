/*
 * Decodes a scaled date-time with no offset from little-endian bytes read from a TDS stream. The
 * reader methods store the raw bytes and the null flag. getDateTime calls decodeFields to split
 * the bytes into days, seconds and nanos, then rolls a Gregorian-only calendar forward from
 * January 1, 0001 to build a DateTimeValue. getString(maxLen, h) formats that value to the column
 * scale and truncates it, while getString() uses the DateTimeValue's own toString.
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

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class ScaledDateTimeData extends BaseScaledTemporalData implements RowValueWriter {
	int seconds;
	int nanos;
	int days;
	/**
	 * When true, ticks are decoded as scale 7 whatever the column scale.
	 */
	boolean fixedScale;
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
	private static java.util.Date minDate = new java.util.Date(Long.MIN_VALUE);

	public ScaledDateTimeData(BaseConnection jdbc, int scale_arg, int length_arg, boolean fixedScale_arg) {
		// The type code is fixed at 166; the scale and length come from the caller.
		super(jdbc, 166, scale_arg, length_arg);
		fixedScale = fixedScale_arg;
		return;
	}

	@Override
	public void writeHeader(TdsTokenReader in) throws SQLException {
		try {
			TdsPacketReader tdsReader = in.tdsReader;
			// A zero length byte marks a null and leaves the earlier bytes in data untouched.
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
			// This local dataLength hides the field, so skipping leaves the stored value as it
			// was.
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
		// scale and fixedScale.
		ScaledDateTimeData copy = new ScaledDateTimeData(connection, scale, data.length, fixedScale);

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
	public java.lang.String getString(int maxLen, ExceptionGenerator h) throws SQLException {
		String result;

		if (isNull)
			return null;
		try {
			DateTimeValue dtv;
			dtv = getDateTime(null);
			// formatWithScale receives the column scale even when fixedScale decoded the ticks as
			// scale 7.
			result = dtv.formatWithScale(this.scale);
			// Cut the string to maxLen if a limit is given
			if (maxLen != -1 && result.length() > maxLen)
				result = result.substring(0, maxLen);
		} catch (Exception ex) {
			if ((ex instanceof SQLException))
				throw (SQLException) ex;
			;
			// Any failure that is not a SQLException becomes the exception built for code 6024;
			// SQLExceptions pass through unchanged.
			throw h.createException(6024);
		}
		return result;
	}

	@Override
	public java.lang.String getString() throws SQLException {
		String result;

		if (isNull)
			return null;

		result = getDateTime(null).toString();
		return result;
	}

	@Override
	protected DateTimeValue getDateTime(Calendar cal) throws SQLException {
		decodeFields();

		// Extract the days since January 1, 0001.
		// Days are counted on a purely Gregorian calendar.
		calendar.setGregorianChange(minDate);
		// The lenient calendar normalizes the seconds: 3725 seconds becomes 01:02:05, and days
		// past a month's end roll into later months from January 1, 0001.
		calendar.set(1, 0, days, 0, 0, seconds);
		DateTimeValue v = new DateTimeValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), nanos, cal);
		return v;
	}

	// Little-endian time ticks followed by a 3-byte, zero-based day count
	final void decodeFields() {
		long tmpSeconds = 0;
		int i;
		// All but the last 3 bytes form the tick count, least significant first; with dataLength 8
		// that is bytes 0 to 4.
		for (i = (dataLength - 4); i >= 0; --i) {
			tmpSeconds *= 256;
			tmpSeconds += (data[i] & 255);
		}

		int tmpScale = scale;
		if (fixedScale == true)
			tmpScale = 7; // use the maximum scale

		int tmpDivisor = BaseData.DIVISORS[tmpScale];
		// Whole seconds are the ticks divided by the divisor for the scale, and the remainder
		// times the matching multiplier gives nanoseconds.
		seconds = (int) (tmpSeconds / tmpDivisor);
		nanos = (int) (tmpSeconds % tmpDivisor) * BaseData.MULTIPLIERS[tmpScale]; // Nanoseconds
		// The last 3 bytes hold the day count, low byte first. Bytes {0x0A, 0x00, 0x00} give 10,
		// which becomes 11 after the increment and maps to January 11, 0001.
		int dayOffset = (dataLength - 3);
		days = 0;
		for (i = (2); i >= 0; --i) {
			days *= 256;
			days += (data[i + dayOffset] & 255);
		}

		days++;
	}

	//
	// RowValueWriter members
	//

	@Override
	public void writeBytes(TdsTokenReader in, byte bytes[]) throws SQLException {
		if (null != bytes && 0 != bytes.length) {
			int newLength = bytes.length;
			// The buffer grows to the incoming length when it is too small, so larger values can
			// be stored; a null or empty array marks the value null.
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
