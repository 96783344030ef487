/*
 * Implements the JDBC PreparedStatement on top of the statement half (implStatement) that
 * RowSource supplies. Each setter turns a Java value into a BaseData holder and stores it by
 * 1-based marker index in a ParameterSet. The execute methods then hand that set, or the copies
 * gathered by addBatch, to implStatement and run it. Stream, reader and LOB arguments are read
 * into memory inside the setter, so the value that gets sent is the one present at that call.
 * Every marker needs a value before execute or addBatch. close first offers the statement to the
 * connection's statement pool, and closeUnpooled closes it outright.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The JDBC PreparedStatement of the driver (the class creator's createResultSet).
 */
public class ResultSetLegacy extends RowSource implements PreparedStatement
{
    private static String footprint = "$Revision: #1 $";

    /** the SQL of the statement */
    protected String sql;

    /** true when the statement returns its generated keys */
    protected boolean returnGeneratedKeys;

    /** the key columns by index, or null */
    protected ResultSetConfig keyColumnIndexes;

    /** the key columns by name, or null */
    protected String[] keyColumnNames;

    /** the values set for the markers of the next execution */
    protected ParameterSet parameters;

    /** the parameter sets handed to the statement half: the current one, or the batch */
    protected IndexedList parameterSets = new IndexedList();

    /** the parameter sets added by addBatch */
    protected ArrayList<ParameterSet> batchSets = new ArrayList<ParameterSet>();

    /**
     * Sets up the statement half from the SQL and sizes the parameter set to its markers;
     * resultSetType, concurrency and holdability go to RowSource.
     */
    public ResultSetLegacy(BaseConnection connection, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability, boolean returnGeneratedKeys,
            ResultSetConfig keyColumnIndexes, String[] keyColumnNames) throws SQLException
    {
        super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
        this.returnGeneratedKeys = returnGeneratedKeys;
        this.keyColumnIndexes = keyColumnIndexes;
        this.keyColumnNames = keyColumnNames;
        // The SQL must be set before getStatementInfo is read below, since the marker count comes
        // from it; a statement with no markers gets a ParameterSet of size 0.
        implStatement.setSql(sql);
        implStatement.setPrepared();
        parameters = new ParameterSet(implStatement.getStatementInfo().getParameterCount());
        // key columns by index are the identity column the server reports
        implStatement.returnGeneratedKeys = returnGeneratedKeys && keyColumnNames == null;
        // With key column names the flag passed on above is false, so the statement half receives
        // the names in place of the flag.
        implStatement.generatedKeyColumns = keyColumnNames;
        // prepared and callable statements are poolable when made, as JDBC has it
        poolable = true;
    }

    /**
     * A poolable statement goes to the connection's statement pool, which closes it for the
     * application; one that the pool does not take is closed.
     */
    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        // When the pool accepts the statement, it returns without closing and closed stays false,
        // so the object remains usable for reuse; when the pool refuses, or the statement is not
        // poolable, super.close runs.
        if (poolable && connection.getStatementPool().put(this))
            return;
        super.close();
    }

    /** Closes the statement itself, also one that waits in the statement pool. */
    void closeUnpooled() throws SQLException
    {
        // The flag is cleared first so that super.close sees an open statement and does its full
        // close, even on one that waits in the pool.
        closed = false;
        super.close();
    }

    /**
     * Hands the current parameters to the statement half; every marker must have a value.
     */
    protected void bindParameters() throws SQLException
    {
        // Checked before anything changes, so a missing value leaves the previous binding in
        // place.
        checkBound(parameters);
        // The shared list then holds just the current set; executeBatch fills the same list with
        // the batch, so the two paths never mix sets.
        parameterSets.clear();
        parameterSets.add(parameters);
        implStatement.parameterSets = parameterSets;
        implStatement.executeType = 0;
    }

    private void checkBound(ParameterSet set) throws SQLException
    {
        // findUnset gives 0 when every marker has a value; otherwise the number it returns goes
        // into the 07002 error.
        int unset = set.findUnset();
        if (unset != 0)
            throw exceptions.createException(6048, new String[] {Integer.toString(unset)}, "07002");
    }

    /**
     * Stores the value of a marker, by 1-based index.
     */
    protected void setParameter(int index, int sqlType, BaseData value) throws SQLException
    {
        checkOpen();
        // Rejects 0, negatives and indexes past the marker count with SQLSTATE 07009, e.g. index 3
        // on a statement with two markers.
        if (index < 1 || index > parameters.getParameterCount())
            throw exceptions.createException(6047, new String[] {Integer.toString(index)}, "07009");
        parameters.setParameter(index, 1, new ParameterInfo(null, sqlType, value));
    }

    protected BaseData newValue(int sqlType)
    {
        return new BaseData(connection, sqlType);
    }

    private void setValue(int index, int sqlType, Object value) throws SQLException
    {
        // Every typed setter comes through here: the holder is created for sqlType and converts
        // the Java value as it stores it.
        BaseData data = newValue(sqlType);
        data.setObject(sqlType, value);
        setParameter(index, sqlType, data);
    }

    /*
     * PreparedStatement
     */

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        boolean isResultSet = execute();
        // Skips update counts until a result set turns up; an updateCount of -1 with no result set
        // means the results are exhausted.
        while (!isResultSet && updateCount != -1)
            isResultSet = getMoreResults();
        // Only a statement that yields no result set at all ends up here, e.g. a plain UPDATE.
        if (!isResultSet)
            throw exceptions.createException(6040);
        return currentResultSet;
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        if (execute())
            throw exceptions.createException(6041);
        // Clamps an update count of -1, reported when there is no count, to 0.
        return Math.max(updateCount, 0);
    }

    @Override
    public boolean execute() throws SQLException
    {
        checkOpen();
        closeResults();
        // Binding comes after closeResults and before executeInternal, so an unset marker fails
        // before anything is sent.
        bindParameters();
        return executeInternal();
    }

    @Override
    public void addBatch() throws SQLException
    {
        checkOpen();
        checkBound(parameters);
        // A copy is stored, so setters called after addBatch change the next set and leave the
        // batched one as it was.
        batchSets.add(parameters.copy());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        // RowSource's own batch state is cleared as well as the parameter sets gathered here.
        super.clearBatch();
        batchSets.clear();
    }

    /**
     * Runs every parameter set of the batch in one request; one count per set.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        closeResults();
        // An empty batch returns an empty count array without calling the statement half.
        if (batchSets.isEmpty())
            return new int[0];
        try
        {
            parameterSets.clear();
            parameterSets.addAll(batchSets);
            implStatement.parameterSets = parameterSets;
            implStatement.executeType = 0;
            // The whole batch runs as one request; getBatchUpdateCounts gives one count per
            // parameter set, in addBatch order.
            implStatement.executeBatch();
            return implStatement.getBatchUpdateCounts();
        }
        finally
        {
            // The batch is emptied even when execution throws, so a failed batch is never resent
            // by a later executeBatch.
            batchSets.clear();
        }
    }

    @Override
    public void clearParameters() throws SQLException
    {
        checkOpen();
        // Clears the input values only; the set keeps its size, so execute then fails with 07002
        // until the markers are set again.
        parameters.clearInputs();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        if (currentResultSet != null)
            return currentResultSet.getMetaData();
        // Before any execution there is no result set, so the statement half is asked for the
        // shape of the result using the parameter sets last bound; before the first execute that
        // list is empty.
        implStatement.parameterSets = parameterSets;
        return new RowReaderMetaData(implStatement.getResultMetadata(null), exceptions);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkOpen();
        // Parameter metadata is built from the current ParameterSet, which includes the values set
        // so far.
        return DriverUtils.creator.createTypeMap(parameters);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        // The holder gets the SQL type even for null, so the server still receives a typed null.
        BaseData data = newValue(sqlType);
        data.setNull(sqlType);
        setParameter(parameterIndex, sqlType, data);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName plays no part; the result is the same as the two-argument form.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        setValue(parameterIndex, Types.BIT, Boolean.valueOf(x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        setValue(parameterIndex, Types.TINYINT, Byte.valueOf(x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        setValue(parameterIndex, Types.SMALLINT, Short.valueOf(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        setValue(parameterIndex, Types.INTEGER, Integer.valueOf(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        setValue(parameterIndex, Types.BIGINT, Long.valueOf(x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        setValue(parameterIndex, Types.REAL, Float.valueOf(x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        setValue(parameterIndex, Types.DOUBLE, Double.valueOf(x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        setValue(parameterIndex, Types.DECIMAL, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        setValue(parameterIndex, Types.VARCHAR, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        setValue(parameterIndex, Types.NVARCHAR, value);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        setValue(parameterIndex, Types.VARBINARY, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        setDate(parameterIndex, x, null);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        setTime(parameterIndex, x, null);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        setTimestamp(parameterIndex, x, null);
    }

    /**
     * With a calendar the value is sent as the date and time it shows in the calendar's zone.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        // Without a calendar the Date itself is stored; with one, its milliseconds are wrapped
        // with the calendar so the holder can apply the calendar's zone.
        setValue(parameterIndex, Types.DATE,
                (x == null || cal == null) ? x : new DateTimeValue(new Timestamp(x.getTime()), cal));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        setValue(parameterIndex, Types.TIME,
                (x == null || cal == null) ? x : new DateTimeValue(new Timestamp(x.getTime()), cal));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        setValue(parameterIndex, Types.TIMESTAMP,
                (x == null || cal == null) ? x : new DateTimeValue(x, cal));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setAsciiStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // The stream is read as bytes and decoded as US-ASCII; -1 for the length, as
        // setAsciiStream(int, InputStream) passes, reads to the end of the stream.
        byte[] bytes = readBytes(x, length);
        setValue(parameterIndex, Types.LONGVARCHAR,
                bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // The bytes are decoded as UTF-16 big-endian, two bytes per character, e.g. 0x00 0x41
        // gives "A".
        byte[] bytes = readBytes(x, length);
        setValue(parameterIndex, Types.LONGNVARCHAR,
                bytes == null ? null : new String(bytes, StandardCharsets.UTF_16BE));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        setValue(parameterIndex, Types.LONGVARBINARY, readBytes(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setValue(parameterIndex, Types.LONGVARCHAR, readChars(reader, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        setValue(parameterIndex, Types.LONGNVARCHAR, readChars(value, length));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setNCharacterStream(parameterIndex, value, -1L);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        // The whole BLOB is copied into memory from position 1, which is where JDBC LOB positions
        // start.
        setValue(parameterIndex, Types.BLOB, x == null ? null : x.getBytes(1, (int) x.length()));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        setValue(parameterIndex, Types.BLOB, readBytes(inputStream, length));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        setBlob(parameterIndex, inputStream, -1L);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        setValue(parameterIndex, Types.CLOB, x == null ? null : x.getSubString(1, (int) x.length()));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setValue(parameterIndex, Types.CLOB, readChars(reader, length));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        setClob(parameterIndex, reader, -1L);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        setValue(parameterIndex, Types.NCLOB,
                value == null ? null : value.getSubString(1, (int) value.length()));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setValue(parameterIndex, Types.NCLOB, readChars(reader, length));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        setNClob(parameterIndex, reader, -1L);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        setValue(parameterIndex, Types.SQLXML, xmlObject == null ? null : xmlObject.getString());
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        setValue(parameterIndex, Types.VARCHAR, x == null ? null : x.toString());
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    /**
     * Without a target type the type follows the class of the value.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        if (x == null)
        {
            // A null without a target type is sent with type Types.NULL.
            setNull(parameterIndex, Types.NULL);
            return;
        }
        // Converted first, so a LocalDate arrives here as java.sql.Date and maps to DATE, and a
        // Character as String maps to VARCHAR.
        x = toDriverValue(x);
        int type;
        // The class decides the SQL type; after conversion, any class not listed below, such as a
        // Map, raises error 6024.
        if (x instanceof String)
            type = Types.VARCHAR;
        else if (x instanceof Integer)
            type = Types.INTEGER;
        else if (x instanceof Long)
            type = Types.BIGINT;
        else if (x instanceof Short)
            type = Types.SMALLINT;
        else if (x instanceof Byte)
            type = Types.TINYINT;
        else if (x instanceof Boolean)
            type = Types.BIT;
        else if (x instanceof BigDecimal)
            type = Types.DECIMAL;
        else if (x instanceof Double)
            type = Types.DOUBLE;
        else if (x instanceof Float)
            type = Types.REAL;
        else if (x instanceof byte[])
            type = Types.VARBINARY;
        else if (x instanceof Date)
            type = Types.DATE;
        else if (x instanceof Time)
            type = Types.TIME;
        else if (x instanceof Timestamp)
            type = Types.TIMESTAMP;
        else
            throw exceptions.createException(6024);
        setValue(parameterIndex, type, x);
    }

    /**
     * The value is sent as targetSqlType; the conversion happens as it is written.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }
        setValue(parameterIndex, targetSqlType, toDriverValue(x));
    }

    /**
     * scaleOrLength is the scale of a DECIMAL or NUMERIC value.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
            throws SQLException
    {
        // Only DECIMAL and NUMERIC take a scale; any other type ignores scaleOrLength, and so does
        // a null value.
        if ((targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC) && x != null)
        {
            BaseData data = newValue(targetSqlType);
            data.setObject(targetSqlType, toDriverValue(x));
            // The holder converts x, e.g. the String "2.345", to a BigDecimal, which is then
            // rescaled.
            BigDecimal value = data.getBigDecimal(exceptions);
            // Rounds half up, so 2.345 with scale 2 becomes 2.35 and 2.344 becomes 2.34.
            x = value.setScale(scaleOrLength, BigDecimal.ROUND_HALF_UP);
        }
        setObject(parameterIndex, x, targetSqlType);
    }

    /**
     * The java.time, BigInteger, Character, java.util.Date and LOB values as the classes the
     * values of the driver convert from.
     */
    private Object toDriverValue(Object x) throws SQLException
    {
        if (x instanceof LocalDate)
            return Date.valueOf((LocalDate) x);
        if (x instanceof LocalTime)
            return Time.valueOf((LocalTime) x);
        if (x instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) x);
        if (x instanceof BigInteger)
            return new BigDecimal((BigInteger) x);
        if (x instanceof Character)
            return x.toString();
        // java.sql.Date, Time and Timestamp all extend java.util.Date, so they are excluded here;
        // only a plain java.util.Date becomes a Timestamp.
        if (x instanceof java.util.Date && !(x instanceof Date) && !(x instanceof Time)
                && !(x instanceof Timestamp))
            return new Timestamp(((java.util.Date) x).getTime());
        // LOBs, streams and readers are read whole, so they reach setValue as byte arrays or
        // strings.
        if (x instanceof Blob)
            return ((Blob) x).getBytes(1, (int) ((Blob) x).length());
        if (x instanceof Clob)
            return ((Clob) x).getSubString(1, (int) ((Clob) x).length());
        if (x instanceof InputStream)
            return readBytes((InputStream) x, -1L);
        if (x instanceof Reader)
            return readChars((Reader) x, -1L);
        return x;
    }

    /**
     * Reads length bytes of a stream, or all of it for -1; a shorter stream is an error.
     */
    private byte[] readBytes(InputStream in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A negative length stands for no limit; Long.MAX_VALUE keeps the loop going until the
            // stream ends.
            long left = (length < 0) ? Long.MAX_VALUE : length;
            while (left > 0)
            {
                // Each read asks for at most 8192 bytes, and never more than remain, so the cast
                // to int is safe; e.g. with length 10000 the first read asks for 8192 and the next
                // for 1808.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0)
                    break;
                out.write(buffer, 0, n);
                left -= n;
            }
            // Only a given length is enforced: a stream that ends early, say at 9000 of 10000
            // bytes, raises 6031; with a length given, bytes beyond it stay unread in the stream.
            if (length >= 0 && left > 0)
                throw exceptions.createException(6031);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }

    private String readChars(Reader in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[8192];
            // Same scheme as readBytes, counted in characters: -1 reads to the end, and a reader
            // shorter than the given length raises 6031.
            long left = (length < 0) ? Long.MAX_VALUE : length;
            while (left > 0)
            {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0)
                    break;
                out.append(buffer, 0, n);
                left -= n;
            }
            if (length >= 0 && left > 0)
                throw exceptions.createException(6031);
            return out.toString();
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }
}
