package adobe.jdbc.sqlserverbase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import adobe.sqlserverutil.CharSink;
/**
 * Long character value (text, ntext, the max types) collected into a CharSink. When a value is
 * handed on as a Reader instead, the reader is kept in params.
 */
public class BaseStreamData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Collects the value's chars; made on first use and reset for each row.
     */
    protected CharSink buffer;

    /**
     * Starting size of the buffer; -1 means unknown.
     */
    protected int maxLength = -1;

    /**
     * True once the buffer holds the current value.
     */
    protected boolean bufferReady;

    public BaseStreamData(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode);
    }

    /**
     * Forgets the previous value before a new one is read.
     */
    protected void reset()
    {
        bufferReady = false;
        params = null;
        parsed = false;
    }

    @Override
    public boolean isLongValue()
    {
        return true;
    }

    @Override
    public void release()
    {
        buffer = null;
        bufferReady = false;
    }

    @Override
    public BaseData copyData() throws SQLException
    {
        BaseStreamData copy = (BaseStreamData) super.copyData();
        if (!isNull && bufferReady)
        {
            copy.buffer = new CharSink(buffer.length(), connection.getExceptions());
            copy.buffer.append(new StringReader(buffer.toString()));
        }
        return copy;
    }

    @Override
    public String getString() throws SQLException
    {
        if (isNull)
            return null;
        if (bufferReady)
            return buffer.toString();
        return super.getString();
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (!isNull && bufferReady)
            return buffer.toString();
        return super.getObject();
    }

    @Override
    public Reader getCharacterStream(int maxLength, BaseConnection conn, ExceptionGenerator errors, boolean forceNew)
        throws SQLException
    {
        if (isNull)
            return null;
        if (bufferReady && maxLength == -1)
            return new StringReader(buffer.toString());
        return super.getCharacterStream(maxLength, conn, errors, forceNew);
    }
}
