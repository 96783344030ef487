package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.ColumnMetaResult;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.jdbc.sqlserverbase.WarningCollector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A server cursor over a SELECT. execute opens it with sp_cursoropen; its metadata comes back
 * as the statement's result set. A move fetches a buffer of fetch-size rows with
 * sp_cursorfetch, whose reply holds them; next reads on in that reply while it lasts. Changes go
 * through sp_cursor. The cursor is closed with sp_cursorclose when its rows are released.
 * The rows of a keyset cursor end with a hidden column, the row status: 1 a row as fetched, 2 a
 * row inserted through the cursor, 4 a row updated through it, 8 a row no longer in its table.
 */
public class CursorRequest extends RpcRequest2
{
    private static String footprint = "$Revision: #1 $";

    // sp_cursoropen scroll options
    private static final int SCROLL_KEYSET = 0x01;
    private static final int SCROLL_STATIC = 0x08;
    private static final int SCROLL_FORWARD_ONLY = 0x10;
    private static final int SCROLL_PARAMETERIZED = 0x1000;

    // sp_cursoropen concurrency options
    private static final int CC_READ_ONLY = 0x01;
    private static final int CC_SCROLL_LOCKS = 0x02;
    private static final int CC_OPTIMISTIC = 0x04;

    // sp_cursorfetch fetch types
    private static final int FETCH_FIRST = 0x01;
    private static final int FETCH_NEXT = 0x02;
    private static final int FETCH_PREV = 0x04;
    private static final int FETCH_LAST = 0x08;
    private static final int FETCH_ABSOLUTE = 0x10;
    private static final int FETCH_RELATIVE = 0x20;
    private static final int FETCH_REFRESH = 0x80;

    // values of the row status column
    private static final int ROW_INSERTED = 2;
    private static final int ROW_UPDATED = 4;
    private static final int ROW_DELETED = 8;

    private final boolean prepared;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private String cursorSql;
    private final boolean useServerCursors;
    private final int lockingMode;
    private final boolean forUpdate;
    private final boolean lockHint;

    private int fetchSize = 1;
    private int fetchDirection = ResultSet.FETCH_FORWARD;

    /** the output parameters of sp_cursoropen */
    private TdsParamWriter handleParam;
    private TdsParamWriter rowCountParam;
    /** the server's handle of the open cursor; 0 while none is open */
    private int cursorHandle;
    /** true between the open and the reading of its reply */
    private boolean openPending;
    /** true once the open produced a cursor whose rows can be fetched */
    private boolean opened;
    /** true while the reply of the last fetch or change has not been read to its end */
    private boolean replyPending;
    /** the current row, 1-based; 0 before the first row, -1 after the last */
    private int currentRow;
    /** the number of rows, or -1 while not known */
    private int lastRow = -1;
    /** the first row of the last fetch's buffer, the rows asked for, and how many were read */
    private int blockFirst;
    private int blockRows;
    private int blockRead;
    /** the status of the current row; 0 when the rows carry none */
    private int rowStatus;

    public CursorRequest(TdsChannel channel, TdsPacketReader reader, TdsPacketWriter writer,
            boolean prepared, int resultSetType, int resultSetConcurrency, String cursorSql,
            boolean useServerCursors, int lockingMode, boolean forUpdate, boolean lockHint)
    {
        super(channel, reader, writer, "sp_cursoropen", false);
        this.prepared = prepared;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.cursorSql = cursorSql;
        this.useServerCursors = useServerCursors;
        this.lockingMode = lockingMode;
        this.forUpdate = forUpdate;
        this.lockHint = lockHint;
    }

    /**
     * The statement the cursor opens over, once the markers of a prepared statement have their
     * names.
     */
    public void setCursorSql(String cursorSql)
    {
        this.cursorSql = cursorSql;
    }

    public void setFetchOptions(int fetchSize, int fetchDirection)
    {
        this.fetchSize = fetchSize > 0 ? fetchSize : 1;
        this.fetchDirection = fetchDirection;
    }

    /**
     * @param emulation the statement's cursor emulation; rows scrolled by the driver fetch one
     *                  at a time
     */
    public void setFetchSize(int emulation, int size)
    {
        this.fetchSize = (emulation != 0 || size <= 0) ? 1 : size;
    }

    public boolean hasCursorResult()
    {
        return opened || openPending;
    }

    public int getType() throws SQLException
    {
        return resultSetType;
    }

    public int getConcurrency() throws SQLException
    {
        return resultSetConcurrency;
    }

    private int scrollOptions()
    {
        switch (resultSetType)
        {
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                return SCROLL_KEYSET;
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                return SCROLL_STATIC;
            default:
                return SCROLL_FORWARD_ONLY;
        }
    }

    private int concurrencyOptions()
    {
        if (resultSetConcurrency != ResultSet.CONCUR_UPDATABLE && !forUpdate)
            return CC_READ_ONLY;
        return (lockingMode == 1 || lockHint) ? CC_SCROLL_LOCKS : CC_OPTIMISTIC;
    }

    /**
     * Sends sp_cursoropen; the statement then reads its reply as its first result.
     */
    @Override
    public void execute(SQLServerImplStatement stmt, WarningCollector warnings) throws SQLException
    {
        clear();
        cursorHandle = 0;
        currentRow = 0;
        lastRow = -1;
        opened = false;
        setProcedure("sp_cursoropen", 0);
        handleParam = intParameter(null, true);
        rowCountParam = intParameter(null, true);
        ParameterSet params = (statementHandles != null) ? (ParameterSet) statementHandles.get(0) : null;
        int scroll = scrollOptions();
        if (params != null && params.getParameterCount() > 0)
            scroll |= SCROLL_PARAMETERIZED;
        addParameter(handleParam);
        addParameter(textParameter(cursorSql != null ? cursorSql : sqlText));
        addParameter(intParameter(Integer.valueOf(scroll), true));
        addParameter(intParameter(Integer.valueOf(concurrencyOptions()), true));
        addParameter(rowCountParam);
        if ((scroll & SCROLL_PARAMETERIZED) != 0)
        {
            // the values of a prepared statement follow their declaration, as for sp_executesql
            for (int i = 1; i <= params.getParameterCount(); i++)
                ((TdsParamWriter) outputParameters.get(i - 1)).write(i, params, executed, flags, paramCount);
            addParameter(textParameter(buildParameterList()));
            for (int i = 1; i <= params.getParameterCount(); i++)
                addParameter((TdsParamWriter) outputParameters.get(i - 1));
        }
        execute(stmt);
        openPending = true;
    }

    /**
     * Reads what is left of the reply of the last request: after the open, the cursor handle
     * and row count; after a fetch, the rest of its rows.
     */
    private void finishReply(WarningCollector warnings) throws SQLException
    {
        if (openPending)
        {
            processTokenLoop(3, warnings);
            openPending = false;
            cursorHandle = intValue(handleParam);
            int count = intValue(rowCountParam);
            lastRow = (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE && count >= 0) ? count : -1;
            opened = cursorHandle != 0;
        }
        else if (replyPending)
        {
            // the rows of the buffer not read yet, then the rest of the reply
            processPending(warnings);
            processTokenLoop(3, warnings);
        }
        replyPending = false;
    }

    private static int intValue(TdsParamWriter param)
    {
        Object value = param.value;
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof BaseData)
        {
            try
            {
                return ((BaseData) value).getInt(null);
            }
            catch (SQLException e)
            {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Fetches a buffer of rows with sp_cursorfetch and positions the reader on its first row.
     *
     * @return true when the row exists
     */
    private boolean fetch(int fetchType, int rowNumber, int rows, WarningCollector warnings) throws SQLException
    {
        finishReply(warnings);
        blockRead = 0;
        rowStatus = 0;
        // a refresh fills the same buffer again
        if (fetchType != FETCH_REFRESH)
            blockRows = rows;
        if (!opened)
            return false;
        clear();
        setProcedure("sp_cursorfetch", 0);
        addParameter(intParameter(Integer.valueOf(cursorHandle), false));
        addParameter(intParameter(Integer.valueOf(fetchType), false));
        addParameter(intParameter(Integer.valueOf(rowNumber), false));
        addParameter(intParameter(Integer.valueOf(rows), false));
        execute((SQLServerImplStatement) null);
        replyPending = true;
        processTokenLoop(1, warnings);
        return getState() == 2 && readFetchedRow(warnings);
    }

    /**
     * Reads the next row of the fetch buffer, all its columns, and its status when the last
     * column is the hidden row status.
     */
    private boolean readFetchedRow(WarningCollector warnings) throws SQLException
    {
        if (!readRow(warnings))
            return false;
        blockRead++;
        ColumnMetaResult status = getColumnAt(columns.length, Types.INTEGER);
        rowStatus = (status.hidden && !status.valueHolder.isNull())
            ? status.valueHolder.getInt(conn.exceptionFactory) : 0;
        return true;
    }

    private boolean moved(boolean found, int row)
    {
        if (found)
        {
            currentRow = row;
            blockFirst = row;
        }
        else
        {
            currentRow = (row <= 0) ? 0 : -1;
        }
        return found;
    }

    public boolean fetchNext(WarningCollector warnings) throws SQLException
    {
        if (currentRow == -1)
            return false;
        int last = currentRow;
        boolean found;
        if (replyPending && blockRead > 0 && currentRow == blockFirst + blockRead - 1 && blockRead < blockRows)
        {
            // the next row of the buffer; a buffer that ends early ends the rows
            found = readFetchedRow(warnings);
            if (found)
                currentRow++;
        }
        else if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
        {
            found = moved(fetch(FETCH_NEXT, 0, fetchSize, warnings), currentRow + 1);
        }
        else
        {
            found = moved(fetch(FETCH_ABSOLUTE, currentRow + 1, fetchSize, warnings), currentRow + 1);
        }
        if (!found)
        {
            if (lastRow < 0)
                lastRow = last;
            currentRow = -1;
        }
        return found;
    }

    public boolean fetchPrevious(WarningCollector warnings) throws SQLException
    {
        if (currentRow == 0)
            return false;
        if (currentRow == -1)
            return fetchLast(warnings);
        if (currentRow == 1)
        {
            moveBeforeFirst(warnings);
            return false;
        }
        return moved(fetch(FETCH_ABSOLUTE, currentRow - 1, 1, warnings), currentRow - 1);
    }

    public boolean fetchFirst(WarningCollector warnings) throws SQLException
    {
        return moved(fetch(FETCH_FIRST, 0, fetchSize, warnings), 1);
    }

    public boolean fetchLast(WarningCollector warnings) throws SQLException
    {
        int last = getLastRow(warnings);
        if (last <= 0)
        {
            currentRow = -1;
            return false;
        }
        return moved(fetch(FETCH_LAST, 0, 1, warnings), last);
    }

    public boolean fetchAbsolute(int row, WarningCollector warnings) throws SQLException
    {
        if (row < 0)
        {
            int last = getLastRow(warnings);
            row = last + row + 1;
        }
        if (row <= 0)
        {
            moveBeforeFirst(warnings);
            return false;
        }
        return moved(fetch(FETCH_ABSOLUTE, row, fetchSize, warnings), row);
    }

    /**
     * Moves by rows from the current row; 0 fetches the current row afresh.
     */
    public boolean fetchRelative(int rows, WarningCollector warnings) throws SQLException
    {
        int from = (currentRow == -1) ? getLastRow(warnings) + 1 : currentRow;
        return fetchAbsolute(from + rows <= 0 ? 0 : from + rows, warnings);
    }

    public void moveBeforeFirst(WarningCollector warnings) throws SQLException
    {
        finishReply(warnings);
        currentRow = 0;
    }

    public void moveAfterLast(WarningCollector warnings) throws SQLException
    {
        finishReply(warnings);
        currentRow = -1;
    }

    /**
     * The number of rows. Unless the open reported it, the cursor is moved past its last row to
     * count them, and back.
     */
    public int getLastRow(WarningCollector warnings) throws SQLException
    {
        if (openPending)
            finishReply(warnings);
        if (lastRow >= 0 || !opened)
            return Math.max(lastRow, 0);
        int saved = currentRow;
        int row = 0;
        while (fetch(FETCH_ABSOLUTE, row + 1, 1, warnings))
            row++;
        lastRow = row;
        currentRow = saved;
        if (saved > 0)
            moved(fetch(FETCH_ABSOLUTE, saved, fetchSize, warnings), saved);
        return lastRow;
    }

    /**
     * The current row; its values stay in the reader until the next move.
     */
    public int getCurrentRow(WarningCollector warnings) throws SQLException
    {
        return currentRow > 0 ? currentRow : 0;
    }

    public boolean isBeforeFirst(WarningCollector warnings) throws SQLException
    {
        return currentRow == 0 && getLastRow(warnings) > 0;
    }

    public boolean isAfterLast(WarningCollector warnings) throws SQLException
    {
        return currentRow == -1 && getLastRow(warnings) > 0;
    }

    public boolean isFirst(WarningCollector warnings) throws SQLException
    {
        return currentRow == 1;
    }

    public boolean isLast(WarningCollector warnings) throws SQLException
    {
        return currentRow > 0 && currentRow == getLastRow(warnings);
    }

    /**
     * @return true when the current row came with a row status (the rows of a keyset cursor)
     */
    public boolean hasRowStatus()
    {
        return currentRow > 0 && rowStatus != 0;
    }

    public boolean isInsertedRow()
    {
        return hasRowStatus() && rowStatus == ROW_INSERTED;
    }

    public boolean isUpdatedRow()
    {
        return hasRowStatus() && rowStatus == ROW_UPDATED;
    }

    public boolean isDeletedRow()
    {
        return hasRowStatus() && rowStatus == ROW_DELETED;
    }

    /**
     * The 1-based column the server adds to the rows of a keyset cursor with the row status: the
     * last one.
     */
    public int getStatusColumn()
    {
        return columns.length;
    }

    /**
     * Changes the current row (1 update, 2 delete) or adds one (4 insert) with sp_cursor; values
     * holds the new value of each column, null for a column left unchanged.
     */
    public void applyRowChange(int operation, BaseData[] values, WarningCollector warnings)
        throws SQLException
    {
        finishReply(warnings);
        if (!opened)
            throw conn.exceptionFactory.createException(6042, "HY109");
        clear();
        setProcedure("sp_cursor", 0);
        addParameter(intParameter(Integer.valueOf(cursorHandle), false));
        addParameter(intParameter(Integer.valueOf(operation), false));
        // the current row's place in the fetch buffer; an insert takes none
        int place = currentRow - blockFirst + 1;
        addParameter(intParameter(Integer.valueOf(operation == 4 ? 0 : place), false));
        addParameter(textParameter(""));
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] == null)
                    continue;
                TdsParamWriter param = new TdsParamWriter(conn, dataLength);
                param.name = "@" + columns[i].getColumnName();
                param.named = true;
                param.setJdbcType(columns[i].getJdbcType());
                param.setValue(values[i].isNull() ? null : values[i].getObject());
                addParameter(param);
            }
        }
        execute((SQLServerImplStatement) null);
        processTokenLoop(3, warnings);
        // a keyset cursor shows the rows inserted through it after its last row: count them again
        if (operation == 4 && resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
            lastRow = -1;
        // the buffer is fetched again, so that the current row shows the change and its status
        if (currentRow > 0 && fetch(FETCH_REFRESH, 0, 0, warnings))
        {
            while (blockRead < place && readFetchedRow(warnings))
            {
            }
        }
    }

    /**
     * Releases the rows' value providers, then closes the server cursor.
     */
    @Override
    public void releaseColumnHandles() throws SQLException
    {
        super.releaseColumnHandles();
        closeCursor(conn.warnings);
    }

    /**
     * Closes the server cursor once its rows are released.
     */
    public void closeCursor(WarningCollector warnings) throws SQLException
    {
        finishReply(warnings);
        if (!opened)
            return;
        opened = false;
        clear();
        setProcedure("sp_cursorclose", 0);
        addParameter(intParameter(Integer.valueOf(cursorHandle), false));
        cursorHandle = 0;
        execute((SQLServerImplStatement) null);
        processTokenLoop(3, warnings);
    }

    private TdsParamWriter intParameter(Integer value, boolean output) throws SQLException
    {
        TdsParamWriter param = new TdsParamWriter(conn, dataLength);
        param.setJdbcType(Types.INTEGER);
        param.setValue(value);
        param.isOutput = output;
        return param;
    }

    private TdsParamWriter textParameter(String text) throws SQLException
    {
        TdsParamWriter param = new TdsParamWriter(conn, dataLength);
        param.setJdbcType(Types.NVARCHAR);
        param.setValue(text);
        return param;
    }
}
