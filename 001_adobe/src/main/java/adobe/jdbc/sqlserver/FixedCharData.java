/*
 * Holds a fixed-width character column value, with type code 70, decoded with the connection's
 * unicode codec and padded with blanks to the declared width. The value arrives in one of three
 * ways: from the stream after a two-byte length prefix, from the stream with a caller-given
 * length, or from a byte array. Each path sets charCount and isNull, and writeEnd passes over a
 * value without decoding it.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseCharData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class FixedCharData extends BaseCharData implements RowValueWriter
{
    /**
     * The declared width; any decoded text shorter than this is filled with blanks up to it.
     */
    final int length;
    
    /**
     * Create a new FixedCharData
     */
    public FixedCharData(BaseConnection connection, int len)
	{
	    super(connection, 70, len);
	    length = len;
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
		    TdsPacketReader tdsReader = reader.tdsReader;
		    // The two-byte little-endian length 65535 marks null, and no value bytes follow it.
		    int len = tdsReader.readUnsignedShortLittleEndian();

		    if (65535 == len)
			{
			    isNull = true;
			}
		    else
			{
			    // The codec is set on the shared packet reader first, so that readUnicodeChars
			    // decodes with the connection's unicode codec. The call returns the number of
			    // chars stored.
			    tdsReader.codec = reader.conn.unicodeCodec;

			    len = tdsReader.readUnicodeChars(len, chars);
			    
			    // Pad with blanks up to the fixed length.
			    while (len < length)
				{
				    chars[len++] = ' ';
				}

			    charCount = len;
			    isNull = false;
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
    public void writeEnd(TdsTokenReader reader) throws SQLException
	{
	    try
		{
		    TdsPacketReader tdsReader = reader.tdsReader;
		    int len = tdsReader.readUnsignedShortLittleEndian();
		    
		    // Only a non-null prefix is followed by value bytes to skip.
		    if (65535 != len)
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
     *{@inheritDoc}
     */
    @Override
    public void writeLength(TdsTokenReader reader, int len) throws SQLException
	{
	    try
		{
		    TdsPacketReader tdsReader = reader.tdsReader;
		    tdsReader.codec = reader.conn.unicodeCodec;

		    // No prefix is read on this path; the caller's len is the byte count to decode.
		    len = tdsReader.readUnicodeChars(len, chars);
		    
		    while (len < length)
			{
			    chars[len++] = ' ';
			}

		    charCount = len;
		    isNull = false;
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
    public void writeBytes(TdsTokenReader reader, byte[] data) throws SQLException
	{
	    try
		{
		    int len;
		    
		    // A null array marks the value null and leaves chars and charCount untouched.
		    if (null == data)
			{
			    isNull = true;
			}
		    else
			{
			    len = reader.conn.unicodeCodec.decodeToChars(data, 0, data.length, chars, 0);

			    while (len < length)
				{
				    chars[len++] = ' ';
				}

			    charCount = len;
			    isNull = false;
			}

		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
		}
		
	}

}
