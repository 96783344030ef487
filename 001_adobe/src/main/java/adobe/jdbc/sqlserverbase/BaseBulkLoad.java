package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.DDBulkLoad;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * The bulk load object of a connection (DDBulkLoadFactory): its settings, and the CSV and result
 * set loads and exports. The loads and exports are not part of the driver yet and raise 6137.
 */
public class BaseBulkLoad implements DDBulkLoad
{
    private static String footprint = "$Revision: #1 $";

    private BaseConnection connection;

    private boolean closed = false;

    private SQLWarning warnings;

    private long timeout = 0;
    private String tableName;
    private long characterThreshold = -1;
    private long binaryThreshold = -1;
    private long errorTolerance = 0;
    private long warningTolerance = -1;
    private String codePage;
    private long readBufferSize = 2048;
    private long batchSize = 2048;
    private long startPosition = 0;
    private long numRows = -1;
    private String logFile;
    private String discardFile;
    private String configFile;
    private Properties properties;
    private String bulkLoadFieldDelimiter = ",";
    private String bulkLoadRecordDelimiter = "\n";

    public BaseBulkLoad(BaseConnection connection)
    {
        this.connection = connection;
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw connection.getExceptions().createException(6009);
    }

    private SQLException notSupported(String method) {
        return connection.getExceptions().createException(6137, new String[] {"DDBulkLoad." + method});
    }

    public void close() {
        closed = true;
    }

    public long getTimeout() throws SQLException {
        return timeout;
    }

    public void setTimeout(long secs) throws SQLException {
        checkOpen();
        this.timeout = secs;
    }

    public void setTableName(String tableName) throws SQLException {
        checkOpen();
        this.tableName = tableName;
    }

    public String getTableName() throws SQLException {
        return tableName;
    }

    public void setCharacterThreshold(long threshold) throws SQLException {
        checkOpen();
        this.characterThreshold = threshold;
    }

    public long getCharacterThreshold() throws SQLException {
        return characterThreshold;
    }

    public void setBinaryThreshold(long threshold) throws SQLException {
        checkOpen();
        this.binaryThreshold = threshold;
    }

    public long getBinaryThreshold() throws SQLException {
        return binaryThreshold;
    }

    public void setErrorTolerance(long errors) throws SQLException {
        checkOpen();
        this.errorTolerance = errors;
    }

    public long getErrorTolerance() throws SQLException {
        return errorTolerance;
    }

    public void setWarningTolerance(long warnings) throws SQLException {
        checkOpen();
        this.warningTolerance = warnings;
    }

    public long getWarningTolerance() throws SQLException {
        return warningTolerance;
    }

    public void setCodePage(String codePage) throws SQLException {
        checkOpen();
        this.codePage = codePage;
    }

    public String getCodePage() throws SQLException {
        return codePage;
    }

    public void setReadBufferSize(long bufferSize) throws SQLException {
        checkOpen();
        this.readBufferSize = bufferSize;
    }

    public long getReadBufferSize() throws SQLException {
        return readBufferSize;
    }

    public void setBatchSize(long size) throws SQLException {
        checkOpen();
        this.batchSize = size;
    }

    public long getBatchSize() throws SQLException {
        return batchSize;
    }

    public void setStartPosition(long position) throws SQLException {
        checkOpen();
        this.startPosition = position;
    }

    public long getStartPosition() throws SQLException {
        return startPosition;
    }

    public void setNumRows(long numRows) throws SQLException {
        checkOpen();
        this.numRows = numRows;
    }

    public long getNumRows() throws SQLException {
        return numRows;
    }

    public void setLogFile(String logFile) throws SQLException {
        checkOpen();
        this.logFile = logFile;
    }

    public String getLogFile() throws SQLException {
        return logFile;
    }

    public void setDiscardFile(String discardFile) throws SQLException {
        checkOpen();
        this.discardFile = discardFile;
    }

    public String getDiscardFile() throws SQLException {
        return discardFile;
    }

    public void setConfigFile(String configFile) throws SQLException {
        checkOpen();
        this.configFile = configFile;
    }

    public String getConfigFile() throws SQLException {
        return configFile;
    }

    public void setProperties(Properties props) throws SQLException {
        checkOpen();
        this.properties = props;
    }

    public Properties getProperties() throws SQLException {
        return properties;
    }

    public long load(String CSVFileName) throws SQLException {
        throw notSupported("load");
    }

    public long load(File CSVFile) throws SQLException {
        throw notSupported("load");
    }

    /**
     * Sends the rows of the result set to the table with the connection's bulk loader. numRows
     * (when above 0) caps the rows read; warnings of the load are kept for getWarnings.
     */
    public long load(ResultSet resultset) throws SQLException {
        checkOpen();
        BulkLoadBase loader = connection.implConnection.createBulkLoader();
        loader.setTableName(tableName);
        loader.setBatchSize(batchSize);
        loader.setErrorTolerance(errorTolerance);
        loader.setTimeout(timeout);
        loader.setMaxRows(numRows > 0 ? numRows : 0);
        loader.setLogFile(logFile);
        loader.setWarnings(connection.implConnection.warnings);
        loader.setDataSource(new BulkResultSetSource(resultset, connection));
        try {
            return loader.load();
        } finally {
            warnings = connection.implConnection.warnings.getWarnings();
        }
    }

    public long export(String CSVFileName) throws SQLException {
        throw notSupported("export");
    }

    public long export(ResultSet rs, File CSVFile) throws SQLException {
        throw notSupported("export");
    }

    public Properties validateTableFromFile() throws SQLException {
        throw notSupported("validateTableFromFile");
    }

    public long export(File CSVFile) throws SQLException {
        throw notSupported("export");
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public void setBulkLoadFieldDelimiter(String fieldDelimiter) throws SQLException {
        checkOpen();
        this.bulkLoadFieldDelimiter = fieldDelimiter;
    }

    public String getBulkLoadFieldDelimiter() throws SQLException {
        return bulkLoadFieldDelimiter;
    }

    public void setBulkLoadRecordDelimiter(String recordDelimiter) throws SQLException {
        checkOpen();
        this.bulkLoadRecordDelimiter = recordDelimiter;
    }

    public String getBulkLoadRecordDelimiter() throws SQLException {
        return bulkLoadRecordDelimiter;
    }
}
