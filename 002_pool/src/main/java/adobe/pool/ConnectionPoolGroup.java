package adobe.pool;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The connection pools of one pool name, one per key: the authenticated user, or "$NULL$" for
 * the single pool of a reauthenticating data source.
 */
class ConnectionPoolGroup {

    private static String footprint = "$Revision: #1 $";

    ConnectionPoolGroup(PooledConnectionDataSource dataSource) {
	this.dataSource = dataSource;
    } // constructor

    /**
     * Returns the pool of the key, made with this user and password when it does not exist yet.
     * A pool keyed by a user hands out connections of that user only to the same password.
     */
    synchronized ConnectionPool getConnectionPool(String user, String password, String key) throws SQLException {
	ConnectionPool pool = (ConnectionPool) pools.get(key);
	if(pool == null || pool.isClosed()) {
	    pool = new ConnectionPool(dataSource, user, password, key);
	    pools.put(key, pool);
	}
	else if(!key.equals("$NULL$") && !pool.matchesPassword(password)) {
	    throw new SQLException("The password does not match the password of the pooled connections of user " + key + ".", "28000");
	}
	return pool;
    } // getConnectionPool

    /** Closes every pool of the group and its physical connections. */
    synchronized void close() {
	Iterator iterator = pools.values().iterator();
	while(iterator.hasNext()) {
	    ((ConnectionPool) iterator.next()).close();
	}
	pools.clear();
    } // close

    private PooledConnectionDataSource dataSource;
    private Hashtable pools = new Hashtable();
}
