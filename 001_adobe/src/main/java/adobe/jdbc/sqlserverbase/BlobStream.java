package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * InputStream wrapper that counts the bytes read, returns end of stream once `limit` is reached,
 * and checks the count against the declared `length`. A `length` of -1 means unknown, and then
 * no count check is made. The byte twin of LengthLimitedReader.
 */
public class BlobStream extends InputStream {

    private static String footprint = "$Revision: #1 $";

    BaseConnection connection;
    Object lock;
    InputStream stream;
    boolean closed;
    long length;
    long position;
    long markPosition;
    public long limit = Long.MAX_VALUE;
    ExceptionGenerator exceptions;

    public BlobStream(InputStream stream, long length,
            BaseConnection connection, ExceptionGenerator exceptions) {
        this.stream = stream;
        this.exceptions = exceptions;
        this.length = length;
        this.connection = connection;
        // With a connection, all reads lock on it, so they are serialized with other work that
        // locks the connection. Without one, the stream locks on itself.
        this.lock = (connection != null) ? connection : this;
    }

    final void checkOpen() throws IOException {
        if (this.closed || (connection != null && (connection.implConnection == null
                || connection.implConnection.state == 1))) {
            throw new IOException(this.exceptions.createException(6009).getMessage());
        }
    }

    /**
     * Counts n more bytes (or the end of the stream, n == -1) and checks them against length.
     */
    private void count(int n) throws IOException {
        if (this.length == -1) {
            if (n > 0)
                this.position += n;
            return;
        }
        boolean error = false;
        if (n != -1) {
            this.position += n;
            error = this.position > this.length;
        } else {
            error = this.position != this.length;
        }
        if (error) {
            throw new IOException(this.exceptions.createException(6031).getMessage());
        }
    }

    @Override
    public int read() throws IOException {
        synchronized (this.lock) {
            checkOpen();
            if (this.position >= this.limit) {
                return -1;
            }
            int b = this.stream.read();
            count(b == -1 ? -1 : 1);
            return b;
        }
    }

    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        synchronized (this.lock) {
            checkOpen();
            if (this.position >= this.limit) {
                return -1;
            }
            if (b.length - offset < len) {
                throw new IOException(this.exceptions.createException(6065).getMessage());
            }
            if (this.position + len > this.limit) {
                len = (int) (this.limit - this.position);
            }
            int n = this.stream.read(b, offset, len);
            count(n);
            return n;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        synchronized (this.lock) {
            checkOpen();
            if (this.position + n > this.limit) {
                n = this.limit - this.position;
            }
            long skipped = this.stream.skip(n);
            if (skipped > 0) {
                this.position += skipped;
            }
            return skipped;
        }
    }

    @Override
    public int available() throws IOException {
        synchronized (this.lock) {
            checkOpen();
            return (int) Math.min(this.stream.available(), this.limit - this.position);
        }
    }

    @Override
    public boolean markSupported() {
        return !this.closed && this.stream.markSupported();
    }

    @Override
    public void mark(int readLimit) {
        synchronized (this.lock) {
            if (!this.closed) {
                this.stream.mark(readLimit);
                this.markPosition = this.position;
            }
        }
    }

    @Override
    public void reset() throws IOException {
        synchronized (this.lock) {
            checkOpen();
            this.stream.reset();
            this.position = this.markPosition;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock) {
            if (!this.closed) {
                this.closed = true;
                this.stream.close();
            }
        }
    }

    /**
     * The number of bytes, as declared; -1 when not known.
     */
    public long getLength() throws SQLException {
        return this.length;
    }
}
