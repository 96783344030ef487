/*
 * Caches the rows of a source result store in memory so they can be revisited, reading from the
 * source only as far as the cursor needs. positionAt pulls rows up to the requested one plus one
 * more; fetchRows advances the source and counts rows, and cacheRow stores each row's column
 * values. Once the source runs out, exhausted blocks further reads and totalRows gets the final
 * count. getColumnValue reads from the cache at currentRow.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public final class InMemoryResultStore extends ResultStoreBase {

    private static String footprint = "$Revision: #1 $";
    private ArrayList<BaseData[]> rowSets = new ArrayList<>(); // storage for the rows in the Result set
    private int rowCount; // number of rows fetched from the source
    private boolean exhausted; // true once the source has no more rows

    @Override
    public void resetCursor() throws SQLException {
        super.resetCursor();
        positionAt(1);
    }

    @Override
    public void close() throws SQLException {
        super.close();
        rowSets = null;
    }

    @Override
    public int getCursorType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getAccessMode() {
        return 2;
    }

    @Override
    public boolean positionAt(int row) throws SQLException {
        // make sure already retrieved rows
        boolean positioned = true;
        // Example: with 3 rows cached, positionAt(5) fetches 2 more, then one lookahead row, so
        // reaching the last row already records totalRows.
        if (row > rowCount) {
            positioned = fetchRows(row - rowCount);
        }
        // also fetch the following row when available
        if (positioned && row + 1 > rowCount) {
            fetchRows(1);
        }
        // The lookahead's result is ignored; only reaching the requested row counts.
        return positioned;
    }



    private final boolean fetchRows(int rows) throws SQLException {
        boolean fetched = true;
        int i = 0;
        // The loop stops at the first failed fetch, and after exhaustion source.next is never
        // called again.
        while (fetched && i < rows) {
            if (exhausted) {
                fetched = false;
            } else {
                fetched = source.next();
            }
            if (fetched) {
                rowCount++;
                cacheRow();
            } else {
                exhausted = true;
                // record the total number of rows
                totalRows = rowCount;
            }
            i++;
        }
        return fetched;
    }

    private final void cacheRow() throws SQLException {
        int count = metadata.getColumnCount(0);
        BaseData[] values = new BaseData[count];
        for (int i = 0; i < count; i++) {
            ColumnDescriptor column = metadata.getColumn(i + 1);
            values[i] = source.getColumnValue(i + 1, column.dataType).copyData();
        }

        rowSets.add(values);
    }

    @Override
    public BaseData getColumnValue(int column, int type) throws SQLException {
        // currentRow and column are 1-based, so row 3, column 2 reads rowSets index 2, element 1.
        return rowSets.get(currentRow - 1)[column - 1];
    }

    @Override
    protected boolean fetch(int startColumn) throws SQLException {
        // Integer.MAX_VALUE means read until the source ends; startColumn is not used.
        fetchRows(Integer.MAX_VALUE);
        return true;
    }

}
