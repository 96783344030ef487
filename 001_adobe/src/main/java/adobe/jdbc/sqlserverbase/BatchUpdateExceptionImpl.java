package adobe.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The BatchUpdateException of a failed batch. It takes the message, state and vendor code of
 * the error that stopped the batch, which stays chained behind it; the update counts can be
 * set once the rest of the batch has been read.
 */
public class BatchUpdateExceptionImpl extends BatchUpdateException
{
    private static final long serialVersionUID = 1L;
    private static String footprint = "$Revision: #1 $";

    private int[] counts;

    public BatchUpdateExceptionImpl(SQLException cause, int[] updateCounts)
    {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        this.counts = updateCounts;
        setNextException(cause);
    }

    public void setUpdateCounts(int[] updateCounts)
    {
        this.counts = updateCounts;
    }

    @Override
    public int[] getUpdateCounts()
    {
        return counts == null ? null : counts.clone();
    }
}
