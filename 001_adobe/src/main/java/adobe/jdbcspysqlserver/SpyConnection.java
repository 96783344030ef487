/*
 * Logs each call made on a real JDBC connection, including the driver's extension calls, and
 * passes it on to that connection. Each method prints the call and its arguments through a
 * SpyLogger, forwards the call, prints "OK (result)" for most returned values, and on an
 * SQLException throws whatever logger.sqlException returns in place of it. Statements and database
 * metadata go back through SpyClassUtility.wrap, so they return as proxies that log through the
 * same logger, and so do the objects those proxies return. LOBs, arrays, structs, savepoints, the
 * bulk load and the pool monitor are returned unwrapped. The class keeps no connection state of
 * its own beyond the two fields; every setting lives in the real connection.
 */
package adobe.jdbcspysqlserver;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtLogControl;
import adobe.jdbc.extensions.ExtStatementPoolMonitor;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;

/**
 * A connection that logs every call to a SpyLogger and passes it on to the real connection
 * (whose Ext* calls it forwards too).
 * Statements, result sets and metadata it hands out are wrapped the same way
 * (SpyClassUtility.wrap).
 */
public class SpyConnection implements Connection, ExtConnection, ExtLogControl, BaseConnectionInternal
{
    private static String footprint = "$Revision: #1 $";

    /**
     * The real connection that receives each forwarded call. The Ext* methods cast it to
     * ExtConnection and getBulkLoad casts it to BaseConnectionInternal, so it must implement those
     * interfaces for those methods to work.
     */
    protected Connection connection;

    /**
     * Shared with every proxy this connection hands out. SpyClassUtility.wrap passes this same
     * object into each Handler, and each Handler passes it on to what it wraps, so one logger
     * records everything done through a connection.
     */
    protected SpyLogger logger;

    /**
     * Neither argument is checked. A null logger fails at the println below. A null connection is
     * printed as "Connection null" and fails only at the first call that reaches it.
     */
    public SpyConnection(Connection connection, SpyLogger logger)
    {
        this.connection = connection;
        this.logger = logger;
        // The first entry for this connection. It prints the real connection's toString, so later
        // entries can be tied to it.
        logger.println("Connection " + connection);
    }

    /*
     * BaseConnectionInternal: the bulk load of the real connection.
     */

    public Connection getConnection() throws SQLException
    {
        // Returns the spy itself, not the real connection, so code that reaches the connection
        // through BaseConnectionInternal still goes through the logging methods. This call is not
        // logged.
        return this;
    }

    public DDBulkLoad getBulkLoad() throws SQLException
    {
        // The call line is printed before the cast below. If the real connection does not
        // implement BaseConnectionInternal, the ClassCastException is not caught by the
        // SQLException catch, so the log shows the call with no OK or exception entry after it.
        logger.println("Connection.getBulkLoad()");
        try
        {
            // The DDBulkLoad is returned as the real connection made it, neither wrapped nor
            // logged with an OK line, so calls made on it do not reach the log.
            return ((BaseConnectionInternal)connection).getBulkLoad();
        }
        catch (SQLException e)
        {
            // The logger gets the exception, and what it returns is thrown in its place. Every
            // SQLException catch in this class does the same, except the two setClientInfo
            // methods.
            throw logger.sqlException(e);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Not logged. Returns true when the spy itself is an instance of iface, for example
        // Connection, ExtConnection, ExtLogControl, BaseConnectionInternal or one of their
        // supertypes. Otherwise the real connection answers, and any SQLException from it is not
        // passed to the logger.
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Uses the same split as isWrapperFor. unwrap(ExtConnection.class) returns this spy, so
        // logging continues. A type that only the real connection implements returns the real
        // object, and calls made on that object are no longer logged.
        if (iface.isInstance(this))
            return iface.cast(this);
        return connection.unwrap(iface);
    }

    public void abort(java.util.concurrent.Executor arg0) throws SQLException
    {
        // The executor is printed through its toString. Calls with no return value, like this one,
        // write only the call line, never an OK line.
        logger.println("Connection.abort(" + arg0 + ")");
        try
        {
            connection.abort(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void clearWarnings() throws SQLException
    {
        logger.println("Connection.clearWarnings()");
        try
        {
            connection.clearWarnings();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void close() throws SQLException
    {
        // The call is logged before the real close, so the entry appears even when closing fails.
        // This method does nothing to the statement proxies already handed out; they keep
        // forwarding to their own targets.
        logger.println("Connection.close()");
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void commit() throws SQLException
    {
        logger.println("Connection.commit()");
        try
        {
            connection.commit();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException
    {
        // Arrays.toString prints a null array as "null" and each element through String.valueOf. A
        // nested array therefore shows as its type and hash rather than its contents, unlike the
        // Handler in SpyClassUtility, which uses deepToString.
        logger.println("Connection.createArrayOf(" + arg0 + ", " + java.util.Arrays.toString(arg1) + ")");
        try
        {
            Array result = connection.createArrayOf(arg0, arg1);
            // Any result that is not wrapped is printed with its toString on an OK line; a null
            // result prints as "OK (null)".
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Blob createBlob() throws SQLException
    {
        logger.println("Connection.createBlob()");
        try
        {
            // Like the other LOB and XML factories here, the object goes back unwrapped, so reads
            // and writes on it are not logged.
            Blob result = connection.createBlob();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Clob createClob() throws SQLException
    {
        logger.println("Connection.createClob()");
        try
        {
            Clob result = connection.createClob();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public NClob createNClob() throws SQLException
    {
        logger.println("Connection.createNClob()");
        try
        {
            NClob result = connection.createNClob();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public SQLXML createSQLXML() throws SQLException
    {
        logger.println("Connection.createSQLXML()");
        try
        {
            SQLXML result = connection.createSQLXML();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Statement createStatement() throws SQLException
    {
        logger.println("Connection.createStatement()");
        try
        {
            // wrap tries the WRAPPED entries in order. Statement.class accepts the
            // CallableStatement, PreparedStatement and Statement entries, so a real object that
            // also implements PreparedStatement comes back as a PreparedStatement proxy. Each
            // proxy implements that single interface only. wrap returns null unchanged and prints
            // no OK line for null, for an object that is already a proxy, or when it builds a
            // proxy.
            return (Statement)SpyClassUtility.wrap(connection.createStatement(), Statement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException
    {
        logger.println("Connection.createStatement(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
        try
        {
            // The three ints (result set type, concurrency and holdability in
            // Connection.createStatement's order) are printed as bare numbers, not constant names.
            return (Statement)SpyClassUtility.wrap(connection.createStatement(arg0, arg1, arg2), Statement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Statement createStatement(int arg0, int arg1) throws SQLException
    {
        logger.println("Connection.createStatement(" + arg0 + ", " + arg1 + ")");
        try
        {
            return (Statement)SpyClassUtility.wrap(connection.createStatement(arg0, arg1), Statement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Struct createStruct(String arg0, Object[] arg1) throws SQLException
    {
        logger.println("Connection.createStruct(" + arg0 + ", " + java.util.Arrays.toString(arg1) + ")");
        try
        {
            Struct result = connection.createStruct(arg0, arg1);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean getAutoCommit() throws SQLException
    {
        logger.println("Connection.getAutoCommit()");
        try
        {
            boolean result = connection.getAutoCommit();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getCatalog() throws SQLException
    {
        logger.println("Connection.getCatalog()");
        try
        {
            String result = connection.getCatalog();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public java.util.Properties getClientInfo() throws SQLException
    {
        logger.println("Connection.getClientInfo()");
        try
        {
            java.util.Properties result = connection.getClientInfo();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientInfo(String arg0) throws SQLException
    {
        logger.println("Connection.getClientInfo(" + arg0 + ")");
        try
        {
            String result = connection.getClientInfo(arg0);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public int getHoldability() throws SQLException
    {
        logger.println("Connection.getHoldability()");
        try
        {
            int result = connection.getHoldability();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        logger.println("Connection.getMetaData()");
        try
        {
            // Only the DatabaseMetaData entry of WRAPPED fits DatabaseMetaData.class, so a
            // non-null result becomes a DatabaseMetaData proxy. The Handler passes each return
            // value and its declared type back to wrap, so the result sets returned by the
            // metadata are logged too.
            return (DatabaseMetaData)SpyClassUtility.wrap(connection.getMetaData(), DatabaseMetaData.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public int getNetworkTimeout() throws SQLException
    {
        logger.println("Connection.getNetworkTimeout()");
        try
        {
            int result = connection.getNetworkTimeout();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getSchema() throws SQLException
    {
        logger.println("Connection.getSchema()");
        try
        {
            String result = connection.getSchema();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public int getTransactionIsolation() throws SQLException
    {
        logger.println("Connection.getTransactionIsolation()");
        try
        {
            int result = connection.getTransactionIsolation();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException
    {
        logger.println("Connection.getTypeMap()");
        try
        {
            java.util.Map<String, Class<?>> result = connection.getTypeMap();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        logger.println("Connection.getWarnings()");
        try
        {
            // The warning is printed through its toString, which shows the first warning's class
            // and message. Warnings chained behind it through getNextWarning are not listed.
            SQLWarning result = connection.getWarnings();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean isClosed() throws SQLException
    {
        logger.println("Connection.isClosed()");
        try
        {
            boolean result = connection.isClosed();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean isReadOnly() throws SQLException
    {
        logger.println("Connection.isReadOnly()");
        try
        {
            boolean result = connection.isReadOnly();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean isValid(int arg0) throws SQLException
    {
        logger.println("Connection.isValid(" + arg0 + ")");
        try
        {
            // The timeout is passed on unchanged, so a negative value is left to the real
            // connection to reject.
            boolean result = connection.isValid(arg0);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String nativeSQL(String arg0) throws SQLException
    {
        logger.println("Connection.nativeSQL(" + arg0 + ")");
        try
        {
            // Both SQL strings reach the log: the SQL as given appears on the call line and the
            // real connection's translated form appears on the OK line.
            String result = connection.nativeSQL(arg0);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException
    {
        logger.println("Connection.prepareCall(" + arg0 + ", " + arg1 + ", " + arg2 + ", " + arg3 + ")");
        try
        {
            // CallableStatement.class matches only the first WRAPPED entry, so a non-null result
            // always comes back as a CallableStatement proxy.
            return (CallableStatement)SpyClassUtility.wrap(connection.prepareCall(arg0, arg1, arg2, arg3), CallableStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException
    {
        logger.println("Connection.prepareCall(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
        try
        {
            return (CallableStatement)SpyClassUtility.wrap(connection.prepareCall(arg0, arg1, arg2), CallableStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public CallableStatement prepareCall(String arg0) throws SQLException
    {
        logger.println("Connection.prepareCall(" + arg0 + ")");
        try
        {
            return (CallableStatement)SpyClassUtility.wrap(connection.prepareCall(arg0), CallableStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ", " + java.util.Arrays.toString(arg1) + ")");
        try
        {
            // The column indexes are printed through Arrays.toString, for example [1, 3], or as
            // null. PreparedStatement.class accepts the CallableStatement and PreparedStatement
            // entries, so the proxy is a CallableStatement only when the real object also
            // implements CallableStatement, and a PreparedStatement otherwise.
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0, arg1), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ", " + java.util.Arrays.toString(arg1) + ")");
        try
        {
            // Column names are printed the same way, for example [ID, NAME]. The choice of proxy
            // type is the same as for the int[] form.
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0, arg1), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ", " + arg1 + ", " + arg2 + ", " + arg3 + ")");
        try
        {
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0, arg1, arg2, arg3), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
        try
        {
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0, arg1, arg2), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ", " + arg1 + ")");
        try
        {
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0, arg1), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public PreparedStatement prepareStatement(String arg0) throws SQLException
    {
        logger.println("Connection.prepareStatement(" + arg0 + ")");
        try
        {
            return (PreparedStatement)SpyClassUtility.wrap(connection.prepareStatement(arg0), PreparedStatement.class, logger);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    /**
     * setSavepoint here returns the real connection's own Savepoint unwrapped, so a savepoint
     * obtained through this spy can be passed straight back to the real connection.
     */
    public void releaseSavepoint(Savepoint arg0) throws SQLException
    {
        logger.println("Connection.releaseSavepoint(" + arg0 + ")");
        try
        {
            connection.releaseSavepoint(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void rollback() throws SQLException
    {
        logger.println("Connection.rollback()");
        try
        {
            connection.rollback();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void rollback(Savepoint arg0) throws SQLException
    {
        logger.println("Connection.rollback(" + arg0 + ")");
        try
        {
            // Prints the savepoint's toString, the same text that setSavepoint's OK line showed,
            // so the entries for one savepoint can be matched in the log.
            connection.rollback(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setAutoCommit(boolean arg0) throws SQLException
    {
        logger.println("Connection.setAutoCommit(" + arg0 + ")");
        try
        {
            // The flag is printed as true or false. This class keeps no copy of it; getAutoCommit
            // always asks the real connection.
            connection.setAutoCommit(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setCatalog(String arg0) throws SQLException
    {
        logger.println("Connection.setCatalog(" + arg0 + ")");
        try
        {
            connection.setCatalog(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException
    {
        // Both name and value are printed as given; a null name or value appears as null.
        logger.println("Connection.setClientInfo(" + arg0 + ", " + arg1 + ")");
        try
        {
            connection.setClientInfo(arg0, arg1);
        }
        catch (SQLClientInfoException e)
        {
            // The failure is rethrown unchanged rather than handed to logger.sqlException, which
            // keeps the exception within the SQLClientInfoException the method declares. As a
            // result the logger never receives this failure.
            throw e;
        }
    }

    public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException
    {
        logger.println("Connection.setClientInfo(" + arg0 + ")");
        try
        {
            // The whole Properties object is printed through its toString, so each name and value
            // in it appears on the call line.
            connection.setClientInfo(arg0);
        }
        catch (SQLClientInfoException e)
        {
            throw e;
        }
    }

    public void setHoldability(int arg0) throws SQLException
    {
        logger.println("Connection.setHoldability(" + arg0 + ")");
        try
        {
            connection.setHoldability(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException
    {
        logger.println("Connection.setNetworkTimeout(" + arg0 + ", " + arg1 + ")");
        try
        {
            connection.setNetworkTimeout(arg0, arg1);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setReadOnly(boolean arg0) throws SQLException
    {
        logger.println("Connection.setReadOnly(" + arg0 + ")");
        try
        {
            connection.setReadOnly(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Savepoint setSavepoint() throws SQLException
    {
        logger.println("Connection.setSavepoint()");
        try
        {
            // The Savepoint is printed and returned unwrapped. Its toString is also what later
            // rollback and releaseSavepoint lines print.
            Savepoint result = connection.setSavepoint();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Savepoint setSavepoint(String arg0) throws SQLException
    {
        logger.println("Connection.setSavepoint(" + arg0 + ")");
        try
        {
            Savepoint result = connection.setSavepoint(arg0);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setSchema(String arg0) throws SQLException
    {
        logger.println("Connection.setSchema(" + arg0 + ")");
        try
        {
            connection.setSchema(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setTransactionIsolation(int arg0) throws SQLException
    {
        logger.println("Connection.setTransactionIsolation(" + arg0 + ")");
        try
        {
            // The isolation level is printed as its int constant, not as a name.
            connection.setTransactionIsolation(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException
    {
        logger.println("Connection.setTypeMap(" + arg0 + ")");
        try
        {
            connection.setTypeMap(arg0);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    /*
     * ExtConnection: the calls of the real connection, logged like the rest.
     */

    public void setClientApplicationName(String s) throws SQLException
    {
        // Each Ext* method casts the real connection at the time of the call, not once in the
        // constructor. A connection without ExtConnection is therefore accepted and fails only
        // when one of these methods is called; the call line is printed first, and the
        // ClassCastException passes by the SQLException catch.
        logger.println("Connection.setClientApplicationName(" + s + ")");
        try
        {
            ((ExtConnection)connection).setClientApplicationName(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientApplicationName() throws SQLException
    {
        logger.println("Connection.getClientApplicationName()");
        try
        {
            // The extension getters log like the JDBC ones: the value goes on an OK line, null as
            // "OK (null)", and is returned as is.
            String result = ((ExtConnection)connection).getClientApplicationName();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setApplicationName(String s) throws SQLException
    {
        logger.println("Connection.setApplicationName(" + s + ")");
        try
        {
            ((ExtConnection)connection).setApplicationName(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getApplicationName() throws SQLException
    {
        logger.println("Connection.getApplicationName()");
        try
        {
            String result = ((ExtConnection)connection).getApplicationName();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setClientHostName(String s) throws SQLException
    {
        logger.println("Connection.setClientHostName(" + s + ")");
        try
        {
            ((ExtConnection)connection).setClientHostName(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientHostName() throws SQLException
    {
        logger.println("Connection.getClientHostName()");
        try
        {
            String result = ((ExtConnection)connection).getClientHostName();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setClientUser(String s) throws SQLException
    {
        logger.println("Connection.setClientUser(" + s + ")");
        try
        {
            ((ExtConnection)connection).setClientUser(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientUser() throws SQLException
    {
        logger.println("Connection.getClientUser()");
        try
        {
            String result = ((ExtConnection)connection).getClientUser();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setClientAccountingInfo(String s) throws SQLException
    {
        logger.println("Connection.setClientAccountingInfo(" + s + ")");
        try
        {
            ((ExtConnection)connection).setClientAccountingInfo(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientAccountingInfo() throws SQLException
    {
        logger.println("Connection.getClientAccountingInfo()");
        try
        {
            String result = ((ExtConnection)connection).getClientAccountingInfo();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setAccountingInfo(String s) throws SQLException
    {
        logger.println("Connection.setAccountingInfo(" + s + ")");
        try
        {
            ((ExtConnection)connection).setAccountingInfo(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getAccountingInfo() throws SQLException
    {
        logger.println("Connection.getAccountingInfo()");
        try
        {
            String result = ((ExtConnection)connection).getAccountingInfo();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setClientProgramID(String s) throws SQLException
    {
        logger.println("Connection.setClientProgramID(" + s + ")");
        try
        {
            ((ExtConnection)connection).setClientProgramID(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getClientProgramID() throws SQLException
    {
        logger.println("Connection.getClientProgramID()");
        try
        {
            String result = ((ExtConnection)connection).getClientProgramID();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setProgramID(String s) throws SQLException
    {
        logger.println("Connection.setProgramID(" + s + ")");
        try
        {
            ((ExtConnection)connection).setProgramID(s);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getProgramID() throws SQLException
    {
        logger.println("Connection.getProgramID()");
        try
        {
            String result = ((ExtConnection)connection).getProgramID();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void abortConnection() throws SQLException
    {
        // Logged under the same "Connection." prefix as the JDBC calls, so the log does not mark
        // which calls belong to the extension interface.
        logger.println("Connection.abortConnection()");
        try
        {
            ((ExtConnection)connection).abortConnection();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getCurrentUser() throws SQLException
    {
        logger.println("Connection.getCurrentUser()");
        try
        {
            String result = ((ExtConnection)connection).getCurrentUser();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setCurrentUser(String currentUser) throws SQLException
    {
        logger.println("Connection.setCurrentUser(" + currentUser + ")");
        try
        {
            ((ExtConnection)connection).setCurrentUser(currentUser);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setCurrentUser(String currentUser, java.util.Properties properties) throws SQLException
    {
        // All four setCurrentUser overloads log under one name. The number of arguments and their
        // toString values are what tell them apart in the log.
        logger.println("Connection.setCurrentUser(" + currentUser + ", " + properties + ")");
        try
        {
            ((ExtConnection)connection).setCurrentUser(currentUser, properties);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setCurrentUser(javax.security.auth.Subject subject) throws SQLException
    {
        // The Subject is printed through its toString and forwarded unchanged.
        logger.println("Connection.setCurrentUser(" + subject + ")");
        try
        {
            ((ExtConnection)connection).setCurrentUser(subject);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setCurrentUser(javax.security.auth.Subject subject, java.util.Properties properties) throws SQLException
    {
        logger.println("Connection.setCurrentUser(" + subject + ", " + properties + ")");
        try
        {
            ((ExtConnection)connection).setCurrentUser(subject, properties);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void resetUser() throws SQLException
    {
        logger.println("Connection.resetUser()");
        try
        {
            ((ExtConnection)connection).resetUser();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean supportsReauthentication() throws SQLException
    {
        logger.println("Connection.supportsReauthentication()");
        try
        {
            boolean result = ((ExtConnection)connection).supportsReauthentication();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException
    {
        logger.println("Connection.getStatementPoolMonitor()");
        try
        {
            // The pool monitor is returned unwrapped, so calls made on it are not logged.
            ExtStatementPoolMonitor result = ((ExtConnection)connection).getStatementPoolMonitor();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setAttribute(String key, Object value) throws SQLException
    {
        // Key and value are joined into the line by string concatenation, so a null prints as
        // null. The value itself is forwarded unchanged.
        logger.println("Connection.setAttribute(" + key + ", " + value + ")");
        try
        {
            ((ExtConnection)connection).setAttribute(key, value);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Object getAttribute(String key) throws SQLException
    {
        logger.println("Connection.getAttribute(" + key + ")");
        try
        {
            Object result = ((ExtConnection)connection).getAttribute(key);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public Array createArray(String typeName, Object[] elements) throws SQLException
    {
        // The extension counterpart of createArrayOf, logged the same way: elements are printed
        // shallowly by Arrays.toString and the Array is returned unwrapped.
        logger.println("Connection.createArray(" + typeName + ", " + java.util.Arrays.toString(elements) + ")");
        try
        {
            Array result = ((ExtConnection)connection).createArray(typeName, elements);
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getCommunicationCharset() throws SQLException
    {
        logger.println("Connection.getCommunicationCharset()");
        try
        {
            String result = ((ExtConnection)connection).getCommunicationCharset();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public String getUnicodeCommunicationCharset() throws SQLException
    {
        logger.println("Connection.getUnicodeCommunicationCharset()");
        try
        {
            String result = ((ExtConnection)connection).getUnicodeCommunicationCharset();
            logger.println("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public void setNetworkTimeout(int milliseconds) throws SQLException
    {
        // Overloads the JDBC setNetworkTimeout(Executor, int) and shares its log name. This form
        // prints only the milliseconds, so its entry has one argument instead of two.
        logger.println("Connection.setNetworkTimeout(" + milliseconds + ")");
        try
        {
            ((ExtConnection)connection).setNetworkTimeout(milliseconds);
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    /*
     * ExtLogControl: turns this connection's log on and off.
     */

    public void setEnableLogging(boolean enable)
    {
        // Not itself logged. The flag belongs to the shared logger, so whatever it controls
        // applies equally to the proxies this connection handed out, since they hold the same
        // logger object.
        logger.setEnableLogging(enable);
    }

    public boolean getEnableLogging()
    {
        // Reads the flag back from the shared logger. Like the setter, it makes no log entry.
        return logger.getEnableLogging();
    }
}
