/*
 * Holds a time column value as raw little-endian bytes that count units at the column's scale.
 * Bytes arrive behind a one-byte length where 0 marks NULL (writeHeader), with a caller-given
 * length (writeLength), or from an array (writeBytes); writeEnd skips a value. The time getters
 * first call decodeFromBytes, which splits the count into the wholeUnits and fractionNanos fields,
 * then build a DateTimeValue for year 1970, month 0, day 1 from them.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseBytesData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseTimeData;
import adobe.jdbc.sqlserverbase.DateTimeValue;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class SqlServerTimeData extends BaseTimeData implements RowValueWriter{

    /**
     * Set by decodeFromBytes: the whole part of the decoded count, used as the seconds of the
     * built DateTimeValue.
     */
    int wholeUnits;
    /**
     * Set by decodeFromBytes: the remainder of the count, scaled to nanoseconds.
     */
    int fractionNanos;
    /**
     * When true, decoding uses scale 7 in place of the column's scale.
     */
    boolean useMaxScale;
    
    public SqlServerTimeData(BaseConnection conn, int type, int scale, int length, boolean useMaxScale)
    {
        // The last super argument is true only for type code 161.
        super(conn, type, scale, length, (type == 161));
        this.useMaxScale = useMaxScale;
    }
    
    @Override
    public BaseData copyData() throws SQLException
    {
        // The copy gets a data array of the same capacity, and only the first dataLength bytes are
        // copied; a NULL source gives a NULL copy.
        SqlServerTimeData targetDD = new SqlServerTimeData(connection, typeCode, this.scale, ((BaseBytesData)this).data.length, this.useMaxScale);
        
        if (isNull)  // our data is NULL
        {
            ((BaseData) targetDD).isNull = true;
        }
        else
        {
            ((BaseData) targetDD).isNull = false; // clear the null
            ((BaseBytesData) targetDD).dataLength = ((BaseBytesData)this).dataLength;

            // Copy the contents of our buffer into that of the target
            System.arraycopy(((BaseBytesData)this).data, 0, ((BaseBytesData)targetDD).data, 0, ((BaseBytesData)this).dataLength);
        }

        return targetDD;
    }
    
    @Override
    protected DateTimeValue getCalendarValue(Calendar incomingCal)
    {
        decodeFromBytes();
        
        // wholeUnits fills the seconds slot with hours and minutes 0, and fractionNanos carries
        // the sub-second part.
        DateTimeValue returnValue = new DateTimeValue(1970,0,1,0,0,wholeUnits,fractionNanos,incomingCal);
        
        return returnValue;
    }
    
    @Override
    protected Time getTimeValue(Calendar incomingCal)
    {
        decodeFromBytes();
        
        DateTimeValue returnValue = new DateTimeValue(1970,0,1,0,0,wholeUnits,fractionNanos,incomingCal);
        
        // java.sql.Time is built from hours, minutes and seconds only, so fractionNanos is dropped
        // here.
        return new Time(returnValue.getHour(),returnValue.getMinute(),returnValue.getSecond());
    }
    
    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            short len = tdsReader.readUnsignedByte();

            if (len != 0)
            {
                tdsReader.read2(((BaseBytesData)this).data,0,len);
                ((BaseBytesData)this).dataLength = len;
                isNull = false;
            }
            else
            { 
                // Input value is '[length byte =] 0x00 Zero'
                isNull = true;
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }
    
    @Override
    public void writeEnd(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {   
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            short len = tdsReader.readUnsignedByte();

            if (len != 0)
            {
                tdsReader.skipBytes(len);
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }

    }
    
    @Override
    public void writeLength(TdsTokenReader _callerReader, int length_) throws SQLException
    {
        try
        {   
            _callerReader.tdsReader.read2(((BaseBytesData)this).data,0,length_);
            ((BaseBytesData)this).dataLength = length_;
            isNull = false;
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }
    
    // Decodes the little-endian value into whole units and nanoseconds
    final void decodeFromBytes()
    {
        long tempLong = 0;
        int size = ((BaseBytesData)this).dataLength;
        // Walks from the last byte to the first, so data {0x39, 0x30} decodes as 0x30 * 256 + 0x39
        // = 12345.
        for (int i = size - 1; i >= 0; --i)
        {
            tempLong *= 256;
            tempLong += (((BaseBytesData)this).data[i] & 0xFF);
        }
        int scale = this.scale;
        if (useMaxScale) {
            scale = 7;
        }
        // With a divisor of 1000, 12345 splits into 12 whole units and a remainder of 345, which
        // MULTIPLIERS[scale] then scales to nanoseconds; the quotient must fit an int.
        int tenRaised = DIVISORS[scale];
        wholeUnits = (int) (tempLong / tenRaised);
        fractionNanos = (((int)(tempLong % tenRaised)) * MULTIPLIERS[scale]);
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] b) throws SQLException {
        
        int len = b != null? b.length : 0;
        if (b == null || len == 0)
        {
            isNull = true;
        }
        else
        {
            // The array grows when the incoming bytes exceed its capacity, unlike the stream
            // readers, which write into the existing array.
            if (((BaseBytesData)this).data.length < len )
            {
                ((BaseBytesData)this).data = new byte[len];
            }
            System.arraycopy(b, 0, ((BaseBytesData)this).data, 0, len);
            ((BaseBytesData)this).dataLength = len;
            isNull = false;
        }   
    }

}
