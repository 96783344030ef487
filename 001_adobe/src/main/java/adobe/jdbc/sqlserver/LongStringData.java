/*
 * Reads long Unicode text values, with type code 74, from the TDS stream. A value is either copied
 * in full into a CharSink buffer or handed to a new BaseData as a reader over the remaining bytes.
 * Each value begins with a one-byte length, where zero means null. Otherwise that many bytes plus
 * eight more are skipped before a four-byte value byte count. writeEnd follows the same layout to
 * skip a whole value.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.BaseData;
import adobe.sqlserverutil.CharSink;
public class LongStringData extends StreamedData
{
    //	Constructors
    
    /**
     * Create a new LongStringData
     */
    public LongStringData(BaseConnection c)
	{
	    super(c, 74);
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
		    TdsPacketReader tdsReader;
		    int scalar;
		    short len;
		    
		    tdsReader = reader.tdsReader;
		    
		    // Clears state left from the previous row before the new value is read.
		    reset();
		    len = tdsReader.readUnsignedByte();
		    
		    if (0 == len)
			{
			    isNull = true;
			}
		    else
			{
			    isNull = false;
			    // A prefix of 16 skips 24 bytes, and the next four bytes then give the value's
			    // byte count.
			    tdsReader.skipBytes(len + 8);

			    scalar = tdsReader.readIntLittleEndian(); // value length

			    if (null == buffer)
				{
				    // The sink is created once, sized to maxLength or to 2048 when maxLength is
				    // -1, and is only reset on later rows.
				    int size = maxLength == -1 ? 2048 : maxLength;

                                    buffer = new CharSink(size, connection.getExceptions());
				}
			    else
				{
				    buffer.reset();
				}
			    
			    bufferReady = true;
			    
                            // A 16384-byte scratch buffer from the connection is used while scalar
                            // bytes are decoded from the packets into the sink.
                            byte[] scratch = reader.conn.getScratchBuffer(16384);
                            buffer.appendFromPacket(tdsReader, reader.conn.unicodeCodec, scalar, scratch);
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
    public BaseData getColumnValue(TdsTokenReader reader, int type) throws SQLException
	{
	    BaseData 	newData = null;
	    TdsPacketReader tdsReader;
	    short len;
	    int scalar;
	    
	    // Type 20 loads the whole value into this object. Any other type returns a new object
	    // whose value is read later through a reader.
	    if (20 == type)
		{
		    writeHeader(reader);
		    return this;
		}

	    try
		{
		    tdsReader = reader.tdsReader;
		    
		    newData = BaseData.forConnection(connection);
		    len = tdsReader.readUnsignedByte();
		    
		    if (0 == len)
			{
			    newData.setNull();
			}
		    else
			{
			    tdsReader.skipBytes(len + 8);
			    scalar = tdsReader.readIntLittleEndian(); // value length
			    tdsReader.codec = reader.conn.unicodeCodec;

			    // The reader covers exactly scalar bytes of the stream and decodes them with the
			    // unicode codec set just above.
			    newData.setReader(tdsReader.openReader(scalar, false));
			}

		    return newData;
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
		    short len = tdsReader.readUnsignedByte();
		    
		    if (0 != len)
			{
			    tdsReader.skipBytes(len + 8);
			    // Skips the value itself by its four-byte length, so that the stream lands on the
			    // next column.
			    tdsReader.skipBytes(tdsReader.readIntLittleEndian()); // the value itself
			}
		}
	    catch (BufferException e)
		{
		    throw connection.getExceptions().translateException(e);
		}
	}

}
