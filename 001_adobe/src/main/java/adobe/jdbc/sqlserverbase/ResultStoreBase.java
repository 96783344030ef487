package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Rows kept by the driver, so that a result set can scroll over a source that only reads
 * forward. The rows are read from source on demand, and stored by the subclass.
 */
public abstract class ResultStoreBase extends ResultColumnBase
{
    private static String footprint = "$Revision: #1 $";

    /** where the rows come from */
    protected ResultColumnBase source;
    /** the columns of the rows */
    protected ColumnDescriptors metadata;

    protected ResultStoreBase()
    {
    }

    public void setSource(ResultColumnBase source)
    {
        this.source = source;
        this.rowLimit = source.rowLimit;
    }

    public void setColumns(ColumnDescriptors metadata)
    {
        this.metadata = metadata;
    }

    /**
     * Stores the rows up to the given 1-based row and makes it current.
     *
     * @return false when the source has fewer rows
     */
    public abstract boolean positionAt(int row) throws SQLException;

    /**
     * Reads the rest of the source's rows into the store.
     *
     * @param startColumn -1 to read every remaining row; otherwise the source's current row is
     *                    stored first, from this 0-based column on
     */
    protected abstract boolean fetch(int startColumn) throws SQLException;

    /**
     * Sets the largest piece in which stream values are copied; 0 copies them whole.
     */
    void setBufferSize(int size)
    {
    }

    @Override
    public boolean fetchRow(int row) throws SQLException
    {
        return positionAt(row);
    }

    @Override
    protected int getRowCount() throws SQLException
    {
        if (totalRows < 0)
            fetch(-1);
        return totalRows;
    }

    @Override
    public void resetCursor() throws SQLException
    {
        currentRow = 0;
    }

    @Override
    public void close() throws SQLException
    {
        super.close();
        if (source != null)
            source.close();
    }
}
