package adobe.jdbc.extensions;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * ExtStatementPoolMonitorMBean interface <p>
 */
public interface ExtStatementPoolMonitorMBean {
    public String getName();
    public int getCurrentSize();
    /**
     * Cache hits. Together with misses this gives a hit ratio, so 90 hits and 10 misses is 0.9.
     */
    public long getHitCount();
    public long getMissCount();
    public int getMaxSize();
    /**
     * Upper bound for getCurrentSize.
     */
    public void setMaxSize(int size);
    public void emptyPool();
    public void resetCounts();
    /**
     * type is TYPE_PREPARED_STATEMENT or TYPE_CALLABLE_STATEMENT. fromSequence and count select a
     * range of entries.
     */
    public ArrayList poolEntries(int type, int fromSequence, int count)
        throws SQLException;
    /**
     *Export all the statements cached to the specified file
     *@param fileName the name of the file to contain the exported statements
     *@throws java.sql.SQLException if an error occurs exporting statements
     */
    public void exportStatements(String fileName) throws SQLException;
    /**
     *Import statements from the specified file
     *@param fileName the name of the file to import statements from
     *@throws java.sql.SQLException if an error occurs importing statements
     */
    public void importStatements(String fileName) throws SQLException;
    /**
     * Frozen state as set by setFrozen.
     */
    public boolean isFrozen();
    public void setFrozen(boolean freeze);
   
}
