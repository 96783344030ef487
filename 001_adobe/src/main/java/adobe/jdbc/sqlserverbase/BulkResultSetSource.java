package adobe.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a result set as a bulk load source (DDBulkLoad.load(ResultSet)): each column's
 * value is read with getObject and handed to the bulk writer as a value of the connection.
 */
public class BulkResultSetSource extends BulkDataReader
{
    private static String footprint = "$Revision: #1 $";

    private final ResultSet resultSet;
    private final BaseConnection connection;
    private final int columnCount;
    private long row;

    public BulkResultSetSource(ResultSet resultSet, BaseConnection connection) throws SQLException
    {
        this.resultSet = resultSet;
        this.connection = connection;
        this.columnCount = resultSet.getMetaData().getColumnCount();
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public boolean next() throws SQLException
    {
        if (!resultSet.next())
            return false;
        row++;
        return true;
    }

    /**
     * 3: the rows come from a result set (1 is a CSV file, 2 a statement's parameter sets).
     */
    public int getSourceType()
    {
        return 3;
    }

    public long getRowNumber()
    {
        return row;
    }

    public BaseData getValue(int column) throws SQLException
    {
        BaseData value = BaseData.forConnection(connection);
        value.setObject(resultSet.getMetaData().getColumnType(column), resultSet.getObject(column));
        return value;
    }
}
