/*
 * Holds one date as a little-endian day count read from a TDS stream and turns it into a
 * DateTimeValue or java.sql.Date. writeHeader, writeLength and writeBytes fill the inherited data,
 * dataLength and isNull fields. The getters later decode those bytes through decodeDayCount and
 * the shared calendar field. A reader method must run before a getter, because a getter decodes
 * whatever bytes the last reader stored.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseTemporalData;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateOnlyData extends BaseTemporalData implements RowValueWriter {
	/**
	 * One calendar per instance, changed by every getter call, so calls on one instance share its
	 * state; only its date fields are read back.
	 */
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
	/**
	 * Passing this earliest instant to setGregorianChange removes the Julian cutover, so dates
	 * before it are counted as Gregorian too.
	 */
	private static java.util.Date minDate = new java.util.Date(Long.MIN_VALUE);

	public DateOnlyData(BaseConnection jdbc) {
		super(jdbc, 162, 4);
	}

	@Override
	public BaseData copyData() throws SQLException {
		DateOnlyData copy = new DateOnlyData(connection);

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
	public void writeHeader(TdsTokenReader in) throws SQLException {
		try {
			TdsPacketReader tdsReader = in.tdsReader;
			// One unsigned length byte comes before the value; zero marks a null, no value bytes
			// follow, and the old bytes stay in data.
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
			// This local dataLength hides the field, so skipping reads past the value without
			// changing what is stored.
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
			// No length byte is read here; the caller supplies the length.
			in.tdsReader.read2(data, 0, length);
			this.dataLength = length;
			isNull = false;
		} catch (BufferException ex) {
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	protected DateTimeValue getDateTime(Calendar cal) {
		
		// Extract the days since January 1, 0001.
		// Days are counted on a purely Gregorian calendar.
		calendar.setGregorianChange(minDate);
		int days = decodeDayCount();
		// The calendar is lenient by default, so a day-of-month past the end of January rolls
		// forward, and day 32 becomes February 1, 0001.
		calendar.set(1, 0, days);	// January 1, 0001

		// Create and return the date value
		return new DateTimeValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0, 0,cal);
	}

	@Override
	protected java.sql.Date getDate(Calendar cal) {

		// Extract the days since January 1, 0001.
		// Days are counted on a purely Gregorian calendar.

		java.sql.Date date;
		calendar.setGregorianChange(minDate);
		int days = decodeDayCount();
		calendar.set(1, 0, days);	// January 1, 0001

		// Create and return the java.sql.Date object
		date = new java.sql.Date(calendar.get(Calendar.YEAR)-1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        if(cal!=null){
		    date = adjustToCalendar(date,cal,false);
        }
        return date;
	}

    // Little-endian, zero-based day count
    final int decodeDayCount(){
        int i,counter=0;
        for(i=dataLength-1;i>=0;i--){
            counter*=256;
            counter+=(data[i]&0xFF);
        }

		return ++counter;
    }

	//
	// RowValueWriter members
	//

	@Override
	public void writeBytes( TdsTokenReader in, byte bytes[] ) throws SQLException
	{
		if (null != bytes && 0 != bytes.length)
		{
			int length = bytes.length;
			System.arraycopy( bytes, 0 , data, 0, length );
			this.dataLength = length;
			isNull = false;
		}
		else
		{
			isNull = true;
		}		
	}
}
