/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.SimpleResultSet;

/**
 * Column encryption on the server's side, as the public TDS and column encryption documents
 * describe it: the feature acknowledgement of LOGIN7, the catalog of column master keys, column
 * encryption keys and encrypted columns of one database, the key table and crypto metadata of
 * COLMETADATA, and sp_describe_parameter_encryption. An encrypted column lives in H2 as
 * VARBINARY(8000) holding the cipher text the client sent; the server never sees a key or a plain
 * value.
 */
final class ColumnEncryptionCatalog {
    /** FEATUREEXT / FEATUREEXTACK id of column encryption. */
    static final int FEATURE_COLUMN_ENCRYPTION = 0x04;
    static final int TOKEN_FEATUREEXTACK = 0xAE;
    /** Flag of an encrypted column in COLMETADATA, and status bit of an encrypted RPC parameter. */
    static final int FLAG_ENCRYPTED = 0x0800;
    static final int PARAM_ENCRYPTED = 0x08;
    static final String CELL_ALGORITHM = "AEAD_AES_256_CBC_HMAC_SHA_256";
    /** Cipher algorithm id of AEAD_AES_256_CBC_HMAC_SHA_256 in the crypto metadata. */
    static final int CELL_ALGORITHM_ID = 2;
    static final int DETERMINISTIC = 1;
    static final int RANDOMIZED = 2;
    private static final int DATABASE_ID = 5;

    /** The catalog of each H2 database, by its URL. */
    private static final Map<String, ColumnEncryptionCatalog> CATALOGS = new ConcurrentHashMap<>();

    private static final class MasterKey {
        final String name;
        final String store;
        final String path;

        MasterKey(String name, String store, String path) {
            this.name = name;
            this.store = store;
            this.path = path;
        }
    }

    /** A column encryption key: its encrypted values, one per master key that protects it. */
    private static final class EncryptionKey {
        final String name;
        final int id;
        final List<MasterKey> masterKeys = new ArrayList<>();
        final List<String> algorithms = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        EncryptionKey(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /** The metadata version: changes when the key's values change. */
        byte[] metadataVersion() {
            byte[] b = new byte[8];
            b[0] = (byte) id;
            b[1] = (byte) values.size();
            return b;
        }
    }

    private static final class EncryptedColumn {
        final EncryptionKey key;
        final int encryptionType;
        /** The type of the plain values, as its TYPE_INFO is sent. */
        final TdsColumn baseType;

        EncryptedColumn(EncryptionKey key, int encryptionType, TdsColumn baseType) {
            this.key = key;
            this.encryptionType = encryptionType;
            this.baseType = baseType;
        }
    }

    private final Map<String, MasterKey> masterKeys = new ConcurrentHashMap<>();
    private final Map<String, EncryptionKey> encryptionKeys = new ConcurrentHashMap<>();
    /** By "schema.table.column" in lower case. */
    private final Map<String, EncryptedColumn> columns = new ConcurrentHashMap<>();
    private int nextKeyId = 1;

    static ColumnEncryptionCatalog of(Connection h2) throws SQLException {
        return CATALOGS.computeIfAbsent(h2.getMetaData().getURL(), k -> new ColumnEncryptionCatalog());
    }

    // ---- LOGIN7 ----

    /** Whether the FeatureExt block of a LOGIN7 record asks for column encryption. */
    static boolean requested(byte[] p) {
        int cbExtension = le16(p, 58);
        if (cbExtension < 4) {
            return false;
        }
        int at = (int) le32(p, le16(p, 56));
        while (at >= 0 && at < p.length && (p[at] & 0xFF) != 0xFF) {
            int id = p[at] & 0xFF;
            int length = (int) le32(p, at + 1);
            if (id == FEATURE_COLUMN_ENCRYPTION && length >= 1 && at + 5 < p.length) {
                return (p[at + 5] & 0xFF) >= 1;
            }
            at += 5 + length;
        }
        return false;
    }

    /** FEATUREEXTACK for column encryption, version 1. */
    static void acknowledge(TokenBuffer out) {
        out.u8(TOKEN_FEATUREEXTACK);
        out.u8(FEATURE_COLUMN_ENCRYPTION);
        out.u32(1);
        out.u8(1);
        out.u8(0xFF);
    }

    private static int le16(byte[] p, int at) {
        return at >= 0 && at + 1 < p.length ? (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 : 0;
    }

    private static long le32(byte[] p, int at) {
        return le16(p, at) | (long) le16(p, at + 2) << 16;
    }

    // ---- DDL ----

    /**
     * CREATE COLUMN MASTER KEY and CREATE COLUMN ENCRYPTION KEY are done here (null is returned);
     * a CREATE TABLE with encrypted columns has them kept here and comes back with each such
     * column as VARBINARY(8000); a DROP TABLE forgets the table's columns. Other statements come
     * back as they are.
     */
    String define(String sql, Connection h2) throws SQLException {
        List<BatchRunner.Tok> t = BatchRunner.lex(sql);
        if (t.size() > 4 && t.get(0).isWord("CREATE") && t.get(1).isWord("COLUMN")) {
            if (t.get(2).isWord("MASTER") && t.get(3).isWord("KEY")) {
                Map<String, String> o = options(t, 5);
                String name = unquote(t.get(4).text);
                if (masterKeys.putIfAbsent(key(name), new MasterKey(name, o.get("KEY_STORE_PROVIDER_NAME"), o.get("KEY_PATH"))) != null) {
                    throw new SQLException("There is already an object named '" + name + "' in the database.", "42S01", 2714);
                }
                return null;
            }
            if (t.get(2).isWord("ENCRYPTION") && t.get(3).isWord("KEY")) {
                createEncryptionKey(unquote(t.get(4).text), t);
                return null;
            }
        }
        if (t.size() > 3 && t.get(0).isWord("CREATE") && t.get(1).isWord("TABLE")) {
            return createTable(sql, t, h2);
        }
        if (t.size() > 2 && t.get(0).isWord("DROP") && t.get(1).isWord("TABLE")) {
            int nameAt = t.get(2).isWord("IF") ? 4 : 2; // DROP TABLE IF EXISTS t
            String prefix = "dbo." + key(unquote(t.get(lastNamePart(t, Math.min(nameAt, t.size() - 1))).text)) + ".";
            columns.keySet().removeIf(k -> k.startsWith(prefix));
        }
        return sql;
    }

    private synchronized void createEncryptionKey(String name, List<BatchRunner.Tok> t) throws SQLException {
        EncryptionKey cek = new EncryptionKey(name, nextKeyId);
        // WITH VALUES (COLUMN_MASTER_KEY = ..., ALGORITHM = ..., ENCRYPTED_VALUE = 0x...)[, (...)]
        for (int i = 5; i < t.size(); i++) {
            if (!t.get(i).is("(") || t.get(i).depth != 0) {
                continue;
            }
            Map<String, String> o = options(t, i);
            MasterKey cmk = masterKeys.get(key(String.valueOf(o.get("COLUMN_MASTER_KEY"))));
            if (cmk == null) {
                throw new SQLException("Cannot find the column master key '" + o.get("COLUMN_MASTER_KEY")
                        + "', because it does not exist or you do not have permissions.", "42000", 33101);
            }
            String value = String.valueOf(o.get("ENCRYPTED_VALUE"));
            if (!value.matches("(?i)0x([0-9a-f]{2})+")) {
                throw new SQLException("The encrypted value of column encryption key '" + name + "' is not a binary literal.",
                        "42000", 33104);
            }
            cek.masterKeys.add(cmk);
            cek.algorithms.add(o.getOrDefault("ALGORITHM", "RSA_OAEP"));
            cek.values.add(hex(value.substring(2)));
        }
        if (cek.values.isEmpty()) {
            throw new SQLException("Incorrect syntax near 'KEY'.", "42000", 102);
        }
        if (encryptionKeys.putIfAbsent(key(name), cek) != null) {
            throw new SQLException("There is already an object named '" + name + "' in the database.", "42S01", 2714);
        }
        nextKeyId++;
    }

    /**
     * The column definitions of CREATE TABLE, at depth 1: name, type, then ENCRYPTED WITH
     * (COLUMN_ENCRYPTION_KEY = k, ENCRYPTION_TYPE = DETERMINISTIC|RANDOMIZED, ALGORITHM = '...').
     */
    private String createTable(String sql, List<BatchRunner.Tok> t, Connection h2) throws SQLException {
        int open = 2;
        while (open < t.size() && !t.get(open).is("(")) {
            open++;
        }
        String table = key(unquote(t.get(open - 1).text));
        StringBuilder out = new StringBuilder();
        int copied = 0;
        Map<String, EncryptedColumn> found = new LinkedHashMap<>();
        int start = open + 1;
        for (int i = start; i < t.size(); i++) {
            BatchRunner.Tok x = t.get(i);
            boolean end = x.depth == 0 && x.is(")") || x.depth == 1 && x.is(",");
            if (!end) {
                continue;
            }
            int enc = start;
            while (enc < i && !(t.get(enc).isWord("ENCRYPTED") && t.get(enc + 1).isWord("WITH"))) {
                enc++;
            }
            if (enc < i && start + 1 < enc) {
                int typeEnd = start + 1;
                while (typeEnd < enc && !t.get(typeEnd).isWord("COLLATE", "NULL", "NOT", "PRIMARY", "UNIQUE", "DEFAULT")) {
                    typeEnd++;
                }
                String type = sql.substring(t.get(start + 1).start, t.get(typeEnd - 1).end);
                Map<String, String> o = options(t, enc + 2);
                EncryptionKey cek = encryptionKeys.get(key(String.valueOf(o.get("COLUMN_ENCRYPTION_KEY"))));
                if (cek == null) {
                    throw new SQLException("Cannot find the column encryption key '" + o.get("COLUMN_ENCRYPTION_KEY")
                            + "', because it does not exist or you do not have permissions.", "42000", 33105);
                }
                String encType = String.valueOf(o.get("ENCRYPTION_TYPE")).toUpperCase(Locale.ROOT);
                if (!encType.equals("DETERMINISTIC") && !encType.equals("RANDOMIZED")
                        || !CELL_ALGORITHM.equalsIgnoreCase(String.valueOf(o.get("ALGORITHM")))) {
                    throw new SQLException("The encryption type or algorithm of column '" + unquote(t.get(start).text)
                            + "' is not valid.", "42000", 33103);
                }
                found.put("dbo." + table + "." + key(unquote(t.get(start).text)), new EncryptedColumn(cek,
                        encType.equals("DETERMINISTIC") ? DETERMINISTIC : RANDOMIZED, baseType(type, h2)));
                int clauseEnd = enc + 2;
                while (clauseEnd < i && !(t.get(clauseEnd).is(")") && t.get(clauseEnd).depth == 1)) {
                    clauseEnd++;
                }
                out.append(sql, copied, t.get(start + 1).start).append("VARBINARY(8000)");
                copied = t.get(clauseEnd).end;
            }
            start = i + 1;
            if (x.depth == 0) {
                break;
            }
        }
        columns.putAll(found);
        return out.append(sql.substring(copied)).toString();
    }

    /** The TDS type of a declared type, as H2 reports it for a value of that type. */
    private static TdsColumn baseType(String type, Connection h2) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("SELECT CAST(NULL AS " + type.replaceAll("(?i)^datetime2$", "DATETIME2(7)") + ")")) {
            TdsColumn c = TdsColumn.of(ps.getMetaData(), 1, true);
            return new TdsColumn("", c.type, c.length, c.precision, c.scale, 0x01);
        }
    }

    /** KEY = value pairs of the parenthesized list that starts at or after i. */
    private static Map<String, String> options(List<BatchRunner.Tok> t, int i) {
        while (i < t.size() && !t.get(i).is("(")) {
            i++;
        }
        Map<String, String> o = new LinkedHashMap<>();
        int depth = i < t.size() ? t.get(i).depth : 0;
        for (int k = i + 1; k + 2 < t.size() && !(t.get(k).is(")") && t.get(k).depth == depth); k++) {
            if (t.get(k).kind == BatchRunner.Tok.WORD && t.get(k + 1).is("=")) {
                o.put(t.get(k).word(), unquote(t.get(k + 2).text));
            }
        }
        return o;
    }

    /** The index of the last part of the dotted name that starts at i. */
    private static int lastNamePart(List<BatchRunner.Tok> t, int i) {
        while (i + 2 < t.size() && t.get(i + 1).is(".")) {
            i += 2;
        }
        return i;
    }

    private static String unquote(String s) {
        if (s.startsWith("N'") || s.startsWith("n'")) {
            s = s.substring(1);
        }
        if (s.length() >= 2 && (s.startsWith("'") || s.startsWith("[") || s.startsWith("\""))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
        }
        return b;
    }

    private EncryptedColumn column(String schema, String table, String column) {
        if (table == null || table.isEmpty() || column == null) {
            return null;
        }
        return columns.get(key((schema == null || schema.isEmpty() ? "dbo" : schema) + "." + table + "." + column));
    }

    // ---- COLMETADATA ----

    /**
     * The columns of a COLMETADATA token after its count, for a client that has column
     * encryption on: the key table of the encrypted columns (its count is 0 when there are
     * none), then each column, an encrypted one with its crypto metadata.
     */
    TdsColumn[] writeMetadata(ResultSetMetaData md, boolean dateTimeTypes, TokenBuffer out) throws SQLException {
        TdsColumn[] cols = new TdsColumn[md.getColumnCount()];
        EncryptedColumn[] encrypted = new EncryptedColumn[cols.length];
        List<EncryptionKey> keys = new ArrayList<>();
        for (int c = 0; c < cols.length; c++) {
            cols[c] = TdsColumn.of(md, c + 1, dateTimeTypes);
            encrypted[c] = cols[c].type == TdsColumn.BIGVARBINARY
                    ? column(md.getSchemaName(c + 1), md.getTableName(c + 1), md.getColumnName(c + 1)) : null;
            if (encrypted[c] != null && !keys.contains(encrypted[c].key)) {
                keys.add(encrypted[c].key);
            }
        }
        out.u16(keys.size());
        for (EncryptionKey k : keys) {
            out.u32(DATABASE_ID);
            out.u32(k.id);
            out.u32(1); // key version
            out.bytes(k.metadataVersion());
            out.u8(k.values.size());
            for (int v = 0; v < k.values.size(); v++) {
                out.u16(k.values.get(v).length);
                out.bytes(k.values.get(v));
                out.bVarchar(k.masterKeys.get(v).store);
                out.usVarchar(k.masterKeys.get(v).path);
                out.bVarchar(k.algorithms.get(v));
            }
        }
        for (int c = 0; c < cols.length; c++) {
            if (encrypted[c] == null) {
                cols[c].writeMetadata(out);
                continue;
            }
            out.u32(0); // user type
            out.u16(cols[c].flags | FLAG_ENCRYPTED);
            cols[c].writeTypeInfo(out);
            out.u16(keys.indexOf(encrypted[c].key));
            out.u32(0); // user type of the base type
            encrypted[c].baseType.writeTypeInfo(out);
            out.u8(CELL_ALGORITHM_ID);
            out.u8(encrypted[c].encryptionType);
            out.u8(1); // normalization rule version
            out.bVarchar(cols[c].name);
        }
        return cols;
    }

    // ---- RPC parameters ----

    /**
     * Skips the cipher info that follows the value of an encrypted RPC parameter: the TYPE_INFO
     * of the plain value, the algorithm (its name when custom), the encryption type, the key's
     * database id, id, version and metadata version, and the normalization rule version.
     */
    static int skipCipherInfo(byte[] p, int at) {
        int type = p[at++] & 0xFF;
        switch (type) {
        case TdsColumn.INTN:
        case TdsColumn.BITN:
        case TdsColumn.FLTN:
        case TdsColumn.MONEYN:
        case TdsColumn.DATETIMN:
        case TdsColumn.GUID:
        case TdsColumn.TIME:
        case TdsColumn.DATETIME2:
        case TdsColumn.DATETIMEOFFSET:
            at += 1;
            break;
        case TdsColumn.DECIMALN:
        case TdsColumn.NUMERICN:
            at += 3;
            break;
        case TdsColumn.BIGVARBINARY:
        case TdsColumn.BIGBINARY:
            at += 2;
            break;
        case TdsColumn.BIGVARCHAR:
        case TdsColumn.BIGCHAR:
        case TdsColumn.NVARCHAR:
        case TdsColumn.NCHAR:
            at += 7;
            break;
        default:
            break; // fixed-length types and DATE have no more
        }
        int algorithm = p[at++] & 0xFF;
        if (algorithm == 0) {
            at += 1 + 2 * (p[at] & 0xFF);
        }
        return at + 1 + 4 + 4 + 4 + 8 + 1;
    }

    // ---- sp_describe_parameter_encryption ----

    /**
     * sp_describe_parameter_encryption @tsql, @params: which parameters of the statement stand
     * for encrypted columns. The parameters are matched to the columns of the statement's table
     * by an INSERT's column and VALUES lists and by "column = @parameter". The first result set
     * holds the keys, the second one row per declared parameter.
     */
    void describe(BatchRunner batch, List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String tsql = args.isEmpty() || args.get(0).value == null ? "" : args.get(0).value.toString();
        String params = args.size() < 2 || args.get(1).value == null ? "" : args.get(1).value.toString();
        List<BatchRunner.Tok> t = BatchRunner.lex(tsql);
        String table = null;
        Map<String, String> columnOf = new LinkedHashMap<>();
        for (int i = 0; i + 1 < t.size(); i++) {
            if (table == null && t.get(i).isWord("INTO", "FROM", "UPDATE") && t.get(i + 1).kind != BatchRunner.Tok.SYMBOL) {
                int last = lastNamePart(t, i + 1);
                table = unquote(t.get(last).text);
                if (t.get(i).isWord("INTO") && last + 1 < t.size() && t.get(last + 1).is("(")) {
                    insertColumns(t, last + 1, columnOf);
                }
            }
            if (t.get(i).is("=") && i > 0) {
                BatchRunner.Tok a = t.get(i - 1);
                BatchRunner.Tok b = t.get(i + 1);
                if (b.kind == BatchRunner.Tok.VARIABLE && a.kind != BatchRunner.Tok.VARIABLE) {
                    columnOf.put(key(b.text), unquote(a.text));
                } else if (a.kind == BatchRunner.Tok.VARIABLE && b.kind != BatchRunner.Tok.VARIABLE) {
                    columnOf.put(key(a.text), unquote(t.get(lastNamePart(t, i + 1)).text));
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (BatchRunner.Tok x : BatchRunner.lex(params)) {
            if (x.kind == BatchRunner.Tok.VARIABLE && x.depth == 0) {
                names.add(x.text);
            }
        }
        List<EncryptionKey> keys = new ArrayList<>();
        EncryptedColumn[] encrypted = new EncryptedColumn[names.size()];
        for (int k = 0; k < names.size(); k++) {
            encrypted[k] = column("dbo", table, columnOf.get(key(names.get(k))));
            if (encrypted[k] != null && !keys.contains(encrypted[k].key)) {
                keys.add(encrypted[k].key);
            }
        }
        SimpleResultSet keyRows = new SimpleResultSet();
        keyRows.addColumn("column_encryption_key_ordinal", Types.INTEGER, 10, 0);
        keyRows.addColumn("database_id", Types.INTEGER, 10, 0);
        keyRows.addColumn("column_encryption_key_id", Types.INTEGER, 10, 0);
        keyRows.addColumn("column_encryption_key_version", Types.INTEGER, 10, 0);
        keyRows.addColumn("column_encryption_key_metadata_version", Types.VARBINARY, 8, 0);
        keyRows.addColumn("column_encryption_key_encrypted_value", Types.VARBINARY, 4000, 0);
        keyRows.addColumn("column_master_key_store_provider_name", Types.VARCHAR, 128, 0);
        keyRows.addColumn("column_master_key_path", Types.VARCHAR, 4000, 0);
        keyRows.addColumn("column_encryption_key_encryption_algorithm_name", Types.VARCHAR, 128, 0);
        for (int k = 0; k < keys.size(); k++) {
            EncryptionKey cek = keys.get(k);
            for (int v = 0; v < cek.values.size(); v++) {
                keyRows.addRow(k + 1, DATABASE_ID, cek.id, 1, cek.metadataVersion(), cek.values.get(v),
                        cek.masterKeys.get(v).store, cek.masterKeys.get(v).path, cek.algorithms.get(v));
            }
        }
        SimpleResultSet paramRows = new SimpleResultSet();
        paramRows.addColumn("parameter_ordinal", Types.INTEGER, 10, 0);
        paramRows.addColumn("parameter_name", Types.VARCHAR, 128, 0);
        paramRows.addColumn("column_encryption_algorithm", Types.TINYINT, 3, 0);
        paramRows.addColumn("column_encryption_type", Types.TINYINT, 3, 0);
        paramRows.addColumn("column_encryption_key_ordinal", Types.INTEGER, 10, 0);
        paramRows.addColumn("column_encryption_normalization_rule_version", Types.TINYINT, 3, 0);
        for (int k = 0; k < names.size(); k++) {
            EncryptedColumn c = encrypted[k];
            paramRows.addRow(k + 1, names.get(k), c == null ? 0 : CELL_ALGORITHM_ID, c == null ? 0 : c.encryptionType,
                    c == null ? 0 : keys.indexOf(c.key) + 1, 1);
        }
        batch.writeResult(keyRows, out);
        batch.writeResult(paramRows, out);
    }

    /** INSERT INTO t (a, b) VALUES (@x, @y): @x is a, @y is b. */
    private static void insertColumns(List<BatchRunner.Tok> t, int open, Map<String, String> columnOf) {
        List<String> cols = new ArrayList<>();
        int i = open + 1;
        for (; i < t.size() && !(t.get(i).is(")") && t.get(i).depth == t.get(open).depth); i++) {
            if (!t.get(i).is(",")) {
                cols.add(unquote(t.get(i).text));
            }
        }
        while (i < t.size() && !t.get(i).isWord("VALUES")) {
            i++;
        }
        if (i + 1 >= t.size() || !t.get(i + 1).is("(")) {
            return;
        }
        int depth = t.get(i + 1).depth;
        int position = 0;
        for (int k = i + 2; k < t.size() && !(t.get(k).is(")") && t.get(k).depth == depth); k++) {
            if (t.get(k).is(",") && t.get(k).depth == depth + 1) {
                position++;
            } else if (t.get(k).kind == BatchRunner.Tok.VARIABLE && position < cols.size()) {
                columnOf.put(key(t.get(k).text), cols.get(position));
            }
        }
    }
}
