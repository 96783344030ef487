/*
 * Declares a holder whose value of type T can be read with getValue and replaced with setValue.
 */
package adobe.sqlserver.externals.org.apache.commons.lang3.mutable;

public abstract interface Mutable<T>
{
  public abstract T getValue();
  
  public abstract void setValue(T paramT);
}
