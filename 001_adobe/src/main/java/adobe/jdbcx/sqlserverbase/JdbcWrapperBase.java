/*
 * Forwards the PreparedStatement calls of a logical pooled connection to the driver statement in
 * the statement field, which bind() sets, either from the two-argument constructor or in a later
 * call. Every method has the same shape. A call made while statement is null raises
 * NullPointerException, and that is turned into the exception from closedException(). A
 * SQLException goes first to the logical connection's notifyError and is then rethrown unchanged.
 * Only executeQuery passes its result through wrap(). The other methods return what the driver
 * returns, so calls belong between bind() and release().
 */
package adobe.jdbcx.sqlserverbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The PreparedStatement of a logical pooled connection; CallableStatementWrapper extends it.
 * Each method calls the wrapped statement, as in StatementWrapper.
 */
public class JdbcWrapperBase extends StatementWrapper implements PreparedStatement {
    private static String footprint = "$Revision: #1 $";

    /** null before bind() and after release() */
    protected PreparedStatement statement;

    /** Leaves statement null until bind() is called. */
    JdbcWrapperBase() {}

    /**
     * Binds at once, so the wrapper is usable on return; with a null statement every method below
     * takes the closed path.
     */
    public JdbcWrapperBase( PooledConnectionWrapper pooledConnection, PreparedStatement statement ) {
        bind( pooledConnection, statement );
    }

    /**
     * Can be called on an object made by the package-private constructor, so one instance can be
     * bound after it is built. The base bind runs first, so the base state is set before this
     * class's own field.
     */
    public void bind( PooledConnectionWrapper pooledConnection, PreparedStatement statement ) {
        // The same object goes to the base as a plain statement; the methods inherited from
        // StatementWrapper work on it there.
        super.bind( pooledConnection, statement );
        // Kept here with its PreparedStatement type, so the parameter and execute methods below
        // can call it without a cast.
        this.statement = statement;
    }

    @Override
    public void release() {
        // Cleared before the base is released, so from this point every method of this class fails
        // on the null field and throws closedException(), whatever the base does during its own
        // release.
        statement = null;
        super.release();
    }

    /**
     * Adds the current parameter values to the driver statement's batch; the batch lives in the
     * driver statement, so release() does not clear it.
     */
    public void addBatch() throws SQLException
    {
        try
        {
            statement.addBatch();
        }
        catch (NullPointerException e)
        {
            // Example: after release(), addBatch() dereferences the null field, the
            // NullPointerException lands here, and the caller gets closedException() instead;
            // notifyError is not called on this path.
            throw closedException();
        }
        catch (SQLException e)
        {
            // The logical connection sees the error before the caller does, because the rethrow
            // comes only after notifyError returns.
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Clears the values held by the driver statement; since bind() stores that same object, values
     * set before a release() and a later bind() to the same statement are still there unless this
     * is called.
     */
    public void clearParameters() throws SQLException
    {
        try
        {
            statement.clearParameters();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The boolean comes straight from the driver; any result set the caller then fetches is
     * obtained through methods not defined in this class.
     */
    public boolean execute() throws SQLException
    {
        try
        {
            // No wrapping is needed for a boolean, unlike executeQuery below.
            return statement.execute();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The only method here that wraps its result, so the caller gets the object made by wrap()
     * rather than the driver's own result set.
     */
    public ResultSet executeQuery() throws SQLException
    {
        try
        {
            // wrap() runs only if executeQuery returns normally; if the driver throws, nothing is
            // wrapped and the SQLException branch handles the error.
            return wrap(statement.executeQuery());
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Example: a driver SQLException on a constraint violation goes to notifyError, then the same
     * exception object, with its SQLState and error code, reaches the caller; no update count is
     * returned.
     */
    public int executeUpdate() throws SQLException
    {
        try
        {
            return statement.executeUpdate();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Returned as the driver gives it, without wrap(), so the metadata object is not tied to this
     * wrapper and stays readable after release().
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        try
        {
            return statement.getMetaData();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Also returned unwrapped; a failure to describe the parameters goes through notifyError like
     * any other SQLException.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        try
        {
            return statement.getParameterMetaData();
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * parameterIndex is 1-based in JDBC and is not checked here; the driver raises a SQLException
     * for 0 or an index past the last marker, and that exception also reaches notifyError.
     */
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        try
        {
            statement.setArray(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The int-length overload; the length goes to the driver unchanged and is not compared with
     * the stream.
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        try
        {
            statement.setAsciiStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The long-length overload, for lengths above Integer.MAX_VALUE (2147483647); the value is
     * passed unchanged.
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException
    {
        try
        {
            statement.setAsciiStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Without a length, the driver reads the stream to its end; this wrapper does not read, close
     * or buffer the stream.
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException
    {
        try
        {
            statement.setAsciiStream(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Precision and scale are left to the driver, since the BigDecimal is forwarded as given.
     */
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException
    {
        try
        {
            statement.setBigDecimal(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Same int, long and no-length set of overloads as setAsciiStream; each forwards its own
     * driver method, so the overload the caller picks is the one the driver sees.
     */
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        try
        {
            statement.setBinaryStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException
    {
        try
        {
            statement.setBinaryStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The stream belongs to the caller; if the wrapper is released before execution, the stream
     * has still been handed to the driver statement.
     */
    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException
    {
        try
        {
            statement.setBinaryStream(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Each of the three setBlob overloads calls the matching driver overload with the same
     * arguments.
     */
    public void setBlob(int parameterIndex, java.io.InputStream x, long length) throws SQLException
    {
        try
        {
            statement.setBlob(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setBlob(int parameterIndex, java.io.InputStream x) throws SQLException
    {
        try
        {
            statement.setBlob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * A Blob obtained elsewhere is passed on as is; this wrapper does not unwrap or convert it.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        try
        {
            statement.setBlob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Primitive setters such as this one cannot be given null values, so on this path a
     * NullPointerException can only mean a released or unbound wrapper.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        try
        {
            statement.setBoolean(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        try
        {
            statement.setByte(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The byte array is passed to the driver as the same reference; changes to it before execute
     * reach the driver only if the driver reads it late.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        try
        {
            statement.setBytes(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The Reader overloads mirror the stream ones: int length, long length and no length, each
     * forwarded to the same-named driver overload.
     */
    public void setCharacterStream(int parameterIndex, java.io.Reader x, int length) throws SQLException
    {
        try
        {
            statement.setCharacterStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException
    {
        try
        {
            statement.setCharacterStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException
    {
        try
        {
            statement.setCharacterStream(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The Reader-based setClob overloads leave it to the driver to build the CLOB from the
     * characters.
     */
    public void setClob(int parameterIndex, java.io.Reader x, long length) throws SQLException
    {
        try
        {
            statement.setClob(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, java.io.Reader x) throws SQLException
    {
        try
        {
            statement.setClob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        try
        {
            statement.setClob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The Calendar is forwarded as given; the driver uses it to interpret the date's time zone.
     */
    public void setDate(int parameterIndex, Date x, java.util.Calendar cal) throws SQLException
    {
        try
        {
            statement.setDate(parameterIndex, x, cal);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Without a Calendar, the driver's default time zone rules apply.
     */
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        try
        {
            statement.setDate(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Floating-point values are forwarded bit for bit; any rounding to the column type happens in
     * the driver or server.
     */
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        try
        {
            statement.setDouble(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        try
        {
            statement.setFloat(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Example: setInt(2, 42) on a bound wrapper calls setInt(2, 42) on the driver statement and
     * returns; the same call after release() throws closedException().
     */
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        try
        {
            statement.setInt(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        try
        {
            statement.setLong(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The national-character setters follow the same forwarding as their non-N versions; the
     * choice between N and non-N is left to the driver.
     */
    public void setNCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException
    {
        try
        {
            statement.setNCharacterStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setNCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException
    {
        try
        {
            statement.setNCharacterStream(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * As with setClob, the three setNClob overloads forward the Reader, the Reader with its
     * length, or an existing NClob.
     */
    public void setNClob(int parameterIndex, java.io.Reader x, long length) throws SQLException
    {
        try
        {
            statement.setNClob(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, java.io.Reader x) throws SQLException
    {
        try
        {
            statement.setNClob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * An NClob made with DataSourceConnection.createNClob on the same physical connection can be
     * passed here; it is forwarded unchanged.
     */
    public void setNClob(int parameterIndex, NClob x) throws SQLException
    {
        try
        {
            statement.setNClob(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * A null String is forwarded, so whether it becomes SQL NULL is decided by the driver.
     */
    public void setNString(int parameterIndex, String x) throws SQLException
    {
        try
        {
            statement.setNString(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The typeName overload is for user-defined and REF types; both setNull overloads forward the
     * sqlType code from java.sql.Types unchanged.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        try
        {
            statement.setNull(parameterIndex, sqlType, typeName);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        try
        {
            statement.setNull(parameterIndex, sqlType);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * scaleOrLength is forwarded unchanged; under the JDBC contract it is the scale for DECIMAL
     * and NUMERIC values and the length for streams and readers.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        try
        {
            statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Without scaleOrLength, the driver picks its own default.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        try
        {
            statement.setObject(parameterIndex, x, targetSqlType);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The driver infers the SQL type from the Java class of x; this wrapper does not look at x.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        try
        {
            statement.setObject(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Ref, RowId and SQLXML values are forwarded as they are; they are best taken from the same
     * physical connection, as with createSQLXML on DataSourceConnection.
     */
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        try
        {
            statement.setRef(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        try
        {
            statement.setRowId(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
    {
        try
        {
            statement.setSQLXML(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        try
        {
            statement.setShort(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * A plain string parameter; length limits are enforced by the driver or server, and a
     * violation comes back through the SQLException branch.
     */
    public void setString(int parameterIndex, String x) throws SQLException
    {
        try
        {
            statement.setString(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Time and Timestamp follow the same Calendar rule as setDate: with a Calendar, the driver
     * interprets the value in that time zone.
     */
    public void setTime(int parameterIndex, Time x, java.util.Calendar cal) throws SQLException
    {
        try
        {
            statement.setTime(parameterIndex, x, cal);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        try
        {
            statement.setTime(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Fractional seconds in the Timestamp are passed on; how many are kept depends on the driver
     * and column type.
     */
    public void setTimestamp(int parameterIndex, Timestamp x, java.util.Calendar cal) throws SQLException
    {
        try
        {
            statement.setTimestamp(parameterIndex, x, cal);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        try
        {
            statement.setTimestamp(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * The URL object is forwarded without opening or checking it.
     */
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException
    {
        try
        {
            statement.setURL(parameterIndex, x);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            pooledConnection.notifyError(e);
            throw e;
        }
    }

    /**
     * Deprecated in java.sql.PreparedStatement, but still forwarded like the other setters, so its
     * effect depends on the driver.
     */
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        try
        {
            statement.setUnicodeStream(parameterIndex, x, length);
        }
        catch (NullPointerException e)
        {
            throw closedException();
        }
        catch (SQLException e)
        {
            // As in every method here, notifyError runs before the rethrow, so the pooled
            // connection sees a failure even on this last setter.
            pooledConnection.notifyError(e);
            throw e;
        }
    }
}
