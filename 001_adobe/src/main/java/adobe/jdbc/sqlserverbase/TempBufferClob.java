package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.UtilByteConverter;
import adobe.sqlserverutil.UtilDefaultTempBuffer;
import adobe.sqlserverutil.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

/**
 * This Clob keeps its characters in a UtilTempBuffer, two bytes
 * per character
 * 
 */
public class TempBufferClob extends ClobStore
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";
    
    /**
     * @param exceptions The exception generator for error to exception
     *                   transition
     * @param buffer The buffer that contains the data for this Clob
     */
    public
    TempBufferClob(ExceptionGenerator exceptions, UtilTempBuffer buffer) throws SQLException
    {
        super(exceptions);
        this.buffer = buffer;
    }
    
    /**
     * This constructor copies the characters of a Reader into the buffer
     * 
     * @param exceptions The exception generator for error to exception
     *                   transition
     * @param characters The stream supplying data for the Clob
     */
    public
    TempBufferClob(
        ExceptionGenerator exceptions, 
        Reader characters) throws SQLException
    {
        super(exceptions);
        
        try
        {
            // Create a temp buffer
            buffer = new UtilDefaultTempBuffer(2, 16);
            // The byte array is twice the size of the char array because each character becomes
            // two bytes. Example: 1024 characters fill 2048 bytes.
            char charChunk[] = new char[DATABUFFERSIZE];
            byte data1[] = new byte[DATABUFFERSIZE << 1];
            int charsRead = characters.read(charChunk);
            long offset = 0;
            

            // Reads until -1. A read of 0 characters writes nothing.
            while( charsRead > -1 )
            {
                // Convert characters to bytes
                int bytesGenerated = 0;
                // High byte first. Example: 'A' (0x0041) is stored as 0x00 then 0x41. search and
                // readChars rebuild characters in the same order.
                for(int i=0; i<charsRead; i++)
                {
                    // Write high bits
                    data1[bytesGenerated++] = 
                        (byte)((charChunk[i] >>> 8) & 0xff);    
                    // Write low bits
                    data1[bytesGenerated++] = 
                        (byte)(((int)charChunk[i]) & 0xff);    
                }

                // offset counts bytes, so it grows by twice the number of characters read.
                buffer.writeAt(offset, data1, 0, bytesGenerated);
                // Update offset
                offset += bytesGenerated;    
                // Read next data
                charsRead = characters.read(charChunk);
            }
            
        } catch (Exception e)
        {
            throw exceptions.translateException(e);
        }
    }
    
    /**
     * This store implements its own search
     */
    @Override
    public boolean 
    hasNativeSearch()
    {
        return true;
    }
    /**
     * Search the buffer for the pattern
     * 
     * @param pattern  The characters to be matched in the Clob
     * @param position The position in the Clob to start looking at (1-based)
     * @return The 1-based position of the match, or -1 if there is none
     */
    @Override
    public long
    search(
        String pattern, 
        long position) throws SQLException
    {
        // Works in byte offsets: 1-based character position p starts at byte (p - 1) * 2. Example:
        // position 3 is byte 4.
        long bufLen = length() << 1;     
        long cachePtr = (position - 1) << 1;
        // startMatch holds a byte offset. It is halved on return to give a 1-based character
        // position.
        long startMatch = cachePtr;
        // An empty pattern skips the loop and returns position itself.
        long patternLen = pattern.length();
        byte[] bytes = new byte[2];
        
        // Find byte sequence match
        try
        {
            for(long i = 0; i < patternLen;)
            {
                // If we have reached the end of the string
                // before matching the whole pattern
                if(cachePtr == bufLen)
                {
                    return -1;
                }
                
                // Each step reads two bytes and rebuilds one character, high byte first.
                char c1 = pattern.charAt((int)i++);
                buffer.readAt(cachePtr, bytes, 0, 2);
                cachePtr += 2;
                char c2 = (char)((((int)bytes[0] & 0x000000ff) << 8) + ((int)
                    bytes[1] & 0x000000ff));

                if (c1 != c2)
                {
                    // We didn't match. Start looking at the next character
                    i = 0;
                    // i stays at 1 because the restart loop below already matches the first
                    // character.
                    c1 = pattern.charAt((int)i++);
                    // Start searching for the first character again
                    for (cachePtr = startMatch+2; ; )
                    {
                        // The restart begins one character (two bytes) past the previous start.
                        if (cachePtr >= bufLen)
                        {
                            return -1;
                        }
                        
                        buffer.readAt(cachePtr, bytes, 0, 2);
                        cachePtr+=2;
                        c2 = (char)((((int)bytes[0] & 0x000000ff) << 8) + (
                            (int)bytes[1] & 0x000000ff));
                        if (c1 == c2)
                        {
                            // Keep track of where we started to try a match
                            startMatch = cachePtr -2;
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
        return startMatch/2 + 1;
    }
    
    /**
     * Read data straight from the buffer
     */
    @Override
    public int
    readChars(
        char[] buffer, 
        int start, 
        long offset, 
        int numCharsToRead)
        throws SQLException
    {
        try
        {
            // The buffer holds two bytes per character, so
            // read twice the number of bytes as characters required
            int bytesToRead = numCharsToRead << 1;
            // Example: 10 characters from offset 3 read 20 bytes starting at byte 4. The bytes
            // read, divided by 2, give the number of characters returned.
            byte[] bytes = new byte[bytesToRead];
            // offset is 1-based
            int bytesActuallyRead = this.buffer.readAt(
                (offset-1) <<1, 
                bytes, 
                0, 
                bytesToRead);
             
            // Convert the bytes to characters
            for(int i = 0; i < bytesActuallyRead; )
            {
                // write the characters
                buffer[start++] = (char)((((int)bytes[i++] & 0x000000ff) << 8) |
                                          ((int)bytes[i++] & 0x000000ff));
            }
            
            // Return the number of characters
            return bytesActuallyRead/2;
            
        } catch (Exception e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    /**
     * Write data straight to the buffer
     */
    @Override
    public int 
    writeChars(
        long offset, 
        char[] buffer, 
        int start, 
        int number) throws SQLException
    {
        try
        {
            // Writes at byte offset (offset - 1) * 2. The bytes written, divided by 2, are
            // returned as the character count.
            byte[] bytes = UtilByteConverter.charsToBytes(buffer, start, number);
            
            // Return the number of characters written
            return this.buffer.writeAt(((offset-1)<<1), bytes, 0, bytes.length) / 2;
            
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }    
    }
    
    /**
     * Truncate this buffer to the specified number of characters
     */
    @Override
    public void
    truncate(long newLength) throws SQLException
    {
        // Example: truncating to 5 characters seeks to byte 10.
        try
        {
            // convert character count to byte count
            buffer.seek(newLength<<1);
            
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    /**
     * Returns the length in characters
     */
    @Override
    public long
    length() throws SQLException
    {
        // two bytes per character
        return buffer.length()>>1;
    }

    
    /**
     * flush only marks the buffer read-only. Nothing else is written here.
     */
    @Override
    public void
    flush() throws SQLException
    {
        try
        {
            // Mark the buffer as read-only
            buffer.setReadOnly(true);
            
        }catch (BufferException e)
        {
            throw super.exceptions.translateException(e);
        }
    }
    
    /**
     * The buffer that backs up this Clob
     */
    private UtilTempBuffer buffer;
    
    /**
     * The number of characters to use for reading from the Reader
     */
    private static final int DATABUFFERSIZE = 1024;
}
