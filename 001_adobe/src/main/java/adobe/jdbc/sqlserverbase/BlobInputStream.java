package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;

public class BlobInputStream extends InputStream {
  private static String footprint = "$Revision: #1 $";

  // The current stream position--note that the byte at position 1 is
  // the first byte in the stream 
  private long position;

  // The position that has been marked
  private long markPosition;

  // The length of the blob
  private long length;

  // The Blob we're working on
  private LobStream blob  = null;

  // The owning Blob.
  private ManagedBlob owner = null;

  // When true, the blob is freed when the stream is closed
  public boolean freeOnClose;

  // Used for creating exceptions
  ExceptionGenerator exceptionFactory = null;

  /**
   This constructor is used to create an input stream for a owner Blob.

   @param owner -- The owner of blob.
   @param blob -- The Blob we're working with.
   @param exceptionFactory -- Factory for creating our exceptions.
   @throws SQLException if parameters are invalid.
  
  */
  public BlobInputStream (ManagedBlob owner,
             LobStream blob,
             ExceptionGenerator exceptionFactory)
  throws SQLException {
    Assertions.check("Must supplay a BaseImplBlob derivative", blob != null);
    Assertions.check("Must supply an exception generator", exceptionFactory != null);
    // Positions are 1-based, so the stream starts at 1 and is exhausted once position passes
    // length.
    this.position = 1;
    this.markPosition = -1;
    this.owner = owner;
    this.blob = blob;
    // The length is read once here, and every read is bounded by this value rather than by the
    // blob's current length.
    this.length = blob.length();
    this.exceptionFactory = exceptionFactory;
  }

  /*
    Reads one byte from the stream.

    @return the next byte from the stream
    @throws IOException
  */
  public int read() throws IOException {
    byte[] buf = new byte[1];
    if (position > length)
      return -1;
    try {
      // A read that returns 0 bytes counts as end of stream, even if position has not yet passed
      // length.
      if (blob.setBytes (buf, 0, position, 1) == 0)
        return -1;
      else {
        ++position;
        // The mask keeps the result in 0..255, so a 0xFF byte comes back as 255 and not as -1,
        // which would mean end of stream.
        return ((int) buf[0] & 0xFF);
        }
      }
    catch (SQLException se) {
      // Only the message is carried into the IOException.
      throw new IOException (se.getMessage());
      }
    }

  // Inherits javadoc
  public int read (byte[] buffer)
  throws IOException {
    return read (buffer, 0, buffer.length);
    }

  /*
    Reads as many as len bytes from the stream.

    @return the number of bytes read
    @throws IOException
  */
  public int read (byte[] buffer, int offset, int len)
  throws IOException {
    if (position > length)
      return -1;
        
    // Limit the length to what is left in the blob.
    long bytesLeft = length - (position - 1 /* compensate for byte pos*/);
    // bytesLeft counts the current byte, e.g. length 10 and position 4 give 7 (bytes 4..10). The
    // clamp applies only when bytesLeft fits in an int; otherwise len, already an int, cannot
    // exceed it.
    if (bytesLeft < Integer.MAX_VALUE) {
      int maxLen = (int) bytesLeft;  // guaranteed not to overflow
      if (len > maxLen)
        len = maxLen;
      }

    try {
      int bytesRead = blob.setBytes (buffer, offset, position, len);
      if (bytesRead == 0)
        return -1;
      // Position advances by the count actually returned, which may be smaller than len.
      position += bytesRead;
      return bytesRead;
      }
    catch (SQLException se) {
      throw new IOException (se.getMessage());
      }
    }

  /*
    Closes the stream.

    @returns void
    @throws IOException
  */
  public void close ()
  throws IOException {
    try {
      // The LobStream is closed only when freeOnClose is set; otherwise closing the stream leaves
      // it open.
      if (freeOnClose)
        blob.close();
      }
    catch (SQLException se) {
      throw new IOException (se.getMessage());
      }
    }

  /*
    Tells whether this stream is markable

    @returns true
  */    
  public boolean markSupported(){
    return true;
    }

  /*
    Marks the current position in this stream. A subsequent call to the
    reset method repositions this stream at the last marked position
    so that subsequent reads re-read the same bytes.

    @returns void
  */
  public void mark (int readlimit) {
    // readlimit is ignored: a re-read goes back to the blob by offset, so the mark never expires.
    markPosition = position;
    }

  /*
    Repositions this stream to the position at the time the mark method
    was last called on this input stream.

    @return void
    @throws IOException If the mark position is -1
  */
  public void reset ()
  throws IOException {
    if (-1 == markPosition)
      throw new IOException();
    else
      position = markPosition;
    }
  }
