package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Serves reads through setBytes from one array holding the whole wrapped LOB, indexed by the
 * 1-based offset itself.
 */
public class CachedLobStream extends DelegatingBlob
{
    private static String footprint="$Revision: #1 $";
    /**
     * Inclusive bounds of the loaded range; both -1 when nothing is loaded.
     */
    private int cacheStart = -1;
    private int cacheEnd = -1;
    private byte [] cache = null;
    public CachedLobStream(LobStream wrapped, ExceptionGenerator exceptions)
    {
        super(wrapped, exceptions);
    }
    @Override
    public int setBytes(byte[] target, int targetOffset, long sourceOffset, int length)
        throws SQLException
    {
        fillCache(sourceOffset, length);
        System.arraycopy(cache, (int)sourceOffset, target, targetOffset, length);
        return length;
    }
    @Override
    public int getBytes(long sourceOffset, byte[] target, int targetOffset, int length)
        throws SQLException
    {
        // Invalidate cache
        cacheStart = -1;
        // The bounds are reset and the array dropped, so the next fillCache sizes it to the current
        // length and reloads the requested range.
        cacheEnd = -1;
        cache = null;
        return super.wrapped.getBytes(sourceOffset, target, targetOffset,length);
    }
    protected byte[] getCache()
    {
         return cache;
    }
    protected void fillCache(long sourceOffset, int length)
        throws SQLException
    {
        adobe.sqlserverutil.Assertions.check(
            "blobOffset must be positive",
            sourceOffset > 0);
        adobe.sqlserverutil.Assertions.check("numBytesToRead must be non-negative", length >= 0);
        allocateCache();
        // Offsets must fit in an int
        if (sourceOffset + length > Integer.MAX_VALUE)
        {
            throw exceptions.createException(6066);
        }
        int start = (int)sourceOffset;
        // end is exclusive and cacheEnd inclusive: offset 5, length 3 loads offsets 5 to 7 and
        // sets cacheEnd to 7.
        int end = (int)(sourceOffset + length);
        // Is the cache empty?
        if (cacheStart == -1 || cacheEnd == -1)
        {
            adobe.sqlserverutil.Assertions.check("Invalid Cache State", (cacheStart == -1) && (cacheEnd == -1));
            //  - cache doesnt contain any of the required range
            int bytesToLoad = end-start;
            if (bytesToLoad > 0)
            {
                super.wrapped.setBytes(cache,start, start, bytesToLoad);
                cacheStart = start;
                cacheEnd = end-1;
            }
        }
        else
        {
            // Does the cache contain the lower end of the requested range
            if (start < cacheStart)
            {
                // Loads from start up to cacheStart so the range stays contiguous; with 10..19
                // cached, a request for 2..4 loads 2..9.
                int bytesToLoad = cacheStart - start;
                if (bytesToLoad > 0)
                {
                   super.wrapped.setBytes(cache,start, start, bytesToLoad);
                   cacheStart = start;
                }
            }
            // Does the cache contain the upper end of the requested range
            if (end > cacheEnd)
            {
               int newStart = cacheEnd + 1;
               int bytesToLoad = end - newStart;
               if (bytesToLoad > 0)
               {
                   super.wrapped.setBytes(cache,newStart, newStart, bytesToLoad);
                   cacheEnd = end-1;
               }
            }
        }
    }
    private final void allocateCache()
        throws SQLException
    {
          if(cache == null)
          {
              int length;
              try
              {
                  // A failure reading the length is reported as resource 6066, like an offset sum
                  // past int range.
                  length = (int)super.wrapped.length();
              }
              catch (Exception e)
              {
                  throw exceptions.createException(6066);
              }
              // One extra slot so the last 1-based offset is a valid index: a length of 10 gives
              // indexes 0..10, with 0 unused.
              cache = new byte[length+1];
          }
    }
}
