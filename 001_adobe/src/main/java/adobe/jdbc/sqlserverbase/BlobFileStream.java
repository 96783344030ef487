/*
 * Exposes a window of a shared RandomAccessFile as an InputStream. position is counted from offset
 * and capped at length. Reads lock the file while they seek and read, because other streams move
 * the same file pointer. skip, available, mark and reset only change or read position and never
 * touch the file.
 */
package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads the bytes of one stream value that TempFileResultStore wrote to its temporary file:
 * length bytes from offset. The file is shared by every value of the store, so each read seeks
 * to its own position first.
 */
public class BlobFileStream extends InputStream
{
    private static String footprint = "$Revision: #1 $";

    public final RandomAccessFile file;
    public final long offset;
    public final long length;
    private long position;
    private long markPosition;

    public BlobFileStream(RandomAccessFile file, long offset, long length)
    {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int read() throws IOException
    {
        if (position >= length)
            return -1;
        synchronized (file)
        {
            file.seek(offset + position);
            int b = file.read();
            // If the file ends before offset plus length, -1 comes back early and position stays
            // put.
            if (b >= 0)
                position++;
            return b;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (position >= length)
            return -1;
        // Clips the request to what remains: with length 10, position 8 and len 4, at most 2 bytes
        // are read.
        int count = (int) Math.min(len, length - position);
        synchronized (file)
        {
            file.seek(offset + position);
            int n = file.read(b, off, count);
            if (n > 0)
                position += n;
            return n;
        }
    }

    @Override
    public long skip(long n) throws IOException
    {
        // Clamped to the range from 0 to the bytes remaining, so a negative n skips nothing.
        long count = Math.max(0, Math.min(n, length - position));
        position += count;
        return count;
    }

    @Override
    public int available()
    {
        return (int) Math.min(Integer.MAX_VALUE, length - position);
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit)
    {
        // readLimit is ignored. Since reset only restores position, a mark stays valid for any
        // distance. Before any mark, reset returns to the start of the window.
        markPosition = position;
    }

    @Override
    public synchronized void reset()
    {
        position = markPosition;
    }
}
