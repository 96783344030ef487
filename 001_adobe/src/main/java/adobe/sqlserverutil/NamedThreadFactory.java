/*
 * Creates threads named after the given name plus a counter, starting at 1 and rising by one per
 * thread, and marks each daemon or not as set when the factory was built.
 */
package adobe.sqlserverutil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2", ..., daemon threads when asked.
 */
public class NamedThreadFactory
  implements ThreadFactory
{
  private static String footprint = "$Revision: #1 $";
  private final String name;
  private final boolean daemon;
  /**
   * Shared by all callers; incrementAndGet keeps the numbers unique when threads are made
   * concurrently.
   */
  private final AtomicInteger count = new AtomicInteger();
  
  public NamedThreadFactory(String name, boolean daemon)
  {
    this.name = name;
    this.daemon = daemon;
  }
  
  @Override
  public Thread newThread(Runnable task)
  {
    Thread thread = new Thread(task, this.name + "-" + this.count.incrementAndGet());
    thread.setDaemon(this.daemon);
    return thread;
  }
}
