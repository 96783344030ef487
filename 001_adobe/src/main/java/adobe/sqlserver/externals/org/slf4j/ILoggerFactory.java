/*
 * Declares a factory that returns an slf4j Logger for a given name.
 */
package adobe.sqlserver.externals.org.slf4j;

import org.slf4j.Logger;

public abstract interface ILoggerFactory
{
  public abstract Logger getLogger(String paramString);
}
