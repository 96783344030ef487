/*
 * Declares a binder that exposes a logger factory together with a descriptive string from
 * getLoggerFactoryClassStr.
 */
package adobe.sqlserver.externals.org.slf4j.spi;

import adobe.sqlserver.externals.org.slf4j.ILoggerFactory;

public abstract interface LoggerFactoryBinder
{
  public abstract ILoggerFactory getLoggerFactory();
  
  public abstract String getLoggerFactoryClassStr();
}
