/*
 * Stores ColumnInfo2 items in an IndexedList in the order they are added. getColumn casts each
 * item back to ColumnInfo2, and getCount gives ColumnInfoAccessor its row count.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

// This class a list of ColumnInfo2 items

public class ColumnInfoList {
  private static String footprint = "$Revision: #1 $";

  IndexedList  columns;

  public ColumnInfoList () {
    columns = new IndexedList();
  }
  
  public void addColumn (ColumnInfo2 col) {
    this.columns.append (col);
  }
  
  public ColumnInfo2 getColumn (int index) {
    return (ColumnInfo2)columns.itemAt (index);
  }
  
  public int getCount() {
    return columns.size();
  }
}
