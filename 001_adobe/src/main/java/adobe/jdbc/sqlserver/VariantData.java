/*
 * Holds an integer value of varying width, with type code 52, in the inherited int field. A
 * one-byte length chooses the width. Zero means null with value 0, lengths 1 and 2 read that many
 * bytes, and any other length reads four bytes. writeBytes applies the same rule to the array
 * length.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public final class VariantData extends BaseIntegerData implements RowValueWriter
{
    /**
     * Creates a new VariantData.
     */
    public VariantData(BaseConnection c)
	{
	    super(c, 52);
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
		    short len = tdsReader.readUnsignedByte();

		    if (0 == len)
			{
			    isNull = true;
			    value = 0;
			}
		    else
			{
			    isNull = false;
			    
			    if (1 == len)
				{
				    // A length of 1 with the byte 0xFF gives the value 255, because the byte is
				    // read unsigned.
				    value = tdsReader.readUnsignedByte();
				}
			    else if (2 == len)
				{
				    value = tdsReader.readShortLittleEndian();
				}
			    else // any other length is read as a four-byte integer
				{
				    value = tdsReader.readIntLittleEndian();
				}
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
    public void writeLength(TdsTokenReader reader, int len) throws SQLException
	{
	    // Always throws, so values reach this class only through writeHeader or writeBytes.
	    throw new SQLException("It is a development-time error to call 'readVariantData' on this "
				   + "BaseData object.", "HY000");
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
		    short len = tdsReader.readUnsignedByte();

		    // Skips by the prefix length itself, so every width is passed over in full.
		    if (0 != len)
			{
			    tdsReader.skipBytes(len);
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
    public void writeBytes(TdsTokenReader reader, byte[] b) throws SQLException
	{
	    int blen = 0;
	    
	    // A null or empty array gives null with value 0, like a zero prefix; otherwise the array
	    // length chooses the width.
	    if (null == b || 0 == (blen = b.length))
		{
		    isNull = true;
		    value = 0;
		}
	    else
		{
		    isNull = false;
		    
		    if (1 == blen)
			{
			    value = readUByte(b);
			}
		    else if (2 == blen)
			{
			    value = readShort(b);
			}
		    else // any other length is read as a four-byte integer
			{
			    value = readInt(b);
			}
		}

	}

}
