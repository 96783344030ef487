package adobe.jdbcx.sqlserverbase;

import adobe.jdbc.sqlserverbase.TypeCasts;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * A CallableStatement object is used for executing a call to a database stored procedure.
 * CallableStatement inherits PreparedStatement's ability to deal with IN parameters,
 * CallableStatement adds the ability to deal with OUT parameters.
 * CallableStatement can be used to pass parameters into, and retrieve different types
 * of results from stored procedures.
 * This wrapper delegates every call to the underlying CallableStatement.
 */
public class CallableStatementWrapper extends JdbcWrapperBase implements CallableStatement {
    private static String footprint = "$Revision: #4 $";

    /**
     * This is null before bind() and after release(). The methods below detect that state only
     * through the NullPointerException raised by dereferencing it.
     */
    protected CallableStatement statement;

    /**
     * Drops the reference to the underlying statement.
     */
    @Override
    public void release() {
        // Clearing the field is what marks the wrapper closed. After this, every delegating method
        // dereferences a null statement, and its NullPointerException handler turns that into
        // closedException().
        statement = null;
        // The base class releases its own part only after this class has dropped its typed
        // reference to the statement.
        super.release();
    }

    /**
     * Leaves statement null, so until bind() is called every delegating method reports the wrapper
     * as closed.
     */
    CallableStatementWrapper() {}

    /**
     * This constructor creates the CallableStatementWrapper using underlying CallableStatement object.
     *
     * @param pooledConnection pooled connection object.
     * @param statement underlying statement object.
     */
    public CallableStatementWrapper( PooledConnectionWrapper pooledConnection, CallableStatement statement ) {
        // Construction goes through bind(), so a new wrapper and one rebound later by bind() end
        // up in the same state.
        bind( pooledConnection, statement );
    }

    /**
     * This method binds the CallableStatementWrapper to underlying CallableStatement object.
     *
     * @param pooledConnection pooled connection object.
     * @param statement underlying statement object.
     */
    public void bind( PooledConnectionWrapper pooledConnection, CallableStatement statement ) {
        // The base class and this field receive the same statement. Both must refer to one object,
        // or the base class and the callable methods would act on different statements.
        super.bind( pooledConnection, statement );
        // Kept typed as CallableStatement so the OUT-parameter and named-parameter methods can
        // call it without a cast.
        this.statement = statement;
    }

    /**
     * Registers the OUT parameter in ordinal position parameterIndex to the JDBC type sqlType.
     * All OUT parameters must be registered before a stored procedure is executed.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, and so on
     * @param sqlType - the JDBC type code defined by java.sql.Types. If the parameter is of JDBC
     * type NUMERIC or DECIMAL, the version of registerOutParameter that accepts a scale value should be used.
     * @throws SQLException
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        try
        {
            // The index is passed through unchecked. Range and type validation are left to the
            // driver, and its SQLException is reported to the pooled connection below.
            statement.registerOutParameter(parameterIndex, sqlType);
        }
        catch (NullPointerException e)
        {
            // A NullPointerException is taken to mean statement is null, because the wrapper was
            // released or never bound. It is rethrown as the closed-statement error, and the
            // pooled connection is not notified of it.
            throw closedException();
        }
        catch (SQLException e)
        {
            // The pooled connection is told of every driver SQLException raised through this
            // wrapper before the caller sees it.
            pooledConnection.notifyError(e);
            // The driver's exception is rethrown unchanged, so its message, SQLState and vendor
            // code reach the caller intact.
            throw e;
        }
    }

    /**
     * Registers the parameter in ordinal position parameterIndex to be of JDBC type sqlType.
     * All OUT parameters must be registered before a stored procedure is executed.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, and so on
     * @param sqlType - the JDBC type code defined by java.sql.Types. If the parameter is of JDBC
     * type NUMERIC or DECIMAL, the version of registerOutParameter that accepts a scale value should be used.
     * @param scale - the desired number of digits to the right of the decimal point. It must be greater than or equal to zero.
     * @throws SQLException
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        try
        {
            // sqlType and scale are forwarded unchecked. A negative scale reaches the driver as
            // given.
            statement.registerOutParameter(parameterIndex, sqlType, scale);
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
     * Registers the designated output parameter. This version of the method registerOutParameter
     * should be used for a user-named or REF output parameter. Examples of user-named types include:
     * STRUCT, DISTINCT, JAVA_OBJECT, and named array types.
     * Before executing a stored procedure call, you must explicitly call registerOutParameter to register
     * the java.sql.Type of each out parameter.
     * Note: When reading the value of an out parameter, you must use the getXXX method whose Java type XXX
     * corresponds to the parameter's registered SQL type.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, and so on
     * @param sqlType - a value from java.sql.Types
     * @param typeName - the fully-qualified name of an SQL structured type
     * @throws SQLException
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName is forwarded as given. A null or empty name is not checked here.
        try
        {
            statement.registerOutParameter(parameterIndex, sqlType, typeName);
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
     * Retrieves whether the last OUT parameter read had the value of SQL NULL.
     * Note that this method should be called only after calling a getXXX method;
     * otherwise, there is no value to use in determining whether it is null or not.
     *
     * @return true if the last parameter read was SQL NULL; false otherwise
     * @throws SQLException
     */
    public boolean wasNull() throws SQLException
    {
        try
        {
            // This answers for the last getter called on the underlying statement, whether through
            // this wrapper or another reference to it, because no getter here caches or reads
            // values itself.
            return statement.wasNull();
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
     * Retrieves the value of the designated JDBC CHAR, VARCHAR, or LONGVARCHAR
     * parameter as a String in the Java programming language.
     * For the fixed-length type JDBC CHAR, the String object returned has exactly
     * the same value the SQL CHAR value had in the database,including any padding added by the database.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null
     * @throws SQLException
     */
    public String getString(int parameterIndex) throws SQLException
    {
        try
        {
            // The string comes straight from the driver, so CHAR padding is neither trimmed nor
            // added by the wrapper.
            return statement.getString(parameterIndex);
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
     * Retrieves the value of the designated JDBC BIT or BOOLEAN parameter as a boolean in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is false.
     * @throws SQLException
     */
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL and a stored false both come back as false. Call wasNull() next to tell
            // them apart.
            return statement.getBoolean(parameterIndex);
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
     * Retrieves the value of the designated JDBC TINYINT parameter as a byte in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public byte getByte(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL and a stored 0 both come back as 0. Only wasNull() right after this call
            // tells them apart.
            return statement.getByte(parameterIndex);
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
     * Retrieves the value of the designated JDBC SMALLINT parameter as a short in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public short getShort(int parameterIndex) throws SQLException
    {

        try
        {
            // SQL NULL returns 0 here too, indistinguishable from a real zero without wasNull().
            return statement.getShort(parameterIndex);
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
     * Retrieves the value of the designated JDBC INTEGER parameter as an int in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public int getInt(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL returns 0. Call wasNull() before any other getter, because the next getter
            // call replaces the value it reports on.
            return statement.getInt(parameterIndex);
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
     * Retrieves the value of the designated JDBC BIGINT parameter as a long in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public long getLong(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL returns 0L. The value is not range-checked or converted by the wrapper.
            return statement.getLong(parameterIndex);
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
     * Retrieves the value of the designated JDBC FLOAT parameter as a float in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public float getFloat(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL returns 0.0f. Any narrowing from the stored type happens in the driver, not
            // here.
            return statement.getFloat(parameterIndex);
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
     * Retrieves the value of the designated JDBC DOUBLE parameter as a double in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public double getDouble(int parameterIndex) throws SQLException
    {
        try
        {
            // SQL NULL returns 0.0. Check wasNull() when zero is a legitimate result.
            return statement.getDouble(parameterIndex);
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
     * Retrieves the value of the designated JDBC NUMERIC parameter as a java.math.BigDecimal in
     * the Java programming language. Deprecated - use getBigDecimal(int parameterIndex)
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param scale - a value greater than or equal to zero representing the number
     * of digits to the right of the decimal point
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        try
        {
            // The deprecated driver overload is called directly. The annotation above only
            // silences the compile-time deprecation warning, and scale is forwarded unchanged.
            return statement.getBigDecimal(parameterIndex, scale);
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
     * Retrieves the value of the designated JDBC BINARY or VARBINARY parameter as an array of byte values in
     * the Java programming language.
     * The bytes represent the raw values returned by the driver.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        try
        {
            // The array reference returned by the driver is handed back as is; the wrapper makes
            // no copy.
            return statement.getBytes(parameterIndex);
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
     * Retrieves the value of the designated JDBC DATE parameter as a java.sql.Date object, using the default
     * java.util.Calendar object to construct the date.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Date getDate(int parameterIndex) throws SQLException
    {
        try
        {
            // Uses the driver's default calendar. For a specific time zone, use the overload that
            // takes a Calendar.
            return statement.getDate(parameterIndex);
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
     * Retrieves the value of the designated JDBC TIME parameter as a java.sql.Time object,
     * using the default java.util.Calendar object to construct the date.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Time getTime(int parameterIndex) throws SQLException
    {
        try
        {
            // The default calendar applies. The wrapper does not adjust the value for any time
            // zone.
            return statement.getTime(parameterIndex);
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
     * Retrieves the value of the designated JDBC TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the default java.util.Calendar object to construct the date.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        try
        {
            // Fractional seconds and time-zone handling are left entirely to the driver.
            return statement.getTimestamp(parameterIndex);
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
     * Retrieves the value of the designated parameter as an Object in the Java programming language.
     * If the value is an SQL NULL, the driver returns a Java null. This method returns a Java object
     * whose type corresponds to the JDBC type that was registered for this parameter using the method
     * registerOutParameter. By registering the target JDBC type as java.sql.Types.OTHER, this method
     * can be used to read database-specific abstract data types.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return A java.lang.Object holding the OUT parameter value.
     * @throws SQLException
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        try
        {
            // The object's class follows the type given to registerOutParameter, so registration
            // must come before this read.
            return statement.getObject(parameterIndex);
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
     * Retrieves the value of the designated JDBC DECIMAL parameter as a java.math.BigDecimal object with full precision.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value in full precision. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        try
        {
            // Full precision comes from the driver, with no scale applied. Use the deprecated
            // overload above only when a fixed scale is wanted.
            return statement.getBigDecimal(parameterIndex);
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
     * Retrieves the value of the designated parameter as an Object in the Java programming language.
     * If the value is an SQL NULL, the driver returns a Java null. If the value is a user defined
     * parameter with a user-defined mapping, the driver uses that mapping, unless the map does not
     * have an applicable mapping. This method may also be used to retrieve other datatypes.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param map - a mapping from SQL type names to Java classes
     * @return A java.lang.Object holding the OUT parameter value.
     * @throws SQLException
     */
    public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> map) throws SQLException
    {
        try
        {
            // The map is passed by reference, not copied. A null or empty map is not checked here.
            return statement.getObject(parameterIndex, map);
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
     * Retrieves the value of the designated JDBC REF(<structured-type>) parameter as a REF value.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value as a Ref object in the Java programming language.
     * @throws SQLException
     */
    public java.sql.Ref getRef(int parameterIndex) throws SQLException
    {
        try
        {
            // The Ref is returned unwrapped, so calls on it bypass this wrapper's closed check and
            // its error reporting to the pooled connection.
            return statement.getRef(parameterIndex);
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
     * Retrieves the value of the designated JDBC BLOB parameter as a Blob object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value as a Blob object in the Java programming language.
     * @throws SQLException
     */
    public java.sql.Blob getBlob(int parameterIndex) throws SQLException
    {
        try
        {
            // The Blob is the driver's own object, not wrapped. Its methods bypass the closed
            // check and the notifyError reporting done here.
            return statement.getBlob(parameterIndex);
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
     * Retrieves the value of the designated JDBC CLOB parameter as a Clob object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value as a Clob object in the Java programming language.
     * @throws SQLException
     */
    public java.sql.Clob getClob(int parameterIndex) throws SQLException
    {
        try
        {
            // The returned Clob is not wrapped. Errors raised by its own methods do not reach the
            // pooled connection through this class.
            return statement.getClob(parameterIndex);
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
     * Retrieves the value of the designated JDBC ARRAY parameter as an Array object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value as an Array object in the Java programming language.
     * @throws SQLException
     */
    public java.sql.Array getArray(int parameterIndex) throws SQLException
    {
        try
        {
            // The Array is returned unwrapped, so calls on it bypass this wrapper's closed check
            // and its error reporting to the pooled connection.
            return statement.getArray(parameterIndex);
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
     * Retrieves the value of the designated JDBC DATE parameter as a java.sql.Date object, using the given
     * Calendar object to construct the date. This method uses the Calendar object to take a custom time zone
     * and locale into account.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param cal - the Calendar object the driver will use to construct the date
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // cal is handed to the driver as is; the wrapper neither copies nor resets it.
            return statement.getDate(parameterIndex, cal);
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
     * Retrieves the value of the designated JDBC TIME parameter as a java.sql.Time object, using the given
     * Calendar object to construct the date. This method uses the Calendar object to take a custom time zone
     * and locale into account.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param cal - the Calendar object the driver will use to construct the time
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // The Calendar reference goes straight to the driver. Any change the driver makes to
            // it is visible to the caller.
            return statement.getTime(parameterIndex, cal);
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
     * Retrieves the value of the designated JDBC TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the given Calendar object to construct the date. This method uses the Calendar object
     * to take a custom time zone and locale into account.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param cal - the Calendar object the driver will use to construct the timestamp
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // Same pass-through as getTimestamp(int): cal is neither copied nor checked here.
            return statement.getTimestamp(parameterIndex, cal);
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
     * Registers the OUT parameter named parameterName to the JDBC type sqlType.
     *
     * @param parameterName - the name of the parameter
     * @param sqlType - the JDBC type code defined by java.sql.Types.
     * If the parameter is of JDBC type NUMERIC or DECIMAL, the version of registerOutParameter that
     * accepts a scale value should be used.
     * @throws SQLException
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        try
        {
            // Named and indexed registration are forwarded independently. The wrapper does not
            // stop a caller from mixing the two styles on one statement.
            statement.registerOutParameter(parameterName, sqlType);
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
     * Registers the designated output parameter. This version of the method registerOutParameter should be
     * used for a JDBC type DECIMAL or NUMERIC output parameter.
     *
     * @param parameterName - the name of the parameter
     * @param sqlType - SQL type code defined by java.sql.Types for the parameter.
     * @param scale - the desired number of digits to the right of the decimal point. It must be greater than
     * or equal to zero.
     * @throws SQLException
     */
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        try
        {
            // Name, type and scale are forwarded unchecked. A negative scale or unknown name is
            // left to the driver.
            statement.registerOutParameter(parameterName, sqlType, scale);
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
     * Registers the designated output parameter. This version of the method registerOutParameter should
     * be used for a user-named or REF output parameter.
     *
     * @param parameterName - the name of the parameter
     * @param sqlType - a value from java.sql.Types
     * @param typeName - a fully-qualified name representing a user-defined schema.table.name, schema.name,
     * or just type name
     * @throws SQLException
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        try
        {
            // typeName is forwarded as given. This overload does not check schema-qualified names.
            statement.registerOutParameter(parameterName, sqlType, typeName);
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
     * Sets the designated parameter to the given java.net.URL value.
     * The driver converts this to an SQL DATALINK value when it sends it to the database.
     *
     * @param parameterName - the name of the parameter
     * @param val - the parameter value
     */
    public void setURL(String parameterName, java.net.URL val) throws SQLException
    {
        try
        {
            // The URL object is passed by reference. A null URL is not turned into setNull by the
            // wrapper.
            statement.setURL(parameterName, val);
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
     * Sets the designated parameter to SQL NULL.
     * Note: You must specify the parameter's SQL type.
     *
     * @param parameterName - the name of the parameter
     * @param sqlType - the SQL type code defined by java.sql.Types
     * @throws SQLException
     */
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        try
        {
            // The type code goes through unchanged. The value must be one the driver accepts for a
            // null parameter.
            statement.setNull(parameterName, sqlType);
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
     * Sets the designated parameter to the given boolean value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setBoolean(String parameterName, boolean value) throws SQLException
    {
        try
        {
            // Forwarded directly. Once the wrapper is released, this fails as closed rather than
            // with a bare NullPointerException.
            statement.setBoolean(parameterName, value);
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
     * Sets the designated parameter to the given byte value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setByte(String parameterName, byte value) throws SQLException
    {
        try
        {
            // The byte is forwarded unchanged, with no sign or range conversion by the wrapper.
            statement.setByte(parameterName, value);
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
     * Sets the designated parameter to the given short value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setShort(String parameterName, short value) throws SQLException
    {
        try
        {
            // The short is forwarded unchanged. Range checks against the parameter's SQL type
            // happen in the driver.
            statement.setShort(parameterName, value);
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
     * Sets the designated parameter to the given int value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setInt(String parameterName, int value) throws SQLException
    {
        try
        {
            // The int is passed straight through. A failure is reported to the pooled connection
            // and then rethrown.
            statement.setInt(parameterName, value);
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
     * Sets the designated parameter to the given long value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setLong(String parameterName, long value) throws SQLException
    {
        try
        {
            // The long is forwarded unchanged. Overflow against a narrower SQL parameter is for
            // the driver to detect.
            statement.setLong(parameterName, value);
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
     * Sets the designated parameter to the given float value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setFloat(String parameterName, float value) throws SQLException
    {
        try
        {
            // The float is passed through without rounding. NaN and infinity reach the driver as
            // given.
            statement.setFloat(parameterName, value);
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
     * Sets the designated parameter to the given double value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setDouble(String parameterName, double value) throws SQLException
    {
        try
        {
            // The double is forwarded as is. NaN and infinity are not filtered by the wrapper.
            statement.setDouble(parameterName, value);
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
     * Sets the designated parameter to the given java.math.BigDecimal value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException
    {
        try
        {
            // The BigDecimal is forwarded by reference. A null value is not converted to setNull
            // here.
            statement.setBigDecimal(parameterName, value);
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
     * Sets the designated parameter to the given String value.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setString(String parameterName, String value) throws SQLException
    {
        try
        {
            // The string is passed through unchanged. A null or empty string is not special-cased
            // by the wrapper.
            statement.setString(parameterName, value);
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
     * Sets the designated parameter to the given array of bytes.
     *
     * @param parameterName - the name of the parameter
     * @param value - the parameter value
     * @throws SQLException
     */
    public void setBytes(String parameterName, byte[] value) throws SQLException
    {
        try
        {
            // The caller's array is passed by reference; the wrapper does not copy it before
            // execution.
            statement.setBytes(parameterName, value);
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
     * Sets the designated parameter to SQL NULL.
     *
     * @param parameterName - the name of the parameter
     * @param sqlType - the SQL type code defined by java.sql.Types
     * @param typeName - the fully-qualified name of an SQL user-defined type
     * @throws SQLException
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        try
        {
            statement.setNull(parameterName, sqlType, typeName);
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
     * Retrieves the value of the designated JDBC CHAR, VARCHAR, or LONGVARCHAR
     * parameter as a String in the Java programming language.
     * For the fixed-length type JDBC CHAR, the String object returned has exactly
     * the same value the SQL CHAR value had in the database,including any padding added by the database.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null
     * @throws SQLException
     */
    public String getString(String parameterName) throws SQLException
    {
        try
        {
            // Same as getString(int), but by name. The name is forwarded without case or prefix
            // normalization.
            return statement.getString(parameterName);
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
     * Retrieves the value of the designated JDBC BIT or BOOLEAN parameter as a boolean in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is false.
     * @throws SQLException
     */
    public boolean getBoolean(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL comes back as false. Only wasNull() distinguishes it from a stored false.
            return statement.getBoolean(parameterName);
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
     * Retrieves the value of the designated JDBC TINYINT parameter as a byte in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public byte getByte(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL comes back as 0. Call wasNull() immediately after when 0 is a valid value.
            return statement.getByte(parameterName);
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
     * Retrieves the value of the designated JDBC SMALLINT parameter as a short in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public short getShort(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL returns 0. The name lookup and type conversion are both done by the driver.
            return statement.getShort(parameterName);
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
     * Retrieves the value of the designated JDBC INTEGER parameter as an int in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public int getInt(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL returns 0, indistinguishable from a real zero without wasNull().
            return statement.getInt(parameterName);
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
     * Retrieves the value of the designated JDBC BIGINT parameter as a long in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public long getLong(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL returns 0L. The name is passed to the driver unchanged.
            return statement.getLong(parameterName);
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
     * Retrieves the value of the designated JDBC FLOAT parameter as a float in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public float getFloat(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL returns 0.0f. Any precision lost converting the stored value happens in the
            // driver.
            return statement.getFloat(parameterName);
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
     * Retrieves the value of the designated JDBC DOUBLE parameter as a double in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public double getDouble(String parameterName) throws SQLException
    {
        try
        {
            // SQL NULL returns 0.0. Check wasNull() when zero is meaningful.
            return statement.getDouble(parameterName);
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
     * Retrieves the value of the designated JDBC BINARY or VARBINARY parameter as an array of byte values in
     * the Java programming language.
     * The bytes represent the raw values returned by the driver.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public byte[] getBytes(String parameterName) throws SQLException
    {
        try
        {
            // The byte array comes straight from the driver with no copy.
            return statement.getBytes(parameterName);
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
     * Retrieves the value of the designated JDBC DATE parameter as a java.sql.Date object, using the default
     * java.util.Calendar object to construct the date.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Date getDate(String parameterName) throws SQLException
    {
        try
        {
            // Uses the driver's default calendar. The named overload with a Calendar is needed for
            // a custom time zone.
            return statement.getDate(parameterName);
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
     * Retrieves the value of the designated JDBC TIME parameter as a java.sql.Time object,
     * using the default java.util.Calendar object to construct the date.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Time getTime(String parameterName) throws SQLException
    {
        try
        {
            // No time-zone adjustment is made here; the driver applies its default calendar.
            return statement.getTime(parameterName);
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
     * Retrieves the value of the designated JDBC TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the default java.util.Calendar object to construct the date.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException
    {
        try
        {
            // Precision and zone handling belong to the driver; the wrapper returns its result as
            // is.
            return statement.getTimestamp(parameterName);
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
     * Retrieves the value of the designated parameter as an Object in the Java programming language.
     * If the value is an SQL NULL, the driver returns a Java null. This method returns a Java object
     * whose type corresponds to the JDBC type that was registered for this parameter using the method
     * registerOutParameter. By registering the target JDBC type as java.sql.Types.OTHER, this method
     * can be used to read database-specific abstract data types.
     *
     * @param parameterName - the name of the parameter
     * @return A java.lang.Object holding the OUT parameter value.
     * @throws SQLException
     */
    public Object getObject(String parameterName) throws SQLException
    {
        try
        {
            // The object's class follows the registered type. Register the named parameter before
            // executing and reading.
            return statement.getObject(parameterName);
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
     * Retrieves the value of a JDBC DECIMAL parameter as a java.math.BigDecimal object with full precision.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value in full precision. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        try
        {
            // Returned with the driver's full precision. The wrapper applies no scale or rounding.
            return statement.getBigDecimal(parameterName);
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
     * Returns an object representing the value of an OUT parameter.
     * Note: This method uses the given Map object for the custom mapping of the SQL structured or
     * distinct type that is being retrieved.
     *
     * @param parameterName - the name of the parameter
     * @param map - A Map object that contains the mapping of SQL type names to Java classes
     * @return A Java object that represents the SQL value that is in the parameter position.
     * @throws SQLException
     */
    public Object getObject(String parameterName, java.util.Map<String, Class<?>> map) throws SQLException
    {
        try
        {
            // The map is passed by reference and not copied. An empty map simply supplies no
            // custom mappings.
            return statement.getObject(parameterName, map);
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
     * Retrieves the value of a JDBC REF(<structured-type>) parameter as a Ref object.
     *
     * @param parameterName - the name of the parameter
     * @return a Ref object representing an SQL REF value
     * @throws SQLException
     */
    public Ref getRef(String parameterName) throws SQLException
    {
        try
        {
            // The Ref is returned unwrapped, so its methods are not guarded by this wrapper's
            // closed check.
            return statement.getRef(parameterName);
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
     * Retrieves the value of a JDBC BLOB parameter as a Blob object.
     *
     * @param parameterName - the name of the parameter
     * @return a Blob object representing an SQL BLOB value
     * @throws SQLException
     */
    public Blob getBlob(String parameterName) throws SQLException
    {
        try
        {
            // The returned Blob is the driver's object. Calls on it bypass notifyError reporting.
            return statement.getBlob(parameterName);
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
     * Retrieves the value of a JDBC CLOB parameter as a Clob object.
     *
     * @param parameterName - the name of the parameter
     * @return a Clob object representing an SQL CLOB value
     * @throws SQLException
     */
    public Clob getClob(String parameterName) throws SQLException
    {
        try
        {
            // The Clob is returned unwrapped. Errors from its methods are not reported to the
            // pooled connection by this class.
            return statement.getClob(parameterName);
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
     * Retrieves the value of a JDBC ARRAY parameter as an Array object.
     *
     * @param parameterName - the name of the parameter
     * @return an Array object representing an SQL ARRAY value
     * @throws SQLException
     */
    public java.sql.Array getArray(String parameterName) throws SQLException
    {
        try
        {
            // The Array is returned unwrapped and is not tied to this wrapper's release().
            return statement.getArray(parameterName);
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
     * Retrieves the value of the designated JDBC DATE parameter as a java.sql.Date object, using the given
     * Calendar object to construct the date. This method uses the Calendar object to take a custom time zone
     * and locale into account.
     *
     * @param parameterName - the name of the parameter
     * @param cal - the Calendar object the driver will use to construct the date
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // cal goes to the driver by reference. The wrapper neither copies nor validates it.
            return statement.getDate(parameterName, cal);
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
     * Retrieves the value of the designated JDBC TIME parameter as a java.sql.Time object, using the given
     * Calendar object to construct the date. This method uses the Calendar object to take a custom time zone
     * and locale into account.
     *
     * @param parameterName - the name of the parameter
     * @param cal - the Calendar object the driver will use to construct the time
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // The Calendar is forwarded unchanged, so time-zone handling is entirely the driver's.
            return statement.getTime(parameterName, cal);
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
     * Retrieves the value of the designated JDBC TIMESTAMP parameter as a java.sql.Timestamp object,
     * using the given Calendar object to construct the date. This method uses the Calendar object
     * to take a custom time zone and locale into account.
     *
     * @param parameterName - the name of the parameter
     * @param cal - the Calendar object the driver will use to construct the timestamp
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException
    {
        try
        {
            // cal is passed through unchanged. A null Calendar is not replaced with a default by
            // the wrapper.
            return statement.getTimestamp(parameterName, cal);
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
     * Retrieves the value of the designated JDBC DATALINK parameter as a java.net.URL object.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return a java.net.URL object that represents the JDBC DATALINK value used as the designated parameter
     * @throws SQLException
     */
    public java.net.URL getURL(int parameterIndex) throws SQLException
    {
        // Forwarded directly. Converting the stored value to a URL is the driver's job, and its
        // failure becomes an SQLException reported below.
        try
        {
            return statement.getURL(parameterIndex);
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
     * Retrieves the value of the designated JDBC DATALINK parameter as a java.net.URL object.
     *
     * @param parameterName - the name of the parameter
     * @return a java.net.URL object that represents the JDBC DATALINK value used as the designated parameter
     * @throws SQLException
     */
    public java.net.URL getURL(String parameterName) throws SQLException
    {
        // Same as getURL(int), but looked up by name in the driver.
        try
        {
            return statement.getURL(parameterName);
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
     * Retrieves the value of the designated OUT parameter as a java.io.Reader object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        try
        {
            // When statement is null, instanceof is false and the else branch casts null to
            // CallableStatementLegacy without error. The call on it then throws
            // NullPointerException and reports closed, so a released wrapper behaves the same here
            // as in the plain delegating methods. A statement that is neither CallableStatementV4
            // nor CallableStatementLegacy fails the cast with ClassCastException, which neither
            // catch clause converts.
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getCharacterStream(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getCharacterStream(parameterIndex);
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
     * Retrieves the value of the designated OUT parameter as a java.io.Reader object in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.io.Reader getCharacterStream(String parameterName) throws SQLException
    {
        // Type dispatch works as in getCharacterStream(int). A null statement takes the Legacy
        // branch and reports closed.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getCharacterStream(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getCharacterStream(parameterName);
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
     * Retrieves the value of the designated OUT parameter as a java.io.Reader object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        // Dispatches on the driver class. Types other than CallableStatementV4 are cast to
        // CallableStatementLegacy, and a null statement ends in closedException().
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getNCharacterStream(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNCharacterStream(parameterIndex);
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
     * Retrieves the value of the designated OUT parameter as a java.io.Reader object in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public java.io.Reader getNCharacterStream(String parameterName) throws SQLException
    {
        // Same V4-or-Legacy dispatch. The returned Reader is the driver's own, not wrapped.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getNCharacterStream(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNCharacterStream(parameterName);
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
     * Retrieves the value of the designated NCHAR, NVARCHAR or LONGNVARCHAR parameter
     * as a String in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return  the parameter value.
     * @throws SQLException
     */
    public String getNString(int parameterIndex) throws SQLException
    {
        // Dispatches on the driver class, not through the CallableStatement interface. A null
        // statement falls to the Legacy branch and reports closed.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getNString(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNString(parameterIndex);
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
     * Retrieves the value of the designated NCHAR, NVARCHAR or LONGNVARCHAR parameter
     * as a String in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return  the parameter value.
     * @throws SQLException
     */
    public String getNString(String parameterName) throws SQLException
    {
        // Same dispatch as getNString(int), by parameter name.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).getNString(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNString(parameterName);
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
     * Sets the designated parameter to the given input stream, which will have the specified number of bytes.
     * When a very large ASCII value is input to a LONGVARCHAR parameter, it may be more
     * practical to send it via a java.io.InputStream. Data will be read from the stream as
     * needed until end-of-file is reached. The JDBC driver will do any necessary conversion from
     * ASCII to the database char format.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - An object that contains the parameter value
     * @param length - the number of bytes in the stream.
     * @throws SQLException
     */
    public void setAsciiStream(String parameterName, java.io.InputStream inputStream, int length) throws SQLException
    {
        // This int-length overload calls the CallableStatement interface directly. The long-length
        // overload below dispatches on the driver class instead.
        try
        {
            statement.setAsciiStream(parameterName, inputStream, length);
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
     * Sets the designated parameter to the given input stream, which will have the specified number of bytes.
     * When a very large binary value is input to a LONGVARBINARY parameter, it may be more
     * practical to send it via a java.io.InputStream. Data will be read from the stream as
     * needed until end-of-file is reached.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - An object that contains the parameter value
     * @param length - the number of bytes in the stream.
     * @throws SQLException
     */
    public void setBinaryStream(String parameterName, java.io.InputStream inputStream, int length) throws SQLException
    {
        // The int length goes straight to the driver. The long-length overload below uses the
        // V4-or-Legacy dispatch.
        try
        {
            statement.setBinaryStream(parameterName, inputStream, length);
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
     * Sets the value of the designated parameter with the given object.
     * The second argument must be an object type; for integral values, the java.lang equivalent
     * objects should be used.
     * The given Java object will be converted to the given targetSqlType before being sent to
     * the database.
     * Note that this method may be used to pass database-specific abstract data types.
     * See the type map from Java types to compatible JDBC types in the JDBC specification.
     *
     * @param parameterName - the name of the parameter
     * @param object - A Java object that represents the SQL value
     * @param targetSqlType - SQL type to be send to the database
     * @param scale - Used for BigDecimal, Time and Timestamp.
     * @throws SQLException
     */
    public void setObject(String parameterName, Object object, int targetSqlType, int scale) throws SQLException
    {
        // The object, target type and scale are all forwarded unchanged. Any conversion to
        // targetSqlType is done by the driver.
        try
        {
            statement.setObject(parameterName, object, targetSqlType, scale);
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
     * Sets the value of the designated parameter with the given object.
     * The second argument must be an object type; for integral values, the java.lang equivalent
     * objects should be used.
     * The given Java object will be converted to the given targetSqlType before being sent
     * to the database.
     * Note that this method may be used to pass database-specific abstract data types.
     * See the type map from Java types to compatible JDBC types in the JDBC specification.
     *
     * @param parameterName - the name of the parameter
     * @param object - A Java object that represents the SQL value
     * @param targetSqlType - SQL type to be send to the database
     * @throws SQLException
     */
    public void setObject(String parameterName, Object object, int targetSqlType) throws SQLException
    {
        // Forwarded without conversion. The driver converts the object to targetSqlType.
        try
        {
            statement.setObject(parameterName, object, targetSqlType);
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
     * Sets the value of the designated parameter with the given object.
     *
     * @param parameterName - the name of the parameter
     * @param object - The object containing the input parameter value
     * @throws SQLException
     */
    public void setObject(String parameterName, Object object) throws SQLException
    {
        // The driver infers the SQL type from the object's class. A null object is passed through
        // as is.
        try
        {
            statement.setObject(parameterName, object);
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
     * Sets the designated parameter to the given java.io.Reader object, which is the given number of
     * characters long.
     * When a very large UNICODE value is input to a LONGVARCHAR parameter, it may be more practical
     * to send it via a java.io.Reader object. Data will be read from the stream as needed until
     * end-of-file is reached. The JDBC driver will do any necessary conversion from UNICODE to
     * the database char format.
     *
     * @param parameterName - the name of the parameter
     * @param reader - An object that contains the parameter value.
     * @param length - the number of characters in the stream.
     * @throws SQLException
     */
    public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException
    {
        // This int-length overload uses the CallableStatement interface directly. The length is
        // counted in characters, not bytes.
        try
        {
            statement.setCharacterStream(parameterName, reader, length);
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
     * Sets the designated parameter to the given java.sql.Date value.
     *
     * @param parameterName - the name of the parameter
     * @param date - the parameter value
     * @throws SQLException
     */
    public void setDate(String parameterName, java.sql.Date date) throws SQLException
    {
        // The Date is forwarded by reference, and the driver's default calendar applies.
        try
        {
            statement.setDate(parameterName, date);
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
     * Sets the designated parameter to the given java.sql.Time value.
     *
     * @param parameterName - the name of the parameter
     * @param time - the parameter value
     * @throws SQLException
     */
    public void setTime(String parameterName, java.sql.Time time) throws SQLException
    {
        // The Time is passed through unchanged, with no time-zone adjustment by the wrapper.
        try
        {
            statement.setTime(parameterName, time);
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
     * Sets the designated parameter to the given java.sql.Time value, using the given Calendar object.
     *
     * @param parameterName - the name of the parameter
     * @param time - the parameter value
     * @param cal - the Calendar object the driver will use to construct the time
     * @throws SQLException
     */
    public void setTime(String parameterName, java.sql.Time time, java.util.Calendar cal) throws SQLException
    {
        // cal goes to the driver by reference and is neither copied nor reset.
        try
        {
            statement.setTime(parameterName, time, cal);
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
     * Sets the designated parameter to the given java.sql.Timestamp value.
     *
     * @param parameterName - the name of the parameter
     * @param timestamp - the parameter value
     * @throws SQLException
     */
    public void setTimestamp(String parameterName, java.sql.Timestamp timestamp) throws SQLException
    {
        // The Timestamp, including its nanoseconds, is forwarded as is.
        try
        {
            statement.setTimestamp(parameterName, timestamp);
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
     * Sets the designated parameter to the given java.sql.Timestamp value, using the given Calendar object.
     *
     * @param parameterName - the name of the parameter
     * @param timestamp - the parameter value
     * @param cal - the Calendar object the driver will use to construct the timestamp
     * @throws SQLException
     */
    public void setTimestamp(String parameterName, java.sql.Timestamp timestamp, java.util.Calendar cal) throws SQLException
    {
        // Both the Timestamp and the Calendar are passed by reference to the driver.
        try
        {
            statement.setTimestamp(parameterName, timestamp, cal);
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
     * Sets the designated parameter to the given java.io.Reader object.
     *
     * @param parameterName - the name of the parameter
     * @param reader - An object that contains the parameter value.
     * @throws SQLException
     */
    public void setCharacterStream(String parameterName, java.io.Reader reader) throws SQLException
    {
        // This method dispatches on the driver class rather than calling the interface. The reader
        // is read by the driver, not by the wrapper.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setCharacterStream(parameterName, reader);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setCharacterStream(parameterName, reader);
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
     * Sets the designated parameter to the given java.sql.Date value, using the given Calendar object.
     * The driver uses the Calendar object to construct an SQL DATE value, which the driver then sends
     * to the database. With a Calendar object, the driver can calculate the date taking into account
     * a custom timezone and locale. If no Calendar object is specified, the driver uses the default
     * timezone, which is that of the virtual machine running the application.
     *
     * @param parameterName - the name of the parameter
     * @param date - the parameter value
     * @param calendar - the Calendar object the driver will use to construct the date
     * @throws SQLException
     */
    public void setDate(String parameterName, java.sql.Date date, java.util.Calendar calendar) throws SQLException
    {
        // The calendar is forwarded unchanged. Its zone decides how the driver builds the SQL
        // DATE.
        try
        {
            statement.setDate(parameterName, date, calendar);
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
     * Sets the designated parameter to the given input stream.
     * When a very large ASCII value is input to a LONGVARCHAR parameter, it may be more practical
     * to send it via a java.io.InputStream. Data will be read from the stream as needed until
     * end-of-file is reached. The JDBC driver will do any necessary conversion from ASCII to the
     * database char format.
     * <b>Note:</b> This stream object can either be a standard Java stream object or your own
     * subclass that implements the standard interface.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - the Java input stream that contains the ASCII parameter value
     * @throws SQLException
     */
    public void setAsciiStream(String parameterName, java.io.InputStream inputStream) throws SQLException
    {
        // This lengthless overload uses the V4-or-Legacy dispatch. The driver reads the stream
        // until end-of-file.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setAsciiStream(parameterName, inputStream);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setAsciiStream(parameterName, inputStream);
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
     * Sets the designated parameter to the given input stream.
     * When a very large ASCII value is input to a LONGVARCHAR parameter, it may be more practical
     * to send it via a java.io.InputStream. Data will be read from the stream as needed until
     * end-of-file is reached. The JDBC driver will do any necessary conversion from ASCII to the
     * database char format.
     * <b>Note:</b> This stream object can either be a standard Java stream object or your own
     * subclass that implements the standard interface.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - the Java input stream that contains the ASCII parameter value
     * @param length - the number of bytes in the stream.
     * @throws SQLException
     */
    public void setAsciiStream(String parameterName, java.io.InputStream inputStream, long length) throws SQLException
    {
        // The long length reaches the driver without narrowing to int. Dispatch is by driver
        // class, as in the lengthless overload.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setAsciiStream(parameterName, inputStream, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setAsciiStream(parameterName, inputStream, length);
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
     * Sets the designated parameter to the given input stream.
     * When a very large binary value is input to a LONGVARBINARY parameter, it may be more
     * practical
     * to send it via a java.io.InputStream. Data will be read from the stream as
     * needed until end-of-file is reached.
     * <b>Note:</b> This stream object can either be a standard Java stream object or your own
     * subclass that implements the standard interface.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - the Java input stream that contains the Binary parameter value
     * @throws SQLException
     */
    public void setBinaryStream(String parameterName, java.io.InputStream inputStream) throws SQLException
    {
        // Dispatches on the driver class. The driver consumes the stream until end-of-file.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setBinaryStream(parameterName, inputStream);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setBinaryStream(parameterName, inputStream);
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
     * Sets the designated parameter to the given input stream.
     * Note: This stream object can either be a standard Java stream object or your
     * own subclass that implements the standard interface.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - the Java input stream that contains the Binary parameter value
     * @param length - the number of bytes in the stream.
     * @throws SQLException
     */
    public void setBinaryStream(String parameterName, java.io.InputStream inputStream, long length) throws SQLException
    {
        // The long length is forwarded unchanged through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setBinaryStream(parameterName, inputStream, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setBinaryStream(parameterName, inputStream, length);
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
     * Sets the designated parameter to the given Blob value.
     *
     * @param parameterName - the name of the parameter
     * @param blob - the Java Blob value
     * @throws SQLException
     */
    public void setBlob(String parameterName, Blob blob) throws SQLException
    {
        // The Blob is passed by reference. Dispatch is by driver class, and a null statement
        // reports closed.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setBlob(parameterName, blob);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setBlob(parameterName, blob);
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
     * Sets the designated parameter to the given input stream, to be sent as a BLOB.
     * Data will be read from the stream as needed until end-of-file is reached.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - an object the contains the Java inputStream parameter value
     * @throws SQLException
     */
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        // Dispatches on the driver class. The driver reads the stream as needed until end-of-file.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setBlob(parameterName, inputStream);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setBlob(parameterName, inputStream);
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
     * Sets the designated parameter to the given input stream, to be sent as a BLOB.
     * Data will be read from the stream as needed until end-of-file is reached.
     *
     * @param parameterName - the name of the parameter
     * @param inputStream - an object the contains the Java inputStream parameter value
     * @param length - the number of bytes in the stream.
     * @throws SQLException
     */
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        // The length is in bytes and forwarded as a long through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setBlob(parameterName, inputStream, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setBlob(parameterName, inputStream, length);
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
     * Sets the designated parameter to the given java.io.Reader object, which is the given number of
     * characters long.
     * When a very large UNICODE value is input to a LONGVARCHAR parameter, it may be more practical
     * to send it via a java.io.Reader object. Data will be read from the stream as needed until
     * end-of-file is reached. The JDBC driver will do any necessary conversion from UNICODE to
     * the database char format.
     *
     * @param parameterName - the name of the parameter
     * @param reader - An object that contains the parameter value.
     * @param length - the number of characters in the stream.
     * @throws SQLException
     */
    public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws SQLException
    {
        // The long character count goes to the driver without narrowing. Dispatch is by driver
        // class.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setCharacterStream(parameterName, reader, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setCharacterStream(parameterName, reader, length);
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
     * Sets the designated parameter to the given java.sql.Clob object.
     *
     * @param parameterName - the name of the parameter
     * @param clob - an object the contains the Clob parameter value
     * @throws SQLException
     */
    public void setClob(String parameterName, Clob clob) throws SQLException
    {
        // The Clob is passed by reference through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setClob(parameterName, clob);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setClob(parameterName, clob);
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
     * Sets the designated parameter to the given java.io.Reader object, to be sent as a CLOB.
     * Data will be read from the stream as needed until end-of-file is reached.
     *
     * @param parameterName - the name of the parameter
     * @param reader - an object the contains the Clob parameter value
     * @throws SQLException
     */
    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        // Dispatches on the driver class. The driver reads the reader until end-of-file.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setClob(parameterName, reader);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setClob(parameterName, reader);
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
     * Sets the designated parameter to the given java.io.Reader object, to be sent as a CLOB.
     * Data will be read from the stream as needed until end-of-file is reached.
     *
     * @param parameterName - the name of the parameter
     * @param reader - an object the contains the Clob parameter value
     * @param length - the number of characters in the stream.
     * @throws SQLException
     */
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        // The length is a character count, forwarded unchanged through the type dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setClob(parameterName, reader, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setClob(parameterName, reader, length);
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
     * Sets the designated parameter to the given java.io.Reader object.
     * When a very large UNICODE value is input to a LONGNVARCHAR parameter,
     * it may be more practical to send it via a StringReader object.
     *
     * @param parameterName - the name of the parameter
     * @param reader - the Reader object containing the key parameter value
     * @throws SQLException
     */
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        // Dispatches on the driver class. Reading the reader is the driver's job.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNCharacterStream(parameterName, reader);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNCharacterStream(parameterName, reader);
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
     * Sets the designated parameter to the given java.io.Reader object, which is the given number of
     * characters long. When a very large UNICODE value is input to a LONGNVARCHAR parameter,
     * it may be more practical to send it via a StringReader object.
     *
     * @param parameterName - the name of the parameter
     * @param reader - the Reader object containing the key parameter value
     * @param length - the number of characters to read from the stream
     * @throws SQLException
     */
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        // The long length is forwarded unchanged through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNCharacterStream(parameterName, reader, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNCharacterStream(parameterName, reader, length);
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
     * Sets the designated parameter to the given java.io.Reader object, to be sent as an NCLOB.
     *
     * @param parameterName - the name of the parameter
     * @param reader - the Reader object containing the key parameter value
     * @throws SQLException
     */
    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        // Dispatches on the driver class. The reader is consumed by the driver, not the wrapper.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNClob(parameterName, reader);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNClob(parameterName, reader);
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
     * Sets the designated parameter to the given java.io.Reader object, which is the given number of
     * characters long, to be sent as an NCLOB.
     *
     * @param parameterName - the name of the parameter
     * @param reader - the Reader object containing the key parameter value
     * @param length - the number of characters to read from the stream
     * @throws SQLException
     */
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        // The character count is forwarded as a long through the type dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNClob(parameterName, reader, length);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNClob(parameterName, reader, length);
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
     * Sets the designated parameter to the given String, to be sent as a national character value.
     *
     * @param parameterName - the name of the parameter
     * @param string - an unicode string parameter
     * @throws SQLException
     */
    public void setNString(String parameterName, String string) throws SQLException
    {
        // The string is passed unchanged through the V4-or-Legacy dispatch. A null string is not
        // special-cased.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNString(parameterName, string);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNString(parameterName, string);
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
     * Retrieves the value of the designated JDBC NCLOB parameter as a java.sql.NClob object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return a NClob object representing the SQL NCLOB value in the specified parameter.
     * @throws SQLException
     */
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        // Dispatches on the driver class. The NClob is returned unwrapped, so calls on it bypass
        // this wrapper's checks.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getNClob(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNClob(parameterIndex);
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
     * Retrieves the value of the designated JDBC NCLOB parameter as a java.sql.NClob object in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return a NClob object representing the SQL NCLOB value in the specified parameter.
     * @throws SQLException
     */
    public NClob getNClob(String parameterName) throws SQLException
    {
        // Same dispatch as getNClob(int), by parameter name.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getNClob(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getNClob(parameterName);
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
     * Retrieves the value of the designated JDBC ROWID parameter as a java.sql.RowId object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return a RowId object representing the SQL ROWID value in the specified parameter.
     * @throws SQLException
     */
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        // The RowId is returned unwrapped after the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getRowId(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getRowId(parameterIndex);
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
     * Retrieves the value of the designated JDBC ROWID parameter as a java.sql.RowId object in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return a RowId object representing the SQL ROWID value in the specified parameter.
     * @throws SQLException
     */
    public RowId getRowId(String parameterName) throws SQLException
    {
        // Same type dispatch as getRowId(int), by name.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getRowId(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getRowId(parameterName);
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
     * Retrieves the value of the designated JDBC SQLXML parameter as a java.sql.SQLXML object in the Java programming language.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @return the parameter value as a SQLXML object in the Java programming language
     * @throws SQLException
     */
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        // The SQLXML is returned unwrapped. Calls on it do not pass through the closed check.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getSQLXML(parameterIndex);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getSQLXML(parameterIndex);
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
     * Retrieves the value of the designated JDBC SQLXML parameter as a java.sql.SQLXML object in the Java programming language.
     *
     * @param parameterName - the name of the parameter
     * @return the parameter value as a SQLXML object in the Java programming language
     * @throws SQLException
     */
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        // Same dispatch as getSQLXML(int), by parameter name.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                return ((adobe.jdbc.sqlserverbase.CallableStatementV4) statement).getSQLXML(parameterName);
            else
                return ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).getSQLXML(parameterName);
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
     * Sets the designated parameter to the given java.sql.NClob object.
     *
     * @param parameterName - the name of the parameter
     * @param clob - an object that contains the NClob parameter value
     * @throws SQLException
     */
    public void setNClob(String parameterName, NClob clob) throws SQLException
    {
        // The NClob is passed by reference through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNClob(parameterName, clob);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNClob(parameterName, clob);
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
     * Sets the designated parameter to the given RowId object.
     *
     * @param parameterName - the name of the parameter
     * @param rowId - the RowId value to passed as the parameter
     * @throws SQLException
     */
    public void setRowId(String parameterName, RowId rowId) throws SQLException
    {
        // The RowId is forwarded unchanged through the type dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setRowId(parameterName, rowId);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setRowId(parameterName, rowId);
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
     * Sets the designated parameter to the given java.sql.SQLXML object.
     *
     * @param parameterName - the name of the parameter
     * @param sqlxml - the XML value to passed as the parameter
     * @throws SQLException
     */
    public void setSQLXML(String parameterName, SQLXML sqlxml) throws SQLException
    {
        // The SQLXML object is passed by reference through the V4-or-Legacy dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setSQLXML(parameterName, sqlxml);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setSQLXML(parameterName, sqlxml);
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
     * Sets the designated parameter to the given java.sql.NClob object.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param clob - an object that contains the NClob parameter value
     * @throws SQLException
     */
    public void setNClob(int parameterIndex, NClob clob) throws SQLException
    {
        // This index-based setter uses the same type dispatch as the named ones. Indexes start at
        // 1 and are not checked here.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setNClob(parameterIndex, clob);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setNClob(parameterIndex, clob);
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
     * Sets the designated parameter to the given RowId object.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param rowId - the RowId value to passed as the parameter
     * @throws SQLException
     */
    public void setRowId(int parameterIndex, RowId rowId) throws SQLException
    {
        // Dispatches on the driver class. The index is forwarded without a range check.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setRowId(parameterIndex, rowId);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setRowId(parameterIndex, rowId);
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
     * Sets the designated parameter to the given java.sql.SQLXML object.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, ...
     * @param sqlxml - the XML value to passed as the parameter
     * @throws SQLException
     */
    public void setSQLXML(int parameterIndex, SQLXML sqlxml) throws SQLException
    {
        // The SQLXML object and the index go to the driver unchanged through the type dispatch.
        try
        {
            if( statement instanceof adobe.jdbc.sqlserverbase.CallableStatementV4 )
                ((adobe.jdbc.sqlserverbase.CallableStatementV4)statement).setSQLXML(parameterIndex, sqlxml);
            else
                ((adobe.jdbc.sqlserverbase.CallableStatementLegacy)statement).setSQLXML(parameterIndex, sqlxml);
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
     * Retrieves the value of the designated OUT parameter converted to the given Java type.
     *
     * @param parameterIndex - the first parameter is 1, the second is 2, and so on
     * @param type - the class the value is converted to
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        try
        {
            return statement.getObject(parameterIndex, type);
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
     * Retrieves the value of the designated OUT parameter converted to the given Java type.
     *
     * @param parameterName - the name of the parameter
     * @param type - the class the value is converted to
     * @return the parameter value. If the value is SQL NULL, the result is null.
     * @throws SQLException
     */
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        try
        {
            return statement.getObject(parameterName, type);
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

    public boolean isWrapperFor(Class<?> castTarget) {
        // Only this wrapper's own type is tested, because TypeCasts is given this and not the
        // underlying statement. The call never reaches the driver and cannot report to the pooled
        // connection.
        return TypeCasts.isInstance(castTarget, this);
    }

    /**
     * The suppression covers only the unchecked (T) cast on the returned value.
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> castTarget) throws SQLException {
        // A null result from castOrNull is the only failure signal checked. The object offered for
        // the cast is this wrapper, never the wrapped driver statement.
        Object result = TypeCasts.castOrNull(castTarget, this);
        // Failure raises a fresh SQLException with the general-error state HY000. Unlike driver
        // errors, it is not passed to pooledConnection.notifyError.
        if( result == null )
            throw new SQLException("Cannot unwrap object to class " + castTarget.getCanonicalName(), "HY000");
        // Erasure makes this cast unchecked, so it never throws here. The result's type is
        // whatever castOrNull returned.
        return (T) result;
    }
}
