/*
 * Holds an eight-byte integer column value in the inherited longValue, filled either from the
 * packet reader by writeHeader (which writeLength reuses, ignoring its length) or from a byte
 * array through the inherited readLong. writeEnd moves past the same eight bytes without decoding
 * them. isNull is fixed at false, so no null marker is ever read.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseLongData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
public class BigIntData
	extends BaseLongData
	implements RowValueWriter
{
	public BigIntData(BaseConnection baseConn) {
		super(baseConn, 59);
	}

	public void writeHeader(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			longValue = tdsReader.tdsReader.readLong();
		}
		catch (BufferException e)
		{
			// Buffer failures are rethrown as SQLException through the connection's exception
			// translator; every reader in these classes uses the same pattern.
			throw connection.getExceptions().translateException(e);
		}
	}

	public boolean isNull()
	{
		return false;
	}

	public long getLong(ExceptionGenerator locus)
		throws SQLException
	{
		return longValue;
	}

	public void writeLength(TdsTokenReader tdsReader, int length)
		throws SQLException
	{
		writeHeader(tdsReader);
	}

	public void writeEnd(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			tdsReader.tdsReader.skipBytes(8);
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeBytes(TdsTokenReader tdsReader, byte[] bytes)
		throws SQLException
	{
		longValue = readLong(bytes);
	}
}
