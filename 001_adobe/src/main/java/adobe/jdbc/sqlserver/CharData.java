package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseCharData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.DriverFactory;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.Codec;

import java.sql.SQLException;

public class CharData
	extends BaseCharData
	implements RowValueWriter
{
	Codec charset;
	final int length;

	/**
	 * Width and codec both come from the factory, and the codec is built for this connection.
	 */
	CharData(BaseConnection baseConn, DriverFactory jdbcDriverFactory)
	{
		super(baseConn, 54, jdbcDriverFactory.getDisplayWidth());
		charset = jdbcDriverFactory.createCodec(baseConn.getCodecContext());
		length = jdbcDriverFactory.getDisplayWidth();
	}

	public CharData(BaseConnection baseConn, int length, Codec charset) {
		super(baseConn, 54, length);
		this.charset = charset;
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
			// 0xFFFF in the length prefix marks NULL, and no data follows it.
			if (0xFFFF == length)
			{
				isNull = true;
			}
			else
			{
				// The column codec is set only for this read; later reads on the packet reader
				// expect the connection codec back.
				packetReader.codec = charset;
				length = packetReader.readUnicodeChars(length, chars);
				packetReader.codec = tdsReader.conn.unicodeCodec;

				// NOTE: pads with spaces up to the declared length
				for (; length < this.length; )
				{
					chars[length++] = ' ';
				}
				// charCount is at least the declared width after padding.
				charCount = length;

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
			// Only a non-null value has data to skip.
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
			TdsPacketReader packetReader = tdsReader.tdsReader;
			// Same codec swap as in writeHeader.
			packetReader.codec = charset;
			int read = packetReader.readUnicodeChars(length, chars);
			packetReader.codec = tdsReader.conn.unicodeCodec;

			// NOTE: pads with spaces up to the declared length
			for (; read < this.length; )
			{
				chars[read++] = ' ';
			}
			charCount = read;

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
		try
		{
			if (null == bytes)
			{
				isNull = true;
			}
			else
			{
				// decode the bytes using the codec
				int length = charset.decodeToChars(bytes, 0, bytes.length, chars, 0);
				// NOTE: pads with spaces up to the declared length
				for (; length < this.length; )
				{
					chars[length++] = ' ';
				}
				charCount = length;
				isNull = false;
			}
		}
		catch (BufferException e)
		{
			throw connection.getExceptions().translateException(e);
		}
	}
}
