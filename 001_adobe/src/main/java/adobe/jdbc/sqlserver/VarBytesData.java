/*
 * Holds a variable-length byte value, with type code 68, in the data array inherited from
 * MoneyData. On the wire, a one-byte length prefix precedes the bytes, and zero means null. The
 * same rule is applied when the bytes arrive as an array. Values can also be skipped or copied
 * with their null state.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
public class VarBytesData extends MoneyData implements RowValueWriter
{
    /**
     * Create a new VarBytesData
     */
    public VarBytesData(BaseConnection c)
	{
	    super(c, 68);
	}

    //	Overrides
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeHeader(TdsTokenReader reader) throws SQLException
	{
	    TdsPacketReader tdsReader = reader.tdsReader;
	    
	    try
		{
		    // The length is an unsigned byte, so at most 255 bytes are read, and data must have
		    // room for len bytes.
		    short len = tdsReader.readUnsignedByte();

		    if (0 != len)
			{
			    tdsReader.read2(data, 0, len);

			    dataLength = len;
			    isNull = false;
			}
		    else
			{
			    isNull = true;
			}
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
    public void writeLength(TdsTokenReader reader, int len) throws SQLException
	{
	    // Always throws with SQLSTATE HY000, so values of this class must arrive through
	    // writeHeader or writeBytes.
	    throw new SQLException("It is a development-time error to call 'readVariantData' on this "
				   + "BaseData object.", "HY000");
	}
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeEnd(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    TdsPacketReader tdsReader = reader.tdsReader;
		    short len = tdsReader.readUnsignedByte();
		    
		    // Only a non-zero prefix is followed by bytes to skip.
		    if (0 != len)
			{
			    tdsReader.skipBytes(len);
			}
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
		}
	}

    //	-- Implementation of RowValueWriter --

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseData copyData() throws SQLException
	{
	    VarBytesData newData;
	    
	    newData = new VarBytesData(connection);

	    // The null state is carried over, and for a non-null value only the first dataLength bytes
	    // are copied.
	    if (isNull)
		{
		    newData.isNull = true;
		}
	    else
		{
		    newData.isNull 	= false;
		    newData.dataLength 	= dataLength;
		    
		    System.arraycopy(data, 0, newData.data, 0, dataLength);
		}

	    return newData;
	}
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeBytes(TdsTokenReader reader, byte[] src) throws SQLException
	{
	    int length;
	    
	    // Both a null array and an empty array mark the value null, matching a zero-length prefix
	    // on the wire.
	    if (null == src || 0 == (length = src.length))
		{
		    isNull = true;
		}
	    else
		{
		    System.arraycopy(src, 0, data, 0, length);

		    this.dataLength = length;
		    isNull 	= false;
		}
	    
	}

}
