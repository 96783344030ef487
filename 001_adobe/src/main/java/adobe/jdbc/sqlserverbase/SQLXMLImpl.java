package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The driver's SQLXML: an xml value kept as characters in one of the driver's Clobs. The binary
 * forms are the document in UTF-8; the Source and Result forms are the JDK's stream ones.
 */
public class SQLXMLImpl implements SQLXML
{
    private static String footprint = "$Revision: #1 $";

    private NClob clob;
    private ExceptionGenerator exceptions;

    /**
     * @param clob       The Clob that holds the document
     * @param exceptions The exception generator
     */
    public SQLXMLImpl(NClob clob, ExceptionGenerator exceptions)
    {
        this.clob = clob;
        this.exceptions = exceptions;
    }

    @Override
    public void free() throws SQLException
    {
        clob.free();
    }

    @Override
    public String getString() throws SQLException
    {
        return clob.getSubString(1, (int) Math.min(Integer.MAX_VALUE, clob.length()));
    }

    @Override
    public void setString(String value) throws SQLException
    {
        clob.truncate(0);
        clob.setString(1, value);
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        return clob.getCharacterStream();
    }

    @Override
    public Writer setCharacterStream() throws SQLException
    {
        clob.truncate(0);
        return clob.setCharacterStream(1);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(getString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException
    {
        clob.truncate(0);
        // The bytes are decoded once the stream is closed, so a character split over two writes
        // stays whole.
        return new ByteArrayOutputStream()
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    clob.setString(1, new String(toByteArray(), StandardCharsets.UTF_8));
                }
                catch (SQLException e)
                {
                    throw new IOException(e);
                }
            }
        };
    }

    @Override
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException
    {
        if (sourceClass != null && sourceClass != StreamSource.class)
            throw exceptions.createException(6003);
        return (T) new StreamSource(getCharacterStream());
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
    {
        if (resultClass != null && resultClass != StreamResult.class)
            throw exceptions.createException(6003);
        return (T) new StreamResult(setCharacterStream());
    }
}
