package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsOutput;

import java.sql.SQLException;

/**
 * Writes a value to a TdsOutput through separate header, length, bytes and end calls.
 */
public interface RowValueWriter
{
    void writeHeader(final TdsOutput output) throws SQLException;
    
    void writeLength(final TdsOutput output, final int length) throws SQLException;
    
    void writeEnd(final TdsOutput output) throws SQLException;
    
    void writeBytes(final TdsOutput output, final byte[] bytes) throws SQLException;
}
