package adobe.jdbc.sqlserverbase;


import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
/**
 * This clob filter caches data read from the underlying store.
 * 
 */
public class CachingClob extends ClobFilter
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $"; 

    /**
     * 
     * @param wrapped The Clob to wrap
     */
    public CachingClob(ClobStore wrapped, ExceptionGenerator exceptions)
    {
        super(wrapped, exceptions);
    }
    
    /**
     * Read from the underlying store
     */
    @Override
    public int
    readChars(char[] buffer, int start, long position, int number)
        throws SQLException
    {
        // Ensure that the appropriate region is cached
        ensureCached(position, number);
    
        // Reading data from the cache
        System.arraycopy(
                cache, 
                (int)position, 
                buffer, 
                start, 
                number);
        // The cache is indexed by 1-based clob position, so position is used as the array index
        // without subtracting one. number is returned as given.
        return number;
    }

    /**
     * Push writes down the chain and invalidate the cache
     */
    @Override
    public int
    writeChars(long offset, char[] buffer, int start, int number)
        throws SQLException
    {
        // Writes bypass the cache: both cache markers are reset to -1 and the cache array is
        // dropped before the write is forwarded, and the cached characters are not updated.
        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
    
        return super.wrapped.writeChars(offset, buffer, start, number);
    } 

    /**
     * Returns the cached data
     */
    protected char[]
    getCache()
    {
        return cache;
    }

    /**
     * Ensure that the given region of the Clob is cached. If it
     * isn't then load it from the underlying store.
     * 
     * @param pos The position in the stream to start reading from (1-based)
     * @param number The number of characters to read from the stream
     */
    protected void
    ensureCached(long pos, int number) throws SQLException
    {
        // Positions are 1-based, so 0 and below are refused. number may be 0.
        Assertions.check(
            "clobOffset must be positive", 
            pos > 0);
            
        Assertions.check( 
            "numCharsToRead must be non-negative", 
            number >= 0);
    
        // Allocate the cache if it hasn't been alloc'ed yet
        allocateCache();
             
        // Bounds pos + number so the int casts below cannot overflow. Requests past
        // Integer.MAX_VALUE / 2 fail with 6066.
        if (pos + number > Integer.MAX_VALUE / 2)
        {
            throw exceptions.createException(6066);
        }
        
        // Example: pos 10 and number 5 give start 10 and end 15. On an empty cache, characters 10
        // to 14 are loaded and cacheEnd becomes 14.
        int start = (int)pos;
        int end = (int)(pos + number);
    
        // Remember the start/end indexes to the areas that are cached.
        // Regions missing before the cache start or after the cache
        // end are loaded so that the cached range stays contiguous.
        
        int reqStart = start; // start offset into the clob region being requested
        int reqEnd = end;     // end offset into the clob region being requested
    
        // There is a cache hole, if reqStart is less than cache start
        if (cacheStart != -1 && cacheEnd != -1)
        {
            // The cached range runs from cacheStart to cacheEnd inclusive, with -1 in both meaning
            // nothing is cached. This method only widens it.
            if (reqStart < cacheStart)
            {
                // put chars from region preceding cache first.
                // Load the difference between where the cache begins
                // and what we need now
                int len = cacheStart - reqStart;
                if (len > 0)
                {
                    super.wrapped.readChars(cache, reqStart, start, len);
                    cacheStart = reqStart;
                }
            }
            
            // cacheEnd is inclusive, so loading resumes at cacheEnd + 1 and stops before reqEnd.
            if (reqEnd > cacheEnd)
            {
                // Load what we need starting there cache ends
                int startLoadingAt = cacheEnd + 1;
                int len = reqEnd - startLoadingAt;
                if (len > 0)
                {
                    super.wrapped.readChars(cache, startLoadingAt, startLoadingAt, len);
                    cacheEnd = reqEnd - 1;  // set cache end to real clob index
                }
            }
        }
        else // cache is currently empty
        {
            // Only both markers at -1 count as empty. Any other mix fails this assertion.
            Assertions.check("Invalid Cache State", 
                (cacheStart == -1 && cacheEnd == -1));
                
            int len = end - start;
            if (len > 0)
            {
                super.wrapped.readChars(cache, reqStart, start, len);
                cacheStart = reqStart;
                cacheEnd = reqEnd - 1;  // set cache end to real clob index
            }
        }
    }

    /**
     * Allocate a cache one character larger than the CLOB
     *
     */
    private final void
    allocateCache() throws SQLException
    {
        // Allocated at first use and again after each write, sized from the clob length at that
        // point.
        if (cache == null) 
        {
            // A cache has not been allocated yet. Cached stream is
            // as big as whole length of data.
            int len = 0;

            try
            {
                // A length that cannot be read is reported as 6066.
                len = (int)length(); 

            } catch (Exception e)
            {
                throw exceptions.createException(6066);
            }

            // One extra slot because cache indices are 1-based clob positions, so slot 0 is never
            // filled. Example: a 100-character clob gets a 101-element array, indices 1 to 100.
            cache = new char[len + 1];
        }
    }
    
    /**
     * Area in the CLOB that has been cached
     */
    private int cacheStart = -1;
    private int cacheEnd = -1;
    
    /**
     * Cached data
     */
    private char[] cache = null;
}
