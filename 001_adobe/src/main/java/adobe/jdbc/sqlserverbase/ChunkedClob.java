package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * This filter splits I/O calls so that no call with a size greater than
 * the given chunk size reaches the wrapped clob.
 * 
 */
public class ChunkedClob extends ClobFilter
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";

    /**
     * Create a new Clob Filter
     * @param wrapped Contains the data to which this Clob is chained
     */
    public ChunkedClob(int chunkSize, ClobStore wrapped, ExceptionGenerator exceptions)
    {
        super(wrapped, exceptions);
        this.chunkSize = chunkSize;
    }
    
    /**
     * Read from the underlying Clob in chunks no bigger than 'chunkSize'
     * 
     * @param buffer The character array to copy data to
     * @param start The initial index of the buffer to copy at
     * @param offset The offset to start reading at (1 is the first character)
     * @param numCharsToRead The number of characters to read from the CLOB
     */    
    @Override
    public int
    readChars(char[] buffer, int start, long offset, int numCharsToRead)
        throws SQLException
    {
        // Reads through calls of at most chunkSize characters. Example: chunkSize 2000 and 4500
        // characters give reads of 2000, 2000 and 500, each moving the clob offset and the array
        // index on by the count returned.
        int lenLeft = numCharsToRead;
        long offsetToUse = offset; 
        int startToUse = start;

        while(lenLeft > 0)
        {
            int thisLen = chunkSize; // Assume our buffer is big enough
            if(lenLeft < chunkSize)
            {
                thisLen = lenLeft;
            }
            
            // Fetch this bit
            int numRead = super.wrapped.readChars(
                buffer, startToUse, offsetToUse, thisLen);
            
            // Update counters for next iteration
            lenLeft -= numRead;
            startToUse += numRead;
            offsetToUse += numRead;
        }
        
        // Returns the requested count, not a total of the per-call results.
        return numCharsToRead;
    }
    
    /**
     * Write to the underlying ClobStore in chunks no bigger than 'chunkSize'
     * 
     * @param offset    The location in the Clob to write
     * @param buffer The character array to copy data from
     * @param start     The start index of characters from which data is to be copied
     * @param number    The number of char to write into the Clob
     */
    @Override
    public int 
    writeChars(
        long offset, 
        char[] buffer, 
        int start, 
        int number) throws SQLException
    {
        // Same splitting as readChars, applied to writes.
        int lenLeft = number;
        int bufferMaxSize = chunkSize; 
        long offsetToUse = offset;
        int startToUse = start;

        while(lenLeft > 0)
        {
            int currLen = bufferMaxSize;
            
            if (lenLeft < bufferMaxSize)
            {
                currLen = lenLeft;
            }
            
            // Write this bit
            int numWritten = super.wrapped.writeChars(
                offsetToUse, 
                buffer, 
                startToUse, 
                currLen);
            
            // Prepare for the next iteration
            lenLeft -= numWritten;
            offsetToUse += numWritten;
            startToUse += numWritten;
        }
        
        return number;
    }
    
    /**
     * No preferred chunk size is reported
     */
    @Override
    public long
    preferredChunkSize()
    {
        // Splitting already happens in this filter, so it reports no preferred size of its own.
        return 0L;
    }
    
    /**
     * The maximum size of I/O ops
     */
    private int chunkSize;

}
