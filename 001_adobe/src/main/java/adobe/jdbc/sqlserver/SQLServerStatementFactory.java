package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.StatementFactory;

/**
 * The SQL Server parts of the statements of a connection.
 */
public class SQLServerStatementFactory extends StatementFactory
{
    private static String footprint = "$Revision: #1 $";
}
