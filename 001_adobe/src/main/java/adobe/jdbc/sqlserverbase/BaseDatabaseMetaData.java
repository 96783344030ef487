package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The JDBC DatabaseMetaData of the driver (the class creator's createDatabaseMetaData). The
 * driver's version is read from the driver's properties resource (for "SQLServer":
 * adobe/jdbc/sqlserver/sqlserver.properties), so it can be read on a connection that is not
 * opened, and with no context.
 */
public class BaseDatabaseMetaData
{
    private static String footprint = "$Revision: #1 $";

    /** the connection this metadata describes */
    protected BaseConnection connection;

    /** the database's answers; null when only the driver version is read */
    protected MetaDataContext context;

    public BaseDatabaseMetaData(BaseConnection connection, MetaDataContext context)
    {
        this.connection = connection;
        this.context = context;
    }

    /**
     * Returns the driver's version as "major.minor.build".
     */
    public String getDriverVersion() throws SQLException
    {
        Properties versions = getDriverProperties(connection.driverName);
        return versions.getProperty("driverMajorVersion", "0") + "."
                + versions.getProperty("driverMinorVersion", "0") + "."
                + versions.getProperty("driverBuild", "0");
    }

    public int getDriverMajorVersion()
    {
        return getVersionNumber(connection.driverName, "driverMajorVersion");
    }

    public int getDriverMinorVersion()
    {
        return getVersionNumber(connection.driverName, "driverMinorVersion");
    }

    /**
     * Returns one number of a driver's version.
     *
     * @param key "driverMajorVersion" or "driverMinorVersion".
     * @param driver The driver.
     * @return The number, or 0 when the driver's properties do not give it.
     */
    public static int getDriverVersionNumber(String key, BaseDriver driver)
    {
        return getVersionNumber(DriverUtils.getDriverName(driver), key);
    }

    private static int getVersionNumber(String driverName, String key)
    {
        try
        {
            return Integer.parseInt(getDriverProperties(driverName).getProperty(key, "0").trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Loads the properties resource of the driver, e.g. sqlserver.properties beside
     * adobe.jdbc.sqlserver.SQLServerDriver. A missing resource gives empty properties.
     */
    private static Properties getDriverProperties(String driverName) throws SQLException
    {
        String lowerCaseDriverName = driverName.toLowerCase();
        try
        {
            Class driverClass = Class.forName("adobe.jdbc." + lowerCaseDriverName + "."
                    + driverName + "Driver");
            return new adobe.sqlserverutil.ResourceProperties(driverClass,
                    lowerCaseDriverName + ".properties").getProperties();
        }
        catch (ClassNotFoundException e)
        {
            return new Properties();
        }
        catch (adobe.sqlserverutil.BufferException e)
        {
            throw new SQLException(e.getMessage());
        }
    }
}
