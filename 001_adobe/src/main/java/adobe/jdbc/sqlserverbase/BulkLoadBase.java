package adobe.jdbc.sqlserverbase;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver-independent part of a bulk load: the destination table, the source rows, the
 * batch size and limits, the error count against the error tolerance, the failed row numbers
 * and the log. A driver's subclass sends the rows (executeBulkLoad); load runs it once.
 */
public abstract class BulkLoadBase implements BulkLoadHandler
{
    private static String footprint = "$Revision: #1 $";

    protected BaseConnection baseConnection;
    protected BulkDataReader source;
    protected String tableName;
    /**
     * The bulkLoadOptions bits of the connection: 1 keeps identity values, 2 TABLOCK,
     * 16 CHECK_CONSTRAINTS, 32 FIRE_TRIGGERS, 64 KEEP_NULLS.
     */
    protected int options;
    /** rows per INSERT BULK batch; 0 sends all rows in one batch */
    protected long batchSize;
    /** the most rows to read from the source; 0 reads all */
    protected long maxRows;
    /** the rows read from the source so far, failed ones included */
    protected long rowCount;
    protected long errorCount;
    /** the row errors accepted before the load stops; -1 accepts any number */
    protected long errorTolerance;
    /** seconds; 0 waits without limit */
    protected long timeout;
    protected long rowsLoaded;
    /** the source row numbers of the CSV rows that failed */
    protected List failedRows = new ArrayList();
    protected WarningCollector warnings;
    protected LoginProperties driverSettings;
    protected String logFile;
    private PrintWriter logWriter;

    protected BulkLoadBase(BaseConnection connection)
    {
        this.baseConnection = connection;
        this.options = connection.implConnection.getBulkLoadOptions();
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public void setBatchSize(long batchSize)
    {
        this.batchSize = batchSize;
    }

    public void setWarnings(WarningCollector warnings)
    {
        this.warnings = warnings;
    }

    public void setDriverSettings(LoginProperties driverSettings)
    {
        this.driverSettings = driverSettings;
    }

    public void setDataSource(BulkDataReader source)
    {
        this.source = source;
    }

    public void setLogFile(String logFile)
    {
        this.logFile = logFile;
    }

    public void setErrorTolerance(long errorTolerance)
    {
        this.errorTolerance = errorTolerance;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setMaxRows(long maxRows)
    {
        this.maxRows = maxRows;
    }

    /**
     * Sends the rows of the data source and returns how many were loaded. The counts of the last
     * load are cleared first; the log is closed at the end.
     */
    public long load() throws SQLException
    {
        rowsLoaded = 0;
        rowCount = 0;
        errorCount = 0;
        failedRows.clear();
        try
        {
            return executeBulkLoad();
        }
        finally
        {
            if (logWriter != null)
            {
                logWriter.close();
                logWriter = null;
            }
        }
    }

    protected abstract long executeBulkLoad() throws SQLException;

    /**
     * Forgets the data source and the counts of the last load; the settings stay.
     */
    public void reset()
    {
        source = null;
        rowsLoaded = 0;
        rowCount = 0;
        errorCount = 0;
        failedRows.clear();
    }

    /**
     * Writes an error of the load, with its chained exceptions, to the log file.
     */
    protected void logError(SQLException e)
    {
        for (SQLException next = e; next != null; next = next.getNextException())
            log("[" + next.getSQLState() + "] " + next.getMessage() + "\n", null);
    }

    /**
     * Writes a message to the log file, followed by the detail when it is not null. Without a
     * log file nothing is written.
     */
    protected void log(String message, Object detail)
    {
        if (logFile == null)
            return;
        try
        {
            if (logWriter == null)
                logWriter = new PrintWriter(new FileWriter(logFile, true));
            logWriter.print(message);
            if (detail != null)
                logWriter.println(detail);
            logWriter.flush();
        }
        catch (IOException ignored)
        {
            // a log that cannot be written does not stop the load
        }
    }
}
