/*
 * Implements the JDBC ResultSet over a ResultColumnBase source. Movement calls are checked for an
 * open, and where needed scrollable, result and then passed to the source. Getters fetch a
 * BaseData holder for the column through getValue, which records wasNull, then ask that holder for
 * the Java type wanted, giving 0, false or null on SQL NULL. Label forms resolve the label with
 * findColumn and call the index form. Updaters build a holder through the connection's
 * implConnection and cache it in the source until insertRow or updateRow sends it. The onInsertRow
 * flag decides which of those two calls is allowed.
 */
package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC ResultSet of the driver (the class creator's createRowReader): the rows of one
 * result of its statement, read through a ResultColumnBase. Values come from the source as
 * BaseData holders, which do the conversions of the getters.
 */
public class RowReader implements ResultSet
{
    private static String footprint = "$Revision: #1 $";

    /** the statement that made this result set; null for rows the driver built */
    protected RowSource statement;

    protected ResultSetConfig config;

    /** where the rows come from */
    protected ResultColumnBase source;

    /** the columns of the rows */
    protected ColumnDescriptors columns;

    /**
     * Taken from the statement, or from the source's own connection when there is no statement.
     * Stream and lob getters pass it to the holders, and update uses its implConnection to build
     * new holders.
     */
    protected BaseConnection connection;

    /**
     * Makes every SQLException this class throws. It is taken from the statement when there is
     * one, otherwise from the source, so it is set on both constructor paths.
     */
    protected ExceptionGenerator exceptions;

    /**
     * Set once, by closeInternal. After that every method that calls checkOpen fails, while
     * isClosed and a repeated close still return quietly.
     */
    protected boolean closed;

    /** true when the last value read was SQL NULL */
    protected boolean wasNull;

    /** true while the cursor is on the insert row */
    protected boolean onInsertRow;

    /**
     * Only stored and reported back by getFetchDirection; no shown code passes it to the source.
     */
    protected int fetchDirection = FETCH_FORWARD;

    public RowReader(RowSource statement, ResultSetConfig config, ResultColumnBase source)
        throws SQLException
    {
        // The statement may be null, for rows the driver built itself; every later use of it is
        // guarded by a null test.
        this.statement = statement;
        this.config = config;
        this.source = source;
        if (statement != null)
        {
            this.connection = statement.connection;
            this.exceptions = statement.exceptions;
            EscapeNodeRef impl = statement.implStatement;
            // Column descriptions come from the statement only when it has statement info.
            // Otherwise columns stays null until setColumns is called, and getColumnCount,
            // columnType, findColumn and getMetaData take their fallback or failing paths.
            if (impl.getStatementInfo() != null)
                this.columns = impl.getResultMetadata(null);
        }
        else
        {
            // Without a statement, the source is the only place to find the connection and
            // exception generator, so source must not be null on this path.
            this.connection = source.connection.connection;
            this.exceptions = source.exceptions;
        }
    }

    /**
     * Sets the columns of rows whose description does not come from the statement's result
     * (generated keys, catalog rows).
     */
    public void setColumns(ColumnDescriptors columns)
    {
        // Replaces any description taken from the statement, and so changes the column count, the
        // declared types used by the getters, and label lookup.
        this.columns = columns;
    }

    protected void checkOpen() throws SQLException
    {
        // Every checked method fails the same way once closed, before it touches the source.
        if (closed)
            throw exceptions.createException(6009);
    }

    protected int getColumnCount()
    {
        // Prefers the count from the column description, which is called with 1 as given. It falls
        // back to the source's own count when no description is set.
        if (columns != null)
            return columns.getColumnCount(1);
        return source.getColumnCount();
    }

    protected void checkColumn(int column) throws SQLException
    {
        checkOpen();
        int count = getColumnCount();
        // A negative count is treated as unknown, so only the lower bound is checked then. With a
        // count of 3, columns 0 and 4 fail and 1 to 3 pass; with a count of -1, only column 0 and
        // below fail.
        if (column < 1 || (count >= 0 && column > count))
            throw exceptions.createException(6046, new String[] {Integer.toString(column)});
    }

    protected void checkScrollable() throws SQLException
    {
        checkOpen();
        // getType reports every cursor type other than the two scroll types as forward-only, so an
        // unknown source type is refused here too.
        if (getType() == TYPE_FORWARD_ONLY)
            throw exceptions.createException(6043);
    }

    protected void checkUpdatable() throws SQLException
    {
        checkOpen();
        // getConcurrency reports anything other than CONCUR_UPDATABLE as read-only, so only a
        // source that says updatable passes.
        if (getConcurrency() == CONCUR_READ_ONLY)
            throw exceptions.createException(6044);
    }

    /**
     * The value of a column of the current row.
     *
     * @param type the java.sql.Types type the getter wants
     */
    protected BaseData getValue(int column, int type) throws SQLException
    {
        checkColumn(column);
        // On the insert row there is no current source row to check, so the position test is
        // skipped there. Elsewhere, reading before the first row or after the last row fails
        // before the source is asked for a value.
        if (!onInsertRow && !source.hasCurrentRow())
            throw exceptions.createException(6042, "HY109");
        // The type is the form the getter wants, so the source can choose or prepare a holder
        // suited to it.
        BaseData value = source.getColumnValue(column, type);
        // A missing holder also counts as SQL NULL. Each getter therefore tests wasNull before
        // using the holder, and never calls a method on a null holder.
        wasNull = (value == null || value.isNull());
        return value;
    }

    protected int columnType(int column)
    {
        // Gives -1 when no column description is set. The date and time getters then pass -1 as
        // the declared type, and getObject asks the source for type -1.
        if (columns == null)
            return -1;
        return columns.getColumn(column).getJdbcType();
    }

    /**
     * Closes the rows without telling the statement.
     */
    protected void closeInternal() throws SQLException
    {
        // A repeat call returns at once, so the source is closed at most once whichever of close
        // or closeInternal runs first.
        if (closed)
            return;
        closed = true;
        source.close();
    }

    /*
     * Movement
     */

    @Override
    public boolean next() throws SQLException
    {
        checkOpen();
        // Any move off the insert row is done by next; the flag is cleared before the source
        // moves, even if the move then fails.
        onInsertRow = false;
        // Needs no scroll check, because moving forward is allowed for every cursor type.
        return source.next();
    }

    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        closeInternal();
        // Only the first close reaches the statement, because the closed test above returns early
        // after that. Rows the driver built have no statement to tell.
        if (statement != null)
            statement.resultSetClosed(this);
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Not checked with checkOpen, so it can be asked after close.
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkOpen();
        // Reports what the most recent getValue call saw. A getter that fails before reaching
        // getValue leaves the earlier answer in place.
        return wasNull;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        // Position queries need only an open result, so they work on forward-only results too.
        return source.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        return source.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return source.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        checkOpen();
        return source.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        // Absolute moves need a scroll cursor type, so a forward-only result fails before the
        // source is touched.
        checkScrollable();
        source.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException
    {
        checkScrollable();
        source.afterLast();
    }

    @Override
    public boolean first() throws SQLException
    {
        checkScrollable();
        return source.first();
    }

    @Override
    public boolean last() throws SQLException
    {
        checkScrollable();
        return source.last();
    }

    @Override
    public int getRow() throws SQLException
    {
        checkOpen();
        // Needs only an open result, not a scroll cursor; the row number comes from the source.
        return source.getRow();
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        checkScrollable();
        // JDBC gives negative rows the meaning of counting from the end; the value goes to the
        // source as given and is not checked here.
        return source.absolute(row);
    }

    @Override
    public boolean relative(int rows) throws SQLException
    {
        checkScrollable();
        // Zero and negative offsets are passed on as given; only the scroll check is done here.
        return source.relative(rows);
    }

    @Override
    public boolean previous() throws SQLException
    {
        checkScrollable();
        // Moving back needs a scroll cursor, unlike next.
        return source.previous();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        // A forward-only result accepts only FETCH_FORWARD. A scrollable result stores the given
        // value as it is, without comparing it with the known directions.
        if (direction != FETCH_FORWARD && getType() == TYPE_FORWARD_ONLY)
            throw exceptions.createException(6043);
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        // Zero is accepted and only negative sizes fail. The size is handed to the source, not to
        // the statement.
        if (rows < 0)
            throw exceptions.createException(6069, new String[] {"fetchSize"});
        source.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkOpen();
        // Reports the statement's fetch size, not a value given to setFetchSize; rows built by the
        // driver report 0.
        return statement != null ? statement.implStatement.getFetchSize() : 0;
    }

    @Override
    public int getType() throws SQLException
    {
        checkOpen();
        // The source's cursor type is asked each time, so the answer follows any change in the
        // source.
        int type = source.getCursorType();
        if (type == TYPE_SCROLL_INSENSITIVE || type == TYPE_SCROLL_SENSITIVE)
            return type;
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkOpen();
        int concurrency = source.getCursorConcurrency();
        return concurrency == CONCUR_UPDATABLE ? CONCUR_UPDATABLE : CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkOpen();
        // Rows built by the driver have no statement and always report HOLD_CURSORS_OVER_COMMIT.
        return statement != null ? statement.resultSetHoldability : HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkOpen();
        return statement;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        // Warnings are never kept, so this always returns null on an open result, and
        // clearWarnings only checks that the result is open.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
    }

    @Override
    public String getCursorName() throws SQLException
    {
        // Fails on every call, without checking whether the result is open first.
        throw exceptions.createException(6003);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // Metadata needs a column description; rows whose columns came neither from the statement
        // nor from setColumns have none to give.
        if (columns == null)
            throw exceptions.createException(6003);
        return new RowReaderMetaData(columns, exceptions);
    }

    @Override
    public int findColumn(String label) throws SQLException
    {
        checkOpen();
        // A null label and a missing description both give 0, the same as an unknown label, so all
        // three fail alike. String.valueOf turns a null label into the text null for the message.
        int column = (label == null || columns == null) ? 0 : columns.findColumn(label);
        if (column == 0)
            throw exceptions.createException(6045, new String[] {String.valueOf(label)});
        return column;
    }

    /*
     * Getters by index
     */

    @Override
    public String getString(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.VARCHAR);
        // Tests wasNull, which getValue has just set, rather than the holder, because the holder
        // itself may be null.
        return wasNull ? null : value.getString(-1, exceptions);
    }

    @Override
    public boolean getBoolean(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.BIT);
        // SQL NULL reads as false, and the && stops before the holder is used.
        return !wasNull && value.getBoolean(exceptions);
    }

    @Override
    public byte getByte(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.TINYINT);
        // The numeric getters return 0 for SQL NULL, as JDBC requires; callers must ask wasNull to
        // tell a NULL apart from a real 0.
        return wasNull ? 0 : value.getByte(exceptions);
    }

    @Override
    public short getShort(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.SMALLINT);
        return wasNull ? 0 : value.getShort(exceptions);
    }

    @Override
    public int getInt(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.INTEGER);
        return wasNull ? 0 : value.getInt(exceptions);
    }

    @Override
    public long getLong(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.BIGINT);
        return wasNull ? 0 : value.getLong(exceptions);
    }

    @Override
    public float getFloat(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.REAL);
        return wasNull ? 0 : value.getFloat(exceptions);
    }

    @Override
    public double getDouble(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.DOUBLE);
        return wasNull ? 0 : value.getDouble(exceptions);
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.DECIMAL);
        // Objects, unlike primitives, come back as null for SQL NULL.
        return wasNull ? null : value.getBigDecimal(exceptions);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(column);
        // Rounds half up to the given scale. For example 2.345 with scale 2 gives 2.35, 2.344
        // gives 2.34, and 2.3 with scale 3 is padded to 2.300.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.VARBINARY);
        return wasNull ? null : value.getBytes(-1, exceptions);
    }

    @Override
    public Date getDate(int column) throws SQLException
    {
        // Same as the Calendar form called with a null Calendar; the holder decides what a null
        // Calendar means.
        return getDate(column, (Calendar) null);
    }

    @Override
    public Date getDate(int column, Calendar cal) throws SQLException
    {
        BaseData value = getValue(column, Types.DATE);
        // The holder gets the column's declared JDBC type along with the Calendar, and -1 when
        // there is no description.
        return wasNull ? null : value.getDate(columnType(column), cal, exceptions);
    }

    @Override
    public Time getTime(int column) throws SQLException
    {
        return getTime(column, (Calendar) null);
    }

    @Override
    public Time getTime(int column, Calendar cal) throws SQLException
    {
        BaseData value = getValue(column, Types.TIME);
        return wasNull ? null : value.getTime(columnType(column), cal, exceptions);
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.TIMESTAMP);
        // Unlike the Calendar form, this asks the holder for a Timestamp directly, without the
        // declared type or a DateTimeValue.
        return wasNull ? null : value.getTimestamp(exceptions);
    }

    @Override
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException
    {
        BaseData value = getValue(column, Types.TIMESTAMP);
        if (wasNull)
            return null;
        // With a Calendar the value goes through a DateTimeValue; if the holder gives no
        // DateTimeValue, the result is null even though wasNull is false.
        DateTimeValue dtv = value.getDateTime(columnType(column), cal, exceptions);
        return dtv == null ? null : dtv.toTimestamp();
    }

    @Override
    public InputStream getAsciiStream(int column) throws SQLException
    {
        String s = getString(column);
        // Builds the stream from the string value encoded as US-ASCII, so each character outside
        // ASCII becomes the byte 63, the '?' replacement. For example the text "é1" gives the
        // bytes 63 and 49.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException
    {
        // Fails on every call, for any column, without reading the value.
        throw exceptions.createException(6003);
    }

    @Override
    public InputStream getBinaryStream(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.LONGVARBINARY);
        // The connection goes with the request so the holder can make a stream tied to it.
        return wasNull ? null : value.getBinaryStream(-1, connection, exceptions);
    }

    @Override
    public Reader getCharacterStream(int column) throws SQLException
    {
        BaseData value = getValue(column, Types.LONGVARCHAR);
        return wasNull ? null : value.getCharacterStream(-1, connection, exceptions);
    }

    @Override
    public Object getObject(int column) throws SQLException
    {
        // xml columns come as SQLXML when XMLDescribeType describes them so
        if (columnType(column) == Types.SQLXML)
            return getSQLXML(column);
        // Other columns are asked for with their own declared type, so the holder gives its
        // natural Java object rather than one shaped for a particular getter.
        BaseData value = getValue(column, columnType(column));
        return wasNull ? null : value.getObject();
    }

    @Override
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException
    {
        // The type map is not used; the result is the same as the one-argument form.
        return getObject(column);
    }

    @Override
    public <T> T getObject(int column, Class<T> type) throws SQLException
    {
        // A null class fails before any value is read, so wasNull keeps its earlier state.
        if (type == null)
            throw exceptions.createException(6069, new String[] {"type"});
        Object result;
        // Each known class goes to its matching getter. Primitives come back boxed, so a NULL
        // integer is first 0 here and is turned into null by the wasNull test below.
        if (type == String.class)
            result = getString(column);
        else if (type == Integer.class)
            result = getInt(column);
        else if (type == Long.class)
            result = getLong(column);
        else if (type == Short.class)
            result = getShort(column);
        else if (type == Byte.class)
            result = getByte(column);
        else if (type == Boolean.class)
            result = getBoolean(column);
        else if (type == Double.class)
            result = getDouble(column);
        else if (type == Float.class)
            result = getFloat(column);
        else if (type == BigDecimal.class)
            result = getBigDecimal(column);
        else if (type == byte[].class)
            result = getBytes(column);
        else if (type == Date.class)
            result = getDate(column);
        else if (type == Time.class)
            result = getTime(column);
        else if (type == Timestamp.class)
            result = getTimestamp(column);
        else if (type == java.time.LocalDate.class)
        {
            Date d = getDate(column);
            // The java.time forms convert the JDBC date, time or timestamp, and keep null as null.
            result = d == null ? null : d.toLocalDate();
        }
        else if (type == java.time.LocalTime.class)
        {
            Time t = getTime(column);
            result = t == null ? null : t.toLocalTime();
        }
        else if (type == java.time.LocalDateTime.class)
        {
            Timestamp ts = getTimestamp(column);
            result = ts == null ? null : ts.toLocalDateTime();
        }
        else if (type == Blob.class)
            result = getBlob(column);
        else if (type == Clob.class || type == NClob.class)
            result = getClob(column);
        else
        {
            // For other classes the natural object must already be of the class asked for; no
            // conversion is tried, and a mismatch fails.
            result = getObject(column);
            if (result != null && !type.isInstance(result))
                throw exceptions.createException(6024);
        }
        // Tested after the getter, so SQL NULL gives null for every class. For example a NULL
        // INTEGER asked as Integer.class gives getInt 0 with wasNull true, and null is returned.
        if (wasNull)
            return null;
        return type.cast(result);
    }

    @Override
    public Ref getRef(int column) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public Blob getBlob(int column) throws SQLException
    {
        // If the holder already holds a Blob, that object is returned as it is. Otherwise a
        // TempBufferBlob is built on the holder's binary stream and wrapped with the connection.
        BaseData value = getValue(column, Types.BLOB);
        if (wasNull)
            return null;
        Object o = value.getObject();
        if (o instanceof Blob)
            return (Blob) o;
        InputStream in = value.getBinaryStream(-1, connection, exceptions);
        return new ManagedBlob(new TempBufferBlob(exceptions, in), connection, exceptions);
    }

    @Override
    public Clob getClob(int column) throws SQLException
    {
        // Clob and NClob share one path; the NClob result is returned in its Clob form.
        return getNClob(column);
    }

    @Override
    public Array getArray(int column) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public URL getURL(int column) throws SQLException
    {
        String s = getString(column);
        if (s == null)
            return null;
        try
        {
            // Parses the string value. SQL NULL gives null, and text that is not a valid URL fails
            // with the same generator code that getObject(Class) uses for a class mismatch.
            return new URL(s);
        }
        catch (MalformedURLException e)
        {
            throw exceptions.createException(6024);
        }
    }

    @Override
    public RowId getRowId(int column) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public NClob getNClob(int column) throws SQLException
    {
        // The value is asked for as Types.CLOB. A holder that already has an NClob returns it as
        // is; otherwise a TempBufferClob is built on the holder's character stream.
        BaseData value = getValue(column, Types.CLOB);
        if (wasNull)
            return null;
        Object o = value.getObject();
        if (o instanceof NClob)
            return (NClob) o;
        Reader in = value.getCharacterStream(-1, connection, exceptions);
        return new ClobImpl(new TempBufferClob(exceptions, in), connection, exceptions);
    }

    @Override
    public SQLXML getSQLXML(int column) throws SQLException
    {
        // Built on the column's NClob, so XML is read as character data, and SQL NULL gives null.
        NClob clob = getNClob(column);
        return clob == null ? null : new SQLXMLImpl(clob, exceptions);
    }

    @Override
    public String getNString(int column) throws SQLException
    {
        // The N forms read exactly as the plain forms do.
        return getString(column);
    }

    @Override
    public Reader getNCharacterStream(int column) throws SQLException
    {
        return getCharacterStream(column);
    }

    /*
     * Getters by label
     */

    @Override
    public String getString(String label) throws SQLException
    {
        // Every label form resolves the label first, so an unknown label fails before the current
        // row is checked.
        return getString(findColumn(label));
    }

    @Override
    public boolean getBoolean(String label) throws SQLException
    {
        return getBoolean(findColumn(label));
    }

    @Override
    public byte getByte(String label) throws SQLException
    {
        return getByte(findColumn(label));
    }

    @Override
    public short getShort(String label) throws SQLException
    {
        return getShort(findColumn(label));
    }

    @Override
    public int getInt(String label) throws SQLException
    {
        return getInt(findColumn(label));
    }

    @Override
    public long getLong(String label) throws SQLException
    {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(String label) throws SQLException
    {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(String label) throws SQLException
    {
        return getDouble(findColumn(label));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(label), scale);
    }

    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException
    {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public byte[] getBytes(String label) throws SQLException
    {
        return getBytes(findColumn(label));
    }

    @Override
    public Date getDate(String label) throws SQLException
    {
        return getDate(findColumn(label));
    }

    @Override
    public Date getDate(String label, Calendar cal) throws SQLException
    {
        return getDate(findColumn(label), cal);
    }

    @Override
    public Time getTime(String label) throws SQLException
    {
        return getTime(findColumn(label));
    }

    @Override
    public Time getTime(String label, Calendar cal) throws SQLException
    {
        return getTime(findColumn(label), cal);
    }

    @Override
    public Timestamp getTimestamp(String label) throws SQLException
    {
        return getTimestamp(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(label), cal);
    }

    @Override
    public InputStream getAsciiStream(String label) throws SQLException
    {
        return getAsciiStream(findColumn(label));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException
    {
        // Resolves the label, then fails just as the index form does for every column.
        return getUnicodeStream(findColumn(label));
    }

    @Override
    public InputStream getBinaryStream(String label) throws SQLException
    {
        return getBinaryStream(findColumn(label));
    }

    @Override
    public Reader getCharacterStream(String label) throws SQLException
    {
        return getCharacterStream(findColumn(label));
    }

    @Override
    public Object getObject(String label) throws SQLException
    {
        return getObject(findColumn(label));
    }

    @Override
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(label), map);
    }

    @Override
    public <T> T getObject(String label, Class<T> type) throws SQLException
    {
        return getObject(findColumn(label), type);
    }

    @Override
    public Ref getRef(String label) throws SQLException
    {
        return getRef(findColumn(label));
    }

    @Override
    public Blob getBlob(String label) throws SQLException
    {
        return getBlob(findColumn(label));
    }

    @Override
    public Clob getClob(String label) throws SQLException
    {
        return getClob(findColumn(label));
    }

    @Override
    public Array getArray(String label) throws SQLException
    {
        return getArray(findColumn(label));
    }

    @Override
    public URL getURL(String label) throws SQLException
    {
        return getURL(findColumn(label));
    }

    @Override
    public RowId getRowId(String label) throws SQLException
    {
        return getRowId(findColumn(label));
    }

    @Override
    public NClob getNClob(String label) throws SQLException
    {
        return getNClob(findColumn(label));
    }

    @Override
    public SQLXML getSQLXML(String label) throws SQLException
    {
        return getSQLXML(findColumn(label));
    }

    @Override
    public String getNString(String label) throws SQLException
    {
        return getNString(findColumn(label));
    }

    @Override
    public Reader getNCharacterStream(String label) throws SQLException
    {
        return getNCharacterStream(findColumn(label));
    }

    /*
     * Changes. Only rows of an updatable server cursor take them: each new value is kept by the
     * source until updateRow or insertRow sends the row.
     */

    @Override
    public boolean rowUpdated() throws SQLException
    {
        checkOpen();
        // The answer comes from the source; only the open check is done here.
        return source.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        checkOpen();
        return source.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        checkOpen();
        return source.rowDeleted();
    }

    /**
     * Keeps the new value of a column; the value holder is made for the column's type.
     */
    protected void update(int column, Object x) throws SQLException
    {
        // Updatability is checked before the column, so a read-only result fails the same way for
        // any column index.
        checkUpdatable();
        checkColumn(column);
        int type = columnType(column);
        // The holder is built from the column's declared type and description, not from the class
        // of x. Because columns.getColumn is called here, updates need a column description.
        BaseData value = connection.implConnection.createValue(type, columns.getColumn(column), x);
        // The holder is only cached under the column index; the row is not sent until updateRow or
        // insertRow.
        source.cacheColumnValue(column, value);
    }

    @Override
    public void updateNull(int column) throws SQLException
    {
        update(column, null);
    }

    @Override
    public void updateBoolean(int column, boolean x) throws SQLException
    {
        // Primitives are boxed so that one update path takes every type.
        update(column, Boolean.valueOf(x));
    }

    @Override
    public void updateByte(int column, byte x) throws SQLException
    {
        update(column, Byte.valueOf(x));
    }

    @Override
    public void updateShort(int column, short x) throws SQLException
    {
        update(column, Short.valueOf(x));
    }

    @Override
    public void updateInt(int column, int x) throws SQLException
    {
        update(column, Integer.valueOf(x));
    }

    @Override
    public void updateLong(int column, long x) throws SQLException
    {
        update(column, Long.valueOf(x));
    }

    @Override
    public void updateFloat(int column, float x) throws SQLException
    {
        update(column, Float.valueOf(x));
    }

    @Override
    public void updateDouble(int column, double x) throws SQLException
    {
        update(column, Double.valueOf(x));
    }

    @Override
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateString(int column, String x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateBytes(int column, byte[] x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateDate(int column, Date x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateTime(int column, Time x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateTimestamp(int column, Timestamp x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException
    {
        // The int-length forms widen the length to long and reuse the long forms, so both kinds of
        // length follow the same reading rules.
        updateAsciiStream(column, x, (long) length);
    }

    @Override
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(column, x, (long) length);
    }

    @Override
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException
    {
        updateCharacterStream(column, x, (long) length);
    }

    @Override
    public void updateObject(int column, Object x, int scaleOrLength) throws SQLException
    {
        // scaleOrLength is not used; the object goes to update as it is given.
        update(column, x);
    }

    @Override
    public void updateObject(int column, Object x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateRef(int column, Ref x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void updateBlob(int column, Blob x) throws SQLException
    {
        // Copies the whole Blob into a byte array, starting at position 1 because Blob positions
        // count from 1. A 10-byte Blob gives getBytes(1, 10), and a null Blob stores a null value.
        update(column, x == null ? null : x.getBytes(1, (int) x.length()));
    }

    @Override
    public void updateClob(int column, Clob x) throws SQLException
    {
        // Copies the whole Clob as a String from position 1; a null Clob stores a null value.
        update(column, x == null ? null : x.getSubString(1, (int) x.length()));
    }

    @Override
    public void updateArray(int column, Array x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void updateRowId(int column, RowId x) throws SQLException
    {
        throw exceptions.createException(6003);
    }

    @Override
    public void updateNString(int column, String x) throws SQLException
    {
        update(column, x);
    }

    @Override
    public void updateNClob(int column, NClob x) throws SQLException
    {
        // An NClob is a Clob, so it is copied the same way, as a String.
        updateClob(column, x);
    }

    @Override
    public void updateSQLXML(int column, SQLXML x) throws SQLException
    {
        // Fails on every call without checking the column or whether the result is updatable.
        throw exceptions.createException(6003);
    }

    @Override
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException
    {
        updateCharacterStream(column, x, length);
    }

    @Override
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException
    {
        byte[] bytes = readAll(x, length);
        // The bytes are decoded as US-ASCII, so the stored value is text. Each byte above 127
        // becomes the replacement character U+FFFD.
        update(column, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.US_ASCII));
    }

    @Override
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException
    {
        // Binary streams are stored as a byte array read in full before the holder is made.
        update(column, readAll(x, length));
    }

    @Override
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException
    {
        // Character streams are stored as a String read in full before the holder is made.
        update(column, readAll(x, length));
    }

    @Override
    public void updateBlob(int column, InputStream x, long length) throws SQLException
    {
        // Lob streams take the plain stream paths, so they are stored as bytes or text, not as lob
        // objects.
        updateBinaryStream(column, x, length);
    }

    @Override
    public void updateClob(int column, Reader x, long length) throws SQLException
    {
        updateCharacterStream(column, x, length);
    }

    @Override
    public void updateNClob(int column, Reader x, long length) throws SQLException
    {
        updateCharacterStream(column, x, length);
    }

    @Override
    public void updateNCharacterStream(int column, Reader x) throws SQLException
    {
        // The forms without a length pass -1, which readAll takes to mean reading to the end.
        updateCharacterStream(column, x, -1L);
    }

    @Override
    public void updateAsciiStream(int column, InputStream x) throws SQLException
    {
        updateAsciiStream(column, x, -1L);
    }

    @Override
    public void updateBinaryStream(int column, InputStream x) throws SQLException
    {
        updateBinaryStream(column, x, -1L);
    }

    @Override
    public void updateCharacterStream(int column, Reader x) throws SQLException
    {
        updateCharacterStream(column, x, -1L);
    }

    @Override
    public void updateBlob(int column, InputStream x) throws SQLException
    {
        updateBinaryStream(column, x, -1L);
    }

    @Override
    public void updateClob(int column, Reader x) throws SQLException
    {
        updateCharacterStream(column, x, -1L);
    }

    @Override
    public void updateNClob(int column, Reader x) throws SQLException
    {
        updateCharacterStream(column, x, -1L);
    }

    /**
     * Reads a stream to its end, or to length bytes when length is not -1.
     */
    private byte[] readAll(InputStream in, long length) throws SQLException
    {
        // A null stream gives null, which update then passes on as a null value.
        if (in == null)
            return null;
        try
        {
            // readNBytes stops early at end of stream, so a short stream gives fewer bytes than
            // length, and that case is caught below.
            byte[] bytes = (length < 0) ? in.readAllBytes() : in.readNBytes((int) length);
            // For example, a length of 10 on an 8-byte stream gives 8 bytes and fails. Bytes past
            // length are left unread in the stream.
            if (length >= 0 && bytes.length != length)
                throw exceptions.createException(6031);
            return bytes;
        }
        catch (IOException e)
        {
            // I/O failures are turned into SQLExceptions by the generator.
            throw exceptions.translateException(e);
        }
    }

    private String readAll(Reader in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            // The length test comes first, so no read is made once length characters are held.
            // Each read asks for at most 4096 characters and never more than what remains: a
            // length of 5000 reads 4096, then asks for 904.
            while ((length < 0 || sb.length() < length)
                    && (n = in.read(buffer, 0, length < 0 ? buffer.length
                            : (int) Math.min(buffer.length, length - sb.length()))) != -1)
                sb.append(buffer, 0, n);
            // A reader that ends before length characters have been read fails, just as with byte
            // streams.
            if (length >= 0 && sb.length() != length)
                throw exceptions.createException(6031);
            return sb.toString();
        }
        catch (IOException e)
        {
            throw exceptions.translateException(e);
        }
    }

    @Override
    public void insertRow() throws SQLException
    {
        checkUpdatable();
        // insertRow is allowed only on the insert row, and updateRow and deleteRow only away from
        // it.
        if (!onInsertRow)
            throw exceptions.createException(6042, "HY109");
        source.insertRow();
        // The cache is cleared after the source inserts, so the next row on the insert row starts
        // with no values. The cursor stays on the insert row.
        source.clearColumnCache();
    }

    @Override
    public void updateRow() throws SQLException
    {
        checkUpdatable();
        if (onInsertRow)
            throw exceptions.createException(6042, "HY109");
        source.updateRow();
        // The sent values are dropped from the cache once the source has updated the row.
        source.clearColumnCache();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        checkUpdatable();
        if (onInsertRow)
            throw exceptions.createException(6042, "HY109");
        // Unlike insertRow and updateRow, no cache clearing is done here.
        source.deleteRow();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        // Needs a scroll cursor, not updatability.
        checkScrollable();
        // Values not yet sent are dropped before the source reads the row again, so they are lost.
        source.clearColumnCache();
        source.refreshRow();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        checkUpdatable();
        // Only the cached values are dropped; the row at the source is not changed.
        source.clearColumnCache();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        checkUpdatable();
        // The source's cache is locked before the flag is set, so the values given next belong to
        // the insert row.
        source.lockColumnCache();
        onInsertRow = true;
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        checkUpdatable();
        // Values given on the insert row are dropped on the way back to the current row, and this
        // is refused for a read-only result.
        source.clearColumnCache();
        onInsertRow = false;
    }

    /*
     * Updaters by label
     */

    @Override
    public void updateNull(String label) throws SQLException
    {
        // Each label form of the updaters resolves the label with findColumn and then runs the
        // matching index form.
        updateNull(findColumn(label));
    }

    @Override
    public void updateBoolean(String label, boolean x) throws SQLException
    {
        updateBoolean(findColumn(label), x);
    }

    @Override
    public void updateByte(String label, byte x) throws SQLException
    {
        updateByte(findColumn(label), x);
    }

    @Override
    public void updateShort(String label, short x) throws SQLException
    {
        updateShort(findColumn(label), x);
    }

    @Override
    public void updateInt(String label, int x) throws SQLException
    {
        updateInt(findColumn(label), x);
    }

    @Override
    public void updateLong(String label, long x) throws SQLException
    {
        updateLong(findColumn(label), x);
    }

    @Override
    public void updateFloat(String label, float x) throws SQLException
    {
        updateFloat(findColumn(label), x);
    }

    @Override
    public void updateDouble(String label, double x) throws SQLException
    {
        updateDouble(findColumn(label), x);
    }

    @Override
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(label), x);
    }

    @Override
    public void updateString(String label, String x) throws SQLException
    {
        updateString(findColumn(label), x);
    }

    @Override
    public void updateBytes(String label, byte[] x) throws SQLException
    {
        updateBytes(findColumn(label), x);
    }

    @Override
    public void updateDate(String label, Date x) throws SQLException
    {
        updateDate(findColumn(label), x);
    }

    @Override
    public void updateTime(String label, Time x) throws SQLException
    {
        updateTime(findColumn(label), x);
    }

    @Override
    public void updateTimestamp(String label, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(label), x);
    }

    @Override
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(label), x, length);
    }

    @Override
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(label), x, length);
    }

    @Override
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(label), x, length);
    }

    @Override
    public void updateObject(String label, Object x, int scaleOrLength) throws SQLException
    {
        updateObject(findColumn(label), x, scaleOrLength);
    }

    @Override
    public void updateObject(String label, Object x) throws SQLException
    {
        updateObject(findColumn(label), x);
    }

    @Override
    public void updateRef(String label, Ref x) throws SQLException
    {
        updateRef(findColumn(label), x);
    }

    @Override
    public void updateBlob(String label, Blob x) throws SQLException
    {
        updateBlob(findColumn(label), x);
    }

    @Override
    public void updateClob(String label, Clob x) throws SQLException
    {
        updateClob(findColumn(label), x);
    }

    @Override
    public void updateArray(String label, Array x) throws SQLException
    {
        updateArray(findColumn(label), x);
    }

    @Override
    public void updateRowId(String label, RowId x) throws SQLException
    {
        updateRowId(findColumn(label), x);
    }

    @Override
    public void updateNString(String label, String x) throws SQLException
    {
        updateNString(findColumn(label), x);
    }

    @Override
    public void updateNClob(String label, NClob x) throws SQLException
    {
        updateNClob(findColumn(label), x);
    }

    @Override
    public void updateSQLXML(String label, SQLXML x) throws SQLException
    {
        updateSQLXML(findColumn(label), x);
    }

    @Override
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException
    {
        updateNCharacterStream(findColumn(label), x, length);
    }

    @Override
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException
    {
        updateAsciiStream(findColumn(label), x, length);
    }

    @Override
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException
    {
        updateBinaryStream(findColumn(label), x, length);
    }

    @Override
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException
    {
        updateCharacterStream(findColumn(label), x, length);
    }

    @Override
    public void updateBlob(String label, InputStream x, long length) throws SQLException
    {
        updateBlob(findColumn(label), x, length);
    }

    @Override
    public void updateClob(String label, Reader x, long length) throws SQLException
    {
        updateClob(findColumn(label), x, length);
    }

    @Override
    public void updateNClob(String label, Reader x, long length) throws SQLException
    {
        updateNClob(findColumn(label), x, length);
    }

    @Override
    public void updateNCharacterStream(String label, Reader x) throws SQLException
    {
        updateNCharacterStream(findColumn(label), x);
    }

    @Override
    public void updateAsciiStream(String label, InputStream x) throws SQLException
    {
        updateAsciiStream(findColumn(label), x);
    }

    @Override
    public void updateBinaryStream(String label, InputStream x) throws SQLException
    {
        updateBinaryStream(findColumn(label), x);
    }

    @Override
    public void updateCharacterStream(String label, Reader x) throws SQLException
    {
        updateCharacterStream(findColumn(label), x);
    }

    @Override
    public void updateBlob(String label, InputStream x) throws SQLException
    {
        updateBlob(findColumn(label), x);
    }

    @Override
    public void updateClob(String label, Reader x) throws SQLException
    {
        updateClob(findColumn(label), x);
    }

    @Override
    public void updateNClob(String label, Reader x) throws SQLException
    {
        updateNClob(findColumn(label), x);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Only this object itself can be unwrapped; no inner object is checked.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        // Any other interface fails with the same code used for the features this class does not
        // support.
        throw exceptions.createException(6003);
    }
}
