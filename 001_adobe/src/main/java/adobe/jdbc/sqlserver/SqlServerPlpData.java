/*
 * Holds a column value streamed as length-prefixed chunks ending in a zero-length chunk, behind an
 * 8-byte total length where all one-bits mark NULL. writeHeader gathers every chunk into a
 * DataBuffer, writeBytes fills that buffer from an array, and writeEnd hands skipping to
 * StreamedData. getColumnValue and getColumnBytes instead return a new BaseData that exposes the
 * value as an InputStream, except when desiredColumnType is 19, which buffers the value in this
 * object.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.BaseVariantData;
import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.DataBuffer;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

public class SqlServerPlpData extends BaseVariantData implements RowValueWriter, RowValueProvider
{
    private boolean useLargeBuffer = false;
    /**
     * 2 MiB (2,097,152 bytes), used as the capacity instead of maxLength when
     * setUseLargeBuffer(true) was called before a buffer is created.
     */
    private final int largeBufferSize = 2 * 1024 * 1024;

    public SqlServerPlpData(BaseConnection conn, int typeMax)
    {
        super(conn, typeMax);
    }

    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;
            // A buffer still shared and not marked reusable is released, so the next value goes
            // into a new DataBuffer rather than over the shared one.
            if (bufferShared && buffer != null && !buffer.reusable) {
                buffer = null;
            }
            bufferShared = false;

            long headerLength = tdsReader.readLong();

            if (headerLength == 0xFFFFFFFFFFFFFFFFL)
            {
                isNull = true;
            }
            else
            {
                isNull = false;

                // This is a new value.
                // If we previously had a value,
                // then we will need a new DataBuffer object.
                // If we had no old value or if we set the old value to NULL,
                // then we should still have a DataBuffer object,
                // and clear its contents.
                if (buffer == null){
                    // A maxLength of -1 gives a starting capacity of 2048 bytes.
                    int maxLen = (maxLength == -1) ? 2048 : maxLength;
                    int maxLenTemp = useLargeBuffer?largeBufferSize:maxLen;
                    buffer = new DataBuffer(maxLenTemp);
                }
                else
                {
                    buffer.reset(2);
                }

                long totalLength = 0;
                // Read the data
                for (int bufferLength = tdsReader.readIntLittleEndian(); bufferLength != 0; bufferLength = tdsReader.readIntLittleEndian())
                {
                    // Each pass reads a 4-byte little-endian chunk length and appends that many
                    // bytes at totalLength; chunks of 8000 and 500 leave totalLength at 8500, and
                    // a length of 0 ends the loop.
                    totalLength += buffer.readFrom(totalLength, tdsReader, bufferLength);
                }
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader _callerReader) throws SQLException
    {
        StreamedData.skipRemaining(_callerReader, connection);
    }

    @Override
    public BaseData getColumnValue(TdsTokenReader _callerReader, int desiredColumnType) throws SQLException
    {
        // For this requested type the value is read in full into this object's buffer and this
        // object itself is returned.
        if(desiredColumnType == 19) {
            writeHeader(_callerReader);
            return this;
        }

        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            BaseData returnValue = BaseData.forConnection(connection);

            long streamLen = tdsReader.readLong();

            if (streamLen == 0xFFFFFFFFFFFFFFFFL)
            {
                // Null value
                returnValue.setNull();
            }
            else
            {
                // The stream reads streamLen bytes straight from the packet reader rather than a
                // buffered copy; the long length is narrowed to int here.
                returnValue.setInputStream(tdsReader.openInputStream((int) streamLen, true));
            }

            return returnValue;
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeLength(TdsTokenReader _callerReader, int length_) throws SQLException
    {
        throw new SQLException(
                "It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] b) throws SQLException
    {
        if (bufferShared && buffer != null) {
            if (!buffer.reusable) {
                buffer = null;
            }
        }
        bufferShared = false;
        if (null == b)
        {
            isNull = true;
        }
        else
        {
            try
            {
                isNull = false;

                if (buffer == null)
                {
                    int maxLen = (maxLength == -1) ? 2048 : maxLength;
                    buffer = new DataBuffer(maxLen);
                }
                else
                {
                    buffer.reset(2);
                }

                int chunkSize = 16384;
                long offset = 0;
                int remaining = b.length;

                do
                {
                    // Writes slices of at most 16384 bytes: a 40000-byte array goes in as 16384,
                    // 16384 and 7232, and since the loop is do-while an empty array still makes
                    // one write of 0 bytes.
                    int thisChunk = Math.min(chunkSize, remaining);
                    int byteWritten = buffer.write(offset, b, (int) offset, thisChunk);
                    offset += byteWritten;
                    remaining -= thisChunk;
                } while (remaining > 0);
            }
            catch (BufferException ex)
            {
                throw connection.getExceptions().translateException(ex);
            }
        }
    }

    @Override
    public BaseData getColumnBytes(TdsTokenReader _callerReader, 
                                              byte[] data) throws SQLException
     {
         BaseData returnValue = BaseData.forConnection(connection);
    
         if (null == data)
         {
             returnValue.setNull();
         }
         else
         {
             // The array is wrapped, not copied, by the returned stream.
             returnValue.setInputStream(new ByteArrayInputStream(data));
         }
    
         return returnValue;
     }

	public void setUseLargeBuffer(boolean b)
	{
		// Only affects the capacity chosen when writeHeader has to create a new buffer.
		this.useLargeBuffer = b;		
	}
}
