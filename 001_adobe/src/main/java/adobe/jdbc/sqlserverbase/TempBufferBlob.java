package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.UtilDefaultTempBuffer;
import adobe.sqlserverutil.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * This Blob is backed by a standard adobe UtilTempBuffer. 
 * Implements all I/O calls on top of the Buffer
 * 
 */
public class TempBufferBlob extends LobStream
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Constructor
     * 
     * @param exceptions The exception generator for translating Errors
     *                   into Exceptions
     * @param buffer     The buffer that backs up this Blob
     */
    public
    TempBufferBlob(
        ExceptionGenerator exceptions,
        UtilTempBuffer buffer) throws SQLException
    {
        super(exceptions);
        this.buffer = buffer;
    }
    
    /**
     * This constructor creates a Blob from a stream by copying the
     * whole stream into a buffer
     * 
     * @param exceptions The exception generator for translating Errors
     *                   into Exceptions
     * @param data       The stream that this Blob should be created from
     */
    public
    TempBufferBlob(
        ExceptionGenerator exceptions,
        InputStream data) throws SQLException
    {
        super(exceptions);
        
        try
        {
            // The stream is copied until read returns -1. A read of 0 bytes writes nothing and
            // reads again. Any failure from the stream or the buffer is turned into an
            // SQLException.
            buffer = new UtilDefaultTempBuffer(DEFAULTBUFFERSIZE);
            
            // Create a temp buffer
            byte byteChunk[] = new byte[DATABUFFERSIZE];
            int bytesRead = data.read(byteChunk);
            // Write position in the buffer, 0-based. Each chunk moves it on, so chunks are stored
            // back to back.
            long lWriteOffset = 0;

            while( bytesRead != -1 )
            {
                // Add the data to our buffer
                buffer.writeAt(lWriteOffset, byteChunk, 0, bytesRead);
                // Update write offset
                lWriteOffset += bytesRead;
                // Read next data
                bytesRead = data.read(byteChunk);
            }
            
        } catch (Exception e)
        {
            throw exceptions.translateException(e);
        }
    }
    
    /**
     * Writes to blobs are supported
     */
    @Override
    public boolean
    supportsUpdates()
    {
        return true;
    }

    /**
     * Find the next occurance of the supplied pattern
     * 
     * @param pattern  The bytes to be matched in the Blob
     * @param position The position in the Blob to start looking at (1-based)
     * @return The 1-based position of the match, or -1 if there is none
     */
    @Override
    public long
    positionTo(byte[] pattern, long position) throws SQLException
    {
        // Simple scan: compare the pattern against the blob from startMatch. On a mismatch, look
        // for the first pattern byte from startMatch + 1 and match again just after it. Example:
        // blob "aab", pattern "ab", position 1: mismatch at the second byte, restart at the second
        // byte, match, returns 2.
        long blobLen = length();
        // The 1-based position becomes a 0-based buffer index.
        long cachePtr = position -1;
        long startMatch = cachePtr;
        
        // An empty pattern skips the loop and returns position itself.
        int patternLen = pattern.length;
        
        try
        {
            // Search for a match of the given pattern
            for (int i = 0; i < patternLen;)
            {
                // We have reached the end of the buffer
                // before matching the whole pattern
                if (cachePtr == blobLen)
                {
                    return -1;
                }
                
                if (pattern[i++] != buffer.getByte(cachePtr++))
                {
                    // We didn't match. Start looking at the next byte
                    i = 0;
                    // i is left at 1 because the restart loop below has already matched the first
                    // byte.
                    byte firstByte = pattern[i++];

                    // Start searching for the first byte again
                    for (cachePtr = startMatch + 1; ; cachePtr++)
                    {
                        if (cachePtr == blobLen)
                        {
                            return -1;
                        }
                        
                        if (firstByte == buffer.getByte(cachePtr))
                        {
                            // Keep track of where we started to try a match
                            startMatch = cachePtr++;
                            break;
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            // Translate the exception
            throw super.exceptions.translateException(e);
        }
                
        // return a 1-based position
        return startMatch + 1;
                    
    }
    
    /** 
     * Reads from the buffer
     * 
     * @param bytes   The byte array to copy data into
     * @param offset  The start index in bytes
     * @param pos     The location in the Blob to read from (1-based)
     * @param len     The number of bytes to read
     */
    @Override
    public int
    setBytes(byte[] bytes, int offset, long pos, int len)
        throws SQLException
    {
        try
        {
            // setBytes reads here: buffer bytes from pos - 1 (0-based) are copied into the
            // caller's array, and readAt's count is passed back as is.
            // Read the requested bytes from the buffer.
            return buffer.readAt(pos - 1, bytes, offset, len);
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    
    /**
     * Writes into the buffer
     * 
     * @param position The position in the Blob to start writing at (1-based)
     * @param source The byte array to copy data from
     * @param start The start index in source
     * @param numBytesToWrite The number of bytes to write into the Blob
     */
    @Override
    public int
    getBytes(long position, byte[] source, int start, int numBytesToWrite)
        throws SQLException
    {
        // getBytes writes here: the caller's bytes go into the buffer at position - 1, the 0-based
        // offset, and writeAt's count is returned.
        try
        {
            // write the data
            int bytesActuallyWritten = buffer.writeAt(position - 1, 
                                                      source, 
                                                      start, 
                                                      numBytesToWrite);
            return bytesActuallyWritten;
            
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    /**
     * Set the buffer to only hold offset number of bytes.
     * 
     * @param offset  The new size of the Blob
     */
    @Override
    public void
    truncate(long offset)
        throws SQLException
    {
        try
        {
            // offset is passed unchanged: a new length of n bytes is the same number as the
            // 0-based offset just past the last byte kept.
            buffer.seek(offset);
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    
    /**
     * Returns the buffers length
     */
    @Override
    public long
    length()
        throws SQLException
    {
        return buffer.length();
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#close()
     */
    @Override
    public void
    close() throws SQLException
    {
        try
        {
            buffer.setSize(1);
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    /**
     * The starting size of the buffer that backs up this Blob
     */
    private static final int DEFAULTBUFFERSIZE = 2048;
    /**
     * The number of bytes to use for reading from the InputStream
     */
    private static final int DATABUFFERSIZE = 1024;
    
    /**
     * The buffer that backs up the TempBufferBlob
     */
    private UtilTempBuffer buffer;
}
