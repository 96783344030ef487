package adobe.jdbc.sqlserverbase;


import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
/**
 * A ClobStore that passes every call on to the store it wraps. The Clob filters (caching,
 * chunking) extend it and override only the calls they change; the CLOB twin of DelegatingBlob.
 */
public class ClobFilter extends ClobStore
{
    private static String footprint = "$Revision: #1 $";

    /**
     * @param wrapped    The store to pass calls on to
     * @param exceptions The exception generator
     */
    public
    ClobFilter(ClobStore wrapped, ExceptionGenerator exceptions)
    {
        super(exceptions);
        Assertions.check(
            "Must supply the Clob to chain to",
            wrapped != null);

        this.wrapped = wrapped;
    }

    @Override
    public int
    readChars(char[] characters, int start, long offset, int number) throws SQLException
    {
        return wrapped.readChars(characters, start, offset, number);
    }

    @Override
    public int
    writeChars(long offset, char[] characters, int start, int number) throws SQLException
    {
        return wrapped.writeChars(offset, characters, start, number);
    }

    @Override
    public boolean
    canWrite()
    {
        return wrapped.canWrite();
    }

    @Override
    public void
    flush() throws SQLException
    {
        wrapped.flush();
    }

    @Override
    public void
    truncate(long newLength) throws SQLException
    {
        wrapped.truncate(newLength);
    }

    @Override
    public long
    length() throws SQLException
    {
        return wrapped.length();
    }

    @Override
    public long
    preferredChunkSize()
    {
        return wrapped.preferredChunkSize();
    }

    @Override
    public boolean
    hasNativeSearch()
    {
        return wrapped.hasNativeSearch();
    }

    @Override
    public long
    search(String pattern, long position) throws SQLException
    {
        return wrapped.search(pattern, position);
    }

    /**
     * The store this filter passes its calls to
     */
    protected ClobStore wrapped;
}
