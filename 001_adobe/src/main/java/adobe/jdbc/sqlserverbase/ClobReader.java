package adobe.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;

/**
 * Reads the characters of one reader value that TempFileResultStore wrote to its temporary
 * file: length bytes from offset, 2 bytes (big-endian) per character. The file is shared by
 * every value of the store, so each read seeks to its own position first.
 */
public class ClobReader extends Reader
{
    private static String footprint = "$Revision: #1 $";

    public final RandomAccessFile file;
    public final long offset;
    /** the length in bytes */
    public final long length;
    private long position;
    private long markPosition;

    public ClobReader(RandomAccessFile file, long offset, long length)
    {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (position >= length)
            return -1;
        int count = (int) Math.min(len, (length - position) >> 1);
        synchronized (file)
        {
            file.seek(offset + position);
            for (int i = 0; i < count; i++)
                cbuf[off + i] = file.readChar();
        }
        position += (long) count << 1;
        return count;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long count = Math.max(0, Math.min(n, (length - position) >> 1));
        position += count << 1;
        return count;
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public void mark(int readLimit)
    {
        markPosition = position;
    }

    @Override
    public void reset()
    {
        position = markPosition;
    }

    @Override
    public void close()
    {
    }
}
