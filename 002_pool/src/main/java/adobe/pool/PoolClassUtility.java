package adobe.pool;

/**
 * Makes the PooledConnectionDataSource that PooledConnectionDataSourceFactory fills from a JNDI
 * reference. It is the JDBC 4 class, whose name starts with the name of either class a reference
 * can name, so the factory's class name check passes for both.
 */
class PoolClassUtility {

    private static String footprint = "$Revision: #1 $";

    static PooledConnectionDataSource createPooledConnectionDataSource() {
	return new PooledConnectionDataSource40();
    } // createPooledConnectionDataSource
}
