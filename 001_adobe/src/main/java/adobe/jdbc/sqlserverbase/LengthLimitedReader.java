/*
 * Reader wrapper that forwards to another reader and counts characters consumed in position. Once
 * position reaches limit, reads report end of stream. When length is not -1, it also verifies that
 * the stream holds exactly length characters and throws IOException with message 6031 on overrun
 * or early end. All operations lock on the connection if one is given, otherwise on the reader
 * itself, and reads first call checkOpen unless disableCheckPending was called. With unknown
 * length (-1), getLength drains the source into a byte buffer and continues reading from that
 * copy.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.BufferException;
import adobe.sqlserverutil.ByteArrayBuffer;
import adobe.sqlserverutil.ByteArrayCharReader;
import adobe.sqlserverutil.ReaderInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class LengthLimitedReader extends java.io.Reader {

    private static String footprint = "$Revision: #1 $";

    /**
     * Serves as the lock and is inspected by checkOpen. It may be null.
     */
    BaseConnection connection;
    Object lock;
    java.io.Reader reader;
    boolean closed;
    /**
     * Declared character count, with -1 meaning unknown and unchecked until readAllIntoBuffer
     * computes it.
     */
    long length;
    long position;
    long markPosition;
    /**
     * Cap on characters handed out, set from outside. The default effectively means no cap.
     */
    public long limit = Long.MAX_VALUE;
    ExceptionGenerator exceptions;
    boolean checkPending = true;
    /**
     * Only set by readAllIntoBuffer, and released by close.
     */
    ByteArrayBuffer buffer;

    public  LengthLimitedReader(java.io.Reader  reader, long length,
            BaseConnection connection, ExceptionGenerator exceptions) {
        this.reader = reader;
        this.exceptions = exceptions;
        this.length = length;
        this.position = 0;
        this.closed = false;
        this.connection = connection;
        // Locking on the shared connection serializes this reader with other work synchronized on
        // the same connection object.
        if (connection != null) {
            this.lock = connection;
        } else {
            this.lock = this;
        }
    }

    final void disableCheckPending() {
        this.checkPending = false;
    }

    /**
     * Fails if this reader is closed, or if it has a connection whose implConnection is missing or
     * has state 1. The SQLException built for code 6009 only supplies the IOException message.
     */
    final void checkOpen() throws IOException {
        if (this.closed || (connection != null && (connection.implConnection == null
                || connection.implConnection.state == 1))) {
            SQLException closedException =
                    this.exceptions.createException(6009);
            {
                throw new IOException(closedException.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock) {
            // A second close does nothing. A BufferException while releasing the buffer is
            // ignored, and the buffer reference is then kept.
            if (!this.closed) {
                this.reader.close();
                this.closed = true;
                if (this.buffer != null) {
                    try {
                        this.buffer.close(true);
                        this.buffer = null;
                    } catch (BufferException be) {
                    }
                }
            }
        }
    }

    @Override
    public synchronized void  mark(int readAheadLimit) throws java.io.IOException
    {
        // The position saved here is what reset restores, so counting and length checks resume
        // from the mark.
        synchronized (this.lock) {
            if (!this.closed) {
                this.reader.mark(readAheadLimit);
                this.markPosition = this.position;
            }
        }
    }

    @Override
    public boolean  markSupported() {
        synchronized (this.lock) {
            if (!this.closed) {
                return this.reader.markSupported();
            } else {
                return false;
            }
        }
    }

    @Override
    public int  read() throws java.io.IOException    {
        synchronized (this.lock) {
            if (this.checkPending) {
                checkOpen();
            }
            // An exact match is required, so reaching the cap gives -1 without touching the
            // underlying reader.
            if (this.position == this.limit) {
                return -1;
            }

            int retval = this.reader.read();
            // With length 3, three reads leave position 3, and a fourth that returns -1 passes. If
            // the source had a fourth character, position would become 4 and fail, and an end at
            // position 2 fails as well.
            if (this.length != -1) {
                boolean error = false;
                if (retval != -1) {
                    this.position += 1;
                    if (this.position > this.length) {
                        error = true;
                    }
                } else if (this.position != this.length) {
                    error = true;
                }
                if (error) {
                    throw new IOException(this.exceptions.messages.getSharedMessages().getMessage(6031, null));
                }
            }

            return retval;
        }
    }

    @Override
    public int  read(char[]  ch,int   offset,int   len) throws java.io.IOException  {
        synchronized (this.lock) {
            if (this.checkPending) {
                checkOpen();
            }
            if (this.position == this.limit) {
                return -1;
            }
            // Rejects requests that do not fit in the array, e.g. length 10, offset 8, len 5
            // leaves room for 2, so error 6065 is raised.
            if (ch.length - offset < len) {
                throw new IOException(this.exceptions.createException(6065).getMessage());
            }
            // Shrinks the request to the remaining allowance, e.g. limit 100, position 95, len 10
            // reads at most 5.
            if ((this.position + len) > this.limit) {
                len = (int) (this.limit - this.position);
            }

            int retval = this.reader.read(ch,offset,len);
            if (this.length != -1) {
                boolean error = false;
                if (retval != -1) {
                    this.position += retval;
                    if (this.position > this.length) {
                        error = true;
                    }
                } else if (this.position != this.length) {
                    error = true;
                }
                if (error) {
                    throw new IOException(this.exceptions.messages.getSharedMessages().getMessage(6031, null));
                }
            }
            return retval;
        }
    }

    @Override
    public int  read(char[]  ch) throws java.io.IOException  {
        synchronized (this.lock) {
            // Delegates so the limit and length checks apply. Re-entering the same lock is allowed
            // because Java monitors are reentrant.
            return read(ch,0,ch.length);
        }
    }

    @Override
    public synchronized void  reset() throws java.io.IOException   {
        synchronized (this.lock) {
            if (this.checkPending) {
                checkOpen();
            }
            this.reader.reset();
            // Counting goes back to where the mark was set.
            this.position = this.markPosition;
        }
    }

    @Override
    public long  skip(long n) throws java.io.IOException {
        synchronized (this.lock) {
            if (this.checkPending) {
                checkOpen();
            }
            // Skipped characters count like read ones, and the limit applies to them.
            if (this.position + n > this.limit) {
                // With limit 100 and position 95, a request for 10 skips at most 5.
                n = this.limit - this.position;
            }
            long skipped = this.reader.skip(n);
            // A zero or negative result from the underlying skip leaves position unchanged.
            if (skipped > 0) {
                this.position += skipped;
            }
            return skipped;
        }
    }

    /**
     * A known length is returned directly. An unknown one forces the whole source to be read once,
     * which can be costly for large streams.
     */
    public long getLength() throws SQLException {
        if (this.length == -1) {
            readAllIntoBuffer();
        }
        return length;
    }

    /**
     * Read everything, fill in the buffer and change the underlying reader to a
     * ByteArrayCharReader based on the contents.
     * @throws java.sql.SQLException
     */
    public long readAllIntoBuffer() throws SQLException {
        try {
            // Reads the characters as bytes through a stream adapter, in 1024-byte chunks appended
            // at a growing offset.
            java.io.InputStream is = new ReaderInputStream(reader);
            this.buffer = new ByteArrayBuffer(2048);
            long offset = 0;
            int len = 1024;
            byte[] bytes = new byte[len];
            int n = 0;
            while (n != -1) {
                n = is.read(bytes);
                if (n != -1) {
                    this.buffer.write(offset, bytes, 0, n);
                    offset += n;
                }
            }
            is.close();
            this.reader.close();
            // Later reads come from the in-memory copy, since the original reader has just been
            // closed.
            this.reader = new ByteArrayCharReader(buffer.toByteArray());
            // Treats each character as two bytes, so 4096 bytes collected gives a length of 2048.
            this.length = offset / 2;
        } catch (java.io.IOException ioe) {
            // Both failure kinds come back to the caller as SQLExceptions built by the exception
            // generator.
            throw exceptions.translateException(ioe);
        } catch (BufferException be) {
            throw exceptions.translateException(be);
        }
        return length;
    }
}
