package adobe.jdbcspysqlserver;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.extensions.DDBulkLoad;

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
 * A connection that logs every call to a SpyLogger and passes it on to the real connection.
 * Statements, result sets and metadata it hands out are wrapped the same way
 * (SpyClassUtility.wrap).
 */
public class SpyConnection implements Connection, BaseConnectionInternal
{
    private static String footprint = "$Revision: #1 $";

    protected Connection connection;

    protected SpyLogger logger;

    public SpyConnection(Connection connection, SpyLogger logger)
    {
        this.connection = connection;
        this.logger = logger;
        logger.println("Connection " + connection);
    }

    /*
     * BaseConnectionInternal: the bulk load of the real connection.
     */

    public Connection getConnection() throws SQLException
    {
        return this;
    }

    public DDBulkLoad getBulkLoad() throws SQLException
    {
        logger.println("Connection.getBulkLoad()");
        try
        {
            return ((BaseConnectionInternal)connection).getBulkLoad();
        }
        catch (SQLException e)
        {
            throw logger.sqlException(e);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        return connection.unwrap(iface);
    }

    public void abort(java.util.concurrent.Executor arg0) throws SQLException
    {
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
        logger.println("Connection.createArrayOf(" + arg0 + ", " + java.util.Arrays.toString(arg1) + ")");
        try
        {
            Array result = connection.createArrayOf(arg0, arg1);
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
        logger.println("Connection.setClientInfo(" + arg0 + ", " + arg1 + ")");
        try
        {
            connection.setClientInfo(arg0, arg1);
        }
        catch (SQLClientInfoException e)
        {
            throw e;
        }
    }

    public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException
    {
        logger.println("Connection.setClientInfo(" + arg0 + ")");
        try
        {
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
}
