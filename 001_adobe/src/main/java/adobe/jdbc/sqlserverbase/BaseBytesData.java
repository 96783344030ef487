/*
 * Holds a value as a byte buffer plus a count of valid bytes. The buffer grows only when an
 * incoming value is longer, so shorter values leave old bytes past dataLength. setBytes and
 * readValue fill it and clear params. getBytes returns a byte[] found in params[0] after parse, or
 * otherwise a copy trimmed to dataLength. writeValue sends -1 for null, or else the length and
 * that many bytes, and readValue reads the same layout.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

import adobe.sqlserverutil.Codec;

/**
 * Value kept as raw wire bytes: data holds them, and its first dataLength bytes are valid.
 */
public class BaseBytesData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public byte[] data;
    public int dataLength;

    public BaseBytesData(BaseConnection connection, int typeCode, int capacity)
    {
        super(connection, typeCode);
        data = new byte[capacity];
        // Fixed-width readers fill data without setting the length.
        dataLength = capacity;
    }

    @Override
    public BaseData copyData() throws SQLException
    {
        BaseBytesData copy = (BaseBytesData) super.copyData();
        // The buffer is cloned at full capacity so that the copy and the original never share
        // storage.
        copy.data = data.clone();
        return copy;
    }

    /**
     * A fresh array holding the valid bytes.
     */
    @Override
    public byte[] getBytes() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        // A byte[] bound as a parameter is returned as it is, without the copy made below.
        if (params != null && params[0] instanceof byte[])
            return (byte[]) params[0];
        byte[] copy = new byte[dataLength];
        System.arraycopy(data, 0, copy, 0, dataLength);
        return copy;
    }

    @Override
    public byte[] getBytes(int maxLength, Codec codec, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        byte[] result = getBytes();
        // maxLength -1 means no limit; 10 bytes with maxLength 4 keep the first 4.
        if (maxLength != -1 && result.length > maxLength)
        {
            byte[] truncated = new byte[maxLength];
            System.arraycopy(result, 0, truncated, 0, maxLength);
            result = truncated;
        }
        return result;
    }

    @Override
    public void setBytes(byte[] value) throws SQLException
    {
        if (value == null)
        {
            setNull();
            return;
        }
        // The buffer is reused when it is big enough, which leaves any longer old contents past
        // the new dataLength.
        if (data.length < value.length)
            data = new byte[value.length];
        System.arraycopy(value, 0, data, 0, value.length);
        dataLength = value.length;
        isNull = false;
        params = null;
    }

    @Override
    public void writeValue(DataWriter out) throws SQLException
    {
        if (isNull)
        {
            out.writeInt(-1);
        }
        else
        {
            out.writeInt(dataLength);
            out.writeBytes(data, 0, dataLength);
        }
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        int length = in.readInt();
        // -1 is the null marker that writeValue writes; the buffer and dataLength keep their old
        // contents.
        if (length == -1)
        {
            isNull = true;
        }
        else
        {
            if (data.length < length)
                data = new byte[length];
            in.readBytes(data, 0, length);
            dataLength = length;
            isNull = false;
        }
        params = null;
    }
}
