/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the T-SQL of one session on its H2 connection. A batch is cut into statements; the
 * statements that are session state on a real server (SET options, USE, PRINT, the transaction
 * statements, IF on a condition, WAITFOR) are done here, every other statement goes to H2 and its
 * result goes back as tokens. Values a server holds itself (@@VERSION, @@SPID, SERVERPROPERTY)
 * are put into the statement before H2 sees it.
 */
final class BatchRunner {
    static final int TOKEN_COLMETADATA = 0x81;
    static final int TOKEN_ROW = 0xD1;

    // current-command values of DONE tokens
    static final int CMD_NONE = 0;
    static final int CMD_SELECT = 0xC1;
    static final int CMD_INSERT = 0xC3;
    static final int CMD_DELETE = 0xC4;
    static final int CMD_UPDATE = 0xC5;
    static final int CMD_CREATE = 0xC6;
    static final int CMD_DROP = 0xC7;
    static final int CMD_ALTER = 0xD8;

    /** Words that begin a statement: they end an IF condition and are never a transaction name. */
    static final Set<String> STATEMENT_WORDS = new HashSet<>(Arrays.asList(
            "BEGIN", "COMMIT", "ROLLBACK", "SAVE", "SET", "SELECT", "INSERT", "UPDATE", "DELETE", "MERGE",
            "PRINT", "EXEC", "EXECUTE", "RETURN", "USE", "WAITFOR", "IF", "ELSE", "END", "DECLARE", "CREATE",
            "DROP", "ALTER", "TRUNCATE", "WITH", "GO", "RAISERROR", "THROW", "VALUES", "TABLE", "CALL"));

    /** Words that end any statement before them when they stand outside parentheses. */
    private static final Set<String> BREAK_WORDS = new HashSet<>(Arrays.asList(
            "PRINT", "USE", "COMMIT", "ROLLBACK", "SAVE", "WAITFOR", "DECLARE", "RETURN", "GO", "ELSE", "END", "EXEC",
            "EXECUTE"));

    final TdsSession session;
    /** The procedure calls: RPC requests and EXEC statements. */
    final RpcRunner procs;
    private final Impersonation impersonation;
    Connection h2;
    String database;

    private int tranCount;
    private long transactionDescriptor;
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    private boolean implicitTransactions;
    private boolean noCount;
    boolean fmtOnly;
    private int rowCountLimit;
    private int textSize = -1;
    private long lastRowCount;
    private int lastError;
    /** Where the last DONE of the reply being written ends, to tell whether the reply ends with one. */
    private int lastDoneEnd = -1;
    /** DONE for the statements of a batch, DONEINPROC for those run inside a procedure call. */
    int doneToken = TokenBuffer.TOKEN_DONE;
    /**
     * The parameters of the sp_executesql or prepared statement that runs, by lower-case name
     * with '@'; their uses in the statements are bound as JDBC parameters. Null in a batch.
     */
    Map<String, RpcRunner.Param> vars;

    private volatile boolean cancelled;
    private volatile Statement current;

    BatchRunner(TdsSession session, Connection h2, String database) {
        this.session = session;
        this.h2 = h2;
        this.database = database;
        this.procs = new RpcRunner(session, this);
        this.impersonation = new Impersonation(session);
    }

    void resetCancel() {
        cancelled = false;
    }

    /** Cancels the statement that runs, for an attention. */
    void cancel() {
        cancelled = true;
        Statement s = current;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException e) {
            }
        }
    }

    void close() {
        try {
            h2.close();
        } catch (SQLException e) {
        }
    }

    // ---- SQL batches ----

    /** Runs a SQL batch and writes its reply. */
    void runBatch(String sql, TokenBuffer out) {
        lastDoneEnd = -1;
        List<Tok> toks = lex(sql);
        int i = 0;
        while (i < toks.size() && !cancelled) {
            i = run(sql, toks, i, true, out);
        }
        if (!endsWithDone(out)) {
            out.done(0, CMD_NONE, 0);
        }
    }

    private boolean endsWithDone(TokenBuffer out) {
        return lastDoneEnd == out.size();
    }

    void done(TokenBuffer out, int status, int cmd, long count) {
        done(out, doneToken, status, cmd, count);
    }

    void done(TokenBuffer out, int token, int status, int cmd, long count) {
        out.done(token, status, cmd, count);
        lastDoneEnd = out.size();
    }

    /** Runs an RPC request (packet type 3), its data starting at off. */
    void rpc(byte[] p, int off, TokenBuffer out) {
        lastDoneEnd = -1;
        procs.run(p, off, out);
        if (!endsWithDone(out)) {
            done(out, 0, CMD_NONE, 0);
        }
    }

    /** Runs the statements of sp_executesql or a prepared statement, with its parameters bound. */
    void runStatements(String sql, Map<String, RpcRunner.Param> parameters, TokenBuffer out) {
        Map<String, RpcRunner.Param> savedVars = vars;
        int savedToken = doneToken;
        vars = parameters;
        doneToken = TokenBuffer.TOKEN_DONEINPROC;
        try {
            List<Tok> toks = lex(sql);
            int i = 0;
            while (i < toks.size() && !cancelled) {
                i = run(sql, toks, i, true, out);
            }
        } finally {
            vars = savedVars;
            doneToken = savedToken;
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    /** Runs (or, when execute is false, skips) the statement at i; returns the index after it. */
    private int run(String sql, List<Tok> toks, int i, boolean execute, TokenBuffer out) {
        Tok t = toks.get(i);
        if (t.is(";")) {
            return i + 1;
        }
        String w = t.word();
        int asEnd = Impersonation.end(toks, i);
        if (asEnd > 0) {
            if (execute) {
                statement(out, () -> impersonation.run(toks, i));
            }
            return asEnd;
        }
        if (i == 0 && procs.isCall(toks)) {
            // a procedure named by the first statement of a batch needs no EXEC
            int end = genericEnd(toks, i);
            if (execute) {
                procs.exec(sql, toks, i, end, out);
            }
            return end;
        }
        switch (w) {
        case "IF":
            return runIf(sql, toks, i, execute, out);
        case "EXEC":
        case "EXECUTE":
            if (i + 1 < toks.size() && !toks.get(i + 1).is("(")) {
                int end = genericEnd(toks, i);
                if (execute) {
                    procs.exec(sql, toks, i + 1, end, out);
                }
                return end;
            }
            break;
        case "BEGIN":
            if (i + 1 < toks.size() && toks.get(i + 1).isWord("TRAN", "TRANSACTION")) {
                int end = afterName(toks, i + 2);
                if (execute) {
                    statement(out, () -> beginTransaction(out, 0));
                }
                return end;
            }
            if (i + 1 < toks.size() && toks.get(i + 1).isWord("TRY", "DISTRIBUTED")) {
                // BEGIN TRY and BEGIN DISTRIBUTED leave the switch and go to H2 as one plain
                // statement, whereas a real SQL Server runs TRY...CATCH blocks and distributed
                // transactions itself.
                break;
            }
            return runBlock(sql, toks, i + 1, execute, out);
        case "COMMIT":
        case "ROLLBACK": {
            int j = i + 1;
            if (j < toks.size() && toks.get(j).isWord("TRAN", "TRANSACTION", "WORK")) {
                j++;
            }
            String name = j < toks.size() && isName(toks.get(j)) ? toks.get(j).text : null;
            int end = name != null ? j + 1 : j;
            if (execute) {
                boolean commit = w.equals("COMMIT");
                statement(out, () -> {
                    if (commit) {
                        commitTransaction(out, false, 0);
                    } else {
                        rollbackTransaction(out, name);
                    }
                });
            }
            return end;
        }
        case "SAVE": {
            int j = i + 1;
            if (j < toks.size() && toks.get(j).isWord("TRAN", "TRANSACTION")) {
                j++;
            }
            String name = j < toks.size() && isName(toks.get(j)) ? toks.get(j).text : null;
            if (execute) {
                statement(out, () -> saveTransaction(name));
            }
            return name != null ? j + 1 : j;
        }
        case "SET": {
            if (vars != null && i + 2 < toks.size() && toks.get(i + 1).kind == Tok.VARIABLE && toks.get(i + 2).is("=")) {
                // SET @parameter = expression, as sp_executesql computes an OUTPUT parameter
                int end = genericEnd(toks, i);
                if (execute) {
                    String name = toks.get(i + 1).text;
                    String expr = sql.substring(toks.get(Math.min(i + 3, end - 1)).start, toks.get(end - 1).end);
                    statement(out, () -> variable(name).value = evaluate(Arrays.asList(expr))[0]);
                }
                return end;
            }
            int end = setEnd(toks, i);
            if (end > 0) {
                if (execute) {
                    statement(out, () -> runSet(sql, toks, i, end, out));
                }
                return end;
            }
            break;
        }
        case "USE":
            if (i + 1 < toks.size()) {
                String name = unquote(toks.get(i + 1).text);
                if (execute) {
                    statement(out, () -> useDatabase(name, out));
                }
                return i + 2;
            }
            break;
        case "PRINT": {
            int end = genericEnd(toks, i);
            if (execute) {
                String expr = sql.substring(toks.get(i + 1 < end ? i + 1 : i).start, toks.get(end - 1).end);
                try {
                    out.info(0, 1, print(expr));
                } catch (SQLException e) {
                    error(out, e, CMD_NONE);
                }
            }
            return end;
        }
        case "WAITFOR":
            // Only WAITFOR DELAY with a literal is served here. WAITFOR TIME goes to H2 as text,
            // and a DELAY given as a variable fails in parseLong and comes back as error 102; a
            // real SQL Server accepts both forms.
            if (i + 2 < toks.size() && toks.get(i + 1).isWord("DELAY")) {
                if (execute) {
                    String delay = unquote(toks.get(i + 2).text);
                    statement(out, () -> waitFor(delay));
                }
                return i + 3;
            }
            break;
        default:
            break;
        }
        int end = genericEnd(toks, i);
        if (execute) {
            String text = sql.substring(t.start, toks.get(end - 1).end);
            execute(text, w, out);
        }
        return end;
    }

    /** IF condition statement [ELSE statement]; the condition is evaluated by H2. */
    private int runIf(String sql, List<Tok> toks, int i, boolean execute, TokenBuffer out) {
        int j = i + 1;
        while (j < toks.size() && !(toks.get(j).depth == 0 && STATEMENT_WORDS.contains(toks.get(j).word()))) {
            j++;
        }
        if (j == i + 1 || j >= toks.size()) {
            int end = genericEnd(toks, i);
            if (execute) {
                execute(sql.substring(toks.get(i).start, toks.get(end - 1).end), "IF", out);
            }
            return end;
        }
        boolean cond = false;
        if (execute) {
            String condition = sql.substring(toks.get(i + 1).start, toks.get(j - 1).end);
            try {
                Object v = evaluate(Arrays.asList("CASE WHEN " + condition + " THEN 1 ELSE 0 END"))[0];
                cond = v != null && ((Number) v).intValue() == 1;
            } catch (SQLException e) {
                error(out, e, CMD_NONE);
                execute = false;
            }
        }
        int end = run(sql, toks, j, execute && cond, out);
        if (end < toks.size() && toks.get(end).isWord("ELSE")) {
            end = run(sql, toks, end + 1, execute && !cond, out);
        }
        return end;
    }

    /** BEGIN ... END: the statements up to the matching END. */
    private int runBlock(String sql, List<Tok> toks, int i, boolean execute, TokenBuffer out) {
        while (i < toks.size() && !toks.get(i).isWord("END")) {
            i = run(sql, toks, i, execute && !cancelled, out);
        }
        return Math.min(i + 1, toks.size());
    }

    /** The index after an optional transaction name at i. */
    private static int afterName(List<Tok> toks, int i) {
        return i < toks.size() && isName(toks.get(i)) ? i + 1 : i;
    }

    private static boolean isName(Tok t) {
        return (t.kind == Tok.WORD && !STATEMENT_WORDS.contains(t.word())) || t.kind == Tok.QUOTED
                || t.kind == Tok.VARIABLE;
    }

    /** Where a statement ends: at ';', or before a word that can only begin a new statement. */
    private static int genericEnd(List<Tok> toks, int i) {
        String first = toks.get(i).word();
        int caseDepth = 0;
        int j = i + 1;
        for (; j < toks.size(); j++) {
            Tok t = toks.get(j);
            if (t.depth > 0) {
                continue;
            }
            if (t.is(";")) {
                break;
            }
            if (t.kind != Tok.WORD) {
                continue;
            }
            String w = t.word();
            if (w.equals("CASE")) {
                caseDepth++;
                continue;
            }
            if (w.equals("END") && caseDepth > 0) {
                caseDepth--;
                continue;
            }
            if (caseDepth > 0) {
                continue;
            }
            if (BREAK_WORDS.contains(w)) {
                break;
            }
            if (w.equals("IF") && !(j + 1 < toks.size() && toks.get(j + 1).isWord("EXISTS", "NOT"))) {
                break;
            }
            if (w.equals("BEGIN") && !first.equals("CREATE") && !first.equals("ALTER")) {
                break;
            }
            if (w.equals("SET") && !first.equals("UPDATE") && !first.equals("MERGE") && !first.equals("ALTER")
                    && !toks.get(j - 1).isWord("DELETE", "UPDATE")) {
                break;
            }
            // the key query that follows a generated-keys insert
            if (w.equals("SELECT") && !first.equals("SELECT") && j + 1 < toks.size()
                    && (toks.get(j + 1).isWord("SCOPE_IDENTITY") || toks.get(j + 1).isVariable("@@IDENTITY"))) {
                break;
            }
        }
        return j;
    }

    /** The end of a SET statement that the server handles itself, or -1 for one that H2 gets. */
    private static int setEnd(List<Tok> toks, int i) {
        if (i + 1 >= toks.size() || toks.get(i + 1).kind != Tok.WORD) {
            return -1;
        }
        String option = toks.get(i + 1).word();
        if (option.equals("TRANSACTION")) {
            int j = i + 2;
            while (j < toks.size() && toks.get(j).kind == Tok.WORD && j < i + 7
                    && toks.get(j).isWord("ISOLATION", "LEVEL", "READ", "UNCOMMITTED", "COMMITTED", "REPEATABLE",
                            "SERIALIZABLE", "SNAPSHOT")) {
                j++;
            }
            return j;
        }
        // SET a, b, c ON|OFF
        int j = i + 2;
        while (j + 1 < toks.size() && toks.get(j).is(",") && toks.get(j + 1).kind == Tok.WORD) {
            j += 2;
        }
        if (j < toks.size() && toks.get(j).isWord("ON", "OFF")) {
            return j + 1;
        }
        // SET option value
        if (j == i + 2 && j < toks.size() && toks.get(j).depth == 0 && !toks.get(j).is("=")) {
            return j + 1;
        }
        return -1;
    }

    private void runSet(String sql, List<Tok> toks, int i, int end, TokenBuffer out) throws SQLException {
        String option = toks.get(i + 1).word();
        String value = toks.get(end - 1).text;
        boolean on = value.equalsIgnoreCase("ON");
        switch (option) {
        case "TRANSACTION": {
            StringBuilder level = new StringBuilder();
            for (int k = i + 4; k < end; k++) {
                level.append(k > i + 4 ? " " : "").append(toks.get(k).word());
            }
            setIsolation(level.toString());
            return;
        }
        case "IMPLICIT_TRANSACTIONS":
            implicitTransactions = on;
            return;
        case "NOCOUNT":
            noCount = on;
            return;
        case "FMTONLY":
            fmtOnly = on;
            return;
        case "ROWCOUNT":
            rowCountLimit = Integer.parseInt(rewrite(value).trim());
            return;
        case "TEXTSIZE":
            // The value is kept only for @@TEXTSIZE and writeResult never uses it, so returned
            // values are not cut to this size the way a real SQL Server cuts text, ntext, image
            // and max-typed values.
            textSize = Integer.parseInt(value);
            return;
        case "LOCK_TIMEOUT":
            try (Statement st = h2.createStatement()) {
                int ms = Integer.parseInt(value);
                st.execute("SET LOCK_TIMEOUT " + (ms < 0 ? Integer.MAX_VALUE : ms));
            }
            return;
        default:
            // The other session options (ANSI_NULLS, QUOTED_IDENTIFIER, LANGUAGE, DATEFORMAT,
            // ARITHABORT, ...) are accepted; H2 has its own fixed behaviour for them.
            return;
        }
    }

    private void setIsolation(String level) throws SQLException {
        int h2Level;
        switch (level) {
        case "READ UNCOMMITTED":
            h2Level = Connection.TRANSACTION_READ_UNCOMMITTED;
            break;
        case "READ COMMITTED":
            h2Level = Connection.TRANSACTION_READ_COMMITTED;
            break;
        case "REPEATABLE READ":
            h2Level = Connection.TRANSACTION_REPEATABLE_READ;
            break;
        case "SERIALIZABLE":
        // SNAPSHOT becomes H2's serializable level, so the session runs serializable rather than
        // with the row-versioned snapshot isolation of a real SQL Server.
        case "SNAPSHOT":
            h2Level = Connection.TRANSACTION_SERIALIZABLE;
            break;
        default:
            throw new SQLException("Incorrect syntax near '" + level + "'.", "42000", 102);
        }
        h2.setTransactionIsolation(h2Level);
    }

    private void useDatabase(String name, TokenBuffer out) throws SQLException {
        String canonical = session.server.canonicalDatabase(name);
        Connection next = session.server.openDatabase(canonical);
        String old = database;
        close();
        h2 = next;
        database = canonical;
        // The transaction count and savepoints are dropped, and no transaction-end ENVCHANGE is
        // sent. On a real SQL Server, an open transaction carries on across USE.
        tranCount = 0;
        transactionDescriptor = 0;
        savepoints.clear();
        out.envChange(1, canonical, old);
        out.info(5701, 1, "Changed database context to '" + canonical + "'.");
    }

    private String print(String expr) throws SQLException {
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT " + rewrite(expr))) {
            return rs.next() ? String.valueOf(rs.getString(1)) : "";
        }
    }

    private void waitFor(String delay) throws SQLException {
        String[] parts = delay.split("[:.]");
        long ms = 0;
        long[] unit = {3600_000L, 60_000L, 1000L, 1L};
        for (int k = 0; k < parts.length && k < 4; k++) {
            ms += Long.parseLong(parts[k].trim()) * unit[k];
        }
        long until = System.currentTimeMillis() + ms;
        while (!cancelled && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(Math.min(20, Math.max(1, until - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    interface Action {
        void run() throws SQLException;
    }

    /** Runs a statement the server handles itself and ends it with a DONE, or an ERROR. */
    private void statement(TokenBuffer out, Action action) {
        try {
            action.run();
            done(out, 0, CMD_NONE, 0);
        } catch (SQLException e) {
            error(out, e, CMD_NONE);
        } catch (RuntimeException e) {
            error(out, new SQLException(String.valueOf(e.getMessage()), "42000", 102), CMD_NONE);
        }
    }

    /** Runs a statement on H2 and writes its result set or update count. */
    private void execute(String text, String firstWord, TokenBuffer out) {
        int cmd = command(firstWord);
        List<RpcRunner.Param> bound = new ArrayList<>();
        String output = firstWord.equals("INSERT") ? outputInserted(text) : null;
        String h2Sql;
        try {
            if (firstWord.equals("CREATE") || firstWord.equals("DROP")) {
                // column master keys, column encryption keys and encrypted columns
                text = ColumnEncryptionCatalog.of(h2).define(text, h2);
                if (text == null) {
                    done(out, 0, cmd, 0);
                    return;
                }
            }
            h2Sql = rewrite(bindVariables(output != null ? output : text, bound));
        } catch (SQLException e) {
            error(out, e, cmd);
            return;
        }
        boolean query = cmd == CMD_SELECT || output != null;
        try {
            if (implicitTransactions && tranCount == 0 && startsImplicitTransaction(firstWord, h2Sql)) {
                beginTransaction(out, 0);
            }
            if (fmtOnly) {
                if (query) {
                    try (PreparedStatement ps = h2.prepareStatement(h2Sql)) {
                        ResultSetMetaData md = ps.getMetaData();
                        if (md != null) {
                            writeMetadata(md, out);
                        }
                    }
                }
                done(out, 0, cmd, 0);
                return;
            }
            try (Statement st = bound.isEmpty() ? h2.createStatement() : h2.prepareStatement(h2Sql)) {
                current = st;
                if (rowCountLimit > 0) {
                    // setMaxRows limits only the rows of result sets, so SET ROWCOUNT here leaves
                    // INSERT, UPDATE and DELETE unlimited. A real SQL Server also stops those
                    // after that many rows.
                    st.setMaxRows(rowCountLimit);
                }
                boolean isResult = bound.isEmpty() ? st.execute(h2Sql)
                        : RpcRunner.bind((PreparedStatement) st, bound).execute();
                while (true) {
                    if (isResult) {
                        try (ResultSet rs = st.getResultSet()) {
                            writeResult(rs, out, output != null ? cmd : CMD_SELECT);
                        }
                    } else {
                        long count = st.getLargeUpdateCount();
                        if (count < 0) {
                            break;
                        }
                        lastRowCount = count;
                        boolean dml = cmd == CMD_INSERT || cmd == CMD_UPDATE || cmd == CMD_DELETE;
                        done(out, dml && !noCount ? TokenBuffer.DONE_COUNT : 0, cmd, dml ? count : 0);
                    }
                    isResult = st.getMoreResults();
                }
            } finally {
                current = null;
            }
            lastError = 0;
        } catch (SQLException e) {
            if ((firstWord.equals("EXEC") || firstWord.equals("EXECUTE")) && e.getErrorCode() == 90022) {
                // H2 takes EXEC name for a function call
                String[] words = text.trim().split("\\s+");
                e = new SQLException("Could not find stored procedure '" + (words.length > 1 ? words[1] : "") + "'.",
                        "42000", 2812);
            }
            error(out, e, cmd);
        }
    }

    /**
     * INSERT ... OUTPUT inserted.col[, ...] VALUES/SELECT ... as H2 runs it: SELECT col, ... FROM
     * FINAL TABLE (INSERT ... VALUES/SELECT ...), whose rows are the inserted ones as stored; null
     * for an INSERT without an OUTPUT clause.
     */
    private static String outputInserted(String text) {
        List<Tok> toks = lex(text);
        for (int k = 0; k < toks.size(); k++) {
            if (toks.get(k).depth != 0 || !toks.get(k).isWord("OUTPUT")) {
                continue;
            }
            List<String> cols = new ArrayList<>();
            int j = k + 1;
            while (j + 2 < toks.size() && toks.get(j).isWord("INSERTED") && toks.get(j + 1).is(".")) {
                cols.add(toks.get(j + 2).text);
                j += 3;
                if (j >= toks.size() || !toks.get(j).is(",")) {
                    break;
                }
                j++;
            }
            if (cols.isEmpty() || j >= toks.size()) {
                return null;
            }
            return "SELECT " + String.join(", ", cols) + " FROM FINAL TABLE ("
                    + text.substring(0, toks.get(k).start) + text.substring(toks.get(j).start) + ")";
        }
        return null;
    }

    /**
     * Puts ? for each use of a bound parameter in a statement, and adds the parameter to bound
     * in the order of the uses.
     */
    String bindVariables(String text, List<RpcRunner.Param> bound) throws SQLException {
        if (vars == null) {
            return text;
        }
        StringBuilder b = new StringBuilder();
        int last = 0;
        for (Tok t : lex(text)) {
            if (t.kind == Tok.VARIABLE && !t.text.startsWith("@@")) {
                b.append(text, last, t.start).append('?');
                bound.add(variable(t.text));
                last = t.end;
            }
        }
        return b.append(text, last, text.length()).toString();
    }

    RpcRunner.Param variable(String name) throws SQLException {
        RpcRunner.Param p = vars == null ? null : vars.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            throw new SQLException("Must declare the scalar variable \"" + name + "\".", "42000", 137);
        }
        return p;
    }

    /** The values of expressions, computed by H2 with the bound parameters. */
    Object[] evaluate(List<String> exprs) throws SQLException {
        List<RpcRunner.Param> bound = new ArrayList<>();
        String sql = rewrite(bindVariables("SELECT " + String.join(", ", exprs), bound));
        try (PreparedStatement ps = RpcRunner.bind(h2.prepareStatement(sql), bound); ResultSet rs = ps.executeQuery()) {
            Object[] values = new Object[exprs.size()];
            if (rs.next()) {
                for (int k = 0; k < values.length; k++) {
                    values[k] = rs.getObject(k + 1);
                }
            }
            return values;
        }
    }

    void writeResult(ResultSet rs, TokenBuffer out) throws SQLException {
        writeResult(rs, out, CMD_SELECT);
    }

    /** The rows of rs, ended by a DONE for cmd (INSERT for the rows of its OUTPUT clause). */
    void writeResult(ResultSet rs, TokenBuffer out, int cmd) throws SQLException {
        TdsColumn[] cols = writeMetadata(rs.getMetaData(), out);
        long count = 0;
        while (!cancelled && rs.next()) {
            out.u8(TOKEN_ROW);
            for (int c = 0; c < cols.length; c++) {
                cols[c].writeValue(out, rs, c + 1);
            }
            count++;
        }
        lastRowCount = count;
        done(out, noCount ? 0 : TokenBuffer.DONE_COUNT, cmd, count);
    }

    private TdsColumn[] writeMetadata(ResultSetMetaData md, TokenBuffer out) throws SQLException {
        TdsColumn[] cols = new TdsColumn[md.getColumnCount()];
        out.u8(TOKEN_COLMETADATA);
        out.u16(cols.length);
        if (session.columnEncryption) {
            return ColumnEncryptionCatalog.of(h2).writeMetadata(md, session.tdsVersion >= TdsSession.TDS_7_3, out);
        }
        for (int c = 0; c < cols.length; c++) {
            cols[c] = XmlColumns.describe(h2, md, c + 1, TdsColumn.of(md, c + 1, session.tdsVersion >= TdsSession.TDS_7_3));
            cols[c].writeMetadata(out);
        }
        return cols;
    }

    private static int command(String firstWord) {
        switch (firstWord) {
        case "SELECT":
        case "WITH":
        case "VALUES":
        case "TABLE":
            return CMD_SELECT;
        case "INSERT":
            return CMD_INSERT;
        case "UPDATE":
        case "MERGE":
            return CMD_UPDATE;
        case "DELETE":
            return CMD_DELETE;
        case "CREATE":
        case "TRUNCATE":
            return CMD_CREATE;
        case "DROP":
            return CMD_DROP;
        case "ALTER":
            return CMD_ALTER;
        default:
            return CMD_NONE;
        }
    }

    /** Statements that open a transaction in implicit mode: not a SELECT without a table. */
    private static boolean startsImplicitTransaction(String firstWord, String sql) {
        if (firstWord.equals("SELECT")) {
            return Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find();
        }
        return command(firstWord) != CMD_NONE;
    }

    void error(TokenBuffer out, SQLException e, int cmd) {
        int number = serverError(e);
        lastError = number;
        // Every error goes out with state 1 and severity 16. A real SQL Server varies these by
        // error, for example severity 13 for deadlock 1205 and 14 for key violation 2627.
        out.error(number, 1, 16, message(e));
        done(out, TokenBuffer.DONE_ERROR, cmd, 0);
    }

    /** The server's error number for an H2 error code, or the H2 code where none matches. */
    private static int serverError(SQLException e) {
        switch (e.getErrorCode()) {
        case 42102:
        case 42104:
            return 208; // invalid object name
        case 42122:
            return 207; // invalid column name
        case 42101:
            return 2714; // object already exists
        case 23505:
            return 2627; // unique key violation
        case 23502:
            return 515; // null into a not-null column
        case 23503:
        case 23506:
        case 23513:
        case 23514:
            return 547; // constraint conflict
        case 22001:
            return 8152; // data would be truncated
        case 22012:
            return 8134; // divide by zero
        case 22003:
        case 22004:
            return 220; // arithmetic overflow
        case 22018:
        case 22007:
            return 245; // conversion failed
        case 42000:
        case 42001:
            return 102; // incorrect syntax
        case 40001:
            return 1205; // deadlock
        case 50200:
            return 1222; // lock request time out
        case 57014:
            return 3621; // statement terminated
        default:
            return e.getErrorCode() > 0 ? e.getErrorCode() : 50000;
        }
    }

    /** H2's message without the statement text and the code suffix. */
    private static String message(SQLException e) {
        String m = String.valueOf(e.getMessage());
        int cut = m.indexOf("; SQL statement:");
        if (cut >= 0) {
            m = m.substring(0, cut);
        }
        m = m.replaceAll("\\s*\\[\\d+-\\d+\\]\\s*$", "");
        return m;
    }

    // ---- transactions ----

    /** A transaction manager request (packet type 14), its data starting at off. */
    void transactionRequest(byte[] p, int off, TokenBuffer out) {
        lastDoneEnd = -1;
        try {
            int request = (p[off] & 0xFF) | (p[off + 1] & 0xFF) << 8;
            int at = off + 2;
            switch (request) {
            case 5: { // TM_BEGIN_XACT: isolation level, name
                int iso = p[at] & 0xFF;
                beginTransaction(out, iso);
                break;
            }
            case 7: // TM_COMMIT_XACT
            case 8: { // TM_ROLLBACK_XACT: name, then whether to begin a new one
                int nameLength = p[at] & 0xFF;
                String name = nameLength == 0 ? null
                        : new String(p, at + 1, nameLength, StandardCharsets.UTF_16LE);
                at += 1 + nameLength;
                boolean begin = at < p.length && (p[at] & 0x01) != 0;
                int iso = begin && at + 1 < p.length ? p[at + 1] & 0xFF : 0;
                if (request == 7) {
                    commitTransaction(out, begin, iso);
                } else if (name != null && savepoints.containsKey(name)) {
                    rollbackTransaction(out, name);
                } else {
                    rollbackTransaction(out, null);
                    if (begin) {
                        beginTransaction(out, iso);
                    }
                }
                break;
            }
            case 9: { // TM_SAVE_XACT: name
                int nameLength = p[at] & 0xFF;
                String name = new String(p, at + 1, nameLength, StandardCharsets.UTF_16LE);
                saveTransaction(name);
                break;
            }
            // Only begin, commit, rollback and save are served. Other transaction manager
            // requests, such as the distributed-transaction ones a real SQL Server accepts, end in
            // error 8509.
            default:
                throw new SQLException("The stand-in server does not serve transaction manager request " + request + ".",
                        "42000", 8509);
            }
            done(out, 0, CMD_NONE, 0);
        } catch (SQLException e) {
            error(out, e, CMD_NONE);
        } catch (RuntimeException e) {
            error(out, new SQLException("Bad transaction manager request.", "08S01", 8509), CMD_NONE);
        }
    }

    private static final String[] TM_ISOLATION = {null, "READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ",
            "SERIALIZABLE", "SNAPSHOT"};

    private void beginTransaction(TokenBuffer out, int iso) throws SQLException {
        if (iso > 0 && iso < TM_ISOLATION.length) {
            setIsolation(TM_ISOLATION[iso]);
        }
        if (tranCount++ > 0) {
            return;
        }
        h2.setAutoCommit(false);
        long d;
        do {
            d = ThreadLocalRandom.current().nextLong();
        } while (d == 0);
        transactionDescriptor = d;
        out.envChangeBytes(8, descriptorBytes(d), new byte[0]);
    }

    private void commitTransaction(TokenBuffer out, boolean beginNew, int iso) throws SQLException {
        if (tranCount == 0) {
            throw new SQLException("The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3902);
        }
        if (--tranCount > 0 && !beginNew) {
            return;
        }
        tranCount = 0;
        h2.commit();
        endTransaction(out, 9, beginNew, iso);
    }

    private void rollbackTransaction(TokenBuffer out, String name) throws SQLException {
        if (tranCount == 0) {
            throw new SQLException("The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3903);
        }
        Savepoint sp = name == null ? null : savepoints.get(name);
        if (sp != null) {
            h2.rollback(sp);
            return;
        }
        tranCount = 0;
        h2.rollback();
        endTransaction(out, 10, false, 0);
    }

    private void endTransaction(TokenBuffer out, int envType, boolean beginNew, int iso) throws SQLException {
        savepoints.clear();
        out.envChangeBytes(envType, new byte[0], descriptorBytes(transactionDescriptor));
        transactionDescriptor = 0;
        if (beginNew) {
            h2.commit();
            beginTransaction(out, iso);
        } else {
            h2.setAutoCommit(true);
        }
    }

    private void saveTransaction(String name) throws SQLException {
        if (tranCount == 0) {
            throw new SQLException("Cannot issue SAVE TRANSACTION when there is no active transaction.", "25000", 628);
        }
        if (name == null) {
            throw new SQLException("Incorrect syntax near 'SAVE'.", "42000", 102);
        }
        savepoints.put(name, h2.setSavepoint(name));
    }

    private static byte[] descriptorBytes(long d) {
        byte[] b = new byte[8];
        for (int k = 0; k < 8; k++) {
            b[k] = (byte) (d >> (8 * k));
        }
        return b;
    }

    // ---- what a server holds itself ----

    private static final Pattern SERVERPROPERTY = Pattern.compile(
            "(?i)\\bSERVERPROPERTY\\s*\\(\\s*N?'(\\w+)'\\s*\\)");
    private static final Pattern DATABASEPROPERTY = Pattern.compile(
            "(?i)\\bDATABASEPROPERTY(?:EX)?\\s*\\(\\s*[^,()]*(?:\\(\\s*\\))?\\s*,\\s*N?'(\\w+)'\\s*\\)");
    private static final Pattern GLOBAL = Pattern.compile("(?i)@@(\\w+)");
    private static final Pattern FUNCTION = Pattern.compile(
            "(?i)\\b(DB_NAME|SUSER_SNAME|SUSER_NAME|USER_NAME)\\s*\\(\\s*\\)");
    private static final Pattern DATETIMEOFFSET = Pattern.compile("(?i)\\bDATETIMEOFFSET\\b(\\s*\\(\\s*\\d+\\s*\\))?");
    private static final Pattern DATETIME2 = Pattern.compile("(?i)\\bDATETIME2\\b(?!\\s*\\()");

    /** Puts the values the server holds into the statement, and maps type names H2 lacks. */
    String rewrite(String sql) {
        sql = replace(SERVERPROPERTY, sql, m -> serverProperty(m.group(1)));
        sql = replace(DATABASEPROPERTY, sql, m -> databaseProperty(m.group(1)));
        StringBuilder b = new StringBuilder();
        // the rest only outside string literals
        int i = 0;
        while (i < sql.length()) {
            int q = sql.indexOf('\'', i);
            String code = q < 0 ? sql.substring(i) : sql.substring(i, q);
            b.append(rewriteCode(code));
            if (q < 0) {
                break;
            }
            int e = q + 1;
            while (e < sql.length()) {
                if (sql.charAt(e) == '\'') {
                    if (e + 1 < sql.length() && sql.charAt(e + 1) == '\'') {
                        e += 2;
                        continue;
                    }
                    break;
                }
                e++;
            }
            e = Math.min(e + 1, sql.length());
            b.append(sql, q, e);
            i = e;
        }
        return b.toString();
    }

    private String rewriteCode(String code) {
        code = replace(GLOBAL, code, m -> globalVariable(m.group(1)));
        code = replace(FUNCTION, code, m -> {
            String f = m.group(1).toUpperCase(Locale.ROOT);
            // USER_NAME() gives dbo for every login, whereas a real SQL Server gives the database
            // user that the login maps to.
            return f.equals("DB_NAME") ? literal(database) : f.equals("USER_NAME") ? "N'dbo'" : literal(session.userName);
        });
        code = replace(DATETIMEOFFSET, code, m -> {
            String p = m.group(1) == null ? "(7)" : m.group(1).trim();
            return "TIMESTAMP" + p + " WITH TIME ZONE";
        });
        code = replace(DATETIME2, code, m -> "DATETIME2(7)");
        return code;
    }

    interface Replacer {
        String apply(Matcher m);
    }

    private static String replace(Pattern p, String s, Replacer r) {
        Matcher m = p.matcher(s);
        if (!m.find()) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        int last = 0;
        do {
            b.append(s, last, m.start());
            String v = r.apply(m);
            b.append(v == null ? m.group() : v);
            last = m.end();
        } while (m.find());
        b.append(s, last, s.length());
        return b.toString();
    }

    private String globalVariable(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
        case "VERSION":
            return literal(version());
        case "SPID":
            return Integer.toString(session.spid);
        case "MAX_PRECISION":
            return "38";
        case "TRANCOUNT":
            return Integer.toString(tranCount);
        case "ROWCOUNT":
            // lastRowCount changes only when a result set or an update count is written.
            // Statements the server runs itself, such as SET, PRINT, USE or BEGIN TRANSACTION,
            // leave @@ROWCOUNT as it was, while a real SQL Server resets it to 0 for them.
            return "CAST(" + lastRowCount + " AS INT)";
        case "ERROR":
            // lastError is set by error and cleared only when execute finishes a statement on H2.
            // Statements the server runs itself succeed without clearing it, while a real SQL
            // Server resets @@ERROR after every statement.
            return Integer.toString(lastError);
        case "IDENTITY":
            // @@IDENTITY becomes SCOPE_IDENTITY(), so identities generated outside the current
            // scope, as by a trigger, are not seen, unlike @@IDENTITY on a real SQL Server.
            return "SCOPE_IDENTITY()";
        case "LANGUAGE":
            // Always us_english, even after SET LANGUAGE, which changes @@LANGUAGE on a real SQL
            // Server.
            return "N'us_english'";
        case "SERVERNAME":
            return literal(TokenBuffer.SERVER_NAME);
        case "SERVICENAME":
            return "N'MSSQLSERVER'";
        case "DATEFIRST":
            // Always 7, even after SET DATEFIRST, which changes @@DATEFIRST on a real SQL Server.
            return "7";
        case "TEXTSIZE":
            return Integer.toString(textSize < 0 ? 4096 : textSize);
        case "LOCK_TIMEOUT":
            // Always -1, even though SET LOCK_TIMEOUT passes its value to H2. A real SQL Server
            // reports the current setting in milliseconds.
            return "-1";
        default:
            return null;
        }
    }

    private static String serverProperty(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
        case "ENGINEEDITION":
            return "3";
        case "PRODUCTVERSION":
            return "N'" + TdsSession.MAJOR + "." + TdsSession.MINOR + "." + TdsSession.BUILD + ".0'";
        case "PRODUCTLEVEL":
            return "N'RTM'";
        case "EDITION":
            return "N'Developer Edition (64-bit)'";
        case "SERVERNAME":
        case "MACHINENAME":
            return "N'" + TokenBuffer.SERVER_NAME + "'";
        case "COLLATION":
            return "N'SQL_Latin1_General_CP1_CI_AS'";
        case "ISINTEGRATEDSECURITYONLY":
            return "0";
        default:
            return "NULL";
        }
    }

    private static String databaseProperty(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
        case "ISCLOSECURSORSONCOMMITENABLED":
            return "0";
        case "COLLATION":
            return "N'SQL_Latin1_General_CP1_CI_AS'";
        case "STATUS":
            return "N'ONLINE'";
        case "UPDATEABILITY":
            return "N'READ_WRITE'";
        default:
            return "NULL";
        }
    }

    private String version() {
        String h2Version;
        try {
            h2Version = h2.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            h2Version = "?";
        }
        return "Stand-in TDS server " + TdsSession.MAJOR + "." + TdsSession.MINOR + "." + TdsSession.BUILD
                + " (statements run by H2 " + h2Version + ")";
    }

    private static String literal(String s) {
        return "N'" + s.replace("'", "''") + "'";
    }

    static String unquote(String s) {
        if (s.length() >= 2 && (s.startsWith("[") && s.endsWith("]") || s.startsWith("\"") && s.endsWith("\""))) {
            return s.substring(1, s.length() - 1).replace("]]", "]").replace("\"\"", "\"");
        }
        if (s.startsWith("N'") || s.startsWith("n'")) {
            s = s.substring(1);
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        return s;
    }

    // ---- lexing ----

    /** A token of T-SQL: where it stands, its kind and its parenthesis depth. */
    static final class Tok {
        static final int WORD = 0;
        static final int QUOTED = 1; // [name] or "name"
        static final int STRING = 2;
        static final int NUMBER = 3;
        static final int VARIABLE = 4;
        static final int SYMBOL = 5;

        final int start;
        final int end;
        final int kind;
        final int depth;
        final String text;

        Tok(String sql, int start, int end, int kind, int depth) {
            this.start = start;
            this.end = end;
            this.kind = kind;
            this.depth = depth;
            this.text = sql.substring(start, end);
        }

        /** The upper-case word, or "" for other tokens. */
        String word() {
            return kind == WORD ? text.toUpperCase(Locale.ROOT) : "";
        }

        boolean isWord(String... words) {
            if (kind != WORD) {
                return false;
            }
            for (String w : words) {
                if (text.equalsIgnoreCase(w)) {
                    return true;
                }
            }
            return false;
        }

        boolean isVariable(String name) {
            return kind == VARIABLE && text.equalsIgnoreCase(name);
        }

        boolean is(String symbol) {
            return kind == SYMBOL && text.equals(symbol);
        }
    }

    static List<Tok> lex(String s) {
        List<Tok> toks = new ArrayList<>();
        int depth = 0;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && s.charAt(i + 1) == '\'')) {
                int j = c == '\'' ? i + 1 : i + 2;
                while (j < n) {
                    if (s.charAt(j) == '\'') {
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                j = Math.min(j + 1, n);
                toks.add(new Tok(s, i, j, Tok.STRING, depth));
                i = j;
            } else if (c == '[' || c == '"') {
                char close = c == '[' ? ']' : '"';
                int j = i + 1;
                while (j < n) {
                    if (s.charAt(j) == close) {
                        if (j + 1 < n && s.charAt(j + 1) == close) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                j = Math.min(j + 1, n);
                toks.add(new Tok(s, i, j, Tok.QUOTED, depth));
                i = j;
            } else if (c == '@') {
                int j = i + 1;
                while (j < n && (s.charAt(j) == '@' || Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '#' || s.charAt(j) == '$')) {
                    j++;
                }
                toks.add(new Tok(s, i, j, Tok.VARIABLE, depth));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '#'
                        || s.charAt(j) == '$' || s.charAt(j) == '@')) {
                    j++;
                }
                toks.add(new Tok(s, i, j, Tok.WORD, depth));
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Tok(s, i, j, Tok.NUMBER, depth));
                i = j;
            } else {
                if (c == ')') {
                    depth = Math.max(0, depth - 1);
                }
                toks.add(new Tok(s, i, i + 1, Tok.SYMBOL, depth));
                if (c == '(') {
                    depth++;
                }
                i++;
            }
        }
        return toks;
    }
}
