/*
 * Tests bulk loading through DDBulkLoadFactory against a StandinServer started once for the whole
 * class. Each test opens connections with connect, creates its own tables, then loads or exports
 * and compares table contents through rows. rows renders a table as comma-separated columns, with
 * each row ending in ';' and rows ordered by the first column. The cases cover loading from a
 * ResultSet, batches routed through bulk load by connection options, and delimited-file loads with
 * error tolerance and a discard file. They also cover export with a config file and table
 * validation, and the factory's errors for null or closed connections.
 */
package adobe.jdbc.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Bulk load through DDBulkLoadFactory (and the enableBulkLoad option for batches) against the
 * stand-in server.
 */
class BulkLoadTest {
    private static StandinServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandinServer.start(0, "sa", "secret");
        // Loads the driver class so DriverManager can resolve the jdbc:adobe:sqlserver URL used by
        // connect.
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static Connection connect(String options) throws SQLException {
        // The port comes from the running server, and options are appended raw, so each must start
        // with ';'; an empty string adds nothing.
        return DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=bulk" + options, "sa", "secret");
    }

    /**
     * SQL NULL comes back from getString as null, and StringBuilder appends that as the text
     * "null". This is why expected strings contain "2,null".
     */
    private static String rows(Statement s, String table) throws SQLException {
        StringBuilder b = new StringBuilder();
        try (ResultSet rs = s.executeQuery("select * from " + table + " order by 1")) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int c = 1; c <= n; c++) {
                    b.append(c > 1 ? "," : "").append(rs.getString(c));
                }
                b.append(';');
            }
        }
        return b.toString();
    }

    @Test
    void loadFromResultSet() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create table rs_src (id int, name nvarchar(20), amount decimal(10,2))");
            s.execute("create table rs_dst (id int, name nvarchar(20), amount decimal(10,2))");
            // The first name is exactly 20 chars, the column's limit, and the rows hold a null
            // name and a null amount, so the copy must carry edge values and nulls.
            s.execute("insert into rs_src values (1, 'twenty characters ok', 1.50), (2, null, -3.25), (3, 'c', null)");
            DDBulkLoad bulk = DDBulkLoadFactory.getInstance(c);
            bulk.setTableName("rs_dst");
            // the rows come over a second connection, as the load's own requests use the first
            try (Connection c2 = connect(""); Statement s2 = c2.createStatement();
                    ResultSet rs = s2.executeQuery("select * from rs_src order by id")) {
                // load returns the number of rows copied: all three.
                assertEquals(3, bulk.load(rs));
            }
            assertEquals(rows(s, "rs_src"), rows(s, "rs_dst"));
        }
    }

    @Test
    void batchThroughBulkLoad() throws SQLException {
        // The connection options route executeBatch through bulk load. Three rows against a batch
        // size of 2 cannot fit in one batch.
        try (Connection c = connect(";enableBulkLoad=true;bulkLoadBatchSize=2"); Statement s = c.createStatement()) {
            s.execute("create table batch1 (id int primary key, name nvarchar(20))");
            try (PreparedStatement ps = c.prepareStatement("insert into batch1 (id, name) values (?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setInt(1, i);
                    // Rows 1 and 3 hold 20-char names, and row 2 a null name.
                    ps.setString(2, i == 2 ? null : "twenty characters #" + i);
                    ps.addBatch();
                }
                ps.executeBatch();
                assertEquals("1,twenty characters #1;2,null;3,twenty characters #3;", rows(s, "batch1"));

                ps.setInt(1, 4);
                ps.setString(2, "d");
                ps.addBatch();
                ps.setInt(1, 1);
                ps.setString(2, "again");
                ps.addBatch();
                // Id 1 is already in the table, so this second batch must fail as a whole with a
                // BatchUpdateException.
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                assertTrue(e.getMessage().endsWith("The bulk load failed."), e.getMessage());
                // Walks the getNextException chain to its last link, which must carry the server's
                // error code.
                SQLException cause = e;
                while (cause.getNextException() != null) {
                    cause = cause.getNextException();
                }
                assertEquals(2627, cause.getErrorCode());
            }

            // the identity column that has no marker is not sent; a decimal value too wide for the
            // column's four bytes fails its row instead of being cut
            s.execute("create table batch2 (id int identity, name nvarchar(20), amount decimal(9,0))");
            // Parameter indexes count markers, not columns: 1 binds name and 2 binds amount.
            try (PreparedStatement ps = c.prepareStatement("insert into batch2 (id, name, amount) values (?, ?)")) {
                ps.setString(1, "a");
                ps.setBigDecimal(2, new BigDecimal("7"));
                ps.addBatch();
                ps.executeBatch();
                assertEquals("1,a,7;", rows(s, "batch2"));
                ps.setString(1, "b");
                // The value 5000000000 has 10 digits, one more than precision 9, and it is above
                // 4294967296.
                ps.setBigDecimal(2, new BigDecimal("5000000000"));
                ps.addBatch();
                assertThrows(BatchUpdateException.class, ps::executeBatch);
                // Only the first row remains, so the failed batch left nothing behind.
                assertEquals("1,a,7;", rows(s, "batch2"));
            }
        }
    }

    @Test
    void loadCsvWithBadRow() throws Exception {
        Charset cp1252 = Charset.forName("windows-1252");
        Path csv = dir.resolve("in.csv");
        // Fields end at '|' and records at '~'. Record 1 is a header, and the quoted field
        // "a|b""c" holds a '|' and a doubled quote. The abc row has a non-numeric id, and record 4
        // has empty fields.
        Files.write(csv, ("id|name|amount~1|twenty characters ok|1.50~2|\"a|b\"\"c\"|2.25~abc|bad|3~4||~"
                + "5|h\u00e9llo|5~6|not loaded|6~").getBytes(cp1252));
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create table csv1 (id int, name nvarchar(20), amount decimal(10,2))");
            DDBulkLoad bulk = DDBulkLoadFactory.getInstance(c);
            bulk.setTableName("csv1");
            bulk.setBulkLoadFieldDelimiter("|");
            bulk.setBulkLoadRecordDelimiter("~");
            bulk.setCodePage("windows-1252");
            // Starting at record 2 skips the header. With numRows 5, the rows read are 1, 2, abc,
            // 4 and 5, so row 6 is never read.
            bulk.setStartPosition(2);
            bulk.setNumRows(5);
            bulk.setBatchSize(2);
            bulk.setErrorTolerance(1);
            bulk.setReadBufferSize(16);
            bulk.setLogFile(dir.resolve("load.log").toString());
            bulk.setDiscardFile(dir.resolve("discard.csv").toString());
            // The abc row fails, which is within tolerance 1, so it goes to the discard file and
            // the other four load.
            assertEquals(4, bulk.load(csv.toString()));
            // Quoting keeps '|' inside the field, and the doubled quote becomes one. Empty fields
            // load as null, and amounts show scale 2, such as 5.00. The é survives because the
            // code page matches the file's encoding.
            assertEquals("1,twenty characters ok,1.50;2,a|b\"c,2.25;4,null,null;5,h\u00e9llo,5.00;", rows(s, "csv1"));
            assertEquals("abc|bad|3~", Files.readString(dir.resolve("discard.csv"), cp1252));
            assertTrue(Files.readString(dir.resolve("load.log")).contains("5 rows read, 4 rows loaded, 1 rows failed."));

            // the first row is over the threshold now, and no error is tolerated
            bulk.setErrorTolerance(0);
            bulk.setCharacterThreshold(3);
            // This time the File overload is used. The discard file is replaced, not appended to,
            // and holds only the row that stopped the load.
            assertThrows(SQLException.class, () -> bulk.load(csv.toFile()));
            assertEquals("1|twenty characters ok|1.50~", Files.readString(dir.resolve("discard.csv"), cp1252));
            // An unknown code page is refused when it is set, not later at load.
            assertThrows(SQLException.class, () -> bulk.setCodePage("no-such-code-page"));
        }
    }

    @Test
    void exportValidateAndLoadBack() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create table exp1 (id int not null, name nvarchar(20), data varbinary(4))");
            s.execute("create table exp2 (id int not null, name nvarchar(20), data varbinary(4))");
            s.execute("create table exp3 (id int not null, name nvarchar(30), data varbinary(4))");
            // The values cover a comma in text, an empty string beside null, empty binary beside
            // null, and embedded quotes. Export must write all of these so they load back
            // unchanged.
            s.execute("insert into exp1 values (1, 'a,b', 0x01ff), (2, '', null), (3, null, 0x), (4, 'say \"hi\"', 0x00)");
            DDBulkLoad bulk = DDBulkLoadFactory.getInstance(c);
            bulk.setTableName("exp1");
            bulk.setCodePage("UTF-16LE");
            File csv = dir.resolve("exp1.csv").toFile();
            // Besides the CSV, export writes exp1.properties next to it, as the isFile check
            // shows.
            assertEquals(4, bulk.export(csv.getPath()));
            File config = dir.resolve("exp1.properties").toFile();
            assertTrue(config.isFile());
            bulk.setConfigFile(config.getPath());
            // An empty result means exp1 matches the column description in its own config file.
            assertEquals(new Properties(), bulk.validateTableFromFile());
            bulk.setTableName("exp3");
            // exp3 differs only in name width, so the one difference is column2.precision,
            // carrying exp3's value 30.
            Properties differences = bulk.validateTableFromFile();
            assertEquals("30", differences.getProperty("column2.precision"));
            assertEquals(1, differences.size());

            bulk.setTableName("exp2");
            // Loading the CSV back through the same config reproduces exp1, including empty
            // strings kept apart from nulls.
            assertEquals(4, bulk.load(csv));
            assertEquals(rows(s, "exp1"), rows(s, "exp2"));

            File part = dir.resolve("part.csv").toFile();
            bulk.setConfigFile(dir.resolve("part.properties").toString());
            try (ResultSet rs = s.executeQuery("select id, name from exp1 where id > 2 order by id")) {
                assertEquals(2, bulk.export(rs, part));
            }
            // The output keeps the UTF-16LE code page set earlier, with ',' between fields and
            // '\n' after records. The null name of row 3 becomes an empty field. The quoted name
            // of row 4 is wrapped in quotes, with each inner quote doubled.
            assertEquals("3,\n4,\"say \"\"hi\"\"\"\n", Files.readString(part.toPath(), Charset.forName("UTF-16LE")));

            Properties wrong = new Properties();
            wrong.setProperty("columns", "two");
            // The column count must be a number, so "two" is refused when the properties are set.
            assertThrows(SQLException.class, () -> bulk.setProperties(wrong));
            Files.writeString(dir.resolve("wrong.properties"), "columns=1\ncolumn1.name=id\ncolumn1.type=NOSUCHTYPE\n");
            // An unknown column type is refused as soon as the config file is set.
            assertThrows(SQLException.class, () -> bulk.setConfigFile(dir.resolve("wrong.properties").toString()));
        }
    }

    @Test
    void factoryMessages() throws SQLException {
        // A null connection is refused at getInstance with its own message.
        SQLException e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(null));
        assertEquals("[Examplesoft][SQLServer JDBC Driver]The connection is null.", e.getMessage());
        Connection c = connect("");
        c.close();
        // A closed connection is refused at getInstance with a separate message.
        e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(c));
        assertEquals("[Examplesoft][SQLServer JDBC Driver]The connection is closed.", e.getMessage());
    }
}
