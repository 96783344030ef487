/*
 * Lets a driver result set be used through a logical connection taken from a connection pool, by
 * forwarding the ResultSet calls, all but isWrapperFor and unwrap, to the wrapped driver object.
 * The constructor registers the wrapper with its PooledConnectionWrapper. release() and
 * invalidate() both null the resultSet field, which the forwarding methods share. From then on
 * each forwarded call hits a NullPointerException, and that becomes the pool's closed exception,
 * except in close(), which then does nothing, and isClosed(), which answers true. Values, streams,
 * LOBs and metadata come back from the driver as they are, with no wrapper of their own.
 */
package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.TypeCasts;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The ResultSet of a logical pooled connection, over the driver's. Each method calls the wrapped
 * result set; a released wrapper reports that it is closed, and every SQLException from the
 * driver is told to the pooled connection before it is rethrown.
 */
public class ResultSetWrapper implements ResultSet, BaseDependent
{
    private static String footprint = "$Revision: #1 $";

    /** the statement wrapper the result set came from, or null for metadata results */
    protected StatementWrapper statementWrapper;

    /** null after release() */
    protected ResultSet resultSet;

    /**
     * Must be non-null. The constructor calls addDependent on it at once, and every catch block in
     * the class uses it, either to report a driver error or to build the closed exception. Unlike
     * resultSet, no method ever clears it.
     */
    protected PooledConnectionWrapper pooledConnection;

    /**
     * Both constructors end here. The field order does not matter to the forwarding methods, but
     * all three fields are set before the wrapper is handed to the pooled connection.
     */
    public ResultSetWrapper(StatementWrapper statementWrapper, ResultSet resultSet,
            PooledConnectionWrapper pooledConnection)
    {
        this.statementWrapper = statementWrapper;
        this.resultSet = resultSet;
        this.pooledConnection = pooledConnection;
        // Registration comes last, so the pooled connection never sees a half-built dependent. A
        // null pooledConnection fails here with a NullPointerException, before the wrapper is
        // usable.
        pooledConnection.addDependent(this);
    }

    /**
     * Passes null as the statement wrapper. getStatement() on such a wrapper then returns null
     * while it is open, and still throws the closed exception once it has been released.
     */
    public ResultSetWrapper(ResultSet resultSet, PooledConnectionWrapper pooledConnection)
    {
        this(null, resultSet, pooledConnection);
    }

    /**
     * Drops the reference to the underlying result set. The pooled connection is kept, so that
     * closedException() still works after release.
     */
    public void release()
    {
        // Nothing else is cleared or closed here. The driver's result set is not closed, and the
        // wrapper stays registered with the pooled connection. After this, every call except
        // close() and isClosed() raises the closed exception.
        resultSet = null;
    }

    /**
     * The logical connection was closed: the driver's result set is closed and let go.
     */
    public void invalidate()
    {
        // The field is copied before release() nulls it, because the copy is the only way left to
        // reach the driver object and close it.
        ResultSet current = resultSet;
        // Releasing comes before closing, so the wrapper is already in its closed state even if
        // the driver's close throws, and any call that comes in meanwhile sees the closed
        // exception rather than a half-closed driver object.
        release();
        try
        {
            // If the wrapper was already released there is nothing to close. So a second
            // invalidate(), or one that follows release(), does nothing and raises no error.
            if (current != null)
                current.close();
        }
        catch (SQLException e)
        {
            // the wrapper reports closed from now on, whatever the driver says
        }
    }

    public Object getDependency()
    {
        // The same object that was passed to addDependent in the constructor. It does not change
        // after release or invalidate.
        return pooledConnection;
    }

    /**
     * The exception for a call on a released wrapper (6009, object closed).
     */
    protected SQLException closedException()
    {
        // The exception is obtained through the pooled connection each time it is needed rather
        // than stored in the wrapper. The code 6009 is passed exactly as written.
        return pooledConnection.getExceptions().createException(6009);
    }

    /**
     * The statement wrapper the result set came from (null for metadata results), not the
     * driver's statement.
     */
    public Statement getStatement() throws SQLException
    {
        // The driver's statement is fetched only to check that the wrapper is open and to let
        // driver errors through notifyError, and the result is thrown away. The caller gets
        // statementWrapper instead. Example: after release() this throws the 6009 exception and
        // does not return statementWrapper.
        try { resultSet.getStatement(); return statementWrapper; }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }
    public boolean absolute(int row) throws SQLException
    {
        // row follows JDBC rules. absolute(1) is the first row, absolute(-1) is the last, and
        // absolute(0) moves before the first row. The number is passed on unchanged, and the
        // driver's boolean is returned.
        try { return resultSet.absolute(row); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void afterLast() throws SQLException
    {
        // The wrapper keeps no cursor state of its own, so a later isAfterLast() asks the same
        // driver object that this move changed.
        try { resultSet.afterLast(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void beforeFirst() throws SQLException
    {
        // This is a cursor move like afterLast(). On a forward-only result set the driver refuses
        // it, and that SQLException goes to notifyError before it is rethrown.
        try { resultSet.beforeFirst(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void cancelRowUpdates() throws SQLException
    {
        // In JDBC this discards the pending update* values on the current row. It only has an
        // effect before updateRow(), and here both calls reach the same driver result set in the
        // order the caller makes them.
        try { resultSet.cancelRowUpdates(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void clearWarnings() throws SQLException
    {
        // The wrapper keeps no copy of the warnings. After this call, getWarnings() on this
        // wrapper asks the driver again and, in JDBC, gets null.
        try { resultSet.clearWarnings(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void close() throws SQLException
    {
        // A released wrapper returns quietly here instead of raising the closed exception, so
        // closing twice, or closing after the logical connection has gone, is not an error.
        // close() does not call release(). The field stays set, and later calls reach the closed
        // driver object, whose own SQLException then goes through notifyError.
        try { resultSet.close(); }
        catch (NullPointerException e) { return; }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void deleteRow() throws SQLException
    {
        // In JDBC this removes the current row both from the result set and from the database. A
        // driver failure here, as everywhere, reaches notifyError before the caller sees it.
        try { resultSet.deleteRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int findColumn(String label) throws SQLException
    {
        // Maps a label to its column index, starting at 1, using the driver's matching rules.
        // Example: the label of the first item in the select list gives 1.
        try { return resultSet.findColumn(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean first() throws SQLException
    {
        // Returns false when the result set has no rows, as JDBC defines. The value comes straight
        // from the driver.
        try { return resultSet.first(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Array getArray(String label) throws SQLException
    {
        // The driver's Array is returned as it is. Calls made on it later bypass this wrapper, so
        // their errors never reach notifyError.
        try { return resultSet.getArray(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Array getArray(int column) throws SQLException
    {
        // Column numbers start at 1. The driver rejects 0, or a number past the last column, with
        // an SQLException, which is reported and rethrown.
        try { return resultSet.getArray(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getAsciiStream(String label) throws SQLException
    {
        // The stream belongs to the driver. In JDBC it must be read before the next getter or
        // cursor move on this result set, because the wrapper sends those calls to the same driver
        // object.
        try { return resultSet.getAsciiStream(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getAsciiStream(int column) throws SQLException
    {
        // Same as the label form but by position. Example: getAsciiStream(3) reads the third
        // column of the select list.
        try { return resultSet.getAsciiStream(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public BigDecimal getBigDecimal(String label, int scale) throws SQLException
    {
        // This scale overload is deprecated in java.sql.ResultSet. The scale goes to the driver
        // without any check, so the driver decides what a negative value means.
        try { return resultSet.getBigDecimal(label, scale); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public BigDecimal getBigDecimal(String label) throws SQLException
    {
        // Returns null for SQL NULL in JDBC, unlike the primitive getters, which return zero and
        // need wasNull() to tell the cases apart.
        try { return resultSet.getBigDecimal(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        // The column-index form of the deprecated scale overload. Both arguments go to the driver
        // untouched.
        try { return resultSet.getBigDecimal(column, scale); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        // The precision and scale of the result are whatever the driver reads from the column. The
        // wrapper does no rounding.
        try { return resultSet.getBigDecimal(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getBinaryStream(String label) throws SQLException
    {
        // Raw column bytes, in a stream the driver owns. A later getter, cursor move or close on
        // this wrapper acts on the same driver result set, and in JDBC that can end the stream.
        try { return resultSet.getBinaryStream(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getBinaryStream(int column) throws SQLException
    {
        // Reading must finish before the cursor moves. After release(), the stream the caller
        // already holds is not touched by the wrapper.
        try { return resultSet.getBinaryStream(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Blob getBlob(String label) throws SQLException
    {
        // The Blob is the driver's own object and is not wrapped. Its methods therefore never pass
        // through notifyError.
        try { return resultSet.getBlob(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Blob getBlob(int column) throws SQLException
    {
        // Returns null for SQL NULL. Otherwise the Blob comes back exactly as the driver returns
        // it.
        try { return resultSet.getBlob(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean getBoolean(String label) throws SQLException
    {
        // SQL NULL reads as false. Calling wasNull() on this wrapper right afterwards is the only
        // way to tell the two apart.
        try { return resultSet.getBoolean(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean getBoolean(int column) throws SQLException
    {
        // How other column types map to true or false is up to the driver. A value it cannot
        // convert gives an SQLException, which is reported and rethrown.
        try { return resultSet.getBoolean(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public byte getByte(String label) throws SQLException
    {
        // Conversion and range checks belong to the driver. Example: for a value of 300 in an
        // integer column, it is the driver that decides how to handle a value too big for a byte,
        // and any SQLException it throws reaches notifyError.
        try { return resultSet.getByte(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public byte getByte(int column) throws SQLException
    {
        try { return resultSet.getByte(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public byte[] getBytes(String label) throws SQLException
    {
        // Returns null for SQL NULL. The array comes from the driver as it is.
        try { return resultSet.getBytes(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public byte[] getBytes(int column) throws SQLException
    {
        try { return resultSet.getBytes(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Reader getCharacterStream(String label) throws SQLException
    {
        // A driver-owned Reader. The same rule as for the byte streams holds: read it before the
        // next call on this result set.
        try { return resultSet.getCharacterStream(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Reader getCharacterStream(int column) throws SQLException
    {
        try { return resultSet.getCharacterStream(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Clob getClob(String label) throws SQLException
    {
        // The Clob is the driver's object, and calls made on it later bypass the pooled
        // connection's error reporting.
        try { return resultSet.getClob(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Clob getClob(int column) throws SQLException
    {
        try { return resultSet.getClob(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getConcurrency() throws SQLException
    {
        // Reports the driver's concurrency, ResultSet.CONCUR_READ_ONLY or CONCUR_UPDATABLE. In
        // JDBC the update* methods, insertRow, deleteRow and updateRow only work with the latter.
        try { return resultSet.getConcurrency(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public String getCursorName() throws SQLException
    {
        // Only the driver knows whether a named cursor exists. If it does not support one, its
        // SQLException is reported and rethrown.
        try { return resultSet.getCursorName(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Date getDate(String label, Calendar cal) throws SQLException
    {
        // The Calendar gives the time zone used to build the date when the column stores none. It
        // goes to the driver untouched, and a null Calendar is left for the driver to handle.
        try { return resultSet.getDate(label, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Date getDate(String label) throws SQLException
    {
        // Uses the JVM default time zone in JDBC, since no Calendar is given.
        try { return resultSet.getDate(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Date getDate(int column, Calendar cal) throws SQLException
    {
        try { return resultSet.getDate(column, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Date getDate(int column) throws SQLException
    {
        // Returns null for SQL NULL. The java.sql.Date object is the driver's.
        try { return resultSet.getDate(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public double getDouble(String label) throws SQLException
    {
        // SQL NULL reads as 0.0. wasNull() is the only way to tell it apart from a stored zero.
        try { return resultSet.getDouble(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public double getDouble(int column) throws SQLException
    {
        try { return resultSet.getDouble(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getFetchDirection() throws SQLException
    {
        // One of FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN, read from the driver.
        // setFetchDirection changes the same driver setting.
        try { return resultSet.getFetchDirection(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getFetchSize() throws SQLException
    {
        // The fetch size is a hint the driver may ignore. In JDBC, 0 means the driver chooses.
        try { return resultSet.getFetchSize(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public float getFloat(String label) throws SQLException
    {
        // Conversion from wider types such as DECIMAL or DOUBLE is up to the driver, and so is any
        // loss of precision.
        try { return resultSet.getFloat(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public float getFloat(int column) throws SQLException
    {
        try { return resultSet.getFloat(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getHoldability() throws SQLException
    {
        // HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT. The answer comes from the driver
        // result set, not from a setting kept by the pooled connection.
        try { return resultSet.getHoldability(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getInt(String label) throws SQLException
    {
        // A worked case: for a row whose column holds NULL this gives 0, and wasNull() called next
        // on this wrapper gives true, because both calls reach the same driver result set in
        // order.
        try { return resultSet.getInt(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getInt(int column) throws SQLException
    {
        // The column-index twin of getInt(String). Column numbering starts at 1 here too.
        try { return resultSet.getInt(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public long getLong(String label) throws SQLException
    {
        // SQL NULL reads as 0L. Values the driver cannot fit in a long are its to refuse.
        try { return resultSet.getLong(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public long getLong(int column) throws SQLException
    {
        try { return resultSet.getLong(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        // The metadata object is the driver's own and is not wrapped. A reference the caller
        // already holds is not affected by release().
        try { return resultSet.getMetaData(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Reader getNCharacterStream(String label) throws SQLException
    {
        // For national character columns such as NCHAR, NVARCHAR and LONGNVARCHAR, as JDBC
        // defines. The Reader is the driver's.
        try { return resultSet.getNCharacterStream(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Reader getNCharacterStream(int column) throws SQLException
    {
        try { return resultSet.getNCharacterStream(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public NClob getNClob(String label) throws SQLException
    {
        // A driver NClob is returned as it is, like the Clob and Blob getters.
        try { return resultSet.getNClob(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public NClob getNClob(int column) throws SQLException
    {
        try { return resultSet.getNClob(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public String getNString(String label) throws SQLException
    {
        // Returns null for SQL NULL. It reads the national character types, like
        // getNCharacterStream.
        try { return resultSet.getNString(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public String getNString(int column) throws SQLException
    {
        try { return resultSet.getNString(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public <T> T getObject(String label, Class<T> type) throws SQLException
    {
        // The driver converts the value to type. If it cannot map to that class, JDBC has it throw
        // an SQLException, which is reported and then rethrown.
        try { return resultSet.getObject(label, type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException
    {
        // The map gives Java classes for SQL user-defined type names. It is passed through as it
        // is, and the wrapper never looks up a type map of its own.
        try { return resultSet.getObject(label, map); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Object getObject(String label) throws SQLException
    {
        // The Java class returned is chosen by the driver from the column's SQL type, and is null
        // for SQL NULL.
        try { return resultSet.getObject(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public <T> T getObject(int column, Class<T> type) throws SQLException
    {
        // The index form of the typed getObject. The driver still decides whether the conversion
        // is supported.
        try { return resultSet.getObject(column, type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException
    {
        try { return resultSet.getObject(column, map); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Object getObject(int column) throws SQLException
    {
        // Returns the driver's object for the column. That object is not wrapped, even when it is
        // a LOB or an array.
        try { return resultSet.getObject(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Ref getRef(String label) throws SQLException
    {
        // The Ref is a driver object. Whether REF columns exist at all depends on the driver.
        try { return resultSet.getRef(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Ref getRef(int column) throws SQLException
    {
        try { return resultSet.getRef(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getRow() throws SQLException
    {
        // Row numbers start at 1. 0 means there is no current row, for example before the first
        // row or after the last.
        try { return resultSet.getRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public RowId getRowId(String label) throws SQLException
    {
        // A RowId is only meaningful to the driver that produced it. It is returned unwrapped.
        try { return resultSet.getRowId(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public RowId getRowId(int column) throws SQLException
    {
        try { return resultSet.getRowId(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public SQLXML getSQLXML(String label) throws SQLException
    {
        // The SQLXML object comes from the driver and is not wrapped, so errors from its later use
        // are not reported to the pooled connection.
        try { return resultSet.getSQLXML(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public SQLXML getSQLXML(int column) throws SQLException
    {
        try { return resultSet.getSQLXML(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public short getShort(String label) throws SQLException
    {
        // SQL NULL reads as 0. A value out of the short range is the driver's to handle.
        try { return resultSet.getShort(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public short getShort(int column) throws SQLException
    {
        try { return resultSet.getShort(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public String getString(String label) throws SQLException
    {
        // Returns null for SQL NULL. The driver chooses the text form used for columns that are
        // not character columns.
        try { return resultSet.getString(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public String getString(int column) throws SQLException
    {
        try { return resultSet.getString(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Time getTime(String label, Calendar cal) throws SQLException
    {
        // The Calendar gives the time zone used when the column has none. It is forwarded
        // untouched.
        try { return resultSet.getTime(label, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Time getTime(String label) throws SQLException
    {
        // With no Calendar, the JVM default time zone applies, as JDBC defines.
        try { return resultSet.getTime(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Time getTime(int column, Calendar cal) throws SQLException
    {
        try { return resultSet.getTime(column, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Time getTime(int column) throws SQLException
    {
        try { return resultSet.getTime(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException
    {
        // Same Calendar rule as getDate and getTime. The Timestamp keeps the fractional seconds
        // the driver reads.
        try { return resultSet.getTimestamp(label, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Timestamp getTimestamp(String label) throws SQLException
    {
        // Returns null for SQL NULL. The Timestamp object is the driver's.
        try { return resultSet.getTimestamp(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException
    {
        try { return resultSet.getTimestamp(column, cal); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public Timestamp getTimestamp(int column) throws SQLException
    {
        try { return resultSet.getTimestamp(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public int getType() throws SQLException
    {
        // TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE. On a forward-only
        // result set, absolute, previous, first, last and the other scrolling calls fail in the
        // driver and reach notifyError.
        try { return resultSet.getType(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public URL getURL(String label) throws SQLException
    {
        // The driver builds the java.net.URL. In JDBC, a value that is not a well-formed URL gives
        // an SQLException.
        try { return resultSet.getURL(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public URL getURL(int column) throws SQLException
    {
        try { return resultSet.getURL(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getUnicodeStream(String label) throws SQLException
    {
        // Deprecated in java.sql.ResultSet in favour of getCharacterStream, but still forwarded
        // like every other getter.
        try { return resultSet.getUnicodeStream(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public InputStream getUnicodeStream(int column) throws SQLException
    {
        try { return resultSet.getUnicodeStream(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        // Warnings stay chained on the driver's result set. The pooled connection only hears of
        // thrown SQLExceptions, never of warnings.
        try { return resultSet.getWarnings(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void insertRow() throws SQLException
    {
        // Only valid while the cursor is on the insert row, after moveToInsertRow() and the
        // update* calls that fill it. Otherwise the driver throws.
        try { resultSet.insertRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isAfterLast() throws SQLException
    {
        // False for a result set with no rows, as JDBC defines, even though no row is current.
        try { return resultSet.isAfterLast(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isBeforeFirst() throws SQLException
    {
        // Also false for an empty result set in JDBC, so it cannot be used alone to tell whether
        // the result set has rows.
        try { return resultSet.isBeforeFirst(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isClosed() throws SQLException
    {
        // A released wrapper answers true without asking the driver. Otherwise the driver answers,
        // so after close() this also gives true even though the field is still set.
        try { return resultSet.isClosed(); }
        catch (NullPointerException e) { return true; }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isFirst() throws SQLException
    {
        // A pure query of the driver's cursor position. It has no effect on the position.
        try { return resultSet.isFirst(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isLast() throws SQLException
    {
        // The driver may need to read ahead to answer this, and any error from that read is
        // reported to the pooled connection like any other.
        try { return resultSet.isLast(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean last() throws SQLException
    {
        // Returns false for an empty result set. It needs a scrollable type, see getType().
        try { return resultSet.last(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void moveToCurrentRow() throws SQLException
    {
        // Leaves the insert row and goes back to the row that was current before
        // moveToInsertRow(). In JDBC it has no effect when the cursor is not on the insert row.
        try { resultSet.moveToCurrentRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void moveToInsertRow() throws SQLException
    {
        // After this call, the update* methods fill the insert row, and insertRow() writes it. The
        // wrapper keeps no record of that mode; only the driver does.
        try { resultSet.moveToInsertRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean next() throws SQLException
    {
        // The main call of a read loop. It returns false once past the last row. Example: on a
        // result set of two rows, next() gives true, true, false, and a released wrapper throws
        // the 6009 exception on any of these calls instead.
        try { return resultSet.next(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean previous() throws SQLException
    {
        // The reverse of next(). It returns false once before the first row, and needs a
        // scrollable result set.
        try { return resultSet.previous(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void refreshRow() throws SQLException
    {
        // Reloads the current row from the database. In JDBC it cannot be called on the insert
        // row, and pending update* values are lost.
        try { resultSet.refreshRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean relative(int rows) throws SQLException
    {
        // rows counts from the current row: relative(1) acts like next(), relative(-1) like
        // previous(), and relative(0) stays put. The number goes to the driver unchanged.
        try { return resultSet.relative(rows); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean rowDeleted() throws SQLException
    {
        // Whether the driver can detect deletes is shown by its DatabaseMetaData. The wrapper only
        // passes the answer on.
        try { return resultSet.rowDeleted(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean rowInserted() throws SQLException
    {
        // Like rowDeleted, this is answered by the driver alone.
        try { return resultSet.rowInserted(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean rowUpdated() throws SQLException
    {
        // True only if the driver detects updates to the current row. The wrapper adds no tracking
        // of its own.
        try { return resultSet.rowUpdated(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        // The direction is a hint to the driver. A value other than the three FETCH constants is
        // rejected there, and the SQLException reaches notifyError.
        try { resultSet.setFetchDirection(direction); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void setFetchSize(int rows) throws SQLException
    {
        // In JDBC the driver refuses a negative rows. As with every driver failure, the pooled
        // connection is told before the caller.
        try { resultSet.setFetchSize(rows); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateArray(String label, Array x) throws SQLException
    {
        // As with every update* method, the new value changes only the current row or the insert
        // row in memory, until updateRow() or insertRow() is called on this wrapper.
        try { resultSet.updateArray(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateArray(int column, Array x) throws SQLException
    {
        try { resultSet.updateArray(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException
    {
        // The int and long length overloads are forwarded separately, so the driver sees the same
        // overload the caller chose. Example: a length of 1024 given as an int reaches the
        // driver's int form.
        try { resultSet.updateAsciiStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException
    {
        try { resultSet.updateAsciiStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(String label, InputStream x) throws SQLException
    {
        // With no length given, the driver reads the stream to its end.
        try { resultSet.updateAsciiStream(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException
    {
        // The length counts bytes of the ASCII stream. A stream shorter than length is the
        // driver's to detect.
        try { resultSet.updateAsciiStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException
    {
        try { resultSet.updateAsciiStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateAsciiStream(int column, InputStream x) throws SQLException
    {
        try { resultSet.updateAsciiStream(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBigDecimal(String label, BigDecimal x) throws SQLException
    {
        // A null x is passed on. Whether that sets SQL NULL is up to the driver.
        try { resultSet.updateBigDecimal(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBigDecimal(int column, BigDecimal x) throws SQLException
    {
        try { resultSet.updateBigDecimal(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException
    {
        // The stream is read by the driver, when it chooses within this call or at
        // updateRow()/insertRow(), so it must stay open until the row is written.
        try { resultSet.updateBinaryStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException
    {
        try { resultSet.updateBinaryStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(String label, InputStream x) throws SQLException
    {
        // The no-length form makes the driver read to end of stream, like updateAsciiStream with
        // no length.
        try { resultSet.updateBinaryStream(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException
    {
        try { resultSet.updateBinaryStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException
    {
        try { resultSet.updateBinaryStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBinaryStream(int column, InputStream x) throws SQLException
    {
        try { resultSet.updateBinaryStream(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(String label, InputStream x, long length) throws SQLException
    {
        // Builds the Blob value from the stream, using length bytes. The long length allows values
        // past the int range.
        try { resultSet.updateBlob(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(String label, InputStream x) throws SQLException
    {
        try { resultSet.updateBlob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(String label, Blob x) throws SQLException
    {
        // Takes an existing Blob, which may come from this or another driver result set. It is
        // passed on unwrapped.
        try { resultSet.updateBlob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(int column, InputStream x, long length) throws SQLException
    {
        try { resultSet.updateBlob(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(int column, InputStream x) throws SQLException
    {
        // The index form of the stream variant without length. The stream is read until it ends.
        try { resultSet.updateBlob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBlob(int column, Blob x) throws SQLException
    {
        try { resultSet.updateBlob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBoolean(String label, boolean x) throws SQLException
    {
        // Stored as the driver maps booleans to the column type, for example 1 or 0 in a numeric
        // column.
        try { resultSet.updateBoolean(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBoolean(int column, boolean x) throws SQLException
    {
        try { resultSet.updateBoolean(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateByte(String label, byte x) throws SQLException
    {
        // Stored in the column type by the driver. Conversion failures come back as an
        // SQLException, reported and rethrown.
        try { resultSet.updateByte(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateByte(int column, byte x) throws SQLException
    {
        try { resultSet.updateByte(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBytes(String label, byte[] x) throws SQLException
    {
        // The array reference is handed to the driver. Changing it before updateRow() may or may
        // not show up in the stored value, depending on the driver.
        try { resultSet.updateBytes(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateBytes(int column, byte[] x) throws SQLException
    {
        try { resultSet.updateBytes(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(String label, Reader x, int length) throws SQLException
    {
        // The length counts characters, not bytes. The Reader must stay open until the row is
        // written.
        try { resultSet.updateCharacterStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(String label, Reader x, long length) throws SQLException
    {
        try { resultSet.updateCharacterStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(String label, Reader x) throws SQLException
    {
        try { resultSet.updateCharacterStream(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(int column, Reader x, int length) throws SQLException
    {
        try { resultSet.updateCharacterStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(int column, Reader x, long length) throws SQLException
    {
        try { resultSet.updateCharacterStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateCharacterStream(int column, Reader x) throws SQLException
    {
        try { resultSet.updateCharacterStream(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(String label, Reader x, long length) throws SQLException
    {
        // Builds the Clob from the Reader, using length characters.
        try { resultSet.updateClob(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(String label, Reader x) throws SQLException
    {
        try { resultSet.updateClob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(String label, Clob x) throws SQLException
    {
        // Takes an existing Clob, passed to the driver as it is.
        try { resultSet.updateClob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(int column, Reader x, long length) throws SQLException
    {
        try { resultSet.updateClob(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(int column, Reader x) throws SQLException
    {
        try { resultSet.updateClob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateClob(int column, Clob x) throws SQLException
    {
        try { resultSet.updateClob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateDate(String label, Date x) throws SQLException
    {
        // No Calendar form exists for the update methods. The driver converts using its own
        // default time zone rules.
        try { resultSet.updateDate(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateDate(int column, Date x) throws SQLException
    {
        try { resultSet.updateDate(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateDouble(String label, double x) throws SQLException
    {
        // The driver decides how to store values such as NaN or infinity. A refusal is reported
        // like any other SQLException.
        try { resultSet.updateDouble(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateDouble(int column, double x) throws SQLException
    {
        try { resultSet.updateDouble(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateFloat(String label, float x) throws SQLException
    {
        try { resultSet.updateFloat(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateFloat(int column, float x) throws SQLException
    {
        try { resultSet.updateFloat(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateInt(String label, int x) throws SQLException
    {
        // A worked case: updateInt(1, 42) followed by updateRow() writes 42 to the first column of
        // the current row. Without updateRow(), the value is lost when the cursor moves.
        try { resultSet.updateInt(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateInt(int column, int x) throws SQLException
    {
        try { resultSet.updateInt(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateLong(String label, long x) throws SQLException
    {
        try { resultSet.updateLong(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateLong(int column, long x) throws SQLException
    {
        try { resultSet.updateLong(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException
    {
        // For national character columns. The length counts characters.
        try { resultSet.updateNCharacterStream(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNCharacterStream(String label, Reader x) throws SQLException
    {
        try { resultSet.updateNCharacterStream(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException
    {
        try { resultSet.updateNCharacterStream(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNCharacterStream(int column, Reader x) throws SQLException
    {
        try { resultSet.updateNCharacterStream(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(String label, Reader x, long length) throws SQLException
    {
        // The NClob variants mirror the Clob ones, for national character data.
        try { resultSet.updateNClob(label, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(String label, Reader x) throws SQLException
    {
        try { resultSet.updateNClob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(String label, NClob x) throws SQLException
    {
        try { resultSet.updateNClob(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(int column, Reader x, long length) throws SQLException
    {
        try { resultSet.updateNClob(column, x, length); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(int column, Reader x) throws SQLException
    {
        try { resultSet.updateNClob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNClob(int column, NClob x) throws SQLException
    {
        try { resultSet.updateNClob(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNString(String label, String x) throws SQLException
    {
        // Sets a national character value. A null x is passed through for the driver to handle.
        try { resultSet.updateNString(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNString(int column, String x) throws SQLException
    {
        try { resultSet.updateNString(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNull(String label) throws SQLException
    {
        // Sets the column to SQL NULL. A label that does not name a column gives the driver's
        // SQLException, reported first.
        try { resultSet.updateNull(label); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateNull(int column) throws SQLException
    {
        try { resultSet.updateNull(column); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(String label, Object x, int scaleOrLength) throws SQLException
    {
        // scaleOrLength is the number of digits after the decimal point for decimal values, or the
        // length for stream and Reader values. JDBC says it is ignored for other types.
        try { resultSet.updateObject(label, x, scaleOrLength); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(String label, Object x, SQLType type, int scaleOrLength) throws SQLException
    {
        // The SQLType forms are default methods of java.sql.ResultSet that throw
        // SQLFeatureNotSupportedException unless overridden. Forwarding them lets the driver's own
        // implementation run instead.
        try { resultSet.updateObject(label, x, type, scaleOrLength); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(String label, Object x, SQLType type) throws SQLException
    {
        // type names the target SQL type explicitly, so the driver need not infer it from the
        // class of x.
        try { resultSet.updateObject(label, x, type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(String label, Object x) throws SQLException
    {
        // The driver infers the SQL type from the Java class of x.
        try { resultSet.updateObject(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(int column, Object x, int scaleOrLength) throws SQLException
    {
        try { resultSet.updateObject(column, x, scaleOrLength); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(int column, Object x, SQLType type, int scaleOrLength) throws SQLException
    {
        try { resultSet.updateObject(column, x, type, scaleOrLength); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(int column, Object x, SQLType type) throws SQLException
    {
        try { resultSet.updateObject(column, x, type); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateObject(int column, Object x) throws SQLException
    {
        try { resultSet.updateObject(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateRef(String label, Ref x) throws SQLException
    {
        try { resultSet.updateRef(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateRef(int column, Ref x) throws SQLException
    {
        try { resultSet.updateRef(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateRow() throws SQLException
    {
        // Writes the pending update* values of the current row to the database. On the insert row
        // the driver throws, because insertRow() is the call to use there.
        try { resultSet.updateRow(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateRowId(String label, RowId x) throws SQLException
    {
        // The RowId must be one the driver understands. It is passed through unchanged.
        try { resultSet.updateRowId(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateRowId(int column, RowId x) throws SQLException
    {
        try { resultSet.updateRowId(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateSQLXML(String label, SQLXML x) throws SQLException
    {
        // The SQLXML value is handed to the driver as it is. If the object was never written to,
        // the driver reports the error.
        try { resultSet.updateSQLXML(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateSQLXML(int column, SQLXML x) throws SQLException
    {
        try { resultSet.updateSQLXML(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateShort(String label, short x) throws SQLException
    {
        // Stored as the driver converts a short to the column's type.
        try { resultSet.updateShort(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateShort(int column, short x) throws SQLException
    {
        try { resultSet.updateShort(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateString(String label, String x) throws SQLException
    {
        // A null x is forwarded. Length limits of the column are checked by the driver or the
        // database.
        try { resultSet.updateString(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateString(int column, String x) throws SQLException
    {
        try { resultSet.updateString(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateTime(String label, Time x) throws SQLException
    {
        // Converted by the driver using its default time zone, since no Calendar form exists for
        // updates.
        try { resultSet.updateTime(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateTime(int column, Time x) throws SQLException
    {
        try { resultSet.updateTime(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateTimestamp(String label, Timestamp x) throws SQLException
    {
        // The fractional seconds of the Timestamp are passed on. How many the column keeps depends
        // on its type.
        try { resultSet.updateTimestamp(label, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public void updateTimestamp(int column, Timestamp x) throws SQLException
    {
        try { resultSet.updateTimestamp(column, x); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean wasNull() throws SQLException
    {
        // Refers to the last getter call made on the driver result set. Since every getter of this
        // wrapper forwards to that same object, the order is kept. Example: getDouble(2) on a NULL
        // column returns 0.0, and wasNull() then returns true.
        try { return resultSet.wasNull(); }
        catch (NullPointerException e) { throw closedException(); }
        catch (SQLException e) { pooledConnection.notifyError(e); throw e; }
    }

    public boolean isWrapperFor(Class<?> castTarget) throws SQLException
    {
        // Only this wrapper is passed to TypeCasts.isInstance. No driver call is made, so the
        // answer does not depend on whether the wrapper has been released, and notifyError is
        // never involved.
        return TypeCasts.isInstance(castTarget, this);
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> castTarget) throws SQLException
    {
        // castOrNull is given this wrapper alone, never the driver's result set. A null result is
        // taken to mean no cast was possible.
        Object result = TypeCasts.castOrNull(castTarget, this);
        // The failure is an SQLException with SQLState HY000 naming castTarget. notifyError is not
        // called, since no driver call was made. For an anonymous or local class,
        // getCanonicalName() gives null, and the message then shows null.
        if (result == null)
            throw new SQLException("Cannot unwrap object to class " + castTarget.getCanonicalName(), "HY000");
        // This unchecked cast is why the method carries @SuppressWarnings. The non-null result of
        // castOrNull is returned as T.
        return (T) result;
    }
}
