package adobe.sqlserverutil;

import java.util.ArrayList;

/**
 * An append-only byte store in memory, made of blocks of a fixed size, so growing it never copies
 * what is already there. Bytes are read back at any offset.
 */
public class ChunkBuffer
{
  private static String footprint = "$Revision: #1 $";
  private final int blockSize;
  private final ArrayList<byte[]> blocks = new ArrayList<byte[]>();
  private long size;
  
  public ChunkBuffer(int blockSize)
  {
    this.blockSize = Math.max(blockSize, 1);
  }
  
  public void append(byte[] bytes, int offset, int length)
    throws BufferException
  {
    while (length > 0)
    {
      int inBlock = (int)(this.size % this.blockSize);
      if (inBlock == 0) {
        this.blocks.add(new byte[this.blockSize]);
      }
      int n = Math.min(length, this.blockSize - inBlock);
      System.arraycopy(bytes, offset, this.blocks.get(this.blocks.size() - 1), inBlock, n);
      this.size += n;
      offset += n;
      length -= n;
    }
  }
  
  /**
   * Copies length bytes from position; reading past the end raises 1053.
   */
  public void readAt(long position, byte[] bytes, int offset, int length)
    throws BufferException
  {
    if ((position < 0L) || (position + length > this.size)) {
      throw new BufferException(1053, String.valueOf(position + length));
    }
    while (length > 0)
    {
      byte[] block = this.blocks.get((int)(position / this.blockSize));
      int inBlock = (int)(position % this.blockSize);
      int n = Math.min(length, this.blockSize - inBlock);
      System.arraycopy(block, inBlock, bytes, offset, n);
      position += n;
      offset += n;
      length -= n;
    }
  }
  
  /**
   * The 8 bytes at position as a big-endian long.
   */
  public long readLongAt(long position)
    throws BufferException
  {
    byte[] bytes = new byte[8];
    readAt(position, bytes, 0, 8);
    long value = 0L;
    for (int i = 0; i < 8; i++) {
      value = value << 8 | bytes[i] & 0xFF;
    }
    return value;
  }
  
  public long size()
  {
    return this.size;
  }
  
  public void clear()
  {
    this.blocks.clear();
    this.size = 0L;
  }
}
