/*
 * Declares an object that can be invalidated and reports its dependency.
 */
package adobe.jdbcx.sqlserverbase;

interface BaseDependent {
   static String footprint = "$Revision: #1 $";

   void invalidate();

   Object getDependency();
}
