package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.ImplDatabaseMetaData;

/**
 * The SQL Server half of DatabaseMetaData for one connection.
 */
public class SQLServerImplDatabaseMetaData extends ImplDatabaseMetaData
{
    private static String footprint = "$Revision: #1 $";

    SQLServerImplConnection connection;

    public SQLServerImplDatabaseMetaData(SQLServerImplConnection connection)
    {
        this.connection = connection;
    }
}
