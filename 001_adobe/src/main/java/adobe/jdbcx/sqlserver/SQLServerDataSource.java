package adobe.jdbcx.sqlserver;

import adobe.jdbcx.sqlserverbase.BaseDataSource;

/**
 * The data source and ConnectionPoolDataSource of the SQL Server driver. Its class name names
 * the driver's connection classes (see BaseDataSource), so it keeps Object's toString.
 */
public class SQLServerDataSource extends BaseDataSource
{
    private static String footprint = "$Revision: #1 $";
}
