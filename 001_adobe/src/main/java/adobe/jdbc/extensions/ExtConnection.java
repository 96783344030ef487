package adobe.jdbc.extensions;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Driver-specific connection extensions beyond java.sql.Connection: client and application info,
 * switching the current user, the statement pool, and attributes.
 */
public interface ExtConnection {

    /** Set client application name. */
    void setClientApplicationName(String s) throws SQLException;

    /** Get client application name. */
    String getClientApplicationName() throws SQLException;

    /** Set application name. */
    void setApplicationName(String s) throws SQLException;

    /** Get the application name. */
    String getApplicationName() throws SQLException;

    /** Set client host name. */
    void setClientHostName(String s) throws SQLException;

    /** Get client host name. */
    String getClientHostName() throws SQLException;

    /** Set the client user. */
    void setClientUser(String s) throws SQLException;

    /** Get the client user. */
    String getClientUser() throws SQLException;

    /** Set client accounting info. */
    void setClientAccountingInfo(String s) throws SQLException;

    /** Get client accounting info. */
    String getClientAccountingInfo() throws SQLException;

    /** Set accounting info. */
    void setAccountingInfo(String s) throws SQLException;

    /** Get the accounting info. */
    String getAccountingInfo() throws SQLException;

    /** Set client program ID. */
    void setClientProgramID(String s) throws SQLException;

    /** Get client program ID. */
    String getClientProgramID() throws SQLException;

    /** Set program ID. */
    void setProgramID(String s) throws SQLException;

    /** Get the program ID. */
    String getProgramID() throws SQLException;

    /** Abort the connection. */
    public void abortConnection() throws SQLException;
    
    /** Get the current user of the connection. */
    String getCurrentUser() throws SQLException;
    /**
     * Switches the current user of the open connection by name.
     */
    void setCurrentUser(String currentUser) throws SQLException;

    /**
     * Same as above, with Properties passed alongside the user name.
     */
    void setCurrentUser(String currentUser, Properties properties) throws SQLException;
    /**
     * Takes the user from a JAAS Subject instead of a name.
     */
    void setCurrentUser(Subject subject) throws SQLException;
    void setCurrentUser(Subject subject, Properties properties) throws SQLException;
    void resetUser() throws SQLException;
    boolean supportsReauthentication() throws SQLException;

    /**
     * Monitor of this connection's statement pool, typed as ExtStatementPoolMonitor.
     */
    ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException;
    
    /**
     * Stores a value under a key. getAttribute reads values by the same key.
     */
    public void setAttribute(String key, Object value) throws SQLException;

    public Object getAttribute(String key) throws SQLException;

    /**
     * Creates a java.sql.Array of the named database type from the given elements.
     */
    Array createArray(String typeName, Object[] elements) throws SQLException;
    
    /**
     * Creates a java.sql.Struct of the named database type from the given attributes.
     */
    Struct createStruct(String typeName, Object[] attributes) throws SQLException;

    String getCommunicationCharset() throws SQLException;
    
    String getUnicodeCommunicationCharset() throws SQLException;

    /**
     * Network timeout in milliseconds.
     */
    public int getNetworkTimeout() throws SQLException;

    /**
     * Unlike java.sql.Connection.setNetworkTimeout, this takes no Executor; the value is in
     * milliseconds.
     */
    public void setNetworkTimeout(int milliseconds) throws SQLException;
}
