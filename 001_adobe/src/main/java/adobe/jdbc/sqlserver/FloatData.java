/*
 * Reads a nullable integer value of variable width into the inherited longValue. writeHeader takes
 * one unsigned byte as the value's byte length, where 0 means null and resets longValue to 0, and
 * writeBytes applies the same rule to the array's length. writeEnd reads that length byte and
 * skips that many bytes. writeLength always throws an SQLException with state HY000.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseLongData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class FloatData
	extends BaseLongData
	implements RowValueWriter
{
	public FloatData(BaseConnection baseConn)
	{
		super(baseConn, 60);
	}

	public void writeHeader(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			TdsPacketReader packetReader = tdsReader.tdsReader;
			short byteLength = packetReader.readUnsignedByte();

			if( 0 == byteLength )
			{
				isNull = true;
				longValue = 0;
			}
			else
			{
				isNull = false;

				// Lengths 1, 2 and 4 read an unsigned byte, a little-endian short or a
				// little-endian int, each widened to long. Any other non-zero length falls through
				// to an eight-byte read.
				if( 1 == byteLength )
					longValue =  packetReader.readUnsignedByte();
				else if( 2 == byteLength )
						longValue = packetReader.readShortLittleEndian();
					 else if( 4 == byteLength )
							longValue = packetReader.readIntLittleEndian();
						  else
						  	longValue = packetReader.readLong();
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
		int inLength = null != bytes ? bytes.length : 0;
		if( 0 == inLength )
		{
			isNull = true;
			longValue = 0;
		}
		else
		{
			isNull = false;

			// The array path uses the same width rule through the inherited readers, so a null
			// array and an empty array both give a null value.
			if( 1 == inLength )
				longValue = readUByte(bytes);
			else if ( 2 == inLength )
					longValue = readShort(bytes);
				else if ( 4 == inLength)
						longValue = readInt(bytes);
					 else
					 	longValue = readLong(bytes);
		}
	}
}
