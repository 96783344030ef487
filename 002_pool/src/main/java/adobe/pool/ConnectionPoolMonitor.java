package adobe.pool;

/**
 * The state of one connection pool, by name (PooledConnectionDataSource.getMonitor): the pool's
 * size settings and how many of its connections are in use and free.
 */
public class ConnectionPoolMonitor {

    private static String footprint = "$Revision: #1 $";

    ConnectionPoolMonitor(ConnectionPool pool, String name) {
	this.pool = pool;
	this.name = name;
    } // constructor

    public String getName() {
	return name;
    } // getName

    /** @return the number of connections handed out and not yet closed */
    public int getNumActive() {
	return pool.getNumActive();
    } // getNumActive

    /** @return the number of connections waiting in the pool */
    public int getNumAvailable() {
	return pool.getNumAvailable();
    } // getNumAvailable

    public int getInitialPoolSize() {
	return pool.initialPoolSize;
    } // getInitialPoolSize

    public int getMinPoolSize() {
	return pool.minPoolSize;
    } // getMinPoolSize

    public int getMaxPoolSize() {
	return pool.maxPoolSize;
    } // getMaxPoolSize

    private ConnectionPool pool;
    private String name;
}
