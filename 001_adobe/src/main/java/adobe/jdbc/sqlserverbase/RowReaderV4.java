package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The JDBC 4 form of RowReader, made when the connection's implementationLevel is not 0.
 */
public class RowReaderV4 extends RowReader
{
    private static String footprint = "$Revision: #1 $";

    public RowReaderV4(RowSource statement, ResultSetConfig config, ResultColumnBase source)
            throws SQLException
    {
        super(statement, config, source);
    }
}
