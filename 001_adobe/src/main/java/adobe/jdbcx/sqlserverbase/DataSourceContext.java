package adobe.jdbcx.sqlserverbase;

/**
 * The data source that a pooled connection (DataSourceConnection) was made by.
 */
public class DataSourceContext
{
    private static String footprint = "$Revision: #1 $";
}
