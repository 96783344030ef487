/*
 * Static helpers that choose the class creator once, when the class is loaded, and then build
 * driver objects by name. The static block reads a system property to pick AlternateClassCreator
 * or DefaultClassCreator, and createConnection uses that creator. Driver-specific classes are
 * found by reflection from a driver name such as the one extractSegment cuts out of a driver's
 * toString. Lookup failures usually come back as null, not as exceptions.
 */
package adobe.jdbc.sqlserverbase;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DriverUtils {

    private static String footprint = "$Revision: #4 $";

    /**
     * Set exactly once by the static block below and shared by every caller. Being public and
     * non-final, it can still be replaced from outside.
     */
    public static BaseClassCreator creator = null;
    static {
        // The default is the alternate creator. Only a property value equal to "FALSE", ignoring
        // case, selects the default creator, and an unset or unreadable property keeps the
        // alternate.
        boolean do_alternate = true;
        String property = getSystemProperty("DDTEK.includeFinalizers");
        if (property != null) {
            if (property.equalsIgnoreCase("FALSE")) {
                do_alternate = false;
            }
        }
        if(do_alternate) {
            creator = new adobe.jdbc.sqlserverbase.AlternateClassCreator();
        } else {
            creator = new adobe.jdbc.sqlserverbase.DefaultClassCreator();
        }
    }

    /**
     * Reads the property inside doPrivileged. Any Throwable, such as a security denial, is turned
     * into null, which the static block treats as unset.
     */
    private static String getSystemProperty(String key) {
        try {
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return System.getProperty( key );
                }
            });
        } catch (Throwable t) {
            return null;
        }
    }
    
    protected static String getDriverName(BaseDriver driver) {
        String id = driver.toString();
        return extractSegment(id, "Driver");
    }

    /**
     * Derives the name from the driver's toString and then builds the connection through the
     * shared creator.
     */
    protected static BaseConnection connectionForDriver(BaseDriver driver) {
        String driverName = getDriverName(driver);
        return createConnection(driverName);
    }

    /**
     * The impl connection is created before driverName is assigned and may be null if reflection
     * failed, and this method does not check for that.
     */
    public static BaseConnection createConnection(String driverName){
        BaseConnection retval = creator.getConnection();
        retval.implConnection = newImplConnection(driverName);
        retval.driverName = driverName;
        return retval;
    }

    /**
     * For "SQLServer" the loaded class is adobe.jdbc.sqlserver.SQLServerImplConnection. Every
     * exception, including a failed cast, is caught, so a missing or wrong class gives null.
     */
    public static adobe.jdbc.sqlserverbase.ConnectionContext newImplConnection(String driverName) {
        ConnectionContext implConn = null;

        try {
            Class c = Class.forName("adobe.jdbc." + driverName.toLowerCase() + "."
                    + driverName + "ImplConnection");
            implConn = (ConnectionContext) c.newInstance();
        } catch (Exception e) { }
        
        return implConn;
    }

    /**
     * Only ClassNotFoundException falls back to BaseURLParserConnectDrivers. Instantiation or
     * access failures leave null, and a failed cast propagates as a runtime exception.
     */
    public static BaseURLParser newUrlParser(String driverName) {
        BaseURLParser urlp = null;

        try {
            Class c = Class.forName("adobe.jdbc." + driverName.toLowerCase() + "."
                        + driverName + "URLParser");
            urlp = (BaseURLParser) c.newInstance();
        } catch (ClassNotFoundException cnfe) {
            urlp = new BaseURLParserConnectDrivers();
        } catch (InstantiationException ie) {
        } catch (IllegalAccessException iae) {
        }

        return urlp;
    }
    
    /**
     * Returns the text between the last '.' and the first later occurrence of seg. For
     * "a.b.SQLServerDriver@1f" with "Driver", the last '.' is at 3 and "Driver" at 13, giving
     * "SQLServer". The search starts at index 1, so with no '.' the first character is dropped,
     * and a missing seg makes substring throw.
     */
    public static String extractSegment(String input, String seg) {
        int start, end = 0, last, next;
        start = last = next = 0;
        // The comma expressions run left to right, so after each match last equals the index just
        // found.
        for( end = 0; (end = input.indexOf(".", next + 1)) != -1; next = end, last = next) {
            // advance to the last '.'
        }
        start = last + 1;
        return (input.substring(start, input.indexOf(seg, start)));
    }
    
    /**
     * The tested string is a fixed literal that does not contain "sun.sql", so the result is
     * always true.
     */
    public static boolean isNotSunSql() {
        String fake = "adobe";
        return (fake.indexOf("sun.sql") == -1);
    }
}
