package adobe.jdbc.extensions;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * DDBulkLoad is an interface that provides an API for bulk table load and
 * export. <BR>
 */
public interface DDBulkLoad
{
	// STATUS METHODS

    /**
     * Close the DDBulkLoad object.<BR>
     */
    public void close();

     // PROPERTIES

       /**
        * Get the timeout value.<BR>
        * 
        * @return the timeout value in seconds
        * @exception SQLException if getTimeout() fails
        */
   public long getTimeout() throws SQLException;
  
     /** 
        * Set the timeout value.<BR>
        * <BR>
        * Set the timeout value to specify the number of seconds for the driver
        * to wait before it times out and throws an exception.
        * <BR>
        * 
        * @param secs timeout value
        * @exception SQLException if the value is out of range
        */
   public void setTimeout(long secs) throws SQLException;

   /**
    * Sets the value of the tableName property.<P>
   * <BR><BR>
   */
   public void setTableName(String tableName) throws SQLException;
    /**
     * Table that load writes into and export reads from.
     */
    public String getTableName() throws SQLException;

   /**
    * Sets the value of the characterThreshold property.<P>
    * Provides a threshold for the maximum size of character data.  
   * <BR><BR>
   */
   public void setCharacterThreshold(long threshold) throws SQLException;
    /**
     * Size limit for character data, as set by setCharacterThreshold.
     */
    public long getCharacterThreshold() throws SQLException;

   /**
    * Sets the value of the binaryThreshold property.<P>
    * Provides a threshold for the maximum size of binary data.  
   * <BR><BR>
   */
   public void setBinaryThreshold(long threshold) throws SQLException;
    /**
     * Size limit for binary data, as set by setBinaryThreshold.
     */
    public long getBinaryThreshold() throws SQLException;

   /**
    * Sets the value of the errorTolerance property.<P>
    * Sets the error tolerance of a bulk load or export operation.
   * <BR><BR>
   */
   public void setErrorTolerance(long errors) throws SQLException;
    /**
     * Error tolerance of a bulk load or export operation.
     */
    public long getErrorTolerance() throws SQLException;

    /**
     * Sets the value of the warningTolerance property.<P>
    * <BR><BR>
    */
    public void setWarningTolerance(long warnings) throws SQLException;
    /**
     * Warning tolerance, the counterpart of setWarningTolerance.
     */
    public long getWarningTolerance() throws SQLException;

   /**
    * Sets the value of the codePage property.<P>
    * Sets the code page used by the CSV file.
   * <BR><BR>
   * 
    * @param codePage name of the desired code page
    * @exception SQLException is thrown if the code page is not supported.
   */
   public void setCodePage(String codePage) throws SQLException;
    /**
     * Code page name of the CSV file. setCodePage throws SQLException for a code page that is not
     * supported.
     */
    public String getCodePage() throws SQLException;

   /**
    * Sets the value of the readBufferSize property.<P>
   * <BR><BR>
   */
   public void setReadBufferSize(long bufferSize) throws SQLException;
    /**
     * Read buffer size, the counterpart of setReadBufferSize.
     */
    public long getReadBufferSize() throws SQLException;

   /**
    * Sets the value of the batchSize property.<P>
    * Sets the batch size to specify how many rows are inserted per operation. 
   * <BR><BR>
   * 
   * @param size the batch size
   */
   public void setBatchSize(long size) throws SQLException;
    /**
     * Rows inserted per operation. For example, 1000 rows with a batch size of 250 take four
     * inserts.
     */
    public long getBatchSize() throws SQLException;

   /**
    * Sets the value of the startPosition property.<P>
    * Specifies the position in the CSV file to start reading the file. 
   * <BR><BR>
    * @param position the position of the data in the CSV file
    */
   public void setStartPosition(long position) throws SQLException;
    /**
     * Position in the CSV file where reading starts.
     */
    public long getStartPosition() throws SQLException;

   /**
    * Sets the value of the numRows property.<P>
    * Sets the maximum number of rows of the source table or CSV file that
    * should be inserted or exported.
   * <BR><BR>
    @param numRows the number of rows to be processed
    */
   public void setNumRows(long numRows) throws SQLException;
    /**
     * Upper bound on the rows inserted or exported, taken from the source table or the CSV file.
     */
    public long getNumRows() throws SQLException;

   /**
    * Sets the value of the logFile property.<P>
    * Sets a file name in which you want information about the bulkload to be logged.
   * <BR><BR>
    @param logFile the name of the log file
    */
   public void setLogFile(String logFile) throws SQLException;
    /**
     * Name of the file that receives information about the bulk load.
     */
    public String getLogFile() throws SQLException;

   /**
    * Sets the value of the discardFile property.<P>
   * <BR><BR>
   */
   public void setDiscardFile(String discardFile) throws SQLException;
    /**
     * Discard file name, the counterpart of setDiscardFile.
     */
    public String getDiscardFile() throws SQLException;

   /**
    * Sets the value of the configFile property.<P>
    * Sets the name of a file containing the configuration
   * information for the bulk load operation.
   * <BR><BR>
    * 
    * @param configFile the name of the configuration file
    * @exception SQLException if the configuration file is in the wrong format
   */
   public void setConfigFile(String configFile) throws SQLException;
    /**
     * Configuration file name. setConfigFile throws SQLException when the file is in the wrong
     * format.
     */
    public String getConfigFile() throws SQLException;

   /**
    * Sets the value of the properties property.<P>
    * Sets the configuration information for the bulk load operation.
   * <BR><BR>
    * 
    * @param props the configuration properties
    * @exception SQLException if the properties are in the wrong format
   */
   public void setProperties(Properties props) throws SQLException;
    /**
     * Configuration properties. setProperties throws SQLException when they are in the wrong
     * format.
     */
    public Properties getProperties() throws SQLException;

     // METHODS

    /**
        Bulk load data from a CSV file into a user table. <BR>
        <BR>
        * @param CSVFileName CSV filename
        */
 
    public long load(String CSVFileName) throws SQLException;

    /**
        Bulk load data from a CSV file into a user table. <BR>
        <BR>
        * @param CSVFile File object representing a CSV file on the local <BR>
        * file system
        * @throws SQLException
        */
    public long load(File CSVFile) throws SQLException;

    /**
	   Bulk load data from a result set into a user table. <BR>
        <BR>
        * @param resultset result set <br>
        * @throws SQLException
        */
    public long load(ResultSet resultset) throws SQLException;

   /**
        * Exports data from a table into a CSV file.<BR>
        <BR>
        *
        * @param CSVFileName CSV filename, including full path
        * @throws SQLException
        */
    public long export(String CSVFileName) throws SQLException;

   /**
        Export the values of a result set to a CSV file. <BR>
        <BR>
        * @param rs Result set
        * @param CSVFile File object representing a CSV file on the local
        * file system. <BR>
        * @throws SQLException
        */
   public long export(ResultSet rs, File CSVFile) throws SQLException;

    // Validates the table against the CSV file and returns the resulting properties.
    public Properties validateTableFromFile() throws SQLException;

    /**
        Export data to a CSV file. <BR>
        <BR>
        * @param CSVFile File object representing a CSV file on the local <BR>
        * file system <BR>
        * @throws SQLException
        */

    public long export(File CSVFile) throws SQLException;

   /**
    * Warnings reported on this object, as an SQLWarning chain.
    */
   public      SQLWarning 	getWarnings() throws SQLException;
   /**
    * Discards the warnings that getWarnings would report.
    */
   public void 				clearWarnings() throws SQLException;

   /**
    * Sets the FieldDelimiter value of the CSV file.<P>
   * <BR><BR>
   */
   public void setBulkLoadFieldDelimiter(String fieldDelimiter) throws SQLException;
    /**
     * Field delimiter of the CSV file.
     */
    public String getBulkLoadFieldDelimiter() throws SQLException;

   /**
    * Sets the RecordDelimiter value of the CSV file.<P>
   * <BR><BR>
   */
   public void setBulkLoadRecordDelimiter(String recordDelimiter) throws SQLException;
    /**
     * Record delimiter of the CSV file.
     */
    public String getBulkLoadRecordDelimiter() throws SQLException;
}
