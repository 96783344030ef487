package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * A Writer that writes character data into a JDBC character large object (Clob).
 */

public class LobWriter extends Writer {
        /** Revision string */
        private static String footprint = "$Revision: #1 $";

	// Instance Data Variables
	private ClobImpl lob;
	private ClobStore lobStream;
	private Object lock;
	private ExceptionGenerator errorFactory;
        private long position;
        private boolean closed;

	/**
	 * LobWriter Constructor. 
	 */
	public LobWriter(
	    ClobImpl lob,
	    ClobStore lobStream,
	    long pos,
	    Object lock,
	    ExceptionGenerator errorFactory) {
	    this.lob = lob;
            this.lobStream = lobStream;
	    this.lock = lock;
	    this.errorFactory = errorFactory;
	    // Positions are 1-based, and any pos below 1 is raised to 1.
	    if (pos >= 1)
		this.position = pos;
	    else
		this.position = 1;
	    closed = false;
	}

	/**
	 * Writes the specified char to the LOB.
	 * @param data Character to be written to the stream.
	 */
	public void write(int data) throws IOException {
	    char[] tempBuffer = new char[1];
	    tempBuffer[0] = (char) data;
	    write(tempBuffer, 0, 1);
	}

	public void write(char cbuf[]) throws IOException {
	    write(cbuf, 0, cbuf.length);
	}

	/**
	 * Adds the specified stream of char data to the LOB (large object).
	 * @param buffer Array of char data to append to the output stream.
	 * @param offset Offset in the array where to start reading the stream data.
	 * @param bufferLen Length of data to be written. 
	 */
	public void write(char[] buffer, int offset, int bufferLen) throws IOException {

	    // Writes hold the caller-supplied lock, so writers sharing that lock object never
	    // interleave.
	    synchronized (lock) {
		// Check to make sure the writer is not closed.
		ensureOpen();
		
		// If bufferLen is zero, return immediately.
		if (bufferLen == 0) {
		    // A zero-length write returns before the bounds check, so even an invalid offset is
		    // accepted.
		    return;
		}	

		// If offset is off the array or bufferLen goes past the end of the
		// array, throw an exception.
		if (offset < 0 || offset + bufferLen > buffer.length) {
		    String[] args = new String[1];
		    args[0] = "write";
		    String msg = errorFactory.createException(6069, args).getMessage();
		    // Errors are rethrown as IOException carrying the factory's message text, because
		    // Writer methods may only throw IOException.
		    throw new IOException(msg);
		}
				
		try {
	                int len = lobStream.writeChars(position, buffer, offset, bufferLen);
                        // position advances by what was actually written, even when the
                        // short-write check below throws. A later write therefore continues after
                        // the written part.
                        position += len;

			// Make sure the correct amount of data was written.
			if (len != bufferLen) {
			    String msg = errorFactory.createException(6079).getMessage();
			    throw new IOException(msg);
			}

		} catch (SQLException e) {
		    throw new IOException(e.getMessage());
		}

	    }
	}

        /**
         * Only drops the stream reference, after which ensureOpen rejects writes. Closing twice
         * has no further effect.
         */
        public void close() throws IOException {
            lobStream = null;
        }

        /**
         * Nothing is buffered here, because each write goes straight to the ClobStore.
         */
        public void flush() throws IOException {
	}

        /**
         * Ensures that the writer is open for writing.
        */
        final void ensureOpen() throws IOException {
          if (lobStream == null) {
              String msg = errorFactory.createException(6009).getMessage();
              throw new IOException(msg);
          }
      }

}
