/*
 * Subclass of PooledConnectionDataSource whose wrapper methods treat the instance as a wrapper for
 * any type it can be cast to, and unwrap by returning itself as that type.
 */
package adobe.pool;

import java.sql.SQLException;

public class PooledConnectionDataSource40 extends PooledConnectionDataSource {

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
	    // Class.cast throws ClassCastException for an incompatible type, which is reported here as
	    // an SQLException.
	    return iface.cast(this);
	} catch (ClassCastException e) {
	    throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
	}
    }

// -------------------------------------------------------------------------------------- //

    public static String footprint = "$Revision: #1 $";

}
