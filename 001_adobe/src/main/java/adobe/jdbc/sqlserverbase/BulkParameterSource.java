package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

/**
 * The rows of a prepared statement's batch as a bulk load source: one row per ParameterSet,
 * one column per parameter. A batched INSERT is sent this way when bulk load is enabled.
 */
public class BulkParameterSource extends BulkDataReader
{
    private static String footprint = "$Revision: #1 $";

    private final IndexedList parameterSets;
    private final ExceptionGenerator exceptions;
    /** the current row, 1-based; 0 before the first */
    private int row;

    private BulkParameterSource(IndexedList parameterSets, ExceptionGenerator exceptions)
    {
        this.parameterSets = parameterSets;
        this.exceptions = exceptions;
    }

    public static BulkParameterSource create(IndexedList parameterSets, ExceptionGenerator exceptions)
    {
        return new BulkParameterSource(parameterSets, exceptions);
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        if (parameterSets == null || parameterSets.isEmpty())
            return 0;
        return ((ParameterSet) parameterSets.get(0)).getParameterCount();
    }

    @Override
    public boolean next() throws SQLException
    {
        if (parameterSets == null || row >= parameterSets.size())
            return false;
        row++;
        return true;
    }

    /**
     * 2: the rows are parameter sets (1 is a file).
     */
    @Override
    public int getSourceType()
    {
        return 2;
    }

    @Override
    public long getRowNumber()
    {
        return row;
    }

    /**
     * The value of the input parameter of the current row for a 1-based column.
     */
    @Override
    public BaseData getValue(int column) throws SQLException
    {
        if (row < 1)
            throw exceptions.createException(6042, "HY109");
        ParameterInfo param = ((ParameterSet) parameterSets.get(row - 1)).getParameter(column, 1);
        return param == null ? null : param.getValue();
    }
}
