/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The API server cursor procedures of the public TDS documents, over H2's scrollable result
 * sets: sp_cursoropen, sp_cursorfetch, sp_cursor (update, delete, insert), sp_cursoroption and
 * sp_cursorclose. A cursor keeps its fetch buffer, the rows of its last fetch; fetch types move
 * it as the documents say, and sp_cursor names a row by its place in it.
 * <p>
 * A keyset cursor (scroll option 0x01) and a forward-only one (0x10, dynamic) read each row
 * they fetch afresh from its table; a forward-only cursor skips rows no longer there. The rows of
 * a keyset cursor end with a hidden int column (COLINFO status 0x10), the row status: 1 a row as
 * fetched, 2 a row inserted through the cursor, 4 a row updated through the cursor, 8 a row that
 * is no longer in its table (deleted); its other values are then null. Rows inserted through a
 * keyset cursor, with their primary key given, come after its last row, as the documents say.
 * A static cursor (0x08) keeps the rows of its open.
 */
final class CursorProcedures {
    private static final int SCROLL_KEYSET = 0x01;
    private static final int SCROLL_FORWARD_ONLY = 0x10;
    private static final int SCROLL_PARAMETERIZED = 0x1000;
    private static final int CC_READ_ONLY = 0x01;

    private static final int FETCH_FIRST = 0x01;
    private static final int FETCH_NEXT = 0x02;
    private static final int FETCH_PREV = 0x04;
    private static final int FETCH_LAST = 0x08;
    private static final int FETCH_ABSOLUTE = 0x10;
    private static final int FETCH_RELATIVE = 0x20;
    private static final int FETCH_REFRESH = 0x80;

    private static final int OP_UPDATE = 0x01;
    private static final int OP_DELETE = 0x02;
    private static final int OP_INSERT = 0x04;

    private static final int ROW_FETCHED = 1;
    private static final int ROW_INSERTED = 2;
    private static final int ROW_UPDATED = 4;
    private static final int ROW_DELETED = 8;

    private static final int TOKEN_COLINFO = 0xA5;

    /** An open cursor: its H2 rows, their TDS columns and the position of its fetch buffer. */
    private static final class Cursor {
        PreparedStatement statement;
        ResultSet rows;
        TdsColumn[] columns;
        boolean keyset;
        boolean forwardOnly;
        boolean readOnly;
        /** the rows of the open */
        int rowCount;
        /** the keys of the rows inserted through a keyset cursor, and the query of one such row */
        final List<Object[]> added = new ArrayList<>();
        String addedSql;
        /**
         * The fetch buffer: the row it starts at (0 before the first row, size() + 1 after the
         * last), the last row it took, and the rows it sent.
         */
        int blockStart;
        int blockEnd;
        final List<Integer> buffer = new ArrayList<>();
        /** the status of the rows changed through the cursor, by row number */
        final Map<Integer, Integer> status = new HashMap<>();

        int size() {
            return rowCount + added.size();
        }
    }

    private final TdsSession session;
    private final BatchRunner batch;
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private int nextHandle = 1;

    CursorProcedures(TdsSession session, BatchRunner batch) {
        this.session = session;
        this.batch = batch;
    }

    /** Runs the cursor procedure proc; false when proc is none. */
    boolean run(String proc, List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        switch (proc) {
        case "sp_cursoropen":
            open(args, out);
            return true;
        case "sp_cursorfetch":
            fetch(args, out);
            return true;
        case "sp_cursor":
            change(args, out);
            return true;
        case "sp_cursoroption":
            cursor(args); // the options (text pointers, cursor names) change nothing here
            return true;
        case "sp_cursorclose": {
            Cursor c = cursor(args);
            cursors.values().remove(c);
            c.statement.close();
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * sp_cursoropen @cursor OUTPUT, @stmt, @scrollopt OUTPUT, @ccopt OUTPUT, @rowcount OUTPUT
     * [, @paramdef, values...]: runs the statement and sends the cursor's columns.
     */
    private void open(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String sql = text(arg(args, 1));
        int scroll = args.size() > 2 ? number(args.get(2), SCROLL_FORWARD_ONLY) : SCROLL_FORWARD_ONLY;
        int cc = args.size() > 3 ? number(args.get(3), CC_READ_ONLY) : CC_READ_ONLY;
        List<RpcRunner.Param> bound = new ArrayList<>();
        Map<String, RpcRunner.Param> saved = batch.vars;
        batch.vars = (scroll & SCROLL_PARAMETERIZED) != 0 ? RpcRunner.variables(text(arg(args, 5)), args, 6) : null;
        String h2Sql;
        try {
            h2Sql = batch.rewrite(batch.bindVariables(sql, bound));
        } finally {
            batch.vars = saved;
        }
        Cursor c = new Cursor();
        c.keyset = (scroll & SCROLL_KEYSET) != 0;
        c.forwardOnly = (scroll & SCROLL_FORWARD_ONLY) != 0;
        // keyset and forward-only cursors read their rows afresh through H2's updatable rows, even when read-only
        c.statement = batch.h2.prepareStatement(h2Sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                (cc & CC_READ_ONLY) != 0 && !c.keyset && !c.forwardOnly ? ResultSet.CONCUR_READ_ONLY
                        : ResultSet.CONCUR_UPDATABLE);
        try {
            c.rows = RpcRunner.bind(c.statement, bound).executeQuery();
            c.rows.last();
            c.rowCount = c.rows.getRow();
            c.rows.beforeFirst();
        } catch (SQLException e) {
            c.statement.close();
            throw e;
        }
        // an H2 result that cannot take changes makes a read-only cursor, as a server converts it
        if (c.rows.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            cc = CC_READ_ONLY;
        }
        c.readOnly = (cc & CC_READ_ONLY) != 0;
        ResultSetMetaData md = c.rows.getMetaData();
        int count = md.getColumnCount();
        c.columns = new TdsColumn[count + (c.keyset ? 1 : 0)];
        for (int k = 0; k < count; k++) {
            c.columns[k] = TdsColumn.of(md, k + 1, session.tdsVersion >= TdsSession.TDS_7_3);
        }
        if (c.keyset) {
            c.columns[count] = new TdsColumn("ROWSTAT", TdsColumn.INTN, 4, 0, 0, 0);
        }
        int handle = nextHandle++;
        cursors.put(handle, c);

        out.u8(BatchRunner.TOKEN_COLMETADATA);
        out.u16(c.columns.length);
        for (TdsColumn column : c.columns) {
            column.writeMetadata(out);
        }
        if (c.keyset) {
            // COLINFO: column number, table number (none), status; the row status is hidden
            out.u8(TOKEN_COLINFO);
            int at = out.beginLength();
            for (int k = 0; k < c.columns.length; k++) {
                out.u8(k + 1);
                out.u8(0);
                out.u8(k == count ? 0x10 : 0);
            }
            out.patchLength(at);
        }
        batch.done(out, 0, BatchRunner.CMD_SELECT, 0);
        args.get(0).value = handle;
        if (args.size() > 2) {
            args.get(2).value = scroll;
        }
        if (args.size() > 3) {
            args.get(3).value = cc;
        }
        if (args.size() > 4) {
            args.get(4).value = c.forwardOnly ? -1 : c.rowCount;
        }
    }

    /**
     * sp_cursorfetch @cursor, @fetchtype, @rownum, @nrows: moves the fetch buffer and sends its
     * rows.
     */
    private void fetch(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        Cursor c = cursor(args);
        int type = args.size() > 1 ? number(args.get(1), FETCH_NEXT) : FETCH_NEXT;
        int rowNumber = args.size() > 2 ? number(args.get(2), 0) : 0;
        int rows = args.size() > 3 ? number(args.get(3), 1) : 1;
        if (c.forwardOnly && type != FETCH_NEXT && type != FETCH_REFRESH) {
            throw new SQLException("The fetch type " + fetchName(type) + " cannot be used with forward only cursors.",
                    "42000", 16911);
        }
        int start;
        switch (type) {
        case FETCH_FIRST:
            start = 1;
            break;
        case FETCH_NEXT:
            start = c.blockEnd + 1;
            break;
        case FETCH_PREV:
            start = c.blockStart <= 1 ? 0 : Math.max(1, c.blockStart - rows);
            rows = Math.min(rows, c.blockStart - start);
            break;
        case FETCH_LAST:
            start = Math.max(1, c.size() - rows + 1);
            break;
        case FETCH_ABSOLUTE:
            start = rowNumber < 0 ? c.size() + rowNumber + 1 : rowNumber;
            break;
        case FETCH_RELATIVE:
            start = c.blockStart + rowNumber;
            break;
        case FETCH_REFRESH:
            start = c.blockStart;
            rows = c.buffer.size();
            break;
        default:
            throw new SQLException("The fetch type " + fetchName(type) + " is not valid.", "42000", 16902);
        }
        c.buffer.clear();
        if (start < 1 || start > c.size() || rows <= 0) {
            // before the first or after the last row: an empty buffer
            c.blockStart = start < 1 || rows <= 0 && type != FETCH_LAST ? 0 : c.size() + 1;
            c.blockEnd = c.blockStart == 0 ? 0 : c.size();
        } else {
            c.blockStart = start;
        }
        out.u8(BatchRunner.TOKEN_COLMETADATA);
        out.u16(0xFFFF); // no new metadata: the columns of the open
        for (int row = c.blockStart; c.blockStart > 0 && row <= c.size() && c.buffer.size() < rows; row++) {
            c.blockEnd = row;
            ResultSet rs = row(c, row);
            int status = rs == null ? ROW_DELETED : c.status.getOrDefault(row, ROW_FETCHED);
            if (rs == c.rows && (c.keyset || c.forwardOnly) && status != ROW_DELETED
                    && c.rows.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
                try {
                    c.rows.refreshRow();
                } catch (SQLException e) {
                    status = ROW_DELETED; // no longer in its table
                }
            }
            if (c.forwardOnly && status == ROW_DELETED) {
                continue;
            }
            c.buffer.add(row);
            out.u8(BatchRunner.TOKEN_ROW);
            int count = c.columns.length - (c.keyset ? 1 : 0);
            for (int k = 0; k < count; k++) {
                if (status == ROW_DELETED) {
                    c.columns[k].writeObject(out, null);
                } else {
                    c.columns[k].writeValue(out, rs, k + 1);
                }
            }
            if (c.keyset) {
                c.columns[count].writeObject(out, status);
            }
            if (rs != null && rs != c.rows) {
                rs.close();
            }
        }
        batch.done(out, TokenBuffer.DONE_COUNT, BatchRunner.CMD_SELECT, c.buffer.size());
    }

    /**
     * sp_cursor @cursor, @optype, @rownum, @table, values...: updates or deletes row rownum of
     * the fetch buffer, or inserts a row; each value is named @column.
     */
    private void change(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        Cursor c = cursor(args);
        int op = number(arg(args, 1), 0);
        int rowNumber = args.size() > 2 ? number(args.get(2), 0) : 0;
        if (c.readOnly) {
            throw new SQLException("The cursor is READ ONLY.", "42000", 16929);
        }
        if (op != OP_INSERT && (rowNumber < 1 || rowNumber > c.buffer.size())) {
            throw new SQLException("The row number " + rowNumber + " is not in the fetch buffer.", "42000", 16931);
        }
        int row = op == OP_INSERT ? 0 : c.buffer.get(rowNumber - 1);
        ResultSetMetaData md = c.rows.getMetaData();
        ResultSet rs = op == OP_INSERT ? c.rows : row(c, row);
        if (rs == null) {
            throw new SQLException("The row of the cursor is no longer in its table.", "42000", 16934);
        }
        switch (op) {
        case OP_UPDATE:
            setValues(rs, md, args);
            rs.updateRow();
            if (c.status.getOrDefault(row, ROW_FETCHED) == ROW_FETCHED) {
                c.status.put(row, ROW_UPDATED);
            }
            break;
        case OP_DELETE:
            rs.deleteRow();
            c.status.put(row, ROW_DELETED);
            break;
        case OP_INSERT:
            c.rows.moveToInsertRow();
            setValues(c.rows, md, args);
            c.rows.insertRow();
            c.rows.moveToCurrentRow();
            Object[] key = c.keyset ? insertedKey(c, md, args) : null;
            if (key != null) {
                c.added.add(key);
                c.status.put(c.size(), ROW_INSERTED);
            }
            break;
        default:
            throw new SQLException("The operation " + op + " of sp_cursor is not supported.", "42000", 16902);
        }
        if (rs != c.rows) {
            rs.close();
        }
        batch.done(out, TokenBuffer.DONE_COUNT, op == OP_INSERT ? BatchRunner.CMD_INSERT
                : op == OP_DELETE ? BatchRunner.CMD_DELETE : BatchRunner.CMD_UPDATE, 1);
    }

    /**
     * Row row of the cursor, positioned: one of the H2 rows of the open, or, for a row inserted
     * through the cursor, an updatable result of that row alone; null once that row is gone.
     */
    private ResultSet row(Cursor c, int row) throws SQLException {
        if (row <= c.rowCount) {
            c.rows.absolute(row);
            return c.rows;
        }
        PreparedStatement ps = batch.h2.prepareStatement(c.addedSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        ps.closeOnCompletion();
        Object[] key = c.added.get(row - c.rowCount - 1);
        for (int k = 0; k < key.length; k++) {
            ps.setObject(k + 1, key[k]);
        }
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs;
        }
        rs.close();
        return null;
    }

    /**
     * The primary key of a row inserted through a cursor, from its values; null when the table
     * has none or a value of it is not given. The first one makes the query of such a row.
     */
    private Object[] insertedKey(Cursor c, ResultSetMetaData md, List<RpcRunner.Param> args) throws SQLException {
        String schema = md.getSchemaName(1);
        String table = md.getTableName(1);
        List<String> keys = new ArrayList<>();
        try (ResultSet pk = batch.h2.getMetaData().getPrimaryKeys(null, schema, table)) {
            while (pk.next()) {
                keys.add(pk.getString("COLUMN_NAME"));
            }
        }
        Object[] values = new Object[keys.size()];
        for (int k = 0; k < values.length; k++) {
            RpcRunner.Param p = named(args, keys.get(k));
            if (p == null) {
                return null;
            }
            values[k] = p.value;
        }
        if (keys.isEmpty()) {
            return null;
        }
        if (c.addedSql == null) {
            StringBuilder b = new StringBuilder("SELECT ");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                b.append(i > 1 ? ", " : "").append(quote(md.getColumnName(i)));
            }
            b.append(" FROM ").append(quote(schema)).append('.').append(quote(table)).append(" WHERE ");
            for (int k = 0; k < keys.size(); k++) {
                b.append(k > 0 ? " AND " : "").append(quote(keys.get(k))).append(" = ?");
            }
            c.addedSql = b.toString();
        }
        return values;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The parameter from index 4 named @column, or null. */
    private static RpcRunner.Param named(List<RpcRunner.Param> args, String column) {
        for (int k = 4; k < args.size(); k++) {
            String name = args.get(k).name;
            if ((name.startsWith("@") ? name.substring(1) : name).equalsIgnoreCase(column)) {
                return args.get(k);
            }
        }
        return null;
    }

    /** Puts the values of the parameters from index 4, each named @column, into the H2 row rs. */
    private static void setValues(ResultSet rs, ResultSetMetaData md, List<RpcRunner.Param> args) throws SQLException {
        for (int k = 4; k < args.size(); k++) {
            RpcRunner.Param p = args.get(k);
            String name = p.name.startsWith("@") ? p.name.substring(1) : p.name;
            int column = 0;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (md.getColumnLabel(i).equalsIgnoreCase(name)) {
                    column = i;
                }
            }
            if (column == 0) {
                throw new SQLException("Invalid column name '" + name + "'.", "42S22", 207);
            }
            if (p.value == null) {
                rs.updateNull(column);
            } else {
                rs.updateObject(column, p.value);
            }
        }
    }

    private Cursor cursor(List<RpcRunner.Param> args) throws SQLException {
        RpcRunner.Param p = arg(args, 0);
        Cursor c = p.value instanceof Number ? cursors.get(((Number) p.value).intValue()) : null;
        if (c == null) {
            throw new SQLException("The cursor identifier value provided (" + p.value + ") is not valid.", "42000", 16900);
        }
        return c;
    }

    private static String fetchName(int type) {
        return "0x" + Integer.toHexString(type).toUpperCase(Locale.ROOT);
    }

    private static int number(RpcRunner.Param p, int otherwise) {
        return p.value instanceof Number ? ((Number) p.value).intValue() : otherwise;
    }

    private static RpcRunner.Param arg(List<RpcRunner.Param> args, int k) throws SQLException {
        if (k >= args.size()) {
            throw new SQLException("Procedure expects parameter number " + (k + 1) + ", which was not supplied.", "42000", 201);
        }
        return args.get(k);
    }

    private static String text(RpcRunner.Param p) {
        return p.value == null ? "" : p.value.toString();
    }
}
