package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.UtilSearchStrategy;
import adobe.sqlserverutil.UtilSingleByteSearch;
import adobe.sqlserverutil.UtilStringSearch;

import java.sql.SQLException;

/**
 * This filter implements searching over a cached copy of the Blob.
 * 
 */
public class SearchableBlob extends CachedLobStream
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";
    
    /**
    * @param wrapped    The Blob to wrap
    * @param exceptions The exception generator that is used for 
    *                   Error to Exception conversion
    */
    public SearchableBlob(LobStream wrapped, ExceptionGenerator exceptions)
    {
        super(wrapped, exceptions);
    }
    
    /**
     * @param pattern  The bytes to be matched in the Blob
     * @param position The position in the Blob to start looking at (1-based)
     */
    @Override
    public long 
    positionTo(byte[] pattern, long position) throws SQLException
    {
        UtilSearchStrategy searcher = strategy;
        
        // A one-byte pattern uses UtilSingleByteSearch in place of the shared UtilStringSearch,
        // for this call only.
        if(pattern.length == 1)
        {
            // Optimize the single-byte case
            searcher = new UtilSingleByteSearch();   
        }
        
        // findBytes takes an int position, so larger positions are refused before the casts below.
        if(position > Integer.MAX_VALUE)
        {
            throw exceptions.createException(6068);
        }
        
        // Ensure that the number of bytes between
        // position and the end of the blob
        // are in cache
        fillCache(position, 
                  (int)(length() - (position - 1))); 
    
        // Example of the fill above: length 100 and position 11 cache 90 bytes, positions 11 to
        // 100.
        try
        {
            return searcher.findBytes(
                getCache(), 
                pattern, 
                (int)position);
            
        }catch (BufferException e)
        {
            throw exceptions.translateException(e);
        }
    }

    /**
     * We support updates, even if the underlying Blob does not
     */
    @Override
    public boolean
    supportsUpdates()
    {
        // Returning true also stops ManagedBlob.installWrappers, which adds a SearchableBlob only
        // when supportsUpdates is false, from wrapping this filter again.
        return true;
    }
    
    /**
     * The default searching strategy
     */
    private UtilSearchStrategy strategy = new UtilStringSearch();
}
