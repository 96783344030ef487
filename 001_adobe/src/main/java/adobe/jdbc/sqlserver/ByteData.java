/*
 * Holds a one-byte column value in the inherited byteValue, read from the packet reader by
 * writeHeader (which writeLength reuses, ignoring its length) or taken from the first element of a
 * byte array. writeEnd consumes the one byte without storing it, and the value is never reported
 * as null.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseByteData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class ByteData
	extends BaseByteData
	implements RowValueWriter
{
	public ByteData(BaseConnection baseConn)
	{
		super(baseConn, 71);
	}

	public void writeHeader(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			byteValue = tdsReader.tdsReader.readByteFast();
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeEnd(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			tdsReader.tdsReader.skipBytes(1);
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeLength(TdsTokenReader tdsReader, int length)
		throws SQLException
	{
		writeHeader(tdsReader);
	}

	public boolean isNull()
	{
		return false;
	}

	public void writeBytes(TdsTokenReader tdsReader, byte[] bytes)
		throws SQLException
	{
		byteValue = bytes[0];
	}
}
