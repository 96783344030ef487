/*
 * Holds a 16-byte GUID column value and renders it as 36-character hex text. Raw bytes come from
 * the stream behind a one-byte length where 0 marks NULL (writeHeader), with a caller-given length
 * (writeLength), or from an array (writeBytes); writeEnd skips a value. getString and getObject go
 * through formatGuid, which fills a char buffer reused across calls, and the truncating getters
 * cut the bytes or text to maxLen.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseBytesData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class SqlServerGuidData extends BaseBytesData implements RowValueWriter
{    // hex digits for formatting GUID bytes
    /**
     * Indexed by a nibble value 0 to 15 to get its uppercase hex digit.
     */
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Created on the first formatGuid call and reused by later ones: 32 hex digits plus 4 hyphens
     * make 36 chars.
     */
    char[] charBuffer;

    public SqlServerGuidData(BaseConnection conn)
    {
        super(conn, 151, 16);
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
                // read2 fills data from index 0; dataLength then records how many bytes belong to
                // the value.
                tdsReader.read2(super.data, 0, len);
                super.dataLength = len;
                isNull = false;
            }
            else
            {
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
    public void writeLength(TdsTokenReader _callerReader, int length_)
            throws SQLException
    {
        try
        {
            _callerReader.tdsReader.read2(super.data, 0, length_);
            super.dataLength = length_;
            isNull = false;
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public byte[] getBytes() throws SQLException
    {
        // Returns a fresh copy of the first dataLength bytes, so changing it leaves data
        // untouched.
        byte[] ret = new byte[super.dataLength];
        System.arraycopy(super.data, 0, ret, 0, super.dataLength);

        return ret;
    }

    @Override
    public byte[] getBytes(int maxLen,
                                  Codec dataCodec,
                                  ExceptionGenerator dataException) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            // -1 means that no truncation is needed
            int len = (maxLen == -1? super.dataLength : maxLen);
            // A maxLen larger than the data is clamped: maxLen 20 on 16 bytes copies 16, while
            // maxLen 4 copies the first 4.
            if (super.dataLength<len) {
                len = super.dataLength;
            }
            byte[] ret = new byte[len];

            System.arraycopy(super.data, 0, ret, 0, len);

            return ret;
        }
        catch (Exception ex)
        {
            if (ex instanceof SQLException)
                throw (SQLException)ex;
            // Any non-SQL failure becomes the generator's exception 6024; SQLExceptions pass
            // through unchanged.
            throw dataException.createException(6024);
        }
    }

    @Override
    public String getString(int maxLen,
                                   ExceptionGenerator dataException) throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            String retValue = formatGuid();
            // Text is cut to maxLen chars: maxLen 8 keeps only the first group of eight hex
            // digits.
            if (maxLen != -1 && retValue.length() > maxLen)
            {
                retValue = retValue.substring(0, maxLen);
            }
            return retValue;
        }
        catch (Exception ex)
        {
            if (ex instanceof SQLException)
                throw (SQLException)ex;
            throw dataException.createException(6024);
        }
    }

    @Override
    public String getString() throws SQLException
    {
        return formatGuid();
    }

    @Override
    public Object getObject() throws SQLException
    {
        return (isNull ? null : formatGuid());
    }

    /**
     * The first three groups are written with their bytes reversed (3,2,1,0 then 5,4 then 7,6) and
     * the last eight bytes in order, so bytes 00 01 02 ... 0F give
     * "03020100-0504-0706-0809-0A0B0C0D0E0F".
     */
    private final String formatGuid()
    {
        byte[] b = super.data;

        if (charBuffer == null)
        {
            charBuffer = new char[36];
        }

        // Shifting a sign-extended byte and then masking keeps just the high nibble: (byte)0xF0 is
        // -16, -16 >> 4 is -1, and -1 & 0x0F is 15, giving 'F'.
        charBuffer[0] = HEX_DIGITS[(b[3] >> 4) & 0x0F];
        charBuffer[1] = HEX_DIGITS[b[3] & 0x0F];
        charBuffer[2] = HEX_DIGITS[(b[2] >> 4) & 0x0F];
        charBuffer[3] = HEX_DIGITS[b[2] & 0x0F];
        charBuffer[4] = HEX_DIGITS[(b[1] >> 4) & 0x0F];
        charBuffer[5] = HEX_DIGITS[b[1] & 0x0F];
        charBuffer[6] = HEX_DIGITS[(b[0] >> 4) & 0x0F];
        charBuffer[7] = HEX_DIGITS[b[0] & 0x0F];
        charBuffer[8] = '-';
        charBuffer[9] = HEX_DIGITS[(b[5] >> 4) & 0x0F];
        charBuffer[10] = HEX_DIGITS[b[5] & 0x0F];
        charBuffer[11] = HEX_DIGITS[(b[4] >> 4) & 0x0F];
        charBuffer[12] = HEX_DIGITS[b[4] & 0x0F];
        charBuffer[13] = '-';
        charBuffer[14] = HEX_DIGITS[(b[7] >> 4) & 0x0F];
        charBuffer[15] = HEX_DIGITS[b[7] & 0x0F];
        charBuffer[16] = HEX_DIGITS[(b[6] >> 4) & 0x0F];
        charBuffer[17] = HEX_DIGITS[b[6] & 0x0F];
        charBuffer[18] = '-';
        charBuffer[19] = HEX_DIGITS[(b[8] >> 4) & 0x0F];
        charBuffer[20] = HEX_DIGITS[b[8] & 0x0F];
        charBuffer[21] = HEX_DIGITS[(b[9] >> 4) & 0x0F];
        charBuffer[22] = HEX_DIGITS[b[9] & 0x0F];
        charBuffer[23] = '-';
        charBuffer[24] = HEX_DIGITS[(b[10] >> 4) & 0x0F];
        charBuffer[25] = HEX_DIGITS[b[10] & 0x0F];
        charBuffer[26] = HEX_DIGITS[(b[11] >> 4) & 0x0F];
        charBuffer[27] = HEX_DIGITS[b[11] & 0x0F];
        charBuffer[28] = HEX_DIGITS[(b[12] >> 4) & 0x0F];
        charBuffer[29] = HEX_DIGITS[b[12] & 0x0F];
        charBuffer[30] = HEX_DIGITS[(b[13] >> 4) & 0x0F];
        charBuffer[31] = HEX_DIGITS[b[13] & 0x0F];
        charBuffer[32] = HEX_DIGITS[(b[14] >> 4) & 0x0F];
        charBuffer[33] = HEX_DIGITS[b[14] & 0x0F];
        charBuffer[34] = HEX_DIGITS[(b[15] >> 4) & 0x0F];
        charBuffer[35] = HEX_DIGITS[b[15] & 0x0F];

        // new String copies the chars, so reusing charBuffer on the next call does not alter
        // strings already returned.
        return new String(charBuffer);
    }

    @Override
    public void writeBytes(TdsTokenReader _calerReader, byte[] _value)
            throws SQLException
    {
        // An empty array counts as NULL as well as a null one; otherwise the bytes are copied into
        // data from index 0 and dataLength is set to their count.
        if (_value == null || _value.length == 0)
        {
            isNull = true;
        }
        else
        {
            int len = _value.length;
            System.arraycopy(_value, 0, super.data, 0, len);
            super.dataLength = len;
            isNull = false;
        }
    }

}
