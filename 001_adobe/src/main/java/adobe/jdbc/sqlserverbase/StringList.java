/*
 * Thin wrapper over IndexedList that keeps strings in insertion order and reads them back by
 * index, casting each item to String.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

public class StringList
{
    private static String footprint = "$Revision: #1 $";

    IndexedList items;

    public StringList()
    {
        items = new IndexedList();
    }

    public void add( String s )
    {
        items.append( s );
    }

    public String get( int i )
    {
        return (String) items.itemAt( i );
    }

    public int size()
    {
        return items.size();
    }
}
