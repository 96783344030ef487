/*
 * Holds a nullable one-byte column value in the inherited byteValue. writeHeader reads an unsigned
 * length byte: 0 marks null and resets byteValue to 0, and any other value is followed by one
 * value byte. writeEnd reads the same length byte and skips that many bytes. writeBytes treats a
 * null or empty array as null and otherwise takes its first element.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseByteData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class NullableBitData
	extends BaseByteData
	implements RowValueWriter
{
	public NullableBitData(BaseConnection baseConn)
	{
		super(baseConn, 72);
	}

	public void writeHeader(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			TdsPacketReader packetReader = tdsReader.tdsReader;
			short sendLength = packetReader.readUnsignedByte();
			if( 0 == sendLength )
			{
				isNull = true;
				byteValue = 0;
			}
			else
			{
				isNull = false;
				byteValue = packetReader.readByteFast();
			}
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeLength(TdsTokenReader tdsReader, int length)
		throws SQLException
	{
		// Whatever the input, writeLength fails with SQLState HY000.
		throw new SQLException("It is a development-time error to call \'readVariantData\'" +
								" on this BaseData object.", "HY000");
	}

	public void writeEnd(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			TdsPacketReader packetReader = tdsReader.tdsReader;
			short sendLength = packetReader.readUnsignedByte();
			if( 0 != sendLength )
				packetReader.skipBytes(sendLength);
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeBytes(TdsTokenReader tdsReader, byte[] bytes)
		throws SQLException
	{
		int len = null != bytes ? bytes.length : 0;
		if( 0 == len )
		{
			isNull = true;
			byteValue = 0;
		}
		else
		{
			isNull = false;
			byteValue = bytes[0];
		}
	}
}
