package adobe.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

/** Extensions for pooled connections. */
public interface ExtPooledConnection {
    /**
     * Returns the current user of the connection.
     */
    String getCurrentUser() throws SQLException;
    /**
     * Sets the user that getCurrentUser reports.
     */
    void setCurrentUser(String currentUser) throws SQLException;

    /**
     * JDBC 4.0 object factories, available at the pooled-connection level.
     */
    NClob createNClob() throws SQLException;

    SQLXML createSQLXML() throws SQLException;
}
