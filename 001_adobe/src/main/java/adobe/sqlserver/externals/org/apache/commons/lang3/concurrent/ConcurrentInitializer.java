/*
 * Declares a source of a value of type T whose get call may throw ConcurrentException.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.concurrent;

import org.apache.commons.lang3.concurrent.ConcurrentException;

public interface ConcurrentInitializer<T>
{
  public abstract T get()
    throws ConcurrentException;
}
