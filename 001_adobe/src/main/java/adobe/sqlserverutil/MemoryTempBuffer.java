package adobe.sqlserverutil;

/**
 * UtilTempBuffer that stays in memory, for short-lived data such as a stream parameter converted
 * before it is sent.
 */
public class MemoryTempBuffer
  extends UtilDefaultTempBuffer
{
  private static String footprint = "$Revision: #1 $";
  
  public MemoryTempBuffer()
  {
    this(4096);
  }
  
  public MemoryTempBuffer(int initialSize)
  {
    super(initialSize, Integer.MAX_VALUE);
  }
}
