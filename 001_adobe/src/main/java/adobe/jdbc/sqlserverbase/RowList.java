/*
 * Ordered collection of RowData backed by IndexedList. getRow casts each stored item back to
 * RowData, and rowCount sets RowColumnAccessor's totalRows.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

public class RowList {
    private static String footprint = "$Revision: #1 $";

    IndexedList rows = new IndexedList();

    public void addRow(RowData row) {
        rows.append(row);
    }

    public RowData getRow(int index) {
        return (RowData)rows.itemAt(index);
    }

    public int rowCount() {
        return rows.size();
    }
}
