/*
 * Forwards each JDBC 4 callable-statement operation (national-character strings and streams,
 * stream and LOB parameter setters, NClob, RowId and SQLXML access) to a CallableStatementLegacy
 * supplied at construction. Each method makes exactly one call with its arguments unchanged,
 * returns that call's result as is, and lets any SQLException propagate. There is no caching,
 * conversion or validation here, so parameter numbering, name matching and stream handling follow
 * whatever the wrapped statement does. The only state is the two references set by the
 * constructor.
 */
package adobe.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * The JDBC 4 form of a callable statement, which the class creator's createStatementWrapper
 * builds around a CallableStatementLegacy. Its JDBC 4 members pass the call on to that statement.
 */
public class CallableStatementV4
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Target of every forwarded call; since nothing checks it for null, a null statement surfaces
     * as a NullPointerException on the first method call rather than at construction.
     */
    protected CallableStatementLegacy statement;

    /**
     * Held next to the statement and reachable from this package and subclasses; no method shown
     * here reads it.
     */
    protected WrapperContext context;

    /**
     * Both references are stored as given, with no copy or check, so the wrapper and its creator
     * share the same statement object.
     */
    public CallableStatementV4(CallableStatementLegacy statement, WrapperContext context)
    {
        this.statement = statement;
        this.context = context;
    }

    /**
     * Getters come in index and name pairs; both forms go to the matching overload on the wrapped
     * statement, which decides how an index or name maps to a parameter.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        return statement.getCharacterStream(parameterIndex);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        return statement.getCharacterStream(parameterName);
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        return statement.getNCharacterStream(parameterIndex);
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        return statement.getNCharacterStream(parameterName);
    }

    public String getNString(int parameterIndex) throws SQLException
    {
        return statement.getNString(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException
    {
        return statement.getNString(parameterName);
    }

    /**
     * The length-free stream setters leave it to the wrapped statement to read the stream to its
     * end; the overloads taking a long length pass that count through untouched.
     */
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        statement.setCharacterStream(parameterName, reader);
    }

    public void setAsciiStream(String parameterName, InputStream inputStream) throws SQLException
    {
        statement.setAsciiStream(parameterName, inputStream);
    }

    public void setAsciiStream(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        statement.setAsciiStream(parameterName, inputStream, length);
    }

    public void setBinaryStream(String parameterName, InputStream inputStream) throws SQLException
    {
        statement.setBinaryStream(parameterName, inputStream);
    }

    public void setBinaryStream(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        statement.setBinaryStream(parameterName, inputStream, length);
    }

    /**
     * Three setBlob forms exist: an existing Blob, an InputStream of unknown length, or an
     * InputStream with a long length; each goes to the same-shaped call.
     */
    public void setBlob(String parameterName, Blob blob) throws SQLException
    {
        statement.setBlob(parameterName, blob);
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        statement.setBlob(parameterName, inputStream);
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        statement.setBlob(parameterName, inputStream, length);
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        statement.setCharacterStream(parameterName, reader, length);
    }

    /**
     * setClob mirrors setBlob with a Clob or Reader in place of a Blob or InputStream.
     */
    public void setClob(String parameterName, Clob clob) throws SQLException
    {
        statement.setClob(parameterName, clob);
    }

    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        statement.setClob(parameterName, reader);
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        statement.setClob(parameterName, reader, length);
    }

    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        statement.setNCharacterStream(parameterName, reader);
    }

    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        statement.setNCharacterStream(parameterName, reader, length);
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        statement.setNClob(parameterName, reader);
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        statement.setNClob(parameterName, reader, length);
    }

    public void setNString(String parameterName, String string) throws SQLException
    {
        statement.setNString(parameterName, string);
    }

    /**
     * The NClob, RowId and SQLXML objects returned are whatever the wrapped statement produces;
     * this class does not wrap them further.
     */
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        return statement.getNClob(parameterIndex);
    }

    public NClob getNClob(String parameterName) throws SQLException
    {
        return statement.getNClob(parameterName);
    }

    public RowId getRowId(int parameterIndex) throws SQLException
    {
        return statement.getRowId(parameterIndex);
    }

    public RowId getRowId(String parameterName) throws SQLException
    {
        return statement.getRowId(parameterName);
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        return statement.getSQLXML(parameterIndex);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        return statement.getSQLXML(parameterName);
    }

    /**
     * These named setters pair with the index-based setNClob, setRowId and setSQLXML below; those
     * three are the only setters here that take an index.
     */
    public void setNClob(String parameterName, NClob clob) throws SQLException
    {
        statement.setNClob(parameterName, clob);
    }

    public void setRowId(String parameterName, RowId rowId) throws SQLException
    {
        statement.setRowId(parameterName, rowId);
    }

    public void setSQLXML(String parameterName, SQLXML sqlxml) throws SQLException
    {
        statement.setSQLXML(parameterName, sqlxml);
    }

    /**
     * The index is passed through unchanged, so it follows the wrapped statement's numbering,
     * which in JDBC starts at 1.
     */
    public void setNClob(int parameterIndex, NClob clob) throws SQLException
    {
        statement.setNClob(parameterIndex, clob);
    }

    public void setRowId(int parameterIndex, RowId rowId) throws SQLException
    {
        statement.setRowId(parameterIndex, rowId);
    }

    public void setSQLXML(int parameterIndex, SQLXML sqlxml) throws SQLException
    {
        statement.setSQLXML(parameterIndex, sqlxml);
    }
}
