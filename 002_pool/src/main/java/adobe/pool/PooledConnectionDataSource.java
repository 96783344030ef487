package adobe.pool;

import adobe.jdbc.extensions.ExtDataSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

/**
DataSource that hands out pooled connections.

The PooledConnectionDataSource uses an underlying ConnectionPoolDataSource, named by one of the
setDataSourceName methods, and keeps its connections in pools grouped by pool name.

Client code should not attempt to pool the pooled connections again.

By default, the PooledConnectionDataSource uses the user and password settings of the underlying
data source.  If the user name and password must be specified on an individual
basis with the getConnection() call, the reauthentication property should be set to enable.
*/

public class PooledConnectionDataSource implements DataSource, Referenceable, Serializable {

/* Connection pool groups keyed by pool name.  The pool name is either the underlying DataSource name
or the value specified by the setPoolName method */

    private static Hashtable poolGroups = new Hashtable();

    /**
     * These keys name the StringRefAddr entries that getReference writes and
     * PooledConnectionDataSourceFactory reads back, so both sides must use the same strings.
     */
    static final String DESCRIPTION = "description";
    static final String DATASOURCENAME = "dataSourceName";
    static final String POOLNAME = "poolName";
    static final String INITIALPOOLSIZE = "initialPoolSize";
    static final String MINPOOLSIZE = "minPoolSize";
    static final String MAXPOOLSIZE = "maxPoolSize";
    static final String MAXIDLETIME = "maxIdleTime";
    static final String PROPERTYCYCLE = "propertyCycle";
    static final String TRACING = "tracing";
    static final String LOGTIMESTAMP = "logTimestamp";
    static final String LOGTNAME = "logTName";
    static final String REAUTHENTICATION = "reauthentication";
    static final String MAXPOOLSIZEBEHAVIOR = "maxPoolSizeBehavior";

    private static String footprint = "$Revision: #2 $";

/** constructor */
    public PooledConnectionDataSource() {
	// A new instance is writable. Reauthentication and maxPoolSizeBehavior start at the same
	// values their setters fall back to for unrecognized input.
	createdByLookup = false;
	reauthentication = "disable";
	maxPoolSizeBehavior = "SoftCap";
    } // constructor

/** Get the Reference object that the PooledConnectionDataSourceFactory object uses to construct an object.
@return Reference object that contains the parameters needed to construct a PooledConnectionDataSource object.
*/

    public Reference getReference() throws NamingException {
	// Naming the factory class lets a naming service rebuild this object through
	// PooledConnectionDataSourceFactory.getObjectInstance.
	Reference reference = new Reference(this.getClass().getName(), new PooledConnectionDataSourceFactory().getClass().getName(), null);

	if(description != null) {
	    reference.add(new StringRefAddr(DESCRIPTION, description));
	}

	// The factory looks up the data source by this name, so binding fails here rather than storing
	// a reference that cannot be rebuilt.
	if(dataSourceName == null) {
		throw new NamingException("The DataSource used to create connections for this connection pool must be specified by calling one of the setDataSourceName methods.");   
	}
	reference.add(new StringRefAddr(DATASOURCENAME, dataSourceName));

	if(poolName == null) {
	    // A null pool name is stored as an empty string; the factory treats an empty name as unset
	    // and uses the JNDI name instead.
	    reference.add(new StringRefAddr(POOLNAME, ""));
	}
	else {
	    reference.add(new StringRefAddr(POOLNAME, poolName));
	}

	reference.add(new StringRefAddr(INITIALPOOLSIZE, Integer.toString(initialPoolSize)));
	reference.add(new StringRefAddr(MINPOOLSIZE, Integer.toString(minPoolSize)));
	reference.add(new StringRefAddr(MAXPOOLSIZE, Integer.toString(maxPoolSize)));
	reference.add(new StringRefAddr(PROPERTYCYCLE, Integer.toString(propertyCycle)));
	reference.add(new StringRefAddr(MAXIDLETIME, Integer.toString(maxIdleTime)));
	// Flags are written as "true" or "false" so that Boolean.valueOf in the factory restores them.
	reference.add(new StringRefAddr(TRACING, tracing ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
	reference.add(new StringRefAddr(LOGTIMESTAMP, logTimestamp ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
	reference.add(new StringRefAddr(LOGTNAME, logTName ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
	reference.add(new StringRefAddr(REAUTHENTICATION, reauthentication));
	reference.add(new StringRefAddr(MAXPOOLSIZEBEHAVIOR, maxPoolSizeBehavior));

	return reference;
    } // getReference

/** Set the description property value.
@param description description object
*/

    public void setDescription(String description) {
	// Once createdByLookup is set, every setter throws. This happens at the end of the factory and
	// after deserialization.
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.description = description;
    } // setDescription

/** Get description property value.
@return description.
*/

    public String getDescription() {
	return description;
    } // getDescription

/** Mark this object as created by a lookup, which makes its properties read only.
*/

    public void setCreatedByLookup() {
	createdByLookup = true;
    } // setCreatedByLookup


/** Set the underlying DataSource for this object.
@param dataSourceName the data source name
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setDataSourceName(String dataSourceName) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.dataSourceName = dataSourceName;
    } // setDataSourceName


/** Set the underlying DataSource name together with the data source object to use.
@param dataSourceName the data source name
@param cpds the data source object
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setDataSourceName(String dataSourceName, ConnectionPoolDataSource cpds) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

        this.dataSourceName = dataSourceName;
	this.cpds = cpds;
    } // setDataSourceName(name, cpds)

/** Set the underlying DataSource for this object, looking it up by name in the given context.
A failed lookup is ignored.
@param dataSourceName the data source name
@param context the naming context used to look up the data source
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setDataSourceName(String dataSourceName, Context context) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	try {
	    // A failed lookup keeps the previous cpds, which may be null, and the problem only
	    // surfaces later as an SQLException from getCpds. An object of another type throws
	    // ClassCastException, which is not caught here.
	    cpds = (ConnectionPoolDataSource)context.lookup(dataSourceName);
	}
	catch(NamingException e) {
	}

        this.dataSourceName = dataSourceName;
    } // setDataSourceName


/** Get the data source name.
@return Data source name.
*/

    public String getDataSourceName() {
	return dataSourceName;
    } // getDataSourceName

/**
Set the pool name.
@param poolName pool name
@exception UnsupportedOperationException if the object is read-only.
*/
    public void setPoolName(String poolName) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.poolName = poolName;
    } // setPoolName

/** Get the pool name.
@return Pool name.
*/

    public String getPoolName() {
	return poolName;
    } // getPoolName

/** Set initial size of the pool.
@param initialPoolSize Initial size of pool
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setInitialPoolSize(int initialPoolSize) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.initialPoolSize = initialPoolSize;
    } // setInitialPoolSize

/** Get initial size of the pool.
@return Initial pool size.
*/

    public int getInitialPoolSize() {
	return initialPoolSize;
    } // getInitialPoolSize

/** Set minimum size of the pool.
@param minPoolSize minimum pool size.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setMinPoolSize(int minPoolSize) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.minPoolSize = minPoolSize;
    } // setMinPoolSize

/** Get minimum pool size.
@return Minimum pool size.
*/

    public int getMinPoolSize() {
	return minPoolSize;
    } // getMinPoolSize

/** Set the maximum number of connections in the pool.
@param maxPoolSize maximum pool size.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setMaxPoolSize(int maxPoolSize) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.maxPoolSize = maxPoolSize;
    } // setMaxPoolSize

/** Get maximum pool size.
@return Maximum pool size.
*/
    public int getMaxPoolSize() {
	return maxPoolSize;
    } // getMaxPoolSize

/** Set property cycle.

@param propertyCycle property cycle that defines how often the connection pool updates its properties
from the underlying data source.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setPropertyCycle(int propertyCycle) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.propertyCycle = propertyCycle;
    } // setPropertyCycle

/** Get property synchronization cycle of the pool.
@return The property synchronization cycle.
*/

    public int getPropertyCycle() {
	return propertyCycle;
    } // getPropertyCycle


/** Set the maximum idle time for each connection to be managed by the pool.
@param maxIdleTime maximum idle time.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setMaxIdleTime(int maxIdleTime) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.maxIdleTime = maxIdleTime;
    } // setMaxIdleTime

/** Get maximum idle time property for each connection
in the pool.
@return The maximum idle time for each.
*/

    public int getMaxIdleTime() {
	return maxIdleTime;
    } // getMaxIdleTime

/** Set the tracing property.
@param tracing tracing indicator
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setTracing(boolean tracing) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.tracing = tracing;
    } // setTracing

/** Get the tracing indicator value.
@return Tracing indicator value.
*/

    public boolean isTracing() {
	return tracing;
    } // isTracing

/** Set the logTimestamp property.
This property indicates whether a timestamp should be added 
to log entries.
@param logTimestamp timestamp note.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setLogTimestamp(boolean logTimestamp) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.logTimestamp = logTimestamp;
    } // setLogTimestamp


/** Get the timestamp indicator value.
@return timestamp flag.
*/

    public boolean getLogTimestamp() {
	return logTimestamp;
    } // getLogTimestamp

/** Set the logTName property.
This property indicates whether the thread name should be added
to log entries.
@param logTName thread name flag.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setLogTName(boolean logTName) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	this.logTName = logTName;
    } // setLogTName


/** Get the thread name indicator value.
@return thread name flag.
*/

    public boolean getLogTName() {
	return logTName;
    } // getLogTName


/** Set reauthentication property value.
@param reauthentication "enable" to obtain each connection with the user and password passed to getConnection()
from a single pool; any other value disables it, giving each authenticated user its own pool.
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setReauthentication(String reauthentication) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	// The argument must not be null. Any case of "enable" is stored as given, e.g. "ENABLE". Every
	// other value becomes "disable", which getConnection compares ignoring case.
	if(reauthentication.equalsIgnoreCase("enable")) {
	    this.reauthentication = reauthentication;
	}
	else {
	    this.reauthentication = "disable";
	}
    } // setReauthentication

/**
Get the reauthentication flag.
@return the ReAuthentication flag.
*/

    public String getReauthentication() {
	return reauthentication;
    } // getReauthentication

/** Set maxPoolSizeBehavior property value.
@param behavior HardCap or SoftCap
@exception UnsupportedOperationException if the object is read-only.
*/

    public void setMaxPoolSizeBehavior(String behavior) {
	if(createdByLookup == true) {
	    throw new UnsupportedOperationException("Property is read only.");
	}

	// Null, or any value other than "HardCap" in any case, becomes "SoftCap".
	if((behavior != null) && behavior.equalsIgnoreCase("HardCap")) {
	    maxPoolSizeBehavior = behavior;
	}
	else {
	    maxPoolSizeBehavior = "SoftCap";
	}
    } // setMaxPoolSizeBehavior

/** Get the maxPoolSizeBehavior value.
@return String behavior
*/

    public String getMaxPoolSizeBehavior() {
	return maxPoolSizeBehavior;
    } // getMaxPoolSizeBehavior

/** Get a connection from the PooledConnectionDataSource.
@return Connection.
@exception SQLException The method may throw a SQLException on failure.
*/

    public Connection getConnection() throws SQLException {

       // The underlying data source must implement ExtDataSource. Its stored user and password are
       // used, so with reauthentication disabled the connection comes from that user's pool.
       ConnectionPoolDataSource cpds = getCpds();

       // Use user and password from the underlying data source
       String l_user = ((ExtDataSource) cpds).getUser();
       String l_password = ((ExtDataSource) cpds).getPassword();

       return (getConnection(l_user, l_password));
    } // getConnection

/** Get a connection from the PooledConnectionDataSource.

If reauthentication is disabled, the connection comes from the pool of the user
authenticated by the underlying data source.  Otherwise the user and password
are passed on when the connection is obtained from the pool.

@param oUser user name.
@param oPassword password.
@return Connection.
@exception SQLException The method may throw a SQLException on failure.
*/

    public synchronized Connection getConnection(String oUser, String oPassword)
									 throws SQLException {
	ConnectionPoolGroup pgroup;
	Connection connection;

	// The pool name falls back to the data source name and is stored, so later calls and monitor
	// names use the same key.
	if(poolName == null || poolName.length() == 0) {
	    poolName = getDataSourceName();
	}

	// poolGroups is static, so every instance with the same pool name shares one group. The
	// group is built from whichever instance reaches this point first.
	synchronized(poolGroups) {
	    pgroup = (ConnectionPoolGroup) poolGroups.get(poolName);

	    if(pgroup == null) {
		pgroup = new ConnectionPoolGroup(this);

		poolGroups.put(poolName, pgroup);
	    }
	}

	// Each authenticated user gets its own pool. When the data source reports no authenticated
	// user, the given user name keys the pool, or "$NULL$" when that user name is null.
	if(getReauthentication().equalsIgnoreCase("disable")) {
	    String aUser = ((ExtDataSource) getCpds()).getAuthenticatedUser(oUser);

	    if(aUser == null || aUser.length() == 0) {
		aUser = ( oUser == null ? "$NULL$" : oUser );
	    }

	    ConnectionPool pool = pgroup.getConnectionPool(oUser, oPassword, aUser);

	    // Monitor names join the pool name and user, e.g. pool "orders" and user "scott" give
	    // "orders-scott".
	    createMonitor(pool, poolName + "-" + aUser);
	    connection = pool.getConnection();
	}
	else {
	    // A single pool under the "$NULL$" key serves all users, and the credentials travel with
	    // each request instead.
	    ConnectionPool pool = pgroup.getConnectionPool(oUser, oPassword, "$NULL$");

	    createMonitor(pool, poolName);
	    connection = pool.getConnection(oUser, oPassword);
	}

	return connection;
    } // getConnection(user, password)

// ---------------------------------------------------------------------//

/**
 * Create monitor for tracking the performance of connection pool.
 */
    private synchronized void createMonitor(ConnectionPool pool, String name) {
	// Only one monitor is created per name. Later calls keep the existing monitor, which stays
	// tied to the pool it was first made with.
	synchronized(PooledConnectionDataSource.class) {
	    ConnectionPoolMonitor monitor = getMonitor(name);

	    if(monitor == null) {
		monitor = new ConnectionPoolMonitor(pool, name);
		monitors.add(monitor);
	    }
	}
    } // createMonitor


/** Get the log writer for this object.
@return log writer
@exception SQLException The method may throw a SQLException on failure.
*/
    public PrintWriter getLogWriter() throws SQLException {
	// These four methods delegate to the underlying data source and throw SQLException while it is
	// unset.
	return getCpds().getLogWriter();
    } // getLogWriter

/**
Get the login timeout.
@return login timeout.
@exception SQLException The method may throw a SQLException on failure.
*/
    public int getLoginTimeout() throws SQLException {
	return getCpds().getLoginTimeout();
    } //getLoginTimeout

/**
Set the log writer
@param out log writer
@exception SQLException The method may throw a SQLException on failure.
*/
    public void setLogWriter(PrintWriter out) throws SQLException {
	getCpds().setLogWriter(out);
    } // setLogWriter

/**
Set the login timeout.
@param seconds login timeout
@exception SQLException The method may throw a SQLException on failure.
*/

    public void setLoginTimeout(int seconds) throws SQLException {
	getCpds().setLoginTimeout(seconds);
    } // setLoginTimeout

/**
Close each ConnectionPoolGroup managed by the PooledConnectionDataSource class.
*/

    public void close() {
	// Because poolGroups is static, this closes the groups created by every instance. It then
	// empties the map, so the next getConnection builds new groups; monitors stay registered.
	synchronized(poolGroups) {
	    Iterator iterator = poolGroups.values().iterator();

	    while(iterator.hasNext()) {
		((ConnectionPoolGroup) iterator.next()).close();
	    }

	    poolGroups.clear();
	}
    } // close

/**
Called when object is serialized.  It writes the fields of this object to the ObjectOutputStream,
from which it can be read to reconstruct the object.
@exception IOException if the underlying DataSource name was not specified
by invoking one of the setDataSourceName methods prior to the object
actually being serialized.
*/

    private void writeObject(ObjectOutputStream stream) throws IOException {

       // The fields are written before the check, so a missing data source name fails only after
       // this object's data is already in the stream.
       stream.defaultWriteObject();

       if(dataSourceName == null) {
               throw new IOException("The DataSource used to create connections for this connection pool must be specified by calling one of the setDataSourceName methods.");
       }
    } // writeObject

/**
Reads the fields written by writeObject and marks the object as read only.
*/

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

	stream.defaultReadObject();

	// A deserialized copy is read only, like one obtained through a lookup.
	createdByLookup = true;
    } // readObject


    ConnectionPoolDataSource getCpds() throws SQLException {

	// Of the setters, only the two-argument setDataSourceName methods assign cpds. With just the
	// name set, every call that needs the data source fails here.
	if(cpds == null) {
	    throw new SQLException("The PooledConnectionDataSource is not able to obtain the necessary connection information from the named data source. Please verify the data source name specified by the call to setDataSourceName. If the name is accurate, then it may be necessary to call setDataSourceName(String, ConnectionPoolDataSource) or setDataSourceName(String, Context).");
	}

	return cpds;
    } // getCpds

/**
Get an array of the available monitors for each connection pool being managed by the PooledConnectionDataSource.
@return monitors the array of ConnectionPoolMonitor objects.
*/
    public static synchronized ConnectionPoolMonitor[] getMonitors() {
        // The result is a copy, so callers can iterate over it while new monitors are added.
        ConnectionPoolMonitor[] mlist = new ConnectionPoolMonitor[monitors.size()];
        int num = monitors.size();

        for(int i = 0; i < num; ++i) {
            mlist[i] = (ConnectionPoolMonitor) monitors.get(i);
        }

        return mlist;
    } // getMonitors

    /**
     * This is a linear search by exact name and returns null when no monitor matches.
     */
    public static synchronized ConnectionPoolMonitor getMonitor(String name) {
	ConnectionPoolMonitor monitor = null;
	int num = monitors.size();

	for(int i = 0; i < num; ++i) {
	    monitor = (ConnectionPoolMonitor) monitors.get(i);

	    if(monitor.getName().equals(name)) {
		return monitor;
	    }

	}

	return null;
    } // getMonitor

    /**
     * Returns true exactly when this object is an instance of iface; unwrap then returns this same
     * object.
     */
    public boolean isWrapperFor(Class<?> iface) {
	try {
	    iface.cast(this);
	    return true;
	} catch (ClassCastException e) {
	    return false;
	}
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
	try {
	    return iface.cast(this);
	} catch (ClassCastException e) {
	    throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
	}
    }

    /**
     * The pool logs through the underlying data source's log writer, not java.util.logging.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }

//--------------------------------------------------------------------------------------------------------//

    private ConnectionPoolDataSource cpds;
    /**
     * Set only by setCreatedByLookup and readObject, and never cleared.
     */
    private boolean createdByLookup;

/* Description string */

    private String description;

    private String poolName;

/* Name of the underlying ConnectionPoolDataSource */

    private String dataSourceName;

/* Initial size of the Pool */

    private int initialPoolSize;

/* Minimum Pool size  */

    private int minPoolSize;

/* Maximum Pool size */

    private int maxPoolSize;

/* Maximum idle time before closing the physical connection */

    private int maxIdleTime;

/* Interval in which properties are synchronized */

    private int propertyCycle;

/* Tracing indicator */

    private boolean tracing;

/* If logTimestamp property is true, then add a timestamp to log entries */

    private boolean logTimestamp;

/* If logTName property is true, then add the thread name to log entries */

    private boolean logTName;

/* "enable" or "disable": whether connections are obtained with the user and password passed to getConnection */

    private String reauthentication;

/* HardCap or SoftCap behavior for the max pool size. */

    private String maxPoolSizeBehavior;

    private static ArrayList monitors = new ArrayList();

    private boolean supportsMBeans =  true;
}
