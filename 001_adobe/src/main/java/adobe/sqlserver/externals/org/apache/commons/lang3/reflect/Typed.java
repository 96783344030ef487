/*
 * Declares an object that reports a reflective java.lang.reflect.Type through getType.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.reflect;

import java.lang.reflect.Type;

public abstract interface Typed<T>
{
  public abstract Type getType();
}
