package adobe.jdbc.sqlserverbase;

/**
 * The columns a prepared statement returns as its generated keys, by index
 * (Connection.prepareStatement(String, int[])), and the configuration the class creator hands
 * on to the result sets.
 */
public class ResultSetConfig
{
    private static String footprint = "$Revision: #1 $";

    /** the 1-based indexes of the key columns */
    public int[] columnIndexes;

    public ResultSetConfig(int[] columnIndexes)
    {
        this.columnIndexes = columnIndexes;
    }
}
