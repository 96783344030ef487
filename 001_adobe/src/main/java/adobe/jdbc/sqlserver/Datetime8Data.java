/*
 * Holds a fixed 8-byte value from a TDS stream, which the inherited DateData code decodes. Every
 * reader method stores or skips exactly 8 bytes with no length prefix, and the constructor and
 * copyData mark the value non-null.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.BufferException;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

public class Datetime8Data extends DateData implements RowValueWriter
{
	public Datetime8Data(BaseConnection jdbc)
	{
		super(jdbc, 152);
		isNull = false;
	}

	@Override
	public BaseData copyData() throws SQLException
	{
		Datetime8Data copy = new Datetime8Data(connection);
		copy.isNull = false;
		copy.dataLength = dataLength;
		System.arraycopy(data, 0, copy.data, 0, dataLength);
		return copy;
	}

	//
	// RowValueWriter members
	//
	@Override
	public void writeHeader( TdsTokenReader in ) throws SQLException
	{
		try
		{
			// No length byte comes before this value, so exactly 8 bytes are read.
			in.tdsReader.read2( data, 0, 8 );
			dataLength = 8;
			isNull = false;
		}
		catch (BufferException ex)
		{
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeEnd( TdsTokenReader in ) throws SQLException
	{
		try
		{
			// The length is fixed, so the value can be skipped without reading a prefix.
			in.tdsReader.skipBytes(8);
		}
		catch (BufferException ex)
		{
			throw connection.getExceptions().translateException(ex);
		}
	}

	@Override
	public void writeLength( TdsTokenReader in, int length ) throws SQLException
	{
		// Fixed-length value; the given length is ignored
		writeHeader( in );
	}
	@Override
	public void writeBytes( TdsTokenReader in, byte bytes[] ) throws SQLException
	{
		// Copies the first 8 bytes whatever the array length; a null array, or one shorter than 8,
		// makes arraycopy throw.
		System.arraycopy( bytes, 0, data, 0, 8 );
		dataLength = 8;
		isNull = false;
	}
}
