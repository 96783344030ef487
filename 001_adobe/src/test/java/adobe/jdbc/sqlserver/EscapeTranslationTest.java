/*
 * Checks how JDBC escape clauses and parameter markers are translated, both through
 * Connection.nativeSQL and through a ParsedStatement built the way a statement builds one. All
 * tests share a single connection to a StandinServer opened in connect and closed in close.
 * dateTimeLiterals changes translation settings on the live SQLServerImplConnection and restores
 * them in finally, so later tests again see the defaults.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adobe.jdbc.sqlserverbase.BaseConnection;
import adobe.jdbc.sqlserverbase.EscapeTranslator;
import adobe.jdbc.sqlserverbase.ParsedStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * JDBC escapes and parameter markers, through Connection.nativeSQL and through the escape
 * translator of SQLServerImplConnection (its SQL helper) as a statement uses it.
 */
class EscapeTranslationTest
{
    private static StandinServer server;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception
    {
        server = StandinServer.start(0, "sa", "secret");
        Class.forName("adobe.jdbc.sqlserver.SQLServerDriver");
        connection = DriverManager.getConnection("jdbc:adobe:sqlserver://localhost:" + server.getPort()
                + ";databaseName=escapes", "sa", "secret");
    }

    @AfterAll
    static void close() throws SQLException
    {
        connection.close();
        server.close();
    }

    private static String nativeSql(String sql) throws SQLException
    {
        return connection.nativeSQL(sql);
    }

    // As EscapeNodeRef.setSql parses the SQL of a statement
    private static ParsedStatement parse(String sql) throws SQLException
    {
        // The translator gets the connection's warnings context and exception factory before
        // ParsedStatement parses, so translation warnings and errors reach the connection just as
        // they do for a real statement.
        BaseConnection base = (BaseConnection)connection;
        EscapeTranslator translator = base.implConnection.createSqlHelper();
        translator.setContext(base.implConnection.warnings);
        translator.setExceptions(base.implConnection.exceptionFactory);
        return new ParsedStatement(sql, translator, base.implConnection.exceptionFactory);
    }

    private static SQLServerImplConnection ic()
    {
        return (SQLServerImplConnection)((BaseConnection)connection).implConnection;
    }

    @Test
    void scalarFunctions() throws SQLException
    {
        // Only CONVERT is rewritten; the server reads the other functions as they are.
        assertEquals("SELECT {fn UCASE(name)} FROM t", nativeSql("SELECT {fn UCASE(name)} FROM t"));
        // Three normalisations in one query: lower-case convert becomes CONVERT, VARCHAR gains its
        // SQL_ prefix, and SQL_DATE becomes SQL_TYPE_DATE.
        assertEquals("select {fn CONVERT(a, SQL_INTEGER)}, {fn CONVERT(b, SQL_VARCHAR)}, {fn CONVERT(c, SQL_TYPE_DATE)} from t",
                nativeSql("select {fn convert(a, SQL_INTEGER)}, {fn CONVERT(b, VARCHAR)}, {fn CONVERT(c, SQL_DATE)} from t"));
        // A nested fn escape inside CONCAT is left as written, braces included.
        assertEquals("select {fn CONCAT({fn LCASE(a)}, 'x')} from t", nativeSql("select {fn CONCAT({fn LCASE(a)}, 'x')} from t"));
    }

    @Test
    void dateTimeLiterals() throws SQLException
    {
        // Today's date is computed in the JVM's default time zone, the same date the translator
        // puts in front of a bare time escape.
        String today = new java.sql.Date(System.currentTimeMillis()).toString();
        // By default (sendTimestampEscapeAsString) a server of version 10 or later gets a time
        // or timestamp as a string; a time takes today's date (datelessTimestampMode 0).
        assertEquals("select * from t where d = {d '2008-01-05'} and ts < '2008-01-05T23:01:02.45' and t = '" + today + "T10:11:12'",
                nativeSql("select * from t where d = {d '2008-01-05'} and ts < {ts '2008-01-05 23:01:02.45'} and t = {t '10:11:12'}"));
        // With the default settings this date escape becomes a plain string, while the 2008 date
        // above stays an escape, because 1700 falls before the start of the datetime range.
        assertEquals("select '1700-01-01'", nativeSql("select {d '1700-01-01'}"));

        SQLServerImplConnection ic = ic();
        // The real server version is saved here so the finally block can put it back after the
        // test forces version 9.
        int version = ic.tdsChannel.serverVersion;
        try
        {
            // Otherwise only a value outside the datetime range goes as a string; more than
            // three fraction digits are cut (truncateFractionalSeconds), with warning 7008.
            ic.sendTimestampAsString = false;
            assertEquals("values ({ts '2008-01-05 23:01:02.45'}, {ts '" + today + " 10:11:12'})",
                    nativeSql("values ({ts '2008-01-05 23:01:02.45'}, {t '10:11:12'})"));
            // Clearing warnings first means the assertNotNull below can only be satisfied by the
            // cut fraction in this one translation.
            connection.clearWarnings();
            // The 1700 timestamp becomes the string '1700-01-01T00:00:00', and the fraction
            // .1234567 is cut to .123 while staying an escape.
            assertEquals("select '1700-01-01T00:00:00', {ts '2000-01-01 00:00:00.123'}",
                    nativeSql("select {ts '1700-01-01 00:00:00'}, {ts '2000-01-01 00:00:00.1234567'}"));
            assertNotNull(connection.getWarnings());
            // Without truncation, the extra digits need the string.
            ic.truncateFractionalSeconds = false;
            assertEquals("select '2000-01-01T00:00:00.1234567'", nativeSql("select {ts '2000-01-01 00:00:00.1234567'}"));
            // Before version 10 the fraction is always cut to milliseconds.
            ic.tdsChannel.serverVersion = 9;
            // With version 9 the seven-digit fraction is cut to .123, even though truncation was
            // turned off just above.
            assertEquals("select {ts '2000-01-01 00:00:00.123'}", nativeSql("select {ts '2000-01-01 00:00:00.1234567'}"));
        }
        finally
        {
            ic.tdsChannel.serverVersion = version;
            ic.sendTimestampAsString = true;
            ic.truncateFractionalSeconds = true;
        }
    }

    @Test
    void procedureCalls() throws SQLException
    {
        // The call escape loses its braces and its parentheses and becomes EXEC with the arguments
        // separated by commas; both markers are counted.
        ParsedStatement call = parse("{call dbo.proc(?, ?)}");
        assertEquals("EXEC dbo.proc ?, ?", call.getNativeSql());
        assertEquals(2, call.getParameterCount());
        // The return-value marker comes before the procedure name in the EXEC form and counts as a
        // parameter, giving two.
        ParsedStatement ret = parse("{? = call proc(?)}");
        assertEquals("EXEC ? = proc ?", ret.getNativeSql());
        assertEquals(2, ret.getParameterCount());
        // A call without an argument list still yields EXEC and the name, with a trailing space.
        assertEquals("EXEC proc ", nativeSql("{ call proc }"));
    }

    @Test
    void outerJoinAndLikeEscapeStay() throws SQLException
    {
        // Outer-join and LIKE-escape clauses come back unchanged, braces included, so the server
        // reads them itself.
        String oj = "select * from {oj t1 a left outer join t2 b on a.x = b.y} where a.z = ?";
        assertEquals(oj, nativeSql(oj));
        String like = "select * from t where a like 'x!%' {escape '!'}";
        assertEquals(like, nativeSql(like));
    }

    @Test
    void parameterMarkers() throws SQLException
    {
        // Only three markers count: the one in values, the one after set a =, and the one in in (.
        // The markers in the string literal, the line comment and the double-quoted identifier do
        // not count, and the semicolon splits the text into two statements.
        ParsedStatement p = parse("insert into t (a, b) values (?, '?') -- ?\n; update t set a = ? where b in (?, \"?\")");
        assertEquals(3, p.getParameterCount());
        assertEquals(2, p.getStatementCount());
        // setParameterText replaces only marker 0, so the other two markers are still shown as
        // question marks.
        p.setParameterText(0, "@P1");
        assertEquals("insert into t (a, b) values (@P1, '?') -- ?\n; update t set a = ? where b in (?, \"?\")", p.getNativeSql());
        // getTextBefore(1) returns everything from the start up to, but not including, the second
        // marker, with the first marker already replaced.
        assertEquals("insert into t (a, b) values (@P1, '?') -- ?\n; update t set a = ", p.getTextBefore(1));
    }

    @Test
    void sqlWithoutEscapesIsUnchanged() throws SQLException
    {
        // Braces inside a string literal or a bracketed identifier are not escapes, and an empty
        // string translates to an empty string.
        String[] texts = {
            "select a, b.c as x, f(d, e) from dbo.t1 t where a = 1 and b between 2 and 3 order by a",
            "  create table x (a int, b varchar(10))  ",
            "exec sp_who",
            "select '{fn x}' from [t{]",
            "",
        };
        for (String sql : texts)
        {
            assertEquals(sql, nativeSql(sql));
        }
        // getFirstKeyword skips the leading spaces and yields the two words create table.
        assertEquals("create table", parse("  create table x (a int)").getFirstKeyword());
    }

    @Test
    void escapesRunOnTheServer() throws SQLException
    {
        // The translated escapes actually run on the server: UCASE gives AB, and the timestamp,
        // sent as a string, comes back in ISO form with a T separator.
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("select {fn UCASE('ab')}, {ts '2008-01-05 23:01:02'}"))
        {
            rs.next();
            assertEquals("AB", rs.getString(1));
            assertEquals("2008-01-05T23:01:02", rs.getString(2));
        }
    }

    @Test
    void malformedEscapes()
    {
        // Each text fails a different way: an unclosed brace, an unquoted date, a date that does
        // not parse, an unknown escape keyword, a missing literal, a call without a name, a return
        // marker without an equals sign, and an unclosed parenthesis.
        String[] texts = {
            "select {fn UCASE('a')",
            "select {d 2008}",
            "select {d 'abc'}",
            "select {x 1}",
            "select {ts}",
            "{call}",
            "{? call p}",
            "select {fn CONCAT('a', 'b'}",
        };
        for (String sql : texts)
        {
            SQLException e = assertThrows(SQLException.class, () -> nativeSql(sql), sql);
            assertEquals("HY000", e.getSQLState(), sql);
        }
        // executeQuery applies the same check, so a bad date escape fails before anything runs.
        assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("select {d 'x'}"));
    }
}
