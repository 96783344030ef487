package adobe.jdbc.sqlserverbase;


import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
/**
 * This is the base class from which all Clob implementations extend.
 * An instance of Clob implements a type of backing store for data in the
 * SQLServer Driver. A Clob uses ClobFilters to implement additional
 * functionality. For example, CachingClob is a filter that caches results.
 * It is usually easier to read the document of concrete implementations
 * as opposed to trying to fully grasp the implications of this document.
 */
public abstract class ClobStore
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";
    /**
     * Reads character data from a stream in the current Clob
     * 
     * @param characters The character array to copy data into
     * @param start The start index of the buffer to copy to
     * @param offset The pos in the stream to start reading from (1-based)
     * @param number The number of characters to read from the stream
     */
    public abstract int
    readChars(
        char[] characters,
        int start,
        long offset,
        int number) throws SQLException;
    
    /**
     * Writes character data to a stream in the current Clob
     * 
     * @param offset The pos in the CLOB to start writing at (1-based)
     * @param characters The character array to copy data from
     * @param start The start index of characters from which data 
     *              is to be copied
     * @param number The number of char to write into the Clob
     */
    public abstract int 
    writeChars(
        long offset, 
        char[] characters, 
        int start, 
        int number) throws SQLException;
     
    /**
     * Returns true if this Clob can be modified
     */
    public boolean
    canWrite()
    {
        // Default for stores that can be modified. A store that cannot be modified should override
        // this.
        return true;
    }
    
    /**
     * Ensures that all writes to a streaming Clob
     * have been flushed.
     */
    public abstract void
    flush() throws SQLException;

    /**
     * Truncates the stream to a given number of characters
     * @param newLength The number of characters to which the Clob should be
     *                 truncated
     */
    public abstract void
    truncate(long newLength) throws SQLException;

    /**
     * Returns the length of the current Clob
     */
    public abstract long
    length() throws SQLException;
    
    /**
     * The preferred size of I/O calls; 0 if there is none
     */
    public long
    preferredChunkSize()
    {
        return 0L;
    }
    
    /**
     * A ClobStore that has native searching features
     * should override this method and return true
     */
    public boolean
    hasNativeSearch()
    {
        // Callers should check this before calling search, which by default always throws.
        return false;
    }
    
    /**
     * This method is only overriden for stores that implement
     * their own search
     */
    public long
    search(
        String pattern, 
        long position) throws SQLException
    {
        // Default when hasNativeSearch is false: every call fails with exception 6003, whatever
        // the arguments.
        throw exceptions.createException(6003);
    }
    
    /**
     * Creates a new Clob
     * @param exceptions The exception generator
     */
    public 
    ClobStore(ExceptionGenerator exceptions)
    {
        // search and every subclass rely on exceptions, so a null generator is refused at
        // construction.
        Assertions.check(
            "Must supply an exception generator",
            exceptions != null);
            
        this.exceptions = exceptions;
    }
    
    /**
     * The exception generator
     */
    protected ExceptionGenerator exceptions;
}
