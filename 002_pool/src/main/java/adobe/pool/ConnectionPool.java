package adobe.pool;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * The physical connections of one user (or of all users, with reauthentication), made by the
 * underlying ConnectionPoolDataSource with this pool's user and password. A connection closed by
 * the application comes back to the free list; one that had a fatal error is dropped.
 * The sizes come from the PooledConnectionDataSource: initialPoolSize connections are made at
 * the start, idle ones beyond minPoolSize are closed after maxIdleTime seconds, and
 * maxPoolSize (0: no limit) caps the connections: with HardCap a request waits for a free one
 * (up to the login timeout, when set), with SoftCap one more is made and closed when it comes
 * back.
 */
class ConnectionPool {

    private static String footprint = "$Revision: #1 $";

    ConnectionPool(PooledConnectionDataSource dataSource, String user, String password, String key) throws SQLException {
	this.cpds = dataSource.getCpds();
	this.user = user;
	this.password = password;
	if(key.equals("$NULL$") && dataSource.getReauthentication().equalsIgnoreCase("enable")) {
	    // the single pool of a reauthenticating data source logs in as the underlying data
	    // source's user; each request's user is switched to on the connection
	    this.user = ((ExtDataSource) cpds).getUser();
	    this.password = ((ExtDataSource) cpds).getPassword();
	}
	this.key = key;
	this.initialPoolSize = dataSource.getInitialPoolSize();
	this.minPoolSize = dataSource.getMinPoolSize();
	this.maxPoolSize = dataSource.getMaxPoolSize();
	this.maxIdleTime = dataSource.getMaxIdleTime();
	this.hardCap = dataSource.getMaxPoolSizeBehavior().equalsIgnoreCase("HardCap");
	this.tracing = dataSource.isTracing();
	this.logTimestamp = dataSource.getLogTimestamp();
	this.logTName = dataSource.getLogTName();
	synchronized(this) {
	    try {
		for(int i = 0; i < initialPoolSize; ++i) {
		    PooledConnectionHolder holder = createHolder();
		    holder.free();
		    free.add(holder);
		}
	    }
	    catch(SQLException e) {
		Object[] opened = all.toArray();
		for(int i = 0; i < opened.length; ++i) {
		    discard((PooledConnectionHolder) opened[i]);
		}
		throw e;
	    }
	}
	if(maxIdleTime > 0) {
	    long period = Math.max(1000L, maxIdleTime * 500L);
	    reaper = new Timer("ConnectionPool-" + key, true);
	    reaper.schedule(new TimerTask() {
		public void run() {
		    closeIdleConnections();
		}
	    }, period, period);
	}
    } // constructor

    boolean matchesPassword(String password) {
	return this.password == null ? password == null : this.password.equals(password);
    } // matchesPassword

    synchronized boolean isClosed() {
	return closed;
    } // isClosed

    /** @return a logical connection of a pooled connection of this pool's user */
    Connection getConnection() throws SQLException {
	PooledConnectionHolder holder = checkOut();
	try {
	    return holder.getPooledConnection().getConnection();
	}
	catch(SQLException e) {
	    connectionErrorOccurred(holder);
	    throw e;
	}
    } // getConnection

    /**
     * With reauthentication: a pooled connection switched to this user (ExtConnection
     * setCurrentUser; the server checks that the pool's login may act as that user).
     */
    Connection getConnection(String user, String password) throws SQLException {
	Connection connection = getConnection();
	boolean sameUser = (user == null) || user.equals(this.user);
	try {
	    if(connection instanceof ExtConnection && ((ExtConnection) connection).supportsReauthentication()) {
		// a connection switched to another user before goes back to the pool's user
		if(sameUser) {
		    ((ExtConnection) connection).resetUser();
		}
		else {
		    ((ExtConnection) connection).setCurrentUser(user);
		}
	    }
	    else if(!sameUser) {
		throw new SQLException("The connection does not support reauthentication.", "HY000");
	    }
	}
	catch(SQLException e) {
	    connection.close();
	    throw e;
	}
	return connection;
    } // getConnection(user, password)

    private synchronized PooledConnectionHolder checkOut() throws SQLException {
	if(closed) {
	    throw new SQLException("The connection pool is closed.", "08003");
	}
	long deadline = 0;
	while(free.isEmpty() && hardCap && maxPoolSize > 0 && all.size() >= maxPoolSize) {
	    int timeout = cpds.getLoginTimeout();
	    long now = System.currentTimeMillis();
	    if(deadline == 0 && timeout > 0) {
		deadline = now + timeout * 1000L;
	    }
	    if(deadline != 0 && now >= deadline) {
		throw new SQLException("No connection of the pool became free within the login timeout.", "08001");
	    }
	    try {
		wait(deadline == 0 ? 0 : deadline - now);
	    }
	    catch(InterruptedException e) {
		Thread.currentThread().interrupt();
		throw new SQLException("Interrupted while waiting for a pooled connection.", "08001");
	    }
	    if(closed) {
		throw new SQLException("The connection pool is closed.", "08003");
	    }
	}
	PooledConnectionHolder holder;
	if(!free.isEmpty()) {
	    holder = (PooledConnectionHolder) free.removeFirst();
	    trace("reused a pooled connection");
	}
	else {
	    holder = createHolder();
	}
	holder.reset();
	return holder;
    } // checkOut

    private PooledConnectionHolder createHolder() throws SQLException {
	PooledConnection pc = (user == null) ? cpds.getPooledConnection() : cpds.getPooledConnection(user, password);
	PooledConnectionHolder holder = new PooledConnectionHolder(this, pc);
	pc.addConnectionEventListener(holder);
	all.add(holder);
	trace("opened a physical connection (" + all.size() + " in the pool)");
	return holder;
    } // createHolder

    /** The application closed the logical connection: the pooled connection is free again. */
    synchronized void connectionClosed(PooledConnectionHolder holder) {
	if(!all.contains(holder)) {
	    return;
	}
	if(closed || (maxPoolSize > 0 && all.size() > maxPoolSize)) {
	    // a SoftCap connection beyond maxPoolSize is not kept
	    discard(holder);
	}
	else {
	    holder.free();
	    free.addLast(holder);
	    trace("a connection came back to the pool");
	}
	notifyAll();
    } // connectionClosed

    /** The pooled connection had a fatal error: it leaves the pool. */
    synchronized void connectionErrorOccurred(PooledConnectionHolder holder) {
	free.remove(holder);
	discard(holder);
	notifyAll();
    } // connectionErrorOccurred

    private void discard(PooledConnectionHolder holder) {
	all.remove(holder);
	free.remove(holder);
	holder.getPooledConnection().removeConnectionEventListener(holder);
	try {
	    holder.getPooledConnection().close();
	}
	catch(SQLException e) {
	    // the physical connection is gone either way
	}
	trace("closed a physical connection (" + all.size() + " in the pool)");
    } // discard

    /** Closes the free connections idle longer than maxIdleTime, down to minPoolSize. */
    synchronized void closeIdleConnections() {
	long now = System.currentTimeMillis();
	Object[] candidates = free.toArray();
	for(int i = 0; i < candidates.length && all.size() > minPoolSize; ++i) {
	    PooledConnectionHolder holder = (PooledConnectionHolder) candidates[i];
	    if(holder.timeIdle(now) >= maxIdleTime * 1000L) {
		discard(holder);
	    }
	}
    } // closeIdleConnections

    /** Closes the free connections now and each connection in use when it comes back. */
    synchronized void close() {
	closed = true;
	if(reaper != null) {
	    reaper.cancel();
	}
	Object[] idle = free.toArray();
	for(int i = 0; i < idle.length; ++i) {
	    discard((PooledConnectionHolder) idle[i]);
	}
	notifyAll();
    } // close

    synchronized int getNumActive() {
	return all.size() - free.size();
    } // getNumActive

    synchronized int getNumAvailable() {
	return free.size();
    } // getNumAvailable

    private void trace(String message) {
	if(!tracing) {
	    return;
	}
	try {
	    PrintWriter out = cpds.getLogWriter();
	    if(out == null) {
		return;
	    }
	    StringBuilder line = new StringBuilder();
	    if(logTimestamp) {
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
	    }
	    if(logTName) {
		line.append('[').append(Thread.currentThread().getName()).append("] ");
	    }
	    line.append("ConnectionPool ").append(key).append(": ").append(message);
	    out.println(line);
	    out.flush();
	}
	catch(SQLException e) {
	    // tracing never stops the pool
	}
    } // trace

    private ConnectionPoolDataSource cpds;
    private String user;
    private String password;
    private String key;
    int initialPoolSize;
    int minPoolSize;
    int maxPoolSize;
    private int maxIdleTime;
    private boolean hardCap;
    private boolean tracing;
    private boolean logTimestamp;
    private boolean logTName;
    private boolean closed;
    private Timer reaper;
    /** every pooled connection of the pool, in use or free */
    private ArrayList all = new ArrayList();
    /** the free ones, longest free first */
    private LinkedList free = new LinkedList();
}
