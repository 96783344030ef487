package adobe.sqlserverutil;

/**
 * First-in first-out queue of bytes in a ring. A growable queue takes every write and grows as
 * needed; a fixed one takes what fits in its capacity and says how much that was.
 */
public class ByteQueue
{
  private static String footprint = "$Revision: #1 $";
  private byte[] ring;
  private final boolean growable;
  private int head;
  private int count;
  
  public ByteQueue(int capacity, boolean growable)
  {
    this.ring = new byte[Math.max(capacity, 1)];
    this.growable = growable;
  }
  
  /**
   * Adds up to length bytes at the tail; returns how many were taken.
   */
  public int write(byte[] bytes, int offset, int length)
  {
    if ((this.growable) && (this.count + length > this.ring.length)) {
      grow(this.count + length);
    }
    int n = Math.min(length, this.ring.length - this.count);
    int tail = (this.head + this.count) % this.ring.length;
    int first = Math.min(n, this.ring.length - tail);
    System.arraycopy(bytes, offset, this.ring, tail, first);
    System.arraycopy(bytes, offset + first, this.ring, 0, n - first);
    this.count += n;
    return n;
  }
  
  /**
   * Takes up to length bytes from the head; returns how many, -1 when the queue is empty.
   */
  public int read(byte[] bytes, int offset, int length)
  {
    if (this.count == 0) {
      return length == 0 ? 0 : -1;
    }
    int n = Math.min(length, this.count);
    int first = Math.min(n, this.ring.length - this.head);
    System.arraycopy(this.ring, this.head, bytes, offset, first);
    System.arraycopy(this.ring, 0, bytes, offset + first, n - first);
    this.head = ((this.head + n) % this.ring.length);
    this.count -= n;
    return n;
  }
  
  /**
   * Drops up to n bytes from the head; returns how many.
   */
  public long skip(long n)
  {
    int skipped = (int)Math.max(0L, Math.min(n, this.count));
    this.head = ((this.head + skipped) % this.ring.length);
    this.count -= skipped;
    return skipped;
  }
  
  public int available()
  {
    return this.count;
  }
  
  public void clear()
  {
    this.head = 0;
    this.count = 0;
  }
  
  /**
   * Empties the queue and frees its storage beyond the first block.
   */
  public void close()
  {
    clear();
    this.ring = new byte[Math.min(this.ring.length, 4096)];
  }
  
  private void grow(int needed)
  {
    byte[] larger = new byte[Math.max(needed, this.ring.length << 1)];
    int first = Math.min(this.count, this.ring.length - this.head);
    System.arraycopy(this.ring, this.head, larger, 0, first);
    System.arraycopy(this.ring, 0, larger, first, this.count - first);
    this.ring = larger;
    this.head = 0;
  }
}
