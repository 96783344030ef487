/*
 * Stand-in for a TDS database server, part of the stand-in server used by the tests and named in
 * the README. It is no real server: bulk loads (INSERT BULK, then the rows in packet type 7) are
 * inserted into the H2 tables, and sp_tablecollations answers from H2's INFORMATION_SCHEMA.
 */
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The bulk load of one session: an {@code INSERT BULK table(columns) with (...)} batch names the
 * table, which is checked and remembered; the next bulk load message (COLMETADATA, ROW tokens,
 * DONE) puts its rows into that table in one INSERT, so that a row H2 rejects fails them all, as
 * a server fails the batch. A value longer than its column's maximum length in the column metadata,
 * or than the length the INSERT BULK declares for it, fails them too.
 */
final class BulkLoadHandler {
    /** The collation of the character columns, the one of TokenBuffer.COLLATION. */
    static final String COLLATION_NAME = "SQL_Latin1_General_CP1_CI_AS";

    private final BatchRunner batch;
    /** The table of the INSERT BULK whose rows are awaited, or null. */
    private String table;
    /** The lengths that the INSERT BULK declares for its (var)char and (var)binary columns, by lower-case name. */
    private final Map<String, Integer> declared = new HashMap<>();

    BulkLoadHandler(BatchRunner batch) {
        this.batch = batch;
    }

    /**
     * sp_tablecollations_100, _90 or the plain name, @object: colid, name, tds_collation and
     * collation of each column, the collation null for a column that holds no characters.
     *
     * @return false when proc is none of these
     */
    static boolean tableCollations(BatchRunner batch, String proc, List<RpcRunner.Param> args, TokenBuffer out)
            throws SQLException {
        if (!proc.equals("sp_tablecollations_100") && !proc.equals("sp_tablecollations_90")
                && !proc.equals("sp_tablecollations")) {
            return false;
        }
        String[] parts = RpcRunner.nameParts(args.isEmpty() || args.get(0).value == null ? "" : args.get(0).value.toString());
        String isCharacterColumn = "DATA_TYPE IN ('CHARACTER VARYING', 'CHARACTER', 'CHARACTER LARGE OBJECT', 'VARCHAR_IGNORECASE')";
        try (PreparedStatement ps = batch.h2.prepareStatement("SELECT CAST(ORDINAL_POSITION AS INT) colid, "
                + "CAST(COLUMN_NAME AS VARCHAR(128)) name, CASE WHEN " + isCharacterColumn + " THEN CAST(? AS VARBINARY(5)) END tds_collation, "
                + "CAST(CASE WHEN " + isCharacterColumn + " THEN ? END AS VARCHAR(128)) collation FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(TABLE_SCHEMA) = UPPER(COALESCE(?, CURRENT_SCHEMA)) "
                + "ORDER BY ORDINAL_POSITION")) {
            ps.setBytes(1, TokenBuffer.COLLATION);
            ps.setString(2, COLLATION_NAME);
            ps.setString(3, parts[parts.length - 1]);
            ps.setString(4, parts.length > 1 && !parts[parts.length - 2].isEmpty() ? parts[parts.length - 2] : null);
            try (ResultSet rs = ps.executeQuery()) {
                batch.writeResult(rs, out);
            }
        }
        return true;
    }

    /**
     * Takes a SQL batch that is an INSERT BULK statement: remembers its table when H2 has it and
     * answers DONE, or the error of the missing table.
     *
     * @return false when the batch is no INSERT BULK
     */
    boolean insertBulk(String sql, TokenBuffer out) {
        List<BatchRunner.Tok> toks = BatchRunner.lex(sql);
        if (toks.size() < 3 || !toks.get(0).isWord("INSERT") || !toks.get(1).isWord("BULK")) {
            return false;
        }
        StringBuilder name = new StringBuilder();
        int k = 2;
        for (; k < toks.size() && !toks.get(k).is("("); k++) {
            name.append(toks.get(k).text);
        }
        table = null;
        declared.clear();
        for (; k + 4 < toks.size(); k++) {
            BatchRunner.Tok t = toks.get(k);
            if (t.depth == 1 && (toks.get(k - 1).is("(") || toks.get(k - 1).is(","))
                    && toks.get(k + 1).isWord("char", "varchar", "nchar", "nvarchar", "binary", "varbinary")
                    && toks.get(k + 2).is("(") && toks.get(k + 3).kind == BatchRunner.Tok.NUMBER) {
                String[] column = RpcRunner.nameParts(t.text);
                declared.put(column[0].toLowerCase(Locale.ROOT), Integer.valueOf(toks.get(k + 3).text));
            }
        }
        try (Statement st = batch.h2.createStatement()) {
            st.executeQuery("SELECT * FROM " + name + " WHERE 1 = 0").close();
            table = name.toString();
            batch.done(out, 0, BatchRunner.CMD_INSERT, 0);
        } catch (SQLException e) {
            batch.error(out, e, BatchRunner.CMD_INSERT);
        }
        return true;
    }

    /** A bulk load message (packet type 7): its rows go into the table of the last INSERT BULK. */
    void rows(byte[] p, int tdsVersion, TokenBuffer out) {
        String into = table;
        table = null;
        try {
            if (into == null) {
                throw new SQLException("Bulk load data came without an INSERT BULK statement.", "42000", 4804);
            }
            RpcRunner.In in = new RpcRunner.In(p, 0);
            if (in.u8() != BatchRunner.TOKEN_COLMETADATA) {
                throw new SQLException("The bulk load data does not start with its column metadata.", "42000", 4804);
            }
            int count = in.u16();
            int[] types = new int[count];
            byte[][] typeInfo = new byte[count][];
            StringBuilder columns = new StringBuilder();
            Integer[] limits = new Integer[count];
            for (int c = 0; c < count; c++) {
                in.bytes(tdsVersion >= TdsSession.TDS_7_2 ? 4 : 2); // user type
                in.u16(); // flags
                types[c] = in.u8();
                int from = in.at;
                skipTypeInfo(in, types[c]);
                typeInfo[c] = java.util.Arrays.copyOfRange(p, from, in.at);
                String name = in.utf16(in.u8());
                limits[c] = declared.get(name.toLowerCase(Locale.ROOT));
                columns.append(c > 0 ? ", [" : "[").append(name.replace("]", "]]")).append(']');
            }
            List<RpcRunner.Param> values = new ArrayList<>();
            StringBuilder rows = new StringBuilder();
            while (in.more() && (p[in.at] & 0xFF) == BatchRunner.TOKEN_ROW) {
                in.at++;
                rows.append(rows.length() > 0 ? ", (" : "(");
                for (int c = 0; c < count; c++) {
                    rows.append(c > 0 ? ", ?" : "?");
                    RpcRunner.Param v = value(in, types[c], typeInfo[c], c + 1);
                    Object x = v.value;
                    if (limits[c] != null && x != null
                            && (x instanceof byte[] ? ((byte[]) x).length : x.toString().length()) > limits[c]) {
                        throw invalidLength(c + 1);
                    }
                    values.add(v);
                }
                rows.append(')');
            }
            long inserted = 0;
            if (rows.length() > 0) {
                try (PreparedStatement ps = batch.h2.prepareStatement("INSERT INTO " + into + " (" + columns + ") VALUES " + rows)) {
                    inserted = RpcRunner.bind(ps, values).executeLargeUpdate();
                }
            }
            batch.done(out, TokenBuffer.DONE_COUNT, BatchRunner.CMD_INSERT, inserted);
        } catch (SQLException e) {
            batch.error(out, e, BatchRunner.CMD_INSERT);
        }
    }

    /** Moves past the TYPE_INFO of type t that follows its type byte. */
    private static void skipTypeInfo(RpcRunner.In in, int t) {
        switch (t) {
        case TdsColumn.DECIMALN:
        case TdsColumn.NUMERICN:
            in.bytes(3);
            break;
        case TdsColumn.BIGVARCHAR:
        case TdsColumn.BIGCHAR:
        case TdsColumn.NVARCHAR:
        case TdsColumn.NCHAR:
            in.bytes(7); // maximum length, collation
            break;
        case TdsColumn.BIGVARBINARY:
        case TdsColumn.BIGBINARY:
            in.bytes(2);
            break;
        case 0x22: // IMAGE
        case 0x23: // TEXT
        case 0x63: // NTEXT: maximum length, collation, the table name in parts
            in.bytes(t == 0x22 ? 4 : 9);
            for (int parts = in.u8(); parts > 0; parts--) {
                in.utf16(in.u16());
            }
            break;
        case TdsColumn.DATE:
            break;
        default: // the types with a length or scale byte
            in.bytes(1);
            break;
        }
    }

    /**
     * The value of a column in a ROW token, read as the RPC parameter of the same TYPE_INFO: a
     * text, ntext or image value, which a row sends with a text pointer, is given the length form
     * of a parameter.
     */
    private RpcRunner.Param value(RpcRunner.In in, int t, byte[] typeInfo, int colid) throws SQLException {
        TokenBuffer b = new TokenBuffer();
        if (t == 0x22 || t == 0x23 || t == 0x63) {
            b.bytes(typeInfo, 0, t == 0x22 ? 4 : 9);
            int pointer = in.u8();
            if (pointer == 0) {
                b.u32(-1);
            } else {
                in.bytes(pointer + 8); // text pointer, timestamp
                int n = (int) in.u32();
                b.u32(n);
                b.bytes(in.bytes(n));
            }
        } else {
            b.bytes(typeInfo);
            int from = in.at;
            int max = typeInfo.length >= 2 ? (typeInfo[0] & 0xFF) | (typeInfo[1] & 0xFF) << 8 : 0;
            if (typeInfo.length == 2 || typeInfo.length == 7) {
                if (max == TdsColumn.MAX) {
                    in.plp();
                } else {
                    int n = in.u16();
                    if (n != 0xFFFF && n > max) {
                        throw invalidLength(colid);
                    }
                    in.bytes(n == 0xFFFF ? 0 : n);
                }
            } else {
                in.bytes(in.u8());
            }
            b.bytes(in.p, from, in.at - from);
        }
        RpcRunner.Param param = new RpcRunner.Param("", 0, null, null);
        batch.procs.readValue(new RpcRunner.In(b.toByteArray(), 0), t, param);
        return param;
    }

    private static SQLException invalidLength(int colid) {
        return new SQLException("Received an invalid column length from the bcp client for colid " + colid + ".", "42000", 4815);
    }
}
