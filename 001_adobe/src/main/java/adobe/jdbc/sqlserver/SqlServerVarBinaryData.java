/*
 * Holds a variable-length binary column value in the data array, with dataLength marking the used
 * part. On the stream the bytes follow a two-byte little-endian length where 0xFFFF marks NULL;
 * writeHeader reads them, writeEnd skips them, writeLength reads a caller-given length, and
 * writeBytes copies an array.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseBinaryData;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

public class SqlServerVarBinaryData extends BaseBinaryData implements RowValueWriter
{
    public SqlServerVarBinaryData(BaseConnection conn, int maxLength_)
    {
        // maxLength_ is passed to the base class as the column's maximum length.
        super(conn, 164, maxLength_);
    }

    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            int len = tdsReader.readUnsignedShortLittleEndian();

            // Only 0xFFFF marks NULL, so a length of 0 gives an empty, non-null value.
            if (len == 0xFFFF)
            {
                isNull = true;
            }
            else
            {
                // Reads len bytes into data from index 0; dataLength then records how many belong
                // to the value.
                tdsReader.read2(data, 0, len);
                dataLength = len;
                isNull = false;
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
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            // Read the length of remaining data
            int len = tdsReader.readUnsignedShortLittleEndian();

            // Skip the remaining value, if necessary
            if (len != 0xFFFF)
                tdsReader.skipBytes(len);
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }

        return;
    }

    @Override
    public void writeLength(TdsTokenReader _callerReader,
                                   int length_) throws SQLException
    {
        try
        {
            _callerReader.tdsReader.read2(data, 0, length_);
            dataLength = length_;
            isNull = false;
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] value)
            throws SQLException
    {
        int len;

        if (null == value)
        {
            isNull = true;
        }
        else if (null != value)
        {
            len = value.length;

            // A longer array replaces data with one of exactly its size; this method only grows
            // data, so data may stay larger than dataLength.
            if (len > data.length)
                data = new byte[len];

            System.arraycopy(value, 0, data, 0, len);
            dataLength = len;
            isNull = false;
        }
        return;
    }
}
