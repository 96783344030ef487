/*
 * Holds an eight-byte fixed-length column value, with type code 67, in the byte array inherited
 * from MoneyData. The value is filled either from the TDS row stream or from a caller's byte
 * array, and it can be skipped or copied.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseBytesData;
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
		    // Reads exactly eight bytes into data at offset 0. Buffer failures are rethrown as
		    // SQLException through the connection's exception translator.
		    reader.tdsReader.read2(data, 0, 8);
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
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
		    // Passes over the eight value bytes without storing them, leaving the stream at the
		    // next column.
		    reader.tdsReader.skipBytes(8);
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
		}
	}

    //	-- Implementation of RowValueWriter --
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeLength(TdsTokenReader reader, int len) throws SQLException
	{
	    // The length argument is ignored because the value is always eight bytes.
	    writeHeader(reader);
	}

    /**
     * Always returns <code>false</code> because FixedBytes8Data is never streamed.
     */
    @Override
    public boolean isLongValue() 
	{
	    return false;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseData copyData() throws SQLException
	{
	    BaseBytesData newData;
	    
	    newData 	   = new FixedBytes8Data(connection);
	    // The copy is a fresh instance that receives the same dataLength and the first dataLength
	    // bytes.
	    newData.dataLength = dataLength;
	    
	    System.arraycopy(data, 0, newData.data, 0, dataLength);

	    return newData;
	}
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeBytes(TdsTokenReader reader, byte[] src) throws SQLException
	{
	    // src must hold at least eight bytes or arraycopy throws IndexOutOfBoundsException, and
	    // only the first eight bytes are taken.
	    System.arraycopy(src, 0, data, 0, 8);
	}

}
