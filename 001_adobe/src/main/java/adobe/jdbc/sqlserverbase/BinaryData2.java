/*
 * Holds one binary value whose bytes decode, through a codec, to date-time text, and converts it
 * to strings, dates, times, DateTimeValue results, byte arrays and streams. Values come in through
 * setObject, through loadFromParams from the inherited params array, through populate from another
 * BinaryData2, or through readValue, and go out through writeValue or the getters. Every text and
 * date-time getter goes through toTimestampString, which decodes bytes with codec and rewrites the
 * separators; fractionDigits and hasFraction then decide how much of the fraction is kept and what
 * getObject returns. A codec has to be supplied by setCodec, populate or copyData before those
 * getters run, because readValue and the setters never set it and without it toTimestampString
 * yields null.
 */
package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class BinaryData2 extends BaseData
{
    private static String footprint = "$Revision: #1 $";
    /**
     * Raw encoded value, null after setNull, or after setObject or loadFromParams with a null
     * value. getBytes() copies it, but getBytes with a maxLength, the stream getters and copyData
     * use this array itself.
     */
    private byte[] bytes;
    /**
     * Number of fraction digits toTimestampString(false) keeps: 0 keeps 19 characters, 1 to 9 keep
     * 20 plus that many, and anything above 9 keeps 29.
     */
    int fractionDigits;
    /**
     * When false, getObject returns the whole decoded text as a String instead of a parsed
     * DateTimeValue.
     */
    boolean hasFraction;
    /**
     * Decodes bytes into text in toTimestampString; it is set only by setCodec, populate and
     * copyData.
     */
    adobe.sqlserverutil.Codec codec;
    private boolean streaming;

    public BinaryData2()
    {
        // By default, streams from getBinaryStream are wrapped in a BlobStream. setStreaming(false)
        // returns the plain byte stream instead.
        streaming = true;
        typeCode = 117;
    }

    @Override
    public void setStreaming(boolean b)
    {
        streaming = b;
    }

    @Override
    public void populate(BaseData sourceData) throws SQLException
    {
        super.populate(sourceData);
        // With isNull set, nothing is copied and the class test is skipped, so a null source of
        // any class is accepted.
        if(!((isNull)))
            if(sourceData instanceof BinaryData2)
            {
                BinaryData2 sourceBinaryData = (BinaryData2) sourceData;
                // Shares the source's array rather than copying it. readValue reads each value into
                // a new array, so a later read by either holder is not seen by the other.
                bytes = sourceBinaryData.bytes;
                fractionDigits = sourceBinaryData.fractionDigits;
                codec = sourceBinaryData.codec;
                hasFraction = sourceBinaryData.hasFraction;
            } else
            {
                // A non-null source of any other class is refused, since no conversion from other
                // data types is attempted here.
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }
        // typeCode goes back to this class's default after the copy, whatever the source carried.
        typeCode = 117;
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        byte index = 0;
        // The first params slot must hold a byte array or null, since anything else throws
        // ClassCastException. Only bytes and isNull change here; codec and the fraction settings
        // keep their earlier values.
        byte value[] = (byte[])super.params[index];
        if(value == null)
            isNull = true;
        else
            isNull = false;
        bytes = value;
    }

    @Override
    public void setNull(int jdbcType) throws SQLException
    {
        if(!supportsType(jdbcType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        // After supportsType accepts it, the requested jdbcType is kept instead of the class
        // default.
        this.typeCode = jdbcType;
        bytes = null;
        parsed = false;
        super.params = null;
    }

    @Override
    public void setObject(int jdbcType, Object val) throws SQLException
    {
        // Unlike setNull, jdbcType is stored without a supportsType check. A non-null val must be
        // a byte array and is stored by reference, so later changes the caller makes to it show
        // through.
        this.typeCode = jdbcType;
        parsed = false;
        super.params = null;
        if(val == null)
        {
            isNull = true;
            bytes = null;
        } else
        {
            isNull = false;
            bytes = (byte[])val;
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        if(isNull)
            return null;
        // With no fraction, or with more than 9 digits, the untrimmed text is returned as a
        // String. Otherwise the text is cut to 20 plus fractionDigits characters and parsed; for
        // example 3 digits keeps 23 characters, the 19 of date and time, the dot and three digits.
        if(!hasFraction || fractionDigits > 9)
            return toTimestampString(true);
        return DateTimeValue.parseTimestamp(toTimestampString(false));
    }

    @Override
    public byte[] getBytes() throws SQLException
    {
        if(isNull)
            return null;
        // A copy is returned, so changing it leaves this value and any holder that shares the
        // array unchanged.
        byte copy[] = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return copy;
    }

    @Override
    public byte[] getBytes(int maxLength, adobe.sqlserverutil.Codec codec, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Returns the stored array itself when maxLength is -1 or not exceeded. Otherwise it
            // returns a new array of the first maxLength bytes; for example 30 bytes with
            // maxLength 20 give 20 bytes.
            byte result[] = bytes;
            if(maxLength != -1 && result.length > maxLength)
            {
                byte truncated[] = new byte[maxLength];
                System.arraycopy(result, 0, truncated, 0, maxLength);
                result = truncated;
            }
            return result;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            // SQLExceptions pass through as they are, and any other failure becomes the exception
            // that context builds for code 6024.
            throw context.createException(6024);
        }
    }

    @Override
    public String getString(int maxLength, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Uses the untrimmed text, so every fraction digit stays whatever fractionDigits says;
            // maxLength counts characters, and -1 means no limit. A null from toTimestampString
            // fails on length() and ends in the 6024 exception.
            String s = toTimestampString(true);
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
            // Parses the text cut to fractionDigits and passes getLegacyYear, getMonth and getDay
            // straight to the deprecated Date(int, int, int) constructor. That constructor takes
            // the year minus 1900 and a zero-based month, so those getters must supply values in
            // that form.
            DateTimeValue datetime = DateTimeValue.parseTimestamp(toTimestampString(false));
            return new Date(datetime.getLegacyYear(), datetime.getMonth(), datetime.getDay());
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
            // Builds the Date without the calendar first, then shifts it with adjustToCalendar.
            return adjustToCalendar(getDate(columnType, context), calendar, false);
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public Time getTime(int columnType, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Unlike getDate, this parses the untrimmed text, so every fraction digit reaches
            // parseTimestamp, but only hour, minute and second go into the Time.
            DateTimeValue datetime = DateTimeValue.parseTimestamp(toTimestampString(true));
            return new Time(datetime.getHour(), datetime.getMinute(), datetime.getSecond());
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            throw context.createException(6024);
        }
    }

    @Override
    public Time getTime(int columnType, Calendar calendar, ExceptionGenerator context) throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            // Builds the Time without the calendar first, then shifts it with adjustToCalendar.
            return adjustToCalendar(getTime(columnType, context), calendar, false);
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
            // Parses the text cut to fractionDigits, so the DateTimeValue carries at most that
            // many fraction digits.
            String s = toTimestampString(false);
            return DateTimeValue.parseTimestamp(s);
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
            String s = toTimestampString(false);
            DateTimeValue datetime = DateTimeValue.parseTimestamp(s);
            // The value is parsed as in the overload without a calendar, and fromDateTime then
            // applies the calendar to it.
            return DateTimeValue.fromDateTime(datetime, calendar);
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
            // With streaming on, the array is wrapped in a BlobStream sized to bytes.length, and
            // when maxLength is not -1 its limit field caps it. With streaming off, the plain
            // ByteArrayInputStream comes back and maxLength has no effect.
            InputStream stream = new ByteArrayInputStream(bytes);
            int length = bytes.length;
            if(stream != null && streaming)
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
            InputStream stream = new ByteArrayInputStream(bytes);
            int length = bytes.length;
            if(stream != null && streaming)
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

    // Decodes the bytes and normalizes them into "yyyy-mm-dd hh:mm:ss[.fraction]" form
    private final String toTimestampString(boolean untrimmed)
    {
        try
        {
            // The decoded text must have at least 17 characters; indexes 10, 13 and 16 are
            // overwritten with a space and two colons, whatever they held.
            String s = codec.decode(bytes, 0, bytes.length);
            StringBuilder normalized = new StringBuilder(s);
            normalized.setCharAt(10, ' ');
            normalized.setCharAt(13, ':');
            normalized.setCharAt(16, ':');
            if(untrimmed)
                return normalized.toString();
            String trimmed;
            // A text shorter than the length kept here makes substring throw, so the method
            // returns null; for example 6 digits need 26 characters.
            if(fractionDigits == 0)
                trimmed = normalized.substring(0, 19);
            else
            if(fractionDigits > 9)
            {
                trimmed = normalized.substring(0, 29);
            } else
            {
                trimmed = normalized.substring(0, 20 + fractionDigits);
            }
            return trimmed;
        }
        catch(Exception exception)
        {
            // Any failure, including a missing codec or text that is too short, gives null, and
            // the callers receive that in place of the text.
            return null;
        }
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        if(isNull)
        {
            // -1 is the null marker. Otherwise the fields go out as length, bytes, fractionDigits
            // and hasFraction, the order in which readValue reads them back; the codec is never
            // written.
            out.writeInt(-1);
        } else
        {
            out.writeInt(bytes.length);
            out.writeBytes(bytes, 0, bytes.length);
            out.writeInt(fractionDigits);
            out.writeBoolean(hasFraction);
        }
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        // A zero length reads an empty value that is not null, because only -1 marks null.
        int length = in.readInt();
        if(length == -1)
        {
            isNull = true;
        } else
        {
            // Always reads into a new array. A null marker leaves bytes,
            // fractionDigits and hasFraction as they were.
            bytes = new byte[length];
            in.readBytes(bytes, 0, length);
            fractionDigits = in.readInt();
            hasFraction = in.readBoolean();
            isNull = false;
        }
        parsed = false;
        super.params = null;
    }

    @Override
    public BaseData copyData() throws SQLException
    {
        // The copy shares the bytes array with this value and gets streaming set to true from its
        // constructor. isNull is not assigned here.
        BinaryData2 copy = new BinaryData2();
        copy.fractionDigits = fractionDigits;
        copy.codec = codec;
        copy.hasFraction = hasFraction;
        if(!isNull)
            copy.bytes = bytes;
        return copy;
    }

    public void setCodec(adobe.sqlserverutil.Codec codec)
    {
        // Must be called before decoding getters on a value filled by readValue or the setters,
        // since those paths leave codec as it was.
        this.codec = codec;
    }
}
