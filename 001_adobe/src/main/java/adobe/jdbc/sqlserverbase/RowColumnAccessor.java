/*
 * Presents a RowList as a four-column result. The columns are name, number, label and remarks from
 * each RowData, read at the row the inherited currentRow points to. currentRow starts at 0 and is
 * used minus one as the list index, so the cursor must be advanced before any column is read. The
 * column type argument is ignored, and column numbers outside 1 to 4 give null.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public class RowColumnAccessor extends ResultColumnBase {

    private static String footprint = "$Revision: #1 $";
    
    private RowList rows;

    /**
     * totalRows is fixed here, so rows added to the list afterwards are not counted.
     */
    public RowColumnAccessor(RowList rows) {
        this.rows = rows;
        this.currentRow = 0;
        this.totalRows = rows.rowCount();
    }

    @Override
    public void resetCursor() throws SQLException {}

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public BaseData getColumnValue(int column, int type) throws SQLException {
        RowData row = rows.getRow(this.currentRow - 1);


        BaseData retval = null;
        switch (column) {
            case 1: 
            {
                // Columns 1, 3 and 4 are all created with the same value kind, 10, and column 2
                // with 4, for the Integer field.
                retval = valueFactory.createValue(10, NullDriverFactory.INSTANCE, row.name);
                break;
            }
            case 2: 
            {
                retval = valueFactory.createValue(4, NullDriverFactory.INSTANCE, row.number);
                break;
            }
            case 3: 
            {
                retval = valueFactory.createValue(10, NullDriverFactory.INSTANCE, row.label);
                break;
            }
            case 4: 
            {
                retval = valueFactory.createValue(10, NullDriverFactory.INSTANCE, row.remarks);
                break;
            }
        }

        return retval;
    }
}
