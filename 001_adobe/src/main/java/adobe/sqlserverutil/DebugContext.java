package adobe.sqlserverutil;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug output of one connection: the queues its debug lines go to.
 */
public class DebugContext
{
  private static String footprint = "$Revision: #1 $";
  private final List<MemoryQueue> queues = new ArrayList<MemoryQueue>();
  
  public synchronized void addQueue(MemoryQueue queue)
  {
    this.queues.add(queue);
  }
}
