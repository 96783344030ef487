package adobe.jdbc.sqlserverbase;


import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
/**
 * This is a managed blob. Most of the operations on ManagedBlob
 * are passed along to the underlying blob object after checking
 * that the blob and its connection are still usable.
 */
public class ManagedBlob implements Blob
{
    /**
    * Revision number tag
    */
    private static String footprint = "$Revision: #1 $";

    /**
     * @param connection The connection that houses this blob
     * @param blob       The native native blob implementation
     * @param exceptions The exception generator for error/exception
     *                   transitiions
     */
    public
    ManagedBlob(LobStream blob, BaseConnection connection, ExceptionGenerator exceptions)
        throws SQLException
    {
        // Delegates with needsSetup true, so the search filter is not installed until the first
        // position call.
        this(blob, connection, true, exceptions); 
        this.connection = connection;

        if(connection != null)
        {
            lock = connection;
        }
        else
        {
            lock = this;
        }
    }
    
    /**
     * @param blob       The LobStream implementatiion that is used
     *                   to read and write date
     * @param connection The Connection to which this Blob belongs
     * @param needsSetup True to defer installing the search filter
     *                   until the first search
     * @param exceptions The exception generator
     */
    public
    ManagedBlob(
        LobStream blob, 
        BaseConnection connection,
        boolean needsSetup,
        ExceptionGenerator exceptions) throws SQLException
    {
        // blob and exceptions are required. connection may be null, in which case the Blob locks
        // on itself.
        Assertions.check(
            "Must supply a native Blob implementation", 
            blob != null);
        Assertions.check(
            "Must supply a BaseExceptions object", 
            exceptions != null);
    
        this.blob = blob;
        this.needsSetup = needsSetup;
        this.exceptions = exceptions;
        this.inputStream = null;
        this.outputStream = null;
        this.connection = connection;
        
        // Using the connection as the lock serializes this Blob's calls with everything else that
        // synchronizes on that connection.
        if(connection != null)
        {
            lock = connection;
        }
        else
        {
            lock = this;
        }

        // Chunking is added now if the blob reports a chunk size. The search filter is added only
        // when needsSetup is false.
        installWrappers();
    }
    
    /**
     * @return The number of bytes in the Blob
     */
    @Override
    public long
    length() throws SQLException
    {
        synchronized(lock)
        {
            // The same usability check runs in every public call. It fails with 6009 when the blob
            // is gone after release or a fatal error, when the connection has no context, or when
            // the context state is 1.
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                    connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
            
            long length = 0;
    
            try
            {
                length = blob.length();
                
            } catch (SQLException blobLengthEx)
            {
                // A fatal error detaches the connection's resource and drops the blob, so later
                // calls fail the check above with 6009. The caller gets 6150 now.
                if(connection != null && connection.isFatalError(blobLengthEx))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Make sure the original exception is thrown
                    throw blobLengthEx;
                }
            }
    
            return length;
        }
    }
    
    /**
     * @param pos  The position in the Blob to start reading from
     * @param len  The number of bytes from the Blob to return
     * @return A byte array of at most len bytes, starting at pos
     */
    @Override
    public byte[]
    getBytes(long pos, int len)
        throws SQLException
    {
        // pos is 1-based and len may be 0. Both are checked before the lock is taken.
        if ((pos <= 0) || (len < 0))
        {
            String[] args = new String[1];
            args[0] = "Blob.getBytes";
            throw exceptions.createException(6069, args);
        }
        
        synchronized(lock)
        {
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                    connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
                
            // length() takes the same lock again. Java monitors are reentrant, so this does not
            // block.
            long blobLen = length();

            // pos may sit just past the last byte (pos - 1 == blobLen). That yields an empty
            // array.
            if ((pos - 1) > blobLen)
            {
                throw exceptions.createException(6077);
            }

            // Reads past the end are cut short. Example: blobLen 10, pos 8 and len 5 give len 3,
            // bytes 8 to 10.
            if (((pos - 1) + len) > blobLen)
            {
                try
                {
                    len = (int)(blobLen - (pos - 1));

                } catch (Exception e)
                {
                    exceptions.createException(6065);
                }
            }

            byte[] bytes = new byte[len];
            
            try
            {
                // The LobStream setBytes copies blob data into the array, as
                // TempBufferBlob.setBytes does with readAt.
                blob.setBytes(bytes, 0, pos, len);
            }catch (SQLException blobGetBytesEx)
            {
                if(connection != null && connection.isFatalError(blobGetBytesEx))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Make sure the original exception is thrown
                    throw blobGetBytesEx;
                }
            }
        
            return bytes;
        }
    }

    /**
     * Return a BlobInputStream that is just a wrapper around
     * the native Blob implementation.
     */
    @Override
    public InputStream getBinaryStream()
        throws SQLException
    {
        InputStream stream = null;
        
        synchronized(lock)
        {
            if (blob == null || (connection != null && 
                (connection.implConnection == null || 
                 connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
    
            // Create the stream
            long blobLength = blob.length();
            
            // An empty Blob gets a new empty stream that is not kept in inputStream, so any
            // earlier stream stays open.
            if(blobLength == 0)
            {
                // Empty Blob
                return new ByteArrayInputStream(new byte[0]);
            }
            
            // Each call replaces the stream kept in inputStream and closes the previous one, so
            // only the newest stream from this Blob stays usable.
            BlobInputStream blobByteStream = new BlobInputStream(
                this, 
                blob, 
                exceptions);
                
            // Whether the stream needs a cursor follows the blob's isSeekable.
            blobByteStream.freeOnClose = blob.isSeekable();
            
            // If we are supposed to buffer our requests then wrap
            // the Blob stream with a BufferedInputStream
            if(connection != null && connection.implConnection.useBufferedStreams()) {
                
                // The buffer is never larger than BUFFER_THREASHOLD bytes
                int chunkSize = (blobLength < BUFFER_THREASHOLD) ? (int)blobLength : BUFFER_THREASHOLD;
                // Example: a 1000-byte Blob gets a 1000-byte buffer. A Blob of 65536 bytes or more
                // gets 65536.
                replaceInputStream(new BlobStream(
                    new BufferedInputStream(blobByteStream, chunkSize),
                    blobLength,
                    connection,
		            exceptions));
            }else {
                replaceInputStream(new BlobStream(
                    blobByteStream, 
                    blobLength, 
                    connection,
		            exceptions));
            }
            
            // Return the stream
            stream =  this.inputStream;
        }
        
        return stream;
    }
    
    /**
     * Return a BlobInputStream that is just a wrapper around
     * the native Blob implementation.
     * @param needsCursor  Value handed to the BlobInputStream
     */
    public InputStream 
    openBinaryStream(boolean needsCursor)
        throws SQLException
    {
        InputStream stream = null;
        
        synchronized(lock)
        {
            if (blob == null || (connection != null && 
                (connection.implConnection == null || 
                 connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
            
            // Create the stream
            long blobLength = blob.length();
            
            if(blobLength == 0)
            {
                // Empty Blob
                return new ByteArrayInputStream(new byte[0]);
            }
            
            BlobInputStream blobByteStream = new BlobInputStream(
                this, 
                blob, 
                exceptions);
        
            // Unlike getBinaryStream, the cursor flag comes from the caller, not from isSeekable.
            blobByteStream.freeOnClose = needsCursor;
            
            // If we are supposed to buffer our requests then wrap
            // the Blob stream with a BufferedInputStream
            if(connection != null && connection.implConnection.useBufferedStreams()) {
                
                // The buffer is never larger than BUFFER_THREASHOLD bytes
                int chunkSize = (blobLength < BUFFER_THREASHOLD) ? (int)blobLength : BUFFER_THREASHOLD;
                replaceInputStream(new BlobStream(
                    new BufferedInputStream(blobByteStream, chunkSize),
                    blobLength, 
                    connection,
		            exceptions));
            }else {
                replaceInputStream(new BlobStream(
                    blobByteStream, 
                    blobLength, 
                    connection,
		            exceptions));
            }
            
            // Return the stream
            stream =  this.inputStream;
        }
        
        return stream;
    }

    /**
     * Return the index of pattern in this Blob
     * @return -1 if no such match was found, the 1-based position otherwise
     */
    @Override
    public long 
    position(byte[] pattern, long beginOffset)
        throws SQLException
    {
        // Arguments are checked before the lock. A beginOffset past the end fails with 6077. One
        // equal to the length is still searched.
        if ((pattern == null) || (beginOffset <= 0))
        {
            String[] args = new String[1];
            args[0] = "Blob.position";
            throw exceptions.createException(6069, args);
        }
        
        if(beginOffset > length())
        {
            throw exceptions.createException(6077);
        }
        
        // On the first search needsSetup is now false, so installWrappers adds the SearchableBlob
        // if the blob cannot be updated. An existing ChunkedBlob reports a chunk size of 0, so no
        // second one is added.
        synchronized(lock)
        {
            if(needsSetup)
            {
                // Ensure any missing filters get installed
                needsSetup = false;
                installWrappers();
            }
            
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                  connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
            
            long index = -1;
            
            try
            {
                index = blob.positionTo(pattern, beginOffset);
            }catch (SQLException searchError)
            {
                if(connection != null && connection.isFatalError(searchError))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Make sure the original exception is thrown
                    throw searchError;
                }
            }
            
            return index;
        }
    }

    /**
     * Return the index of pattern in this Blob
     * @return -1 if no such match was found, the 1-based position otherwise
     */
    @Override
    public long
    position(Blob pattern, long beginOffset)
        throws SQLException
    {
        if ((pattern == null) || (beginOffset <= 0))
        {
            String[] args = new String[1];
            args[0] = "Blob.position";
            throw exceptions.createException(6069, args);
        }

        if(beginOffset > length())
        {
            throw exceptions.createException(6077);
        }
        
        synchronized(lock)
        {
            if(needsSetup)
            {
                // Ensure any missing filters get installed
                needsSetup = false;
                installWrappers();
            }
            
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                    connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
            
            long index = -1;
            
            // Get the length of the pattern
            int patternLength = -1;
            
            try
            {
                // The pattern Blob's length is cast to int. A failure to read it becomes 6064.
                patternLength = (int)pattern.length();
                
            } catch (Exception e)
            {
                throw exceptions.createException(6064);
            }

            try
            {
                // The whole pattern is fetched as bytes from position 1 and searched like the
                // byte-array form.
                index = blob.positionTo(pattern.getBytes(1, patternLength), beginOffset);
            }catch (SQLException searchError)
            {
                // Wipe out the connection if required
                if(connection != null && connection.isFatalError(searchError))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Re-throw other failures
                    throw searchError;
                }
            }
            
            return index;
        }
    }

    /**
     * Write the given bytes into the current Blob starting at 
     * position pos.
     * @param pos The position in the Blob to start writing at (1-based)
     * @param buffer The bytes to write into the current Blob
     * @return The number of bytes written to the Blob
     */
    @Override
    public int
    setBytes(long pos, byte[] buffer) throws SQLException
    {
        // Writes the whole array, starting at index 0.
        return setBytes(pos, buffer, 0, buffer.length);
    }

    /** 
     * @param pos     The location in the Blob to write
     * @param bytes   The bytes to write
     * @param offset  The offset in bytes to start at
     * @param len     The number of bytes to write
     */
    @Override
    public int
    setBytes(
        long pos, 
        byte[] bytes,
        int offset, 
        int len) throws SQLException
    {
        synchronized(lock)
        {
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                    connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
    
            // A 0 length write does nothing
            if(len == 0)
            {
                // A zero-length write returns 0 before the argument checks, so pos and offset are
                // not validated in that case.
                return 0;
            }
    
            // pos is 1-based. offset and len must lie inside bytes.
            if(pos <= 0 ||
               offset < 0 ||
               offset + len > bytes.length)
            {
                String[] args = new String[1];
                args[0] = "setBytes";
                throw exceptions.createException(6069, args);
            }
    
            // Write into the blob
            int numBytesWritten = 0;
    
            try
            {
                // The LobStream getBytes copies from the array into the blob, as
                // TempBufferBlob.getBytes does with writeAt. Its count is returned as is.
                numBytesWritten = blob.getBytes(pos, bytes, offset, len);
            }catch (SQLException writeError)
            {
                if(connection != null && connection.isFatalError(writeError))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Make sure the original exception is thrown
                    throw writeError;
                }
            }
    
            return numBytesWritten;
        }
    }
    
    /**
     * Open a BlobOutputStream that will used to write into the
     * Blob. 
     * @param pos  The position in the Blob to start the stream
     */
    @Override
    public java.io.OutputStream 
    setBinaryStream(long pos)
        throws SQLException
    {
        OutputStream stream = null;
        
        synchronized(lock)
        {
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                  connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
            
            if (pos <= 0)
            {
                String[] args = new String[1];
                args[0] = "setBinaryStream";
                throw exceptions.createException(6069, args);
            }
        
            // create the stream
            BlobOutputStream blobByteStream = null;
            
            // The output stream gets this Blob's lock, so its writes serialize with the Blob's own
            // calls. replaceOutputStream below closes any earlier output stream.
            blobByteStream = new BlobOutputStream(
                this,
                this.blob, 
                pos, 
                this.lock,
    		    this.exceptions);
            
            // Return the stream
            stream = blobByteStream;
            
            // Keep a reference to the stream around
            replaceOutputStream(blobByteStream);
            
        }
        
        return stream;
    }

    /**
     * Truncate the blob to len number of bytes. If len is 0 
     * all the elements are dumped.
     * 
     * @param len   The length of the truncated Blob
     */
    @Override
    public void truncate(long len)
        throws SQLException
    {
        synchronized(lock)
        {
            if( blob == null ||
                (connection != null &&
                 (connection.implConnection == null ||
                    connection.implConnection.state == 1)))
            {
                throw exceptions.createException(6009);
            }
    
            // len may equal the current length. A len of 0 keeps nothing.
            if ((len < 0) || (len > length()))
            {
                String[] args = new String[1];
                args[0] = "truncate";
                throw exceptions.createException(6069, args);
            }
    
            try
            {
                // truncate the stream
                blob.truncate(len);
            }catch (SQLException truncError)
            {
                if(connection != null && connection.isFatalError(truncError))
                {
                    connection.setResource((ConnectionResource)null);
                    blob = null;
                    throw exceptions.createException(6150);
                }
                else
                {
                    // Make sure the original exception is thrown
                    throw truncError;
                }
            }
        }
    }
    
    /**
     * Release streams and close the underlying blob. Should be called
     * when the Blob is no longer in use.
     * @throws SQLException
     */
    private final void
    release()
        throws SQLException
    {
        // release all the blob streams
        replaceInputStream(null);
        // Both client streams are closed before the blob itself.
        replaceOutputStream(null);
        
        // close the blob so that we flush the output
        if (blob != null)
        {
            blob.close();
            // Dropping the reference makes every later public call fail with 6009.
            blob = null;
        }
    }
    
    /**
    * Installs the chunking and searching filters on the blob
    */
    private final void
    installWrappers()
        throws SQLException
    {
        // Detect if this Blob requires chunking
        int preferredChunkSize = (int)blob.getPosition();
                    
        // getPosition is read as the preferred chunk size and cast to int. A value of 0 or less
        // means no chunking.
        if(preferredChunkSize > 0)
        {
            blob = new ChunkedBlob(
                preferredChunkSize, 
                blob, 
                exceptions);
        }
            
        // The search filter goes outermost, above any ChunkedBlob. It is added only when
        // needsSetup is false and the blob cannot be updated. SearchableBlob reports true, so it
        // is never stacked twice.
        if(!needsSetup && !blob.supportsUpdates())
        {
            blob = new SearchableBlob(blob, exceptions);
        }
    }
    
    /**
     * Replace the current inputStream, closing the previous one
     * 
     * @param newStream The new inputStream of this ManagedBlob
     */
    private final void
    replaceInputStream(InputStream newStream)
    {
        // Close the existing stream
        if (this.inputStream != null)
        {
            try
            {
                // Close failures are ignored, so replacing a stream never fails.
                this.inputStream.close();
            } catch (IOException e)
            {
                // Might occur on close
            }
        }   
        
        this.inputStream = newStream;
    }
    
    /**
     * Replace the current outputStream, closing the previous one
     * 
     * @param newStream The new outputStream of this ManagedBlob
     */
    private final void
    replaceOutputStream(OutputStream newStream)
    {
        // Close the existing stream
        if (this.outputStream != null)
        {
            try
            {
                // Close failures are ignored, so replacing a stream never fails.
                this.outputStream.close();
            } catch (IOException e)
            {
                // Might occur on close
            }
        }   
        
        this.outputStream = newStream;
    }

    //---------------------------------------------------------------------
    // JDBC 4.0 public methods
    //---------------------------------------------------------------------

    /**
     * This method frees the Blob object and releases the resources that it holds.
     * The object is invalid once the free method is called.
     *
     * @throws SQLException
     */
    @Override
    public void free() throws SQLException {
        // Closes both streams and the underlying blob. Afterwards every public call fails with
        // 6009.
        release();
    }

    /**
     * Returns an InputStream object that contains a partial Blob value,
     * starting at the position pos and having a maxiumum length of the specified length.
     *
     * @param pos
     * @param length
     * @throws SQLException
     * Currently, this is not supported.
     */
    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {           
        // Always fails with 6137, whatever pos and length are.
        String[] args = {"Blob.getBinaryStream()"};
        throw exceptions.createException(6137, args);
    }
    
    /**
     * The largest buffer used when binary streams are buffered
     */
    private static final int BUFFER_THREASHOLD = 1024 << 6;
    
    /**
     * The inputStream that the client is using to read the Blob
     */
    private InputStream inputStream;
    /**
     * The OutputStream that the client is using to write go the Blob
     */
    private OutputStream outputStream;
    /**
     * The underlying Blob in the filter chain
     */
    private LobStream blob;
    /**
     * The exception generator
     */
    private ExceptionGenerator exceptions;
    /**
     * True while the search filter is not yet installed
     */
    private boolean needsSetup;
    /**
     * Needed when connection reset occurs
     */
    BaseConnection connection;
    
    /**
     * Used to synchronize method through ManagedBlob
     */
    Object lock;
}
