package adobe.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;

/**
 * The driver's Clob and NClob. Operations are passed along to the ClobStore after checking that
 * the Clob and its connection are still usable; the character twin of ManagedBlob. Positions
 * are 1-based.
 */
public class ClobImpl implements NClob
{
    private static String footprint = "$Revision: #1 $";

    private ClobStore clob;
    private BaseConnection connection;
    private ExceptionGenerator exceptions;
    private Object lock;
    private Writer writer;

    /**
     * @param clob       The store that holds the characters
     * @param connection The connection the Clob belongs to; may be null
     * @param exceptions The exception generator
     */
    public ClobImpl(ClobStore clob, BaseConnection connection, ExceptionGenerator exceptions)
        throws SQLException
    {
        Assertions.check("Must supply a Clob store", clob != null);
        Assertions.check("Must supply an exception generator", exceptions != null);
        this.connection = connection;
        this.exceptions = exceptions;
        this.lock = (connection != null) ? connection : this;
        // A store that prefers chunks is read and written in chunks. A store that cannot be
        // written gets a read cache in front; the cache keeps the length it had when first used.
        long chunkSize = clob.preferredChunkSize();
        if (chunkSize > 0)
            clob = new ChunkedClob((int) chunkSize, clob, exceptions);
        if (!clob.canWrite())
            clob = new CachingClob(clob, exceptions);
        this.clob = clob;
    }

    private void checkUsable() throws SQLException
    {
        if (clob == null || (connection != null
                && (connection.implConnection == null || connection.implConnection.state == 1)))
            throw exceptions.createException(6009);
    }

    @Override
    public long length() throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            return clob.length();
        }
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            long clobLength = clob.length();
            if (pos < 1 || length < 0)
                throw exceptions.createException(6069, new String[] {"getSubString"});
            if (pos - 1 > clobLength)
                throw exceptions.createException(6077);
            int count = (int) Math.min(length, clobLength - pos + 1);
            char[] chars = new char[count];
            int done = 0;
            while (done < count)
            {
                int n = clob.readChars(chars, done, pos + done, count - done);
                if (n <= 0)
                    break;
                done += n;
            }
            return new String(chars, 0, done);
        }
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        return new CharArrayReader(getSubString(1, (int) Math.min(Integer.MAX_VALUE, length())).toCharArray());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            if (pos < 1 || length < 0 || pos - 1 + length > clob.length())
                throw exceptions.createException(6069, new String[] {"getCharacterStream"});
        }
        return new CharArrayReader(getSubString(pos, (int) length).toCharArray());
    }

    @Override
    public InputStream getAsciiStream() throws SQLException
    {
        String s = getSubString(1, (int) Math.min(Integer.MAX_VALUE, length()));
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            if (searchstr == null || start < 1)
                throw exceptions.createException(6069, new String[] {"position"});
            if (clob.hasNativeSearch())
                return clob.search(searchstr, start);
        }
        String s = getSubString(1, (int) Math.min(Integer.MAX_VALUE, length()));
        int found = s.indexOf(searchstr, (int) Math.min(Integer.MAX_VALUE, start - 1));
        return found < 0 ? -1 : found + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException
    {
        if (searchstr == null)
            throw exceptions.createException(6069, new String[] {"position"});
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException
    {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            if (pos < 1 || offset < 0 || len < 0 || offset + len > str.length())
                throw exceptions.createException(6069, new String[] {"setString"});
            if (pos - 1 > clob.length())
                throw exceptions.createException(6077);
            char[] chars = str.toCharArray();
            return clob.writeChars(pos, chars, offset, len);
        }
    }

    @Override
    public OutputStream setAsciiStream(final long pos) throws SQLException
    {
        final Writer target = setCharacterStream(pos);
        return new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                target.write(b & 0x7F);
            }

            @Override
            public void flush() throws IOException
            {
                target.flush();
            }

            @Override
            public void close() throws IOException
            {
                target.close();
            }
        };
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            if (pos < 1)
                throw exceptions.createException(6069, new String[] {"setCharacterStream"});
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    throw new SQLException(e);
                }
            }
            writer = new LobWriter(this, clob, pos, lock, exceptions);
            return writer;
        }
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        synchronized (lock)
        {
            checkUsable();
            if (len < 0 || len > clob.length())
                throw exceptions.createException(6069, new String[] {"truncate"});
            clob.truncate(len);
        }
    }

    @Override
    public void free() throws SQLException
    {
        synchronized (lock)
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    // nothing more can be written
                }
                writer = null;
            }
            clob = null;
        }
    }
}
