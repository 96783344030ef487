/*
 * Holds a variable-length character column value, with type code 69 and capacity maxlen. It is
 * decoded with the connection's unicode codec from a two-byte length-prefixed stream value, from a
 * caller-given length, or from a byte array. Unlike FixedCharData, no blanks are added, so
 * charCount is exactly the number of decoded chars.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseCharData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class VarCharData extends BaseCharData implements RowValueWriter
{
    /**
     * Create a new VarCharData
     */
    public VarCharData(BaseConnection connection, int maxlen)
	{
	    super(connection, 69, maxlen);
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
		    // The two-byte little-endian length 65535 marks null; any other value is the byte
		    // count to decode.
		    int len = tdsReader.readUnsignedShortLittleEndian();

		    if (65535 == len)
			{
			    isNull = true;
			}
		    else
			{
			    // The codec must be set on the packet reader before readUnicodeChars, which
			    // returns the number of chars stored.
			    tdsReader.codec = reader.conn.unicodeCodec;
			    charCount = tdsReader.readUnicodeChars(len, chars);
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

		    // Only non-null values have bytes to skip.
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
		    // The caller supplies the byte count, so no length prefix is read here.
		    reader.tdsReader.codec = reader.conn.unicodeCodec;
		    charCount = reader.tdsReader.readUnicodeChars(len, chars);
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
		    // A null array gives a null value and leaves chars untouched.
		    if (null == data)
			{
			    isNull = true;
			}
		    else
			{
			    charCount = reader.conn.unicodeCodec.decodeToChars(data, 0, data.length, chars, 0);
			    isNull = false;
			}
		}
	    catch (BufferException e)
		{
                    throw connection.getExceptions().translateException(e);
		}
		
	}

}
