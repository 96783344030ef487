/*
 * Implements the logger factory by returning the shared slf4j no-op logger for every name, so
 * nothing is ever logged through it.
 */
package adobe.sqlserver.externals.org.slf4j.helpers;

import adobe.sqlserver.externals.org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class NOPLoggerFactory
  implements ILoggerFactory
{
  public Logger getLogger(String name)
  {
    return NOPLogger.NOP_LOGGER;
  }
}
