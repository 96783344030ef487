package adobe.jdbcx.sqlserverbase;

import java.sql.DatabaseMetaData;

/**
 * The DatabaseMetaData of a logical pooled connection, over the driver's.
 */
public class MetaDataWrapper
{
    private static String footprint = "$Revision: #1 $";

    protected DatabaseMetaData metaData;

    protected PooledConnectionWrapper pooledConnection;

    public MetaDataWrapper(DatabaseMetaData metaData, PooledConnectionWrapper pooledConnection)
    {
        this.metaData = metaData;
        this.pooledConnection = pooledConnection;
    }
}
