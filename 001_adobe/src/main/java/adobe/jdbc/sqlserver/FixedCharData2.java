/*
 * Holds a fixed-length binary column value in the inherited data array and pads short values with
 * zero bytes up to the length declared in the constructor. writeHeader reads a little-endian
 * unsigned 16-bit length and treats 0xFFFF as null. writeLength takes the length from its caller
 * with no prefix, and writeBytes copies from an array. writeEnd skips the value using the same
 * length prefix.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseBinaryData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class FixedCharData2
	extends BaseBinaryData
	implements RowValueWriter
{
	private final int length;

	public FixedCharData2(BaseConnection baseConn, int length) {
		super(baseConn, 163, length);
		this.length = length;
	}

	public void writeHeader(TdsTokenReader tdsReader)
		throws SQLException
	{
		try
		{
			TdsPacketReader packetReader = tdsReader.tdsReader;

			// Read in the length, then that much data if not a null.
			int length = packetReader.readUnsignedShortLittleEndian();
			if (0xFFFF == length)
			{
				isNull = true;
			}
			else
			{
				// For example, with a declared length of 10 and a prefix of 6, six bytes are read,
				// indexes 6 to 9 are zeroed and dataLength becomes 10.
				packetReader.read2(data, 0, length);
				// NOTE: pads with 0s up to the declared length
				for (; length < this.length; )
				{
					data[length++] = (byte)0;
				}
				dataLength = this.length;

				isNull = false;
			}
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
			TdsPacketReader packetReader = tdsReader.tdsReader;

			int length = packetReader.readUnsignedShortLittleEndian();
			if (0xFFFF != length)
				packetReader.skipBytes(length);
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeLength(TdsTokenReader tdsReader, int length)
		throws SQLException
	{
		try
		{
			tdsReader.tdsReader.read2(data, 0, length);
			// NOTE: pads with 0s up to the declared length
			for (; length < this.length; )
			{
				data[length++] = (byte)0;
			}
			dataLength = this.length;

			isNull = false;
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}

	public void writeBytes(TdsTokenReader tdsReader, byte[] bytes)
		throws SQLException
	{
		if (null == bytes)
		{
			isNull = true;
		}
		else
		{
			int length = bytes.length;
			// The buffer is replaced only when the supplied array is longer than it. Here
			// dataLength ends up as the larger of the array's length and the declared length.
			if( data.length < length )
				data = new byte[length];
			System.arraycopy(bytes, 0, data, 0, length);
			// NOTE: pads with 0s up to the declared length
			for (; length < this.length; )
			{
				data[length++] = (byte)0;
			}
			dataLength = length;
			isNull = false;
		}
	}
}
