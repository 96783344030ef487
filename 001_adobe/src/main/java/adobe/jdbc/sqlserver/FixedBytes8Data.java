package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseBytesData;
/**
 * Fixed eight-byte value with no length prefix or null marker. Header reads leave isNull and
 * length as they were.
 */
public class FixedBytes8Data extends MoneyData implements RowValueWriter
{
    public FixedBytes8Data(BaseConnection c)
	{
	    super(c, 67);
	}

    //	Overrides
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeHeader(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    // bytes must hold at least eight entries.
		    reader.tdsReader.readBytes(bytes, 0, 8);
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptionHandler().translateException(e);
		}
	}

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeEnd(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    reader.tdsReader.skipBytes(8);
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptionHandler().translateException(e);
		}
	}

    //	-- Implementation of RowValueWriter --
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeLength(TdsTokenReader reader, int len) throws SQLException
	{
	    writeHeader(reader);
	}

    /**
     * Always returns <code>false</code> because FixedBytes8Data is never streamed.
     */
    @Override
    public boolean isStreamed() 
	{
	    return false;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseData copy() throws SQLException
	{
	    BaseBytesData newData;
	    
	    newData 	   = new FixedBytes8Data(connection);
	    newData.length = length;
	    
	    // Copies only the first length bytes of the buffer.
	    System.arraycopy(bytes, 0, newData.bytes, 0, length);

	    return newData;
	}
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeBytes(TdsTokenReader reader, byte[] src) throws SQLException
	{
	    // src must hold at least eight bytes or arraycopy throws IndexOutOfBoundsException. Extra
	    // bytes are ignored.
	    System.arraycopy(src, 0, bytes, 0, 8);
	}

}
