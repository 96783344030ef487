package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

import adobe.sqlserverutil.Codec;

/**
 * Character value decoded into chars, of which the first charCount are valid.
 */
public class BaseCharData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    public char[] chars;
    public int charCount;

    /**
     * Encodes the value for getBytes when the caller gives no codec.
     */
    protected Codec codec;

    public BaseCharData(BaseConnection connection, int typeCode, int maxChars)
    {
        super(connection, typeCode);
        chars = new char[maxChars];
    }

    public void setCodec(Codec codec)
    {
        this.codec = codec;
    }

    @Override
    public BaseData copyData() throws SQLException
    {
        BaseCharData copy = (BaseCharData) super.copyData();
        copy.chars = chars.clone();
        return copy;
    }

    @Override
    public String getString() throws SQLException
    {
        if (isNull)
            return null;
        parse();
        return new String(chars, 0, charCount);
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getString();
    }

    @Override
    protected void loadFromParams() throws SQLException
    {
        Object o = params[0];
        String s = (o instanceof java.io.Reader) ? readAll((java.io.Reader) o) : String.valueOf(o);
        if (chars.length < s.length())
            chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        charCount = s.length();
        isNull = (o == null);
    }

    @Override
    public byte[] getBytes(int maxLength, Codec codec, ExceptionGenerator errors) throws SQLException
    {
        if (isNull)
            return null;
        byte[] result = toBytes(getString(), (codec != null) ? codec : this.codec, errors);
        if (maxLength != -1 && result.length > maxLength)
        {
            byte[] truncated = new byte[maxLength];
            System.arraycopy(result, 0, truncated, 0, maxLength);
            result = truncated;
        }
        return result;
    }

    @Override
    public void setString(String value) throws SQLException
    {
        if (value == null)
        {
            setNull();
            return;
        }
        if (chars.length < value.length())
            chars = new char[value.length()];
        value.getChars(0, value.length(), chars, 0);
        charCount = value.length();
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
            out.writeInt(charCount);
            out.writeChars(chars, 0, charCount);
        }
    }

    @Override
    public void readValue(DataReader in) throws SQLException
    {
        int count = in.readInt();
        if (count == -1)
        {
            isNull = true;
        }
        else
        {
            if (chars.length < count)
                chars = new char[count];
            in.readChars(chars, 0, count);
            charCount = count;
            isNull = false;
        }
        params = null;
    }
}
