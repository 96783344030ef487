package adobe.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base class for JDBC driver objects.  An instance of this class is used to create the various
 * objects requested by the JDBC driver interface.
 */
public abstract class BaseDriver implements Driver {
    /* Revision information. */
    private static String footprint = "$Revision: #8 $";

    /* Reference to parent error factory object */
    public ExceptionGenerator errorFactory;

    /**
     * This method prints the version number of the JDBC driver to the standard
     * output device.
     */
    protected static void printVersion(BaseDriver instance) {
        // Any failure, including a missing message bundle, is printed to standard error. Callers
        // never receive an exception.
        try {

            String driverName = DriverUtils.getDriverName(instance);
            BaseMessages messages = new BaseMessages(driverName);
            String[] arguments = new String[1];

            BaseConnection connection = DriverUtils.createConnection(driverName);
            // Metadata is built on a connection that is never opened, and only the driver version
            // is read from it.
            BaseDatabaseMetaData metadata = DriverUtils.creator.createDatabaseMetaData(connection, null);
            arguments[0] = metadata.getDriverVersion();

            // message 6016 reports the driver version
            System.out.println(messages.getMessage(6016, arguments, false));
            System.out.flush();
        } catch (Exception exception) {
            System.err.println(exception.getMessage());
        }
    }

    /**
     * This method registers the driver with the JDBC driver manager.
     *
     * @param d The instance of the JDBC driver to register with the driver manager.
     */
    protected static void register(BaseDriver d) {
        try {

            DriverManager.registerDriver(d);

        } catch (Exception exception) {
            // An exception occurred when registering the JDBC driver with
            // the driver manager.  The JDBC driver can still be used, but
            // it will not be registered with the driver manager.

        }
    }

    /*
     * Driver methods.
     */

    /**
     * This method tests whether or not the subprotocol specified in the specified URL is supported
     * by the JDBC driver.
     *
     * @param url The URL for the JDBC subprotocol to test for support.
     * @return Returns true if that JDBC subprotocol is supported, false otherwise.
     */
    public final boolean acceptsURL(String url) throws SQLException {
        String driverName = DriverUtils.getDriverName(this);

        // Passing null login properties makes the parser only check the URL's form, without
        // recording any values.
        return (DriverUtils.newUrlParser(driverName)).parseUrl(driverName, url, null);
    }

    /**
     * This method returns the database connection specified in the specified URL.
     *
     * @param url The URL for the subprotocol of the database connection to make.
     * @param info A property list containing property values for establishing the database
     * connection.
     * @return Returns a database connection for the specified URL.
     */
    public final Connection connect(String url, Properties info) throws SQLException {
        String driverName = DriverUtils.getDriverName(this);
        Connection connection;
        LoginProperties loginProperties;
        DriverProperties connectionProps;

        // The connection object is created before the URL is known to match. When the URL is not
        // handled, this object is dropped and null is returned.
        BaseConnection newInstance = DriverUtils.createConnection(driverName);
        connection = newInstance;

        loginProperties = new LoginProperties();

        // get an error factory for this connection
        ExceptionGenerator errorFactory = loadErrorFactory();

        BaseURLParser parser = DriverUtils.newUrlParser(driverName);

        // A false result here can still mean the URL is accepted but its properties are malformed.
        // The null-properties parse in the else branch tells these two cases apart.
        boolean isUrlParsed = parser.parseUrl(driverName, url, loginProperties);
        String spyAttributes = null;

        if (isUrlParsed) {
            String spyAttr = loginProperties.getProperty("SpyAttributes");
            String propsSpyAttr = null;
            Object value = null;

            // Keys are compared after trimming and ignoring case, so " spyattributes" matches. If
            // several keys match, the last one enumerated wins.
            if (info != null) {
                for (Enumeration e = info.propertyNames(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    if (key.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
                        propsSpyAttr = info.getProperty(key);
                    }
                }
            }

            // If no spyAttr in connection string then use info value
            if (spyAttr == null) {
                spyAttr = propsSpyAttr;
            } else {
                // spyAttr in connection str; remove from loginprops
                loginProperties.remove("SpyAttributes");
                // and use override from properties; if present.
                spyAttr = ((propsSpyAttr != null) ? propsSpyAttr : spyAttr);
            }

            // merge properties
            if (info != null) {
                loginProperties.mergeProperties(info);
            }

            // let subclasses adjust the spy attributes
            spyAttributes = applyAttributes(spyAttr, loginProperties);

            // Check whether loginTimeout was given in the connection properties.
            String loginTimeoutStr = loginProperties.getProperty("loginTimeout");

            // initialize the connection's defaults
            newInstance.implConnection.applyProperties(loginProperties, newInstance, errorFactory);
            // Read only after initialize, so the driver properties come from the initialized
            // defaults.
            connectionProps = newInstance.getDriverProperties();

            // merge in the driver's properties
            loginProperties.mergeDefaults(connectionProps);

            // loginTimeoutStr was read before mergeDefaults, so a driver default does not count as
            // given. The order of precedence is URL or info first, then a non-zero DriverManager
            // timeout. Otherwise "0" is set, but only when the driver properties define no
            // loginTimeout.
            if (loginTimeoutStr == null) {
                // Check for loginTimeout from the driver manager
                int lt = DriverManager.getLoginTimeout();
                if (lt != 0) {
                    loginProperties.setProperty("LOGINTIMEOUT", String.valueOf(lt));
                } else {
                    // no value for timeout set
                    if (connectionProps.getProperty("loginTimeout") == null) {
                        loginProperties.setProperty("loginTimeout", "0");
                    }
                }
            }

            // On any SQLException from validate or open, the half-built connection is closed. A
            // failure while closing is chained onto the original exception, which is then
            // rethrown.
            try {
                // Set up the connection properties
                loginProperties.validate(connectionProps, errorFactory);
                newInstance.open(loginProperties, errorFactory, createDebugContext(loginProperties));
            } catch (SQLException exception) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    exception.setNextException(e);
                }
                connection = null;
                throw exception;
            }
        } else if (parser.parseUrl(driverName, url, null)) {
            // The URL is accepted but its properties could not be parsed.
            throw errorFactory.createException(6030);
        } else {
            // The URL string is not in a format handled by this JDBC driver.  Return a null to
            // indicate that the driver manager should ask another driver to connect.
            connection = null;
        }
        // Non-null only when the URL parsed. A value like "(log=x)" is stored whole, then its
        // outer parentheses are stripped to "log=x" before the options are parsed.
        if (spyAttributes != null) {
            try {
                // adding SPYATTRIBUTES property for new instance of SpyConnection...
                loginProperties.setProperty("SPYATTRIBUTES", spyAttributes);
                if (spyAttributes.charAt(0) == '(') {
                    spyAttributes = spyAttributes.substring(1);
                }
                if (spyAttributes.charAt(spyAttributes.length() - 1) == ')') {
                    spyAttributes = spyAttributes.substring(0, spyAttributes.length() - 1);
                }
                adobe.jdbcspysqlserver.SpyLoggerForDriver spylog =
                        new adobe.jdbcspysqlserver.SpyLoggerForDriver();
                spylog.setOptions(adobe.jdbc.sqlserverbase.BaseConnection
                        .parseOptions(spyAttributes));
                // If option parsing or wrapping throws, the catch below leaves connection as the
                // plain, already opened connection.
                connection = adobe.jdbcspysqlserver.SpyClassUtility
                        .wrap(connection, spylog);

            } catch (Exception exception) {

            }
        }

        // Finally, return a connection or null to the caller of the 'connect' method.
        return connection;
    }

    /** Get the driver's major version number as defined by the DatabaseMetaData interface. */
    public final int getMajorVersion() {
        return BaseDatabaseMetaData.getDriverVersionNumber("driverMajorVersion", this);
    }

    /** Get the driver's minor version number as defined by the DatabaseMetaData interface. */
    public final int getMinorVersion() {
        return BaseDatabaseMetaData.getDriverVersionNumber("driverMinorVersion", this);
    }

    /**
     * Get the driver properties for a JDBC URL.
     *
     * @param url The URL to fetch driver propertyinformation for.
     * @param info A property list for the connection.
     */
    public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        // Returns null rather than an empty array when the URL is not accepted.
        DriverPropertyInfo[] results = null;

        String driverName = DriverUtils.getDriverName(this);

        BaseURLParser parser = DriverUtils.newUrlParser(driverName);

        if (parser.parseUrl(driverName, url, null)) {
            // Get list of available properties
            DriverProperties props = DriverUtils.connectionForDriver(this).getDriverProperties();
            results = props.getAllProperties();
        }
        return results;
    }

    /** Reports that this driver is JDBC compliant. */
    public final boolean jdbcCompliant() {
        return true;
    }

    // loads error factory
    private final synchronized ExceptionGenerator loadErrorFactory() throws SQLException {
        // Synchronized so that concurrent connects build the cached factory only once. Every call
        // still returns a new factory made from the cached one.
        if (errorFactory == null) {
            try {
                errorFactory = DriverUtils.creator
                        .createErrorFactory(DriverUtils.getDriverName(this));
            } catch (SQLException exception) {
                throw exception;
            }
        }
        try {
            return DriverUtils.creator.createErrorFactoryFor(errorFactory.getMessages(),
                    errorFactory.isReturnVendorCode());
        } catch (SQLException exception) {
            throw exception;
        }
    }

    /**
     * Always returns a context. Any exception while adding the memory queue is ignored, and the
     * context is returned as built so far.
     */
    public static adobe.sqlserverutil.DebugContext createDebugContext(LoginProperties loginProperties) {

        adobe.sqlserverutil.DebugContext debugContext = new adobe.sqlserverutil.DebugContext();
        try {
            String value = loginProperties.getProperty("debug_to_standard_out");
            if ((value != null) && value.equalsIgnoreCase("true")) {}
            adobe.sqlserverutil.MemoryQueue memQueue = new adobe.sqlserverutil.MemoryQueue();
            debugContext.addQueue(memQueue);
        } catch (Exception exp) {
        }
        return debugContext;
    }

    /**
     * Subclass hook. It receives the merged login properties and returns the spy attribute string
     * to use, where null means no spy wrapper. This default returns its input unchanged.
     */
    protected String applyAttributes(String spyAttributes, LoginProperties loginProperties) {
        return spyAttributes;

    }

    /**
     * The driver does not use the JDBC logging capabilities.
     *
     * @throws SQLFeatureNotSupportedException
     * @see java.sql.Driver#getParentLogger()
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
