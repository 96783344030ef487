/*
 * Holds a one-byte integer column value read from the TDS row stream. The byte has no length
 * prefix and no null marker, so writeHeader and writeLength each read one unsigned byte into
 * value, writeEnd steps over one byte unread, and writeBytes takes the value from a byte array
 * instead of the stream.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.BaseIntegerData;
import adobe.sqlserverutil.BufferException;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
//This class encapsulates a one-byte integer value.

public class SqlServerByteData extends BaseIntegerData implements RowValueWriter
{

    public SqlServerByteData(BaseConnection conn) {
        super(conn, 55);
    }

    @Override
    public void writeHeader(TdsTokenReader _callerReader) throws SQLException
    {
        try{
            // Read as unsigned, so value lies in 0 to 255: a wire byte 0xFF gives 255, not -1.
            value = _callerReader.tdsReader.readUnsignedByte();
        }
        catch (BufferException ex){
            throw connection.getExceptions().translateException(ex);
        }
    }

    @Override
    public void writeEnd(TdsTokenReader _callerReader) throws SQLException
    {
        try{   
            _callerReader.tdsReader.skipBytes(1);
        }
        catch (BufferException ex){
            throw connection.getExceptions().translateException(ex);
        }

    }

    @Override
    public void writeLength(TdsTokenReader _callerReader, int length_) throws SQLException
    {
        // The length argument is ignored; the value is read as exactly one byte.
        writeHeader(_callerReader);
    }

    @Override
    public int getInt(ExceptionGenerator dataException) throws SQLException
    {
        return value;
    }

    @Override
    public boolean isLongValue()
    {
        return false;
    }

    @Override
    public void writeBytes(TdsTokenReader _callerReader, byte[] b) throws SQLException
    {
        value = readInt(b);
    }

}
