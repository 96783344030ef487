/*
 * Rebuilds a PooledConnectionDataSource from a JNDI Reference of the kind produced by its
 * getReference method. It copies each property found in the reference into a new instance through
 * the public setters, so their checks and defaults apply. The underlying ConnectionPoolDataSource
 * is then looked up by name in a new InitialContext. Last, it marks the instance as created by
 * lookup, which turns the setters read only.
 */
package adobe.pool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;

public class PooledConnectionDataSourceFactory implements ObjectFactory {

    private static String footprint = "$Revision: #1 $";

    public Object getObjectInstance(Object object, Name name, Context context, Hashtable environment) throws Exception {
	// A non-Reference argument fails here with ClassCastException.
	Reference reference = (Reference) object;

        // Create object which will be returned
	    PooledConnectionDataSource instance = PoolClassUtility.createPooledConnectionDataSource();

	    String className = reference.getClassName();

	    // if this is not the right factory, then return null.
	    if (!instance.getClass().getName().startsWith(className)) {
		return null;
	    }

	    RefAddr refAddr;

	    refAddr = reference.get(PooledConnectionDataSource.DESCRIPTION);
	    if(refAddr != null) {
		instance.setDescription((String) refAddr.getContent());
	    }

	    refAddr = reference.get(PooledConnectionDataSource.INITIALPOOLSIZE);
	    if(refAddr != null) {
		// getReference stores sizes with Integer.toString, so they parse back unchanged; an absent
		// entry leaves the field at its default of 0, and non-numeric text throws
		// NumberFormatException.
		instance.setInitialPoolSize(Integer.parseInt((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.MINPOOLSIZE);
	    if(refAddr != null) {
		instance.setMinPoolSize(Integer.parseInt((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.MAXPOOLSIZE);
	    if(refAddr != null) {
		instance.setMaxPoolSize(Integer.parseInt((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.PROPERTYCYCLE);
	    if(refAddr != null) {
		instance.setPropertyCycle(Integer.parseInt((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.MAXIDLETIME);
	    if(refAddr != null) {
		instance.setMaxIdleTime(Integer.parseInt((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.TRACING);
	    if(refAddr != null) {
		// Boolean.valueOf gives true only for "true" in any letter case; any other text sets the
		// flag to false.
		instance.setTracing(Boolean.valueOf((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.LOGTIMESTAMP);
	    if(refAddr != null) {
		instance.setLogTimestamp(Boolean.valueOf((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.LOGTNAME);
	    if(refAddr != null) {
		instance.setLogTName(Boolean.valueOf((String) refAddr.getContent()));
	    }

	    refAddr = reference.get(PooledConnectionDataSource.REAUTHENTICATION);
	    if(refAddr != null) {
		// The setter keeps "enable" (in any case) and turns every other value into "disable".
		instance.setReauthentication((String) refAddr.getContent());
	    }

	    refAddr = reference.get(PooledConnectionDataSource.MAXPOOLSIZEBEHAVIOR);
	    if(refAddr != null) {
		instance.setMaxPoolSizeBehavior((String) refAddr.getContent());
	    }

	    refAddr = reference.get(PooledConnectionDataSource.DATASOURCENAME);

	    String dataSourceName = null;

	    if(refAddr != null) {
		dataSourceName = (String) refAddr.getContent();
	    }

	   // The lookup uses the environment given to the factory, and the finally block closes the
	   // context even when the lookup fails. A NamingException is passed on to the caller, and a
	   // bound object that is not a ConnectionPoolDataSource gives a ClassCastException.
	   InitialContext initialContext = new InitialContext(environment);
	   try {
	       instance.setDataSourceName(dataSourceName, (ConnectionPoolDataSource) initialContext.lookup(dataSourceName));
	   } finally {
	       initialContext.close();
	   }

	    // If pool name was not specified at the time the connection
	    // pool object was created, then the name used is the JNDI name
	    String poolName = null;

	    refAddr = reference.get(PooledConnectionDataSource.POOLNAME);
	    if(refAddr != null) {
		poolName = (String) refAddr.getContent();
	    }

	    // getReference writes an empty string when no pool name was set, so empty means unset; the
	    // name the reference was bound under is used in its place.
	    if(poolName == null || poolName.length() == 0) {
		instance.setPoolName(name.toString());
	    }
	    else {
		instance.setPoolName(poolName);
	    }

	    // This must come last, because once the flag is set every setter throws
	    // UnsupportedOperationException.
	    instance.setCreatedByLookup();

	    return instance;
    } // getObjectInstance
}
