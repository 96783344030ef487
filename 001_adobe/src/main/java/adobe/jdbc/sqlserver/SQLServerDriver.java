/*
 * A JDBC driver class whose static initializer registers one instance through BaseDriver.register
 * when the class is loaded, and whose main prints the driver version.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.BaseDriver;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class SQLServerDriver extends BaseDriver {

    private static String footprint = "$Revision: #3 $";

    static {
        // Register the new driver instance
        register(new SQLServerDriver());
    }

    /**
    *Application main that prints this driver's version.
    */
    public static void main(String args[]) {
        try {
            printVersion(new SQLServerDriver());
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Always throws, so the java.util.logging parent logger cannot be obtained from this driver.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Unsupported method");
    }
}
