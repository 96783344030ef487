/*
 * Declares a binder that exposes an slf4j marker factory together with a descriptive string.
 */
package adobe.sqlserver.externals.org.slf4j.spi;

import org.slf4j.IMarkerFactory;

public abstract interface MarkerFactoryBinder
{
  public abstract IMarkerFactory getMarkerFactory();
  
  public abstract String getMarkerFactoryClassStr();
}
