/*
 * Holds a one-byte unsigned integer column value that may be NULL. On the stream it follows a
 * one-byte length where 0 marks NULL; writeHeader reads that length and then the value, writeEnd
 * reads the length and skips that many bytes, and writeBytes treats a null or empty array as NULL.
 * writeLength is not supported here and always throws.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

//This class encapsulates an unsigned one-byte integer value.

public class SqlServerNullableByteData extends BaseIntegerData implements RowValueWriter
{

    public SqlServerNullableByteData(BaseConnection conn)
    {
        super(conn, 56);
    }
    
    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try
        {
            TdsPacketReader tdsReader = _callerReader.tdsReader;

            short len = tdsReader.readUnsignedByte();

            if (len == 0)
            {
                isNull = true;
                // value is reset to 0 so a NULL row does not keep the previous row's number.
                value = 0;
            }
            else
            {
                isNull = false;
                // Reads a single data byte after the length byte, giving 0 to 255.
                value = tdsReader.readUnsignedByte();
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

            short len = tdsReader.readUnsignedByte();

            if (len != 0)
            {
                tdsReader.skipBytes(len);
            }
        }
        catch (BufferException ex)
        {
            throw connection.getExceptions().translateException(ex);
        }
    }
    
    @Override
    public void writeLength(TdsTokenReader _callerReader, int length_) throws SQLException
    {
        // Always fails with SQLSTATE HY000, so this type has to be read through writeHeader.
        throw new SQLException(
                            "It is a development-time error to call 'readVariantData' on this BaseData object.",
                            "HY000");
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] b) throws SQLException
    {
        if (b == null || b.length == 0)
        {
            isNull = true;
            value = 0;
        }
        else
        {
            isNull = false;

            // readInt turns the array into the integer value.
            value = readInt(b);
        }
    }

}
