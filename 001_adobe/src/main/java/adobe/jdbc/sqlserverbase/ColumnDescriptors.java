package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

/**
 * The column descriptors of one result, in result order. Column numbers are 1-based. Columns
 * the server marked hidden (browse-mode keys) are kept, but counted only by getColumnCount(0).
 */
public class ColumnDescriptors
{
    private static String footprint = "$Revision: #1 $";

    private final IndexedList columns = new IndexedList();
    private int visibleCount;

    public ColumnDescriptors()
    {
    }

    public void add(ColumnDescriptor column)
    {
        columns.append(column);
        if (!column.hidden)
            visibleCount++;
    }

    /**
     * Replaces the list with the given columns; null entries are filled in later through add,
     * so only the non-null ones are taken here.
     */
    public void setColumns(ColumnDescriptor[] descriptors)
    {
        columns.clear();
        for (int i = 0; i < descriptors.length; i++)
        {
            if (descriptors[i] != null)
                columns.append(descriptors[i]);
        }
        refresh();
    }

    /**
     * Recounts the visible columns after their flags changed (COLINFO).
     */
    public void refresh()
    {
        visibleCount = 0;
        for (int i = 0; i < columns.size(); i++)
        {
            if (!((ColumnDescriptor) columns.get(i)).hidden)
                visibleCount++;
        }
    }

    public ColumnDescriptor get(int column)
    {
        return getColumn(column);
    }

    public ColumnDescriptor getColumn(int column)
    {
        return (ColumnDescriptor) columns.get(column - 1);
    }

    /**
     * mode 0 counts every column, any other mode only the visible ones.
     */
    public int getColumnCount(int mode)
    {
        if (mode == 0)
            return columns.size();
        return visibleCount;
    }

    /**
     * Index (1-based) of the visible column with the given label or name, ignoring case, or 0.
     */
    public int findColumn(String label)
    {
        int count = getColumnCount(1);
        for (int i = 1; i <= count; i++)
        {
            if (label.equalsIgnoreCase(getColumn(i).getColumnLabel()))
                return i;
        }
        for (int i = 1; i <= count; i++)
        {
            String name = getColumn(i).getColumnName();
            if (name != null && label.equalsIgnoreCase(name))
                return i;
        }
        return 0;
    }
}
