package adobe.jdbc.sqlserver;


import java.sql.SQLException;

import adobe.jdbc.sqlserver.tds.TdsTokenReader;
/**
 * Writes a value to a TdsTokenReader through separate header, length, bytes and end calls.
 */
public interface RowValueWriter
{
    void writeHeader(final TdsTokenReader output) throws SQLException;
    
    void writeLength(final TdsTokenReader output, final int length) throws SQLException;
    
    void writeEnd(final TdsTokenReader output) throws SQLException;
    
    void writeBytes(final TdsTokenReader output, final byte[] bytes) throws SQLException;
}
