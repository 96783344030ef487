/*
 * Keeps bulk-load settings, which each setter stores only while the object is open, and runs loads
 * and exports with them. A CSV load finds its configuration (properties, config file, or a
 * .properties file beside the CSV), wraps the file in a BulkCsvSource and hands it to a loader
 * built by the connection's implementation. A result set load does the same with a
 * BulkResultSetSource. Both go through the private load(BulkLoadBase), which counts new connection
 * warnings against warningTolerance and logs row counts. Export writes rows as delimited text plus
 * a Properties description of the columns, which loads and validateTableFromFile later read back.
 */
package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.DDBulkLoad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The bulk load object of a connection (DDBulkLoadFactory): its settings, and the CSV and result
 * set loads and exports. The configuration (a config file or Properties) describes the columns
 * of a CSV file: "columns" holds their number, then columnN.name, .type (a java.sql.JDBCType name
 * or number), .precision, .scale and .nullable for N from 1. Export writes it beside the CSV file
 * (the config file, else the CSV file's name with ".properties" for its extension); load and
 * validateTableFromFile read it.
 */
public class BaseBulkLoad implements DDBulkLoad
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Supplies the exception factory, statements for export, and the implementation connection
     * that builds loaders and reports table columns.
     */
    private BaseConnection connection;

    /**
     * Set by close and never cleared; once true, checkOpen refuses setters, loads, exports and
     * validation, while getters keep answering.
     */
    private boolean closed = false;

    /**
     * Snapshot of the connection's warning chain taken when the last load ended; getWarnings
     * returns it and clearWarnings drops it.
     */
    private SQLWarning warnings;

    /**
     * createLoader copies timeout, tableName, errorTolerance, batchSize, numRows and logFile into
     * each new loader, so a change affects only later loads.
     */
    private long timeout = 0;
    private String tableName;
    private long characterThreshold = -1;
    private long binaryThreshold = -1;
    private long errorTolerance = 0;
    /**
     * -1 disables the check in load(BulkLoadBase); any other value is the most new warnings a load
     * may add.
     */
    private long warningTolerance = -1;
    private String codePage;
    /**
     * Cast to int when handed to BulkCsvSource.
     */
    private long readBufferSize = 2048;
    private long batchSize = 2048;
    /**
     * Used only for CSV loads; discard always rereads from position 0 so it can number every
     * record of the file.
     */
    private long startPosition = 0;
    /**
     * Any value of 0 or below means no cap: createLoader passes 0 to setMaxRows and export's loop
     * skips the test. With 5, export stops after five rows.
     */
    private long numRows = -1;
    private String logFile;
    private String discardFile;
    private String configFile;
    private Properties properties;
    /**
     * Both delimiters are shared by load, discard and export; field also quotes any value that
     * contains either of them.
     */
    private String bulkLoadFieldDelimiter = ",";
    private String bulkLoadRecordDelimiter = "\n";

    public BaseBulkLoad(BaseConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Called first by every setter and by the load, export and validate entry points; raises error
     * 6009 after close.
     */
    private void checkOpen() throws SQLException {
        if (closed)
            throw connection.getExceptions().createException(6009);
    }

    /**
     * Only marks the object closed; nothing is released, and a second call changes nothing.
     */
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
        // Resolving the name makes an unknown code page fail here with 6170 instead of later in
        // charset(). A null name also throws inside forName and is reported the same way. The
        // Charset object itself is not kept.
        try {
            Charset.forName(codePage);
        } catch (RuntimeException e) {
            throw connection.getExceptions().createException(6170, new String[] {codePage});
        }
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

    /**
     * A config file that exists is read at once, so that one in the wrong format is refused here;
     * export writes one that does not exist yet.
     */
    public void setConfigFile(String configFile) throws SQLException {
        checkOpen();
        // The parsed types are thrown away; the call only checks the format and throws 6168. A
        // path that names no existing file is stored without a check.
        if (configFile != null && new File(configFile).isFile())
            columnTypes(readConfig(new File(configFile)));
        this.configFile = configFile;
    }

    public String getConfigFile() throws SQLException {
        return configFile;
    }

    public void setProperties(Properties props) throws SQLException {
        checkOpen();
        // Same format check for properties. Null skips it and lets configuration fall back to the
        // config file.
        if (props != null)
            columnTypes(props);
        this.properties = props;
    }

    public Properties getProperties() throws SQLException {
        return properties;
    }

    public long load(String CSVFileName) throws SQLException {
        return load(new File(CSVFileName));
    }

    /**
     * Loads the records of the CSV file from startPosition on. A record that does not convert
     * counts against errorTolerance and goes to the discard file as it stands in the file.
     */
    public long load(File CSVFile) throws SQLException {
        checkOpen();
        // Null when no configuration is found; BulkCsvSource then gets null column types.
        Properties config = configuration(CSVFile);
        BulkCsvSource source;
        try {
            source = new BulkCsvSource(CSVFile, charset(), (int) readBufferSize, bulkLoadFieldDelimiter,
                bulkLoadRecordDelimiter, config == null ? null : columnTypes(config), startPosition,
                characterThreshold, binaryThreshold, connection);
        } catch (IOException e) {
            throw fileError(CSVFile, e);
        }
        BulkLoadBase loader = createLoader(source);
        try {
            return load(loader);
        } finally {
            // The source is closed before discard opens a second reader on the same file. Discard
            // runs even when the load threw, as long as some rows failed.
            source.close();
            if (discardFile != null && !loader.failedRows.isEmpty())
                discard(CSVFile, loader.failedRows);
        }
    }

    /**
     * Sends the rows of the result set to the table with the connection's bulk loader. numRows
     * (when above 0) caps the rows read; warnings of the load are kept for getWarnings.
     */
    public long load(ResultSet resultset) throws SQLException {
        checkOpen();
        // A result set load has no file to copy failed rows from, so the discard file plays no
        // part.
        return load(createLoader(new BulkResultSetSource(resultset, connection)));
    }

    /**
     * Each load gets a fresh loader carrying the current settings; for example numRows -1 becomes
     * setMaxRows(0).
     */
    private BulkLoadBase createLoader(BulkDataReader source) throws SQLException {
        BulkLoadBase loader = connection.implConnection.createBulkLoader();
        loader.setTableName(tableName);
        loader.setBatchSize(batchSize);
        loader.setErrorTolerance(errorTolerance);
        loader.setTimeout(timeout);
        loader.setMaxRows(numRows > 0 ? numRows : 0);
        loader.setLogFile(logFile);
        // The loader adds its warnings to the connection's own chain, which is the chain
        // load(BulkLoadBase) counts before and after.
        loader.setWarnings(connection.implConnection.warnings);
        loader.setDataSource(source);
        return loader;
    }

    /**
     * Runs the load, then writes its counts to the log file. More new warnings than
     * warningTolerance (-1: any number) fail the load.
     */
    private long load(BulkLoadBase loader) throws SQLException {
        // Counting before and after isolates the warnings this load added. With 3 on the chain
        // before, 7 after and a tolerance of 2, added is 4 and the load fails with 6172.
        int known = count(connection.implConnection.warnings.getWarnings());
        try {
            long rows = loader.load();
            int added = count(connection.implConnection.warnings.getWarnings()) - known;
            if (warningTolerance != -1 && added > warningTolerance) {
                log("Warning tolerance limit exceeded.\n");
                throw connection.getExceptions().createException(6172);
            }
            return rows;
        } finally {
            // Runs on success and on failure, including the 6172 throw, so getWarnings and the log
            // also cover a failed attempt.
            warnings = connection.implConnection.warnings.getWarnings();
            log(loader.rowCount + " rows read, " + loader.rowsLoaded + " rows loaded, " + loader.errorCount
                + " rows failed.\n");
        }
    }

    /**
     * Follows getNextWarning links; a null chain counts as 0.
     */
    private static int count(SQLWarning chain) {
        int n = 0;
        for (SQLWarning w = chain; w != null; w = w.getNextWarning())
            n++;
        return n;
    }

    /**
     * Reopens the file in append mode for each message; does nothing when no log file is set.
     */
    private void log(String message) {
        if (logFile == null)
            return;
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(message);
        } catch (IOException ignored) {
            // a log that cannot be written does not stop the load
        }
    }

    /**
     * Writes the records of the CSV file whose numbers failed to the discard file, each with the
     * record delimiter.
     */
    private void discard(File CSVFile, List failedRows) throws SQLException {
        // Membership is tested with Long.valueOf(row), so a record is written only when failedRows
        // holds it as a Long.
        Set failed = new HashSet(failedRows);
        BulkCsvSource source = null;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(discardFile), charset())) {
            // Null column types, start 0 and thresholds -1: the file is reread from its first
            // record only to get each record's text.
            source = new BulkCsvSource(CSVFile, charset(), (int) readBufferSize, bulkLoadFieldDelimiter,
                bulkLoadRecordDelimiter, null, 0, -1, -1, connection);
            // Record numbers start at 1 and advance once per record read.
            for (long row = 1; source.readRecord() != null; row++) {
                if (failed.contains(Long.valueOf(row)))
                    out.write(source.getRecordText() + bulkLoadRecordDelimiter);
            }
        } catch (IOException e) {
            throw fileError(new File(discardFile), e);
        } finally {
            if (source != null)
                source.close();
        }
    }

    public long export(String CSVFileName) throws SQLException {
        return export(new File(CSVFileName));
    }

    /**
     * Writes the rows of the table to the CSV file and its configuration beside it.
     */
    public long export(File CSVFile) throws SQLException {
        checkOpen();
        // Closing the statement in finally also closes the result set that export reads from it.
        Statement statement = connection.createStatement();
        try {
            return export(statement.executeQuery("select * from " + tableName), CSVFile);
        } finally {
            statement.close();
        }
    }

    /**
     * Writes up to numRows rows of the result set to the CSV file in the code page, and the
     * configuration of its columns beside it. A null is an empty field, an empty string "", a
     * binary value hexadecimal text; a field that holds a delimiter or a quote is quoted.
     */
    public long export(ResultSet rs, File CSVFile) throws SQLException {
        checkOpen();
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        // The configuration is built from metadata before any row is written. typeName stores the
        // JDBCType name, or the bare number for codes JDBCType lacks, and typeNumber reads either
        // form back.
        Properties config = new Properties();
        config.setProperty("columns", String.valueOf(columns));
        for (int c = 1; c <= columns; c++) {
            String key = "column" + c + ".";
            config.setProperty(key + "name", md.getColumnName(c));
            config.setProperty(key + "type", typeName(md.getColumnType(c)));
            config.setProperty(key + "precision", String.valueOf(md.getPrecision(c)));
            config.setProperty(key + "scale", String.valueOf(md.getScale(c)));
            config.setProperty(key + "nullable", String.valueOf(md.isNullable(c)));
        }
        long rows = 0;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(CSVFile), charset())) {
            // The cap is tested before rs.next, so no extra row is fetched once it is reached.
            // With numRows 2, the loop stops with the cursor on the second row.
            while ((numRows <= 0 || rows < numRows) && rs.next()) {
                for (int c = 1; c <= columns; c++) {
                    if (c > 1)
                        out.write(bulkLoadFieldDelimiter);
                    int type = md.getColumnType(c);
                    String value;
                    // HexFormat.of() writes two lower-case digits per byte; for example bytes
                    // 0x0A, 0xFF become 0aff.
                    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY
                        || type == Types.BLOB) {
                        byte[] bytes = rs.getBytes(c);
                        value = bytes == null ? null : HexFormat.of().formatHex(bytes);
                    } else
                        value = rs.getString(c);
                    out.write(field(value));
                }
                out.write(bulkLoadRecordDelimiter);
                rows++;
            }
        } catch (IOException e) {
            throw fileError(CSVFile, e);
        }
        // The configuration is written only after all rows are out. An existing configFile is
        // truncated and overwritten.
        File configTo = configFile != null ? new File(configFile) : besideCsv(CSVFile);
        try (OutputStream out = new FileOutputStream(configTo)) {
            config.store(out, "columns of " + CSVFile.getName());
        } catch (IOException e) {
            throw fileError(configTo, e);
        }
        return rows;
    }

    /**
     * Null becomes an empty field and an empty string becomes "" so the two can be told apart. A
     * quoted value has its quotes doubled, so a"b becomes "a""b". A carriage return forces quoting
     * whatever the delimiters are.
     */
    private String field(String value) {
        if (value == null)
            return "";
        if (value.isEmpty() || value.indexOf('"') >= 0 || value.contains(bulkLoadFieldDelimiter)
            || value.contains(bulkLoadRecordDelimiter) || value.indexOf('\r') >= 0)
            return '"' + value.replace("\"", "\"\"") + '"';
        return value;
    }

    /**
     * Compares the columns of the configuration with those of the table: the result holds, for
     * each that differs, columnN.name, .type, .precision, .scale or .nullable with the table's
     * value ("columns" when their number differs); it is empty when they agree.
     */
    public Properties validateTableFromFile() throws SQLException {
        checkOpen();
        // Passing null skips the fallback to a file beside a CSV, so only properties or a config
        // file count. A configFile that does not exist fails with 6169 rather than returning null.
        Properties config = configuration(null);
        if (config == null)
            throw connection.getExceptions().createException(6168, new String[] {"no configuration file or properties"});
        // columnTypes checks the whole format first; only the column count is used here.
        int columns = columnTypes(config).length;
        ColumnDescriptor[] table = connection.implConnection.getTableColumns(tableName);
        Properties differences = new Properties();
        if (table.length != columns)
            differences.setProperty("columns", String.valueOf(table.length));
        // Only the columns both sides have are compared. With 4 configured and 5 table columns,
        // columns 1 to 4 are compared and columns=5 is reported.
        for (int c = 1; c <= Math.min(columns, table.length); c++) {
            ColumnDescriptor column = table[c - 1];
            String key = "column" + c + ".";
            compare(differences, config, key + "name", column.getColumnName());
            compare(differences, config, key + "type", typeName(column.getJdbcType()));
            compare(differences, config, key + "precision", String.valueOf(column.getPrecision()));
            compare(differences, config, key + "scale", String.valueOf(column.getScale()));
            compare(differences, config, key + "nullable", String.valueOf(column.getNullable()));
        }
        return differences;
    }

    /**
     * Types compare by number, so INTEGER and 4 match; names ignore case. Precision, scale and
     * nullable must match as text, so 05 differs from 5. A missing entry gives a null value, which
     * never equals a text value, and as a type it maps to Integer.MIN_VALUE.
     */
    private static void compare(Properties differences, Properties config, String key, String tableValue) {
        String value = config.getProperty(key);
        boolean same = key.endsWith(".type") ? typeNumber(value) == typeNumber(tableValue)
            : key.endsWith(".name") ? tableValue.equalsIgnoreCase(value) : tableValue.equals(value);
        if (!same)
            differences.setProperty(key, tableValue);
    }

    /**
     * Codes that JDBCType does not define fall back to their decimal text.
     */
    private static String typeName(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(type);
        }
    }

    /**
     * Text whose last character is a digit is parsed as a number; anything else is looked up as a
     * JDBCType name after trimming and upper-casing, so " varchar" gives 12. Trailing blanks after
     * a number therefore fail, because "12 " is looked up as a name. Any failure, including null
     * or empty text, returns Integer.MIN_VALUE as the no-type marker.
     */
    private static int typeNumber(String type) {
        try {
            return Character.isDigit(type.charAt(type.length() - 1)) ? Integer.parseInt(type)
                : JDBCType.valueOf(type.trim().toUpperCase()).getVendorTypeNumber().intValue();
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The JDBC types of the columns of a configuration; SQLException 6168 for one in the wrong
     * format.
     */
    private int[] columnTypes(Properties config) throws SQLException {
        // Precision, scale and nullable are parsed only to prove they are integers; a missing one
        // defaults to "" and fails. The loop stops at the first named reason. Any parse failure,
        // including a missing or negative columns count, gives the generic numbers reason. A count
        // of 0 yields an empty array and no error.
        String reason = null;
        int[] types = null;
        try {
            types = new int[Integer.parseInt(config.getProperty("columns", "").trim())];
            for (int c = 1; c <= types.length && reason == null; c++) {
                String key = "column" + c + ".";
                // The "?" default maps to Integer.MIN_VALUE, but a missing name is reported before
                // a bad type for the same column.
                types[c - 1] = typeNumber(config.getProperty(key + "type", "?"));
                Integer.parseInt(config.getProperty(key + "precision", "").trim());
                Integer.parseInt(config.getProperty(key + "scale", "").trim());
                Integer.parseInt(config.getProperty(key + "nullable", "").trim());
                if (config.getProperty(key + "name") == null)
                    reason = key + "name is missing";
                else if (types[c - 1] == Integer.MIN_VALUE)
                    reason = key + "type is no JDBC type";
            }
        } catch (RuntimeException e) {
            reason = "columns, precision, scale and nullable take numbers";
        }
        if (reason != null)
            throw connection.getExceptions().createException(6168, new String[] {reason});
        return types;
    }

    private Properties readConfig(File file) throws SQLException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        } catch (IOException e) {
            throw fileError(file, e);
        } catch (IllegalArgumentException e) {
            throw connection.getExceptions().createException(6168, new String[] {String.valueOf(e.getMessage())});
        }
        return config;
    }

    /**
     * The configuration: the properties, else the config file, else (for a CSV file) the file
     * beside it when there is one; null when there is none.
     */
    private Properties configuration(File CSVFile) throws SQLException {
        // An explicit configFile is read even when the file is absent, so a wrong path shows up as
        // 6169; only the file beside the CSV is optional.
        if (properties != null)
            return properties;
        File file = configFile != null ? new File(configFile) : CSVFile != null ? besideCsv(CSVFile) : null;
        if (file == null || (configFile == null && !file.isFile()))
            return null;
        return readConfig(file);
    }

    /**
     * Replaces the last extension in the same directory: data.csv becomes data.properties. A name
     * without a dot, or with only a leading one, keeps its whole name, so .csv becomes
     * .csv.properties.
     */
    private static File besideCsv(File CSVFile) {
        String name = CSVFile.getName();
        int dot = name.lastIndexOf('.');
        return new File(CSVFile.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".properties");
    }

    /**
     * With no code page set, the platform default charset is used.
     */
    private Charset charset() {
        return codePage == null ? Charset.defaultCharset() : Charset.forName(codePage);
    }

    /**
     * Error 6169 with the file's path and the IOException message; a null message becomes the text
     * "null".
     */
    private SQLException fileError(File file, IOException e) {
        return connection.getExceptions().createException(6169, new String[] {file.getPath(), String.valueOf(e.getMessage())});
    }

    /**
     * Warnings as they stood when the last load ended, not the connection's live chain.
     */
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
