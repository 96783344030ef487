package adobe.sqlserverutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * UtilTempBuffer kept in memory until it outgrows its memory limit, then moved to a temporary
 * file (TempFiles) for the rest of its life or until it is cut back below the limit by setSize.
 * Positions are 0-based byte offsets. Bytes between the end and a later write read as zeros.
 */
public class UtilDefaultTempBuffer
  implements UtilTempBuffer
{
  private static String footprint = "$Revision: #1 $";
  /** Memory limit in KB when none is given. */
  public static final int DEFAULT_MEMORY_LIMIT = 1024;
  private final int initialSize;
  private final long memoryLimit;
  private byte[] memory;
  private long length;
  private File file;
  private RandomAccessFile raf;
  private boolean readOnly;
  
  public UtilDefaultTempBuffer(int initialSize)
  {
    this(initialSize, DEFAULT_MEMORY_LIMIT);
  }
  
  /**
   * initialSize is the first size of the memory block in bytes; memoryLimitKB the most it may
   * grow to, in KB, before the bytes move to a file.
   */
  public UtilDefaultTempBuffer(int initialSize, int memoryLimitKB)
  {
    this.initialSize = Math.max(initialSize, 1);
    this.memoryLimit = (long)memoryLimitKB << 10;
    this.memory = new byte[this.initialSize];
  }
  
  @Override
  public int putByte(long position, byte b)
    throws BufferException
  {
    return writeAt(position, new byte[] { b }, 0, 1);
  }
  
  /**
   * Copies up to count bytes from position; returns the number copied, 0 at or past the end.
   */
  @Override
  public synchronized int readAt(long position, byte[] bytes, int offset, int count)
    throws BufferException
  {
    if ((position >= this.length) || (count <= 0)) {
      return 0;
    }
    int n = (int)Math.min(count, this.length - position);
    if (this.raf == null)
    {
      System.arraycopy(this.memory, (int)position, bytes, offset, n);
    }
    else
    {
      try
      {
        this.raf.seek(position);
        this.raf.readFully(bytes, offset, n);
      }
      catch (IOException ioe)
      {
        throw new BufferException(1050, ioe.toString());
      }
    }
    return n;
  }
  
  @Override
  public synchronized byte getByte(long position)
    throws BufferException
  {
    if ((position < 0L) || (position >= this.length)) {
      throw new BufferException(1053, String.valueOf(position));
    }
    if (this.raf == null) {
      return this.memory[((int)position)];
    }
    byte[] one = new byte[1];
    readAt(position, one, 0, 1);
    return one[0];
  }
  
  @Override
  public synchronized int writeAt(long position, byte[] bytes, int offset, int count)
    throws BufferException
  {
    if (this.readOnly) {
      throw new BufferException(1052);
    }
    long end = position + count;
    if ((this.raf == null) && (end > this.memoryLimit)) {
      moveToFile();
    }
    if (this.raf == null)
    {
      ensureMemory((int)end);
      if (position > this.length) {
        java.util.Arrays.fill(this.memory, (int)this.length, (int)position, (byte)0);
      }
      System.arraycopy(bytes, offset, this.memory, (int)position, count);
    }
    else
    {
      try
      {
        if (position > this.raf.length()) {
          this.raf.setLength(position);
        }
        this.raf.seek(position);
        this.raf.write(bytes, offset, count);
      }
      catch (IOException ioe)
      {
        throw new BufferException(1050, ioe.toString());
      }
    }
    if (end > this.length) {
      this.length = end;
    }
    return count;
  }
  
  /**
   * Reads the bytes from the start to the end as it is when read.
   */
  @Override
  public InputStream getInputStream()
  {
    return new InputStream()
    {
      private long position;
      
      @Override
      public int read()
        throws IOException
      {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
      }
      
      @Override
      public int read(byte[] b, int off, int len)
        throws IOException
      {
        if (len == 0) {
          return 0;
        }
        try
        {
          int n = readAt(this.position, b, off, len);
          if (n == 0) {
            return -1;
          }
          this.position += n;
          return n;
        }
        catch (BufferException be)
        {
          throw be.toIOException();
        }
      }
      
      @Override
      public int available()
      {
        return (int)Math.min(Integer.MAX_VALUE, Math.max(0L, length() - this.position));
      }
    };
  }
  
  /**
   * Appends at the end. Opening it begins a new round of writing, so it makes a read-only buffer
   * writable again.
   */
  @Override
  public OutputStream getOutputStream()
  {
    synchronized (this)
    {
      this.readOnly = false;
    }
    return new OutputStream()
    {
      @Override
      public void write(int b)
        throws IOException
      {
        write(new byte[] { (byte)b }, 0, 1);
      }
      
      @Override
      public void write(byte[] b, int off, int len)
        throws IOException
      {
        try
        {
          synchronized (UtilDefaultTempBuffer.this)
          {
            writeAt(length(), b, off, len);
          }
        }
        catch (BufferException be)
        {
          throw be.toIOException();
        }
      }
    };
  }
  
  /**
   * Keeps at most size bytes: the rest is dropped and its storage freed; content that fits in
   * memory again leaves its file.
   */
  @Override
  public synchronized void setSize(int size)
    throws BufferException
  {
    if (size < this.length) {
      this.length = size;
    }
    if ((this.raf != null) && (this.length <= this.memoryLimit))
    {
      byte[] content = new byte[Math.max((int)this.length, 1)];
      readAt(0L, content, 0, (int)this.length);
      deleteFile();
      this.memory = content;
    }
    else if ((this.raf == null) && (this.memory.length > Math.max(size, this.length)))
    {
      byte[] content = new byte[Math.max(Math.max(size, (int)this.length), 1)];
      System.arraycopy(this.memory, 0, content, 0, (int)this.length);
      this.memory = content;
    }
    else if (this.raf != null)
    {
      try
      {
        this.raf.setLength(this.length);
      }
      catch (IOException ioe)
      {
        throw new BufferException(1050, ioe.toString());
      }
    }
  }
  
  /**
   * Empties the buffer and deletes its file; the buffer can be written again afterwards.
   */
  @Override
  public synchronized void close()
    throws BufferException
  {
    this.length = 0L;
    this.readOnly = false;
    deleteFile();
    this.memory = new byte[this.initialSize];
  }
  
  /**
   * Moves the end to position: bytes past it are dropped, or zeros added up to it.
   */
  @Override
  public synchronized void seek(long position)
    throws BufferException
  {
    if (position < this.length)
    {
      this.length = position;
      if (this.raf != null) {
        try
        {
          this.raf.setLength(position);
        }
        catch (IOException ioe)
        {
          throw new BufferException(1050, ioe.toString());
        }
      }
    }
    else if (position > this.length)
    {
      writeAt(position, new byte[0], 0, 0);
    }
  }
  
  /**
   * A read-only buffer refuses writes (1052) until it is closed or its output stream is opened.
   */
  @Override
  public synchronized void setReadOnly(boolean readOnly)
    throws BufferException
  {
    this.readOnly = readOnly;
  }
  
  @Override
  public synchronized long length()
  {
    return this.length;
  }
  
  private void ensureMemory(int size)
  {
    if (size > this.memory.length)
    {
      long grown = Math.min((long)this.memory.length << 1, Math.min(this.memoryLimit, Integer.MAX_VALUE - 8));
      byte[] larger = new byte[(int)Math.max(grown, size)];
      System.arraycopy(this.memory, 0, larger, 0, (int)this.length);
      this.memory = larger;
    }
  }
  
  private void moveToFile()
    throws BufferException
  {
    try
    {
      this.file = TempFiles.createTempFile("utb_");
      this.raf = new RandomAccessFile(this.file, "rw");
      this.raf.write(this.memory, 0, (int)this.length);
      this.memory = null;
    }
    catch (IOException ioe)
    {
      deleteFile();
      throw new BufferException(1050, ioe.toString());
    }
  }
  
  private void deleteFile()
  {
    if (this.raf != null) {
      try
      {
        this.raf.close();
      }
      catch (IOException ignore) {}
    }
    if (this.file != null) {
      this.file.delete();
    }
    this.raf = null;
    this.file = null;
  }
}
