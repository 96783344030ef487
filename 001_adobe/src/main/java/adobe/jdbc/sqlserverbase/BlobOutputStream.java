package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * An OutputStream that writes into a Blob from a given position on (Blob.setBinaryStream).
 * Each write goes straight to the Blob's LobStream; the byte twin of LobWriter.
 */
public class BlobOutputStream extends OutputStream
{
    private static String footprint = "$Revision: #1 $";

    private ManagedBlob owner;
    private LobStream blob;
    private Object lock;
    private ExceptionGenerator exceptions;
    private long position;

    /**
     * @param owner      The Blob written to
     * @param blob       Its LobStream
     * @param pos        The 1-based position of the first byte written; below 1 counts as 1
     * @param lock       The object the writes lock on
     * @param exceptions The exception generator
     */
    public BlobOutputStream(ManagedBlob owner, LobStream blob, long pos, Object lock,
            ExceptionGenerator exceptions)
    {
        this.owner = owner;
        this.blob = blob;
        this.lock = lock;
        this.exceptions = exceptions;
        this.position = (pos >= 1) ? pos : 1;
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException
    {
        synchronized (lock)
        {
            if (blob == null)
                throw new IOException(exceptions.createException(6009).getMessage());
            if (len == 0)
                return;
            if (offset < 0 || len < 0 || offset + len > buffer.length)
                throw new IOException(exceptions.createException(6069, new String[] {"write"}).getMessage());
            try
            {
                // LobStream.getBytes writes the caller's bytes into the LOB
                int written = blob.getBytes(position, buffer, offset, len);
                position += written;
                if (written != len)
                    throw new IOException(exceptions.createException(6079).getMessage());
            }
            catch (SQLException e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Only drops the LobStream; later writes fail.
     */
    @Override
    public void close() throws IOException
    {
        blob = null;
    }
}
