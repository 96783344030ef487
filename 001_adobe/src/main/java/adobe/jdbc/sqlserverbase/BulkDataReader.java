package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The rows a bulk load sends: a cursor over a source (a statement's parameter sets, a CSV file or
 * a result set) that the bulk writer reads one row at a time, column by column.
 */
public abstract class BulkDataReader
{
    private static String footprint = "$Revision: #1 $";

    public abstract int getColumnCount() throws SQLException;

    /**
     * Moves to the next row; false when there is none.
     */
    public abstract boolean next() throws SQLException;

    /**
     * 1 for a CSV file, whose failed rows go to the discard file; other sources have other codes.
     */
    public abstract int getSourceType();

    /**
     * The number of the current row in the source, 1-based.
     */
    public abstract long getRowNumber();

    /**
     * The value of a 1-based column in the current row.
     */
    public abstract BaseData getValue(int column) throws SQLException;
}
