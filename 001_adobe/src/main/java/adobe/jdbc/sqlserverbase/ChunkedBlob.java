package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * This filter splits I/O calls so that no call with a size greater than
 * the given chunk size reaches the wrapped blob.
 * 
 */
public class ChunkedBlob extends DelegatingBlob
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";

    /**
    * Constructor
    * 
    * @param chunkSize  The maximum size of each call passed to the
    *                   wrapped blob
    * @param wrapped    The Blob to wrap
    * @param exceptions The exception generator
    */
    public
    ChunkedBlob(
        int chunkSize,
        LobStream wrapped,
        ExceptionGenerator exceptions)
    {
        super(wrapped, exceptions);
        this.chunkSize = chunkSize;
    }
    
    /**
    * Reads from the wrapped blob in chunks of at most chunkSize bytes
    * 
    * @param buffer  The byte array to copy data into
    * @param offset  The start index in buffer
    * @param pos     The location in the Blob to read from
    * @param len     The number of bytes to read
    */
    @Override
    public int
    setBytes(byte[] buffer, int offset, long pos, int len) throws SQLException
    {
        // Copies blob data into buffer through calls of at most chunkSize bytes each. Example:
        // chunkSize 4000 and len 10000 give calls of 4000, 4000 and 2000 bytes, with pos and the
        // array index both moved on by the count each call returns.
        int lenLeft = len;
        long offsetToUse = pos; 
        int start = offset;

        while(lenLeft > 0)
        {
            int thisLen = chunkSize; // Assume our buffer is big enough
            if(lenLeft < chunkSize)
            {
                thisLen = lenLeft;
            }
            
            // Read this bit
            int bytesRead = super.wrapped.setBytes(
                buffer, 
                start, 
                offsetToUse, 
                thisLen);
            
            // Update counters for next iteration
            lenLeft -= bytesRead;
            start += bytesRead;
            offsetToUse += bytesRead;
        }
        
        // Returns len, the requested count, not a sum of the per-call results.
        return len;
    }

    /**
    * Writes to the wrapped blob in chunks of at most chunkSize bytes
    * 
    * @param pos The location in the Blob to write at
    * @param buffer The byte array to copy data from
    * @param start The start index in buffer
    * @param numBytesToWrite The number of bytes to write
    */    
    @Override
    public int
    getBytes(long pos, byte[] buffer, int start, int numBytesToWrite) 
        throws SQLException
    {
        // Same splitting as setBytes, but the bytes go from buffer into the wrapped blob.
        int lenLeft = numBytesToWrite;
        long offsetToUse = pos; 
        int offset = start;

        while(lenLeft > 0)
        {
            int thisLen = chunkSize; // Assume our buffer is big enough
            if(lenLeft < chunkSize)
            {
                thisLen = lenLeft;
            }
            
            // Write this bit
            int bytesWritten = super.wrapped.getBytes(
                offsetToUse, 
                buffer, 
                offset, 
                thisLen);
            
            // Update counters for next iteration
            lenLeft -= bytesWritten;
            offset += bytesWritten;
            offsetToUse += bytesWritten;
        }
        
        return numBytesToWrite;
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.DelegatingBlob#getPosition()
     */
    @Override
    public long
    getPosition()
    {
        // Reports no chunk size, so when ManagedBlob runs installWrappers again on a blob that is
        // already chunked, it does not add a second ChunkedBlob.
        return 0L;
    }
    
    /**
     * The maximum size of I/O ops
     */
    private int chunkSize;
}
