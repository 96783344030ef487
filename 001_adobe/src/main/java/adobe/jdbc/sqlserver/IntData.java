/*
 * Holds a four-byte integer column value, with type code 51, in the inherited value field. The
 * value is filled from the TDS stream or from a byte array and can be skipped in the stream
 * without decoding.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public final class IntData extends BaseIntegerData implements RowValueWriter
{
    /**
     * Create a new IntData.
     */
    public IntData(BaseConnection c)
	{
	    super(c, 51);
	}

    //	Overrides
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(ExceptionGenerator t) throws SQLException
	{
	    // Returns the stored int as it is, with no conversion, so the exception generator is never
	    // consulted.
	    return value;
	}

    //	-- Implementation of RowValueWriter --

    /**
     * Always returns <code>false</code> because IntData is never streamed.
     */
    @Override
    public boolean isLongValue()
	{
	    return false;
	}
    
    /**
     * Reads the four-byte integer value from the input stream.
     */
    @Override
    public void writeHeader(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    // Reads four bytes in little-endian order. Buffer failures become SQLException through
		    // the connection's exception translator.
		    value = reader.tdsReader.readIntLittleEndian();
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
		}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeEnd(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    // Advances past the four value bytes without decoding them.
		    reader.tdsReader.skipBytes(4);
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
	    // The length argument is ignored because this value is always four bytes.
	    writeHeader(reader);
	}
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void writeBytes(TdsTokenReader reader, byte[] b) throws SQLException
	{
	    // Decoded from the array by the inherited readInt helper.
	    value = readInt(b);
	}

}
