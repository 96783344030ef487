package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.BaseConnection;

/**
 * A pooled connection: a physical connection made by a data source (the class creator's
 * createSession).
 */
public class DataSourceConnection
{
    private static String footprint = "$Revision: #1 $";

    protected DataSourceContext source;

    /** the physical connection */
    protected BaseConnection connection;

    public DataSourceConnection(DataSourceContext source, BaseConnection connection)
    {
        this.source = source;
        this.connection = connection;
    }
}
