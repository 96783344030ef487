/*
 * Pairs a PooledConnection with the ConnectionPool that owns it, and passes each close or error
 * event it receives to that pool along with itself. It also records whether the connection is in
 * use or free, and since when.
 */
package adobe.pool;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

class PooledConnectionHolder implements ConnectionEventListener {

    private static String footprint = "$Revision: #1 $";

    PooledConnectionHolder(ConnectionPool pool, PooledConnection pc) {
	this.pool = pool;
	this.pc = pc;
    } // constructor

    PooledConnection getPooledConnection() {
	return pc;
    } // getPooledConnection

    /**
     * reset and free share one timestamp, so each state is timed from its own latest change.
     */
    void reset() {
	connected = true;
	freed = false;
	timeSync = System.currentTimeMillis();
    } // reset

    void free() {
	freed = true;
	connected = false;
	timeSync = System.currentTimeMillis();
    } // free

    public synchronized void connectionClosed(ConnectionEvent e) {
	pool.connectionClosed(this);
    } // connectionClosed

    public synchronized void connectionErrorOccurred(ConnectionEvent e) {
	pool.connectionErrorOccurred(this);
    } // connectionErrorOccurred

    /**
     * Example: reset at 1000 ms and asked at 4000 ms, this gives 3000; a freed holder gives 0.
     */
    long timeConnected(long now) {
	if(connected == false)
	    return 0;

	return now - timeSync;
    } // timeConnected

    long timeIdle(long now) {
	if(freed == false)
	    return 0;

	return now - timeSync;
    } // timeIdle

    ConnectionPool pool;
    PooledConnection pc;
    long timeSync;
    boolean connected;
    boolean freed;
}
