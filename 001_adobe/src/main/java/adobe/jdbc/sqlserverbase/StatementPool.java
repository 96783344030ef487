package adobe.jdbc.sqlserverbase;

import adobe.jdbc.extensions.ExtStatementPoolMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The statement pool of a connection and its monitor (BaseConnection.getStatementPoolMonitor).
 * A prepared or callable statement that the application closes waits here, its results closed
 * and its parameters cleared, until the connection prepares the same SQL with the same result
 * set type, concurrency and holdability again; then the same statement is handed out (a hit),
 * else a new one is made (a miss). The pool holds at most maxSize statements (0, the start,
 * pools nothing); the one that waited longest is closed to make room. A frozen pool takes no
 * new statements: only those handed out from it come back.
 *
 * Exported statements are written one a line: the type (TYPE_PREPARED_STATEMENT or
 * TYPE_CALLABLE_STATEMENT), the result set type, concurrency and holdability, then the SQL with
 * '\', line feeds and carriage returns written as \\, \n and \r; the fields are separated by
 * tabs. Importing prepares each statement again into the pool.
 */
public class StatementPool extends ExtStatementPoolMonitor
{
    private static String footprint = "$Revision: #1 $";

    private BaseConnection connection;

    private int maxSize;

    private long hitCount;

    private long missCount;

    private boolean frozen;

    /** the waiting statements, the one that came back longest ago first */
    private LinkedList<ResultSetLegacy> entries = new LinkedList<ResultSetLegacy>();

    /** the statements handed out from the pool, which a frozen pool takes back */
    private Map<ResultSetLegacy, Boolean> handedOut = new IdentityHashMap<ResultSetLegacy, Boolean>();

    public StatementPool(BaseConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Hands out a waiting statement of this type, SQL and result set attributes and counts a hit,
     * or counts a miss and returns null.
     */
    synchronized ResultSetLegacy take(int type, String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
    {
        for (Iterator<ResultSetLegacy> it = entries.descendingIterator(); it.hasNext(); )
        {
            ResultSetLegacy statement = it.next();
            if (typeOf(statement) == type && statement.sql.equals(sql)
                    && statement.resultSetType == resultSetType
                    && statement.resultSetConcurrency == resultSetConcurrency
                    && statement.resultSetHoldability == resultSetHoldability)
            {
                it.remove();
                handedOut.put(statement, Boolean.TRUE);
                statement.closed = false;
                hitCount++;
                return statement;
            }
        }
        missCount++;
        return null;
    }

    /**
     * Takes a statement that the application closes. It is closed for the application: its
     * results are closed and its parameters and batch cleared.
     *
     * @return false when the pool does not take it; the caller then closes it.
     */
    synchronized boolean put(ResultSetLegacy statement) throws SQLException
    {
        boolean fromPool = handedOut.remove(statement) != null;
        if (maxSize <= 0 || (frozen && !fromPool) || statement.returnGeneratedKeys
                || statement.keyColumnIndexes != null || statement.keyColumnNames != null
                || connection.isClosed())
            return false;
        statement.closeResults();
        statement.parameters.clearInputs();
        statement.batch.clear();
        statement.batchSets.clear();
        statement.closed = true;
        entries.addLast(statement);
        trimTo(maxSize);
        return true;
    }

    private static int typeOf(ResultSetLegacy statement)
    {
        return (statement instanceof CallableStatementLegacy) ? TYPE_CALLABLE_STATEMENT
                : TYPE_PREPARED_STATEMENT;
    }

    /** Closes the statements that waited longest until at most size are left. */
    private void trimTo(int size)
    {
        while (entries.size() > size)
        {
            try
            {
                entries.removeFirst().closeUnpooled();
            }
            catch (SQLException e)
            {
                // the statement leaves the pool either way
            }
        }
    }

    /*
     * ExtStatementPoolMonitorMBean
     */

    public String getName()
    {
        return "Connection" + connection.getTraceId() + ".StatementPool";
    }

    public synchronized int getCurrentSize()
    {
        return entries.size();
    }

    public synchronized long getHitCount()
    {
        return hitCount;
    }

    public synchronized long getMissCount()
    {
        return missCount;
    }

    public synchronized int getMaxSize()
    {
        return maxSize;
    }

    public synchronized void setMaxSize(int size)
    {
        maxSize = Math.max(size, 0);
        trimTo(maxSize);
    }

    public synchronized void emptyPool()
    {
        trimTo(0);
    }

    public synchronized void resetCounts()
    {
        hitCount = 0;
        missCount = 0;
    }

    /**
     * The SQL of the waiting statements of this type, from the one at position fromSequence
     * (0 for the first, in the order they came back) on, at most count of them.
     */
    public synchronized ArrayList poolEntries(int type, int fromSequence, int count)
            throws SQLException
    {
        ArrayList result = new ArrayList();
        int sequence = 0;
        for (ResultSetLegacy statement : entries)
        {
            if (typeOf(statement) != type)
                continue;
            if (sequence++ >= fromSequence && result.size() < count)
                result.add(statement.sql);
        }
        return result;
    }

    public synchronized boolean isFrozen()
    {
        return frozen;
    }

    public synchronized void setFrozen(boolean freeze)
    {
        frozen = freeze;
    }

    /*
     * Export and import
     */

    public void exportStatements(String fileName) throws SQLException
    {
        exportStatements(new File(fileName));
    }

    public void exportStatements(File file) throws SQLException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            exportStatements(out);
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }

    public synchronized void exportStatements(OutputStream out) throws SQLException
    {
        try
        {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            for (ResultSetLegacy statement : entries)
            {
                writer.write(typeOf(statement) + "\t" + statement.resultSetType + "\t"
                        + statement.resultSetConcurrency + "\t" + statement.resultSetHoldability
                        + "\t" + statement.sql.replace("\\", "\\\\").replace("\n", "\\n")
                                .replace("\r", "\\r") + "\n");
            }
            writer.flush();
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }

    public void importStatements(String fileName) throws SQLException
    {
        importStatements(new File(fileName));
    }

    public void importStatements(File file) throws SQLException
    {
        try (InputStream in = new FileInputStream(file))
        {
            importStatements(in);
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
    }

    public void importStatements(InputStream in) throws SQLException
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.length() == 0)
                    continue;
                String[] fields = line.split("\t", 5);
                if (fields.length != 5)
                    throw new SQLException("Not an exported statement: " + line, "HY000");
                int type = Integer.parseInt(fields[0]);
                int resultSetType = Integer.parseInt(fields[1]);
                int resultSetConcurrency = Integer.parseInt(fields[2]);
                int resultSetHoldability = Integer.parseInt(fields[3]);
                String sql = unescape(fields[4]);
                ResultSetLegacy statement = (type == TYPE_CALLABLE_STATEMENT)
                    ? DriverUtils.creator.createStatement(connection, sql,
                            resultSetType, resultSetConcurrency, resultSetHoldability)
                    : DriverUtils.creator.createResultSet(connection, sql, resultSetType,
                            resultSetConcurrency, resultSetHoldability, false, null, null);
                if (!put(statement))
                    statement.closeUnpooled();
            }
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), "HY000");
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Not an exported statement: " + e.getMessage(), "HY000");
        }
    }

    private static String unescape(String s)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
            {
                char next = s.charAt(++i);
                b.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            }
            else
                b.append(c);
        }
        return b.toString();
    }
}
