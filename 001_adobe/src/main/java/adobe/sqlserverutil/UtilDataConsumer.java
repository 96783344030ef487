/*
 * Declares an interface with no methods, only a revision string constant.
 */
package adobe.sqlserverutil;

public abstract interface UtilDataConsumer
{
  public static final String footprint = "$Revision: #1 $";
}
