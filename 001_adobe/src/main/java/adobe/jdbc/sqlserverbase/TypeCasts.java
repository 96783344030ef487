/*
 * Wraps Class.cast so a caller can test or convert without handling exceptions: a
 * ClassCastException becomes false or null.
 */
package adobe.jdbc.sqlserverbase;

public class TypeCasts {
  public static String footprint = "$Revision: #1 $";

  /**
   * Class.cast accepts null, so a null obj returns true for any cls.
   */
  public static boolean isInstance (final Class<?> cls, final Object obj) {
    try {
      cls.cast (obj);
      return true;
    } catch (final ClassCastException ccExc) {
      return false;
    }
  }
  
  /**
   * Returns null both when the cast fails and when obj is null.
   */
  public static <T> T castOrNull (
      final Class<T> cls, 
      final Object obj) {
    try {
      return cls.cast (obj);
   } catch (final ClassCastException ccExc) {
     return null;
    }
  }
}
