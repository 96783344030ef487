package adobe.sqlserverutil;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Debug lines kept in memory, in the order they were written.
 */
public class MemoryQueue
  extends ConcurrentLinkedQueue<String>
{
  private static final long serialVersionUID = 1L;
  private static String footprint = "$Revision: #1 $";
}
