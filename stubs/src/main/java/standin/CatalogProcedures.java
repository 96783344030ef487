/*
 * Stand-in for a TDS database server, part of the stand-in server used by the tests and named in
 * the README. It is no real server: these catalog procedures answer from H2's INFORMATION_SCHEMA.
 */
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The catalog procedures that DatabaseMetaData calls: sp_tables, sp_columns, sp_pkeys,
 * sp_fkeys, sp_statistics, sp_databases, sp_stored_procedures, sp_datatype_info,
 * sp_special_columns, sp_table_privileges and sp_column_privileges, answered from H2's
 * INFORMATION_SCHEMA with the columns (ODBC 3 form) and names of a server's procedures. Names
 * match without regard to case; patterns take % and _ with \ as the escape.
 */
final class CatalogProcedures {
    /**
     * H2 data type, the server's type name, its ODBC type, its precision and its length in bytes
     * (null: from H2).
     */
    static final String[][] TYPES = {
            {"INTEGER", "int", "4", "10", "4"}, {"BIGINT", "bigint", "-5", "19", "8"}, {"SMALLINT", "smallint", "5", "5", "2"},
            {"TINYINT", "tinyint", "-6", "3", "1"}, {"BOOLEAN", "bit", "-7", "1", "1"}, {"REAL", "real", "7", "24", "4"},
            {"DOUBLE PRECISION", "float", "6", "53", "8"}, {"DECFLOAT", "float", "6", "53", "8"},
            {"NUMERIC", "decimal", "3", null, null}, {"DECIMAL", "decimal", "3", null, null},
            {"CHARACTER VARYING", "nvarchar", "-9", null, null}, {"VARCHAR_IGNORECASE", "nvarchar", "-9", null, null},
            {"CHARACTER", "nchar", "-8", null, null}, {"CHARACTER LARGE OBJECT", "nvarchar", "-9", null, null},
            {"BINARY VARYING", "varbinary", "-3", null, null}, {"BINARY", "binary", "-2", null, null},
            {"BINARY LARGE OBJECT", "varbinary", "-3", null, null}, {"DATE", "date", "91", "10", "6"},
            {"TIME", "time", "92", "16", "10"}, {"TIMESTAMP", "datetime2", "93", "27", "16"},
            {"TIMESTAMP WITH TIME ZONE", "datetimeoffset", "-155", "34", "20"},
            {"UUID", "uniqueidentifier", "-11", "36", "16"}};

    /**
     * sp_datatype_info's rows: name, ODBC type, precision, literal prefix and suffix, create
     * parameters, case sensitive, unsigned, money, minimum and maximum scale, radix.
     */
    private static final String[][] TYPE_INFO = {
            {"bit", "-7", "1", null, null, null, "0", "0", "0", "0", "0", null},
            {"tinyint", "-6", "3", null, null, null, "0", "1", "0", "0", "0", "10"},
            {"bigint", "-5", "19", null, null, null, "0", "0", "0", "0", "0", "10"},
            {"varbinary", "-3", "8000", "0x", null, "max length", "0", null, "0", null, null, null},
            {"binary", "-2", "8000", "0x", null, "length", "0", null, "0", null, null, null},
            {"char", "1", "8000", "'", "'", "length", "0", null, "0", null, null, null},
            {"decimal", "3", "38", null, null, "precision,scale", "0", "0", "0", "0", "38", "10"},
            {"int", "4", "10", null, null, null, "0", "0", "0", "0", "0", "10"},
            {"smallint", "5", "5", null, null, null, "0", "0", "0", "0", "0", "10"},
            {"float", "6", "53", null, null, null, "0", "0", "0", null, null, "2"},
            {"real", "7", "24", null, null, null, "0", "0", "0", null, null, "2"},
            {"varchar", "12", "8000", "'", "'", "max length", "0", null, "0", null, null, null},
            {"nvarchar", "-9", "4000", "N'", "'", "max length", "0", null, "0", null, null, null},
            {"nchar", "-8", "4000", "N'", "'", "length", "0", null, "0", null, null, null},
            {"uniqueidentifier", "-11", "36", "'", "'", null, "0", null, "0", null, null, null},
            {"date", "91", "10", "'", "'", null, "0", null, "0", null, null, null},
            {"time", "92", "16", "'", "'", "scale", "0", null, "0", "0", "7", null},
            {"datetime2", "93", "27", "'", "'", "scale", "0", null, "0", "0", "7", null},
            {"datetimeoffset", "-155", "34", "'", "'", "scale", "0", null, "0", "0", "7", null}};

    private final BatchRunner batch;

    private CatalogProcedures(BatchRunner batch) {
        this.batch = batch;
    }

    /**
     * Runs the catalog procedure proc (lower case) if it is one of these.
     *
     * @return false when proc is not a catalog procedure answered here
     */
    static boolean run(BatchRunner batch, String proc, List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        CatalogProcedures c = new CatalogProcedures(batch);
        switch (proc) {
        case "sp_tables":
            c.tables(args, out);
            return true;
        case "sp_columns":
            c.columns(args, out);
            return true;
        case "sp_pkeys":
            c.primaryKeys(args, out);
            return true;
        case "sp_databases":
            // DATABASE_SIZE is always NULL in this stub, unlike a server's sp_databases, which
            // reports each database's size in kilobytes there.
            c.select("SELECT CAST(NAME AS VARCHAR(128)) DATABASE_NAME, CAST(NULL AS INT) DATABASE_SIZE, "
                    + "CAST(NULL AS VARCHAR(254)) REMARKS FROM UNNEST(CAST(? AS VARCHAR ARRAY)) t(NAME) ORDER BY 1", out,
                    (Object) batch.session.server.databaseNames());
            return true;
        case "sp_special_columns":
            c.specialColumns(args, out);
            return true;
        case "sp_table_privileges":
            c.privileges(false, args, out);
            return true;
        case "sp_column_privileges":
            c.privileges(true, args, out);
            return true;
        case "sp_stored_procedures":
            c.procedures(args, out);
            return true;
        case "sp_datatype_info":
            c.typeInfo(args, out);
            return true;
        case "sp_statistics":
            c.statistics(args, out);
            return true;
        case "sp_fkeys":
            c.foreignKeys(args, out);
            return true;
        default:
            return false;
        }
    }

    /** The argument of this name, or the one at position k; null when not sent or null. */
    private static String arg(List<RpcRunner.Param> args, int k, String name) {
        for (RpcRunner.Param p : args) {
            if (p.name.equalsIgnoreCase(name)) {
                return p.value == null ? null : p.value.toString();
            }
        }
        if (k < args.size() && (args.get(k).name.isEmpty() || args.get(k).name.startsWith("@P"))) {
            Object v = args.get(k).value;
            return v == null ? null : v.toString();
        }
        return null;
    }

    /** A qualifier other than the current database names no rows here. */
    private boolean otherDatabase(String qualifier) {
        return qualifier != null && !qualifier.isEmpty() && !qualifier.equalsIgnoreCase(batch.database);
    }

    /** Runs a query whose parameters are the given values, and sends its rows. */
    private void select(String sql, TokenBuffer out, Object... values) throws SQLException {
        try (PreparedStatement ps = batch.h2.prepareStatement(sql)) {
            for (int k = 0; k < values.length; k++) {
                ps.setObject(k + 1, values[k]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                batch.writeResult(rs, out);
            }
        }
    }

    /** A CASE expression over the H2 type in column t, giving the entry at index of TYPES. */
    private static String typeCase(String t, int index, String otherwise) {
        StringBuilder b = new StringBuilder("CASE ").append(t);
        for (String[] m : TYPES) {
            String v = m[index] == null ? otherwise : index == 1 ? "'" + m[1] + "'" : m[index];
            b.append(" WHEN '").append(m[0]).append("' THEN ").append(v);
        }
        return b.append(" ELSE ").append(index == 1 ? "'sql_variant'" : index == 2 ? "-150" : "NULL").append(" END").toString();
    }

    private static final String LIKE = " LIKE UPPER(?) ESCAPE '\\'";

    /** A column's precision: (max) lengths have precision 0, as the driver reads them. */
    private static final String PRECISION = "COALESCE(" + typeCase("DATA_TYPE", 3, "NULL")
            + ", CASE WHEN CHARACTER_MAXIMUM_LENGTH > 8000 THEN 0 ELSE CHARACTER_MAXIMUM_LENGTH END, NUMERIC_PRECISION)";

    /** A character column's length in bytes, two a character for the n types. */
    private static final String OCTETS = "CASE WHEN CHARACTER_MAXIMUM_LENGTH IS NULL THEN NULL WHEN CHARACTER_MAXIMUM_LENGTH > 4000 THEN 0 "
            + "WHEN DATA_TYPE LIKE 'CHAR%' OR DATA_TYPE = 'VARCHAR_IGNORECASE' THEN CHARACTER_MAXIMUM_LENGTH * 2 "
            + "ELSE CHARACTER_MAXIMUM_LENGTH END";

    /** A column's length in bytes. */
    private static final String LENGTH = "COALESCE(" + OCTETS + ", " + typeCase("DATA_TYPE", 4, "NULL") + ", NUMERIC_PRECISION + 2)";

    /** sp_tables @table_name, @table_owner, @table_qualifier, @table_type ('TABLE','VIEW'). */
    private void tables(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@table_qualifier");
        String types = arg(args, 3, "@table_type");
        List<String> wanted = new ArrayList<>();
        if (types != null) {
            for (String t : types.split(",")) {
                t = t.trim();
                if (t.startsWith("'") && t.endsWith("'") && t.length() > 1) {
                    t = t.substring(1, t.length() - 1);
                }
                wanted.add(t.toUpperCase(Locale.ROOT));
            }
        }
        String type = "CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' "
                + "WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END";
        StringBuilder where = new StringBuilder(" WHERE UPPER(TABLE_NAME)").append(LIKE)
                .append(" AND UPPER(TABLE_SCHEMA)").append(LIKE);
        List<Object> values = new ArrayList<>();
        values.add(batch.database);
        values.add(name == null ? "%" : name);
        values.add(owner == null ? "%" : owner);
        if (!wanted.isEmpty()) {
            where.append(" AND ").append(type).append(" IN (");
            for (int k = 0; k < wanted.size(); k++) {
                where.append(k > 0 ? ", ?" : "?");
                values.add(wanted.get(k));
            }
            where.append(')');
        }
        if (otherDatabase(qualifier)) {
            where.append(" AND 1 = 0");
        }
        select("SELECT CAST(? AS VARCHAR(128)) TABLE_QUALIFIER, CAST(TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER, "
                + "CAST(TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(" + type + " AS VARCHAR(32)) TABLE_TYPE, "
                + "CAST(NULL AS VARCHAR(254)) REMARKS FROM INFORMATION_SCHEMA.TABLES" + where
                + " ORDER BY 4, 2, 3", out, values.toArray());
    }

    /** sp_columns @table_name, @table_owner, @table_qualifier, @column_name, @ODBCVer: 19 columns. */
    private void columns(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@table_qualifier");
        String column = arg(args, 3, "@column_name");
        String odbc = typeCase("DATA_TYPE", 2, "NULL");
        // SS_DATA_TYPE is always NULL in this stub, while a server's sp_columns fills it with the
        // server's own type code for each column.
        select("SELECT CAST(? AS VARCHAR(128)) TABLE_QUALIFIER, CAST(TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER, "
                + "CAST(TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, "
                + "CAST(" + odbc + " AS SMALLINT) DATA_TYPE, CAST(" + typeCase("DATA_TYPE", 1, "NULL")
                + " || CASE WHEN IS_IDENTITY = 'YES' THEN ' identity' ELSE '' END AS VARCHAR(128)) TYPE_NAME, "
                + "CAST(" + PRECISION + " AS INT) \"PRECISION\", CAST(" + LENGTH + " AS INT) LENGTH, "
                + "CAST(COALESCE(NUMERIC_SCALE, DATETIME_PRECISION) AS SMALLINT) SCALE, "
                + "CAST(CASE WHEN NUMERIC_PRECISION IS NULL THEN NULL ELSE 10 END AS SMALLINT) RADIX, "
                + "CAST(CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS SMALLINT) NULLABLE, "
                + "CAST(NULL AS VARCHAR(254)) REMARKS, CAST(COLUMN_DEFAULT AS VARCHAR(4000)) COLUMN_DEF, "
                + "CAST(" + odbc + " AS SMALLINT) SQL_DATA_TYPE, CAST(NULL AS SMALLINT) SQL_DATETIME_SUB, "
                + "CAST(" + OCTETS + " AS INT) CHAR_OCTET_LENGTH, CAST(ORDINAL_POSITION AS INT) ORDINAL_POSITION, "
                + "CAST(IS_NULLABLE AS VARCHAR(254)) IS_NULLABLE, CAST(NULL AS TINYINT) SS_DATA_TYPE "
                + "FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)" + LIKE + " AND UPPER(TABLE_SCHEMA)" + LIKE
                + " AND UPPER(COLUMN_NAME)" + LIKE + (otherDatabase(qualifier) ? " AND 1 = 0" : "")
                + " ORDER BY 2, 3, 17", out, batch.database, name == null ? "%" : name, owner == null ? "%" : owner,
                column == null ? "%" : column);
    }

    /** sp_pkeys @table_name, @table_owner, @table_qualifier. */
    private void primaryKeys(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@table_qualifier");
        select("SELECT CAST(? AS VARCHAR(128)) TABLE_QUALIFIER, CAST(k.TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER, "
                + "CAST(k.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(k.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, "
                + "CAST(k.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, CAST(c.CONSTRAINT_NAME AS VARCHAR(128)) PK_NAME "
                + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k "
                + "ON k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME "
                + "WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(k.TABLE_NAME) = UPPER(?) "
                + "AND UPPER(k.TABLE_SCHEMA) = UPPER(COALESCE(?, CURRENT_SCHEMA))"
                + (otherDatabase(qualifier) ? " AND 1 = 0" : "") + " ORDER BY 2, 3, 5", out, batch.database, name, owner);
    }

    /** sp_stored_procedures @sp_name, @sp_owner, @sp_qualifier: H2's routines, as name;1. */
    private void procedures(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@sp_name");
        String owner = arg(args, 1, "@sp_owner");
        String qualifier = arg(args, 2, "@sp_qualifier");
        // PROCEDURE_TYPE here is 1 for a routine with no return type and 2 for the rest, while a
        // server's sp_stored_procedures always reports 2; the -1 parameter and result set counts
        // match what a server sends.
        select("SELECT DISTINCT CAST(? AS VARCHAR(128)) PROCEDURE_QUALIFIER, CAST(ROUTINE_SCHEMA AS VARCHAR(128)) "
                + "PROCEDURE_OWNER, CAST(ROUTINE_NAME || ';1' AS VARCHAR(134)) PROCEDURE_NAME, -1 NUM_INPUT_PARAMS, "
                + "-1 NUM_OUTPUT_PARAMS, -1 NUM_RESULT_SETS, CAST(NULL AS VARCHAR(254)) REMARKS, "
                + "CAST(CASE WHEN DATA_TYPE IS NULL THEN 1 ELSE 2 END AS SMALLINT) PROCEDURE_TYPE "
                + "FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME)" + LIKE + " AND UPPER(ROUTINE_SCHEMA)" + LIKE
                + (otherDatabase(qualifier) ? " AND 1 = 0" : "") + " ORDER BY 2, 3", out, batch.database,
                name == null ? "%" : name, owner == null ? "%" : owner);
    }

    /** sp_datatype_info @data_type (0 or null: all), @ODBCVer: the types the stand-in knows. */
    private void typeInfo(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        // The rows come only from TYPE_INFO, so a server's datetime, money, text, ntext, image,
        // xml and identity rows are absent, and AUTO_INCREMENT is always 0 where a server reports
        // 1 for its identity types.
        String type = arg(args, 0, "@data_type");
        StringBuilder rows = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (String[] t : TYPE_INFO) {
            rows.append(rows.length() == 0 ? "" : " UNION ALL ").append("SELECT CAST(? AS VARCHAR(128)) TYPE_NAME, "
                    + "CAST(? AS SMALLINT) DATA_TYPE, CAST(? AS INT) \"PRECISION\", CAST(? AS VARCHAR(32)) LITERAL_PREFIX, "
                    + "CAST(? AS VARCHAR(32)) LITERAL_SUFFIX, CAST(? AS VARCHAR(32)) CREATE_PARAMS, "
                    + "CAST(1 AS SMALLINT) NULLABLE, CAST(? AS SMALLINT) CASE_SENSITIVE, CAST(3 AS SMALLINT) SEARCHABLE, "
                    + "CAST(? AS SMALLINT) UNSIGNED_ATTRIBUTE, CAST(? AS SMALLINT) MONEY, CAST(0 AS SMALLINT) AUTO_INCREMENT, "
                    + "CAST(? AS VARCHAR(128)) LOCAL_TYPE_NAME, CAST(? AS SMALLINT) MINIMUM_SCALE, "
                    + "CAST(? AS SMALLINT) MAXIMUM_SCALE, CAST(? AS SMALLINT) SQL_DATA_TYPE, "
                    + "CAST(NULL AS SMALLINT) SQL_DATETIME_SUB, CAST(? AS INT) NUM_PREC_RADIX, "
                    + "CAST(NULL AS SMALLINT) INTERVAL_PRECISION, CAST(0 AS SMALLINT) USERTYPE");
            values.add(t[0]);
            values.add(t[1]);
            values.add(t[2]);
            values.add(t[3]);
            values.add(t[4]);
            values.add(t[5]);
            values.add(t[6]);
            values.add(t[7]);
            values.add(t[8]);
            values.add(t[0]);
            values.add(t[9]);
            values.add(t[10]);
            values.add(t[1]);
            values.add(t[11]);
        }
        values.add(type);
        select("SELECT * FROM (" + rows + ") t WHERE COALESCE(CAST(? AS INT), 0) IN (0, DATA_TYPE) ORDER BY 2, 1", out,
                values.toArray());
    }

    /**
     * sp_statistics @table_name, @table_owner, @table_qualifier, @index_name, @is_unique ('Y':
     * unique indexes only), @accuracy: one row per index column; no table statistics row.
     */
    private void statistics(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@table_qualifier");
        String index = arg(args, 3, "@index_name");
        String unique = arg(args, 4, "@is_unique");
        // @accuracy is ignored, and CARDINALITY and PAGES are always NULL, where a server's
        // sp_statistics reports row and page counts.
        select("SELECT CAST(? AS VARCHAR(128)) TABLE_QUALIFIER, CAST(i.TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER, "
                + "CAST(i.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(CASE WHEN c.IS_UNIQUE THEN 0 ELSE 1 END AS SMALLINT) "
                + "NON_UNIQUE, CAST(i.TABLE_NAME AS VARCHAR(128)) INDEX_QUALIFIER, CAST(i.INDEX_NAME AS VARCHAR(128)) "
                + "INDEX_NAME, CAST(CASE WHEN i.INDEX_TYPE_NAME = 'PRIMARY KEY' THEN 1 ELSE 3 END AS SMALLINT) TYPE, "
                + "CAST(c.ORDINAL_POSITION AS SMALLINT) SEQ_IN_INDEX, CAST(c.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, "
                + "CAST(CASE WHEN c.ORDERING_SPECIFICATION = 'DESC' THEN 'D' ELSE 'A' END AS CHAR(1)) COLLATION, "
                + "CAST(NULL AS INT) CARDINALITY, CAST(NULL AS INT) PAGES, CAST(NULL AS VARCHAR(128)) FILTER_CONDITION "
                + "FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = "
                + "i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME WHERE UPPER(i.TABLE_NAME) = UPPER(?) "
                + "AND UPPER(i.TABLE_SCHEMA) = UPPER(COALESCE(?, CURRENT_SCHEMA)) AND UPPER(i.INDEX_NAME)" + LIKE
                + (("Y".equalsIgnoreCase(unique)) ? " AND c.IS_UNIQUE" : "") + (otherDatabase(qualifier) ? " AND 1 = 0" : "")
                + " ORDER BY 4, 7, 6, 8", out, batch.database, name, owner, index == null ? "%" : index);
    }

    /**
     * sp_fkeys @pktable_name, @pktable_owner, @pktable_qualifier, @fktable_name, @fktable_owner,
     * @fktable_qualifier: the foreign key columns that refer to the first table, or that the
     * second table holds, or both.
     */
    private void foreignKeys(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String pkName = arg(args, 0, "@pktable_name");
        String pkOwner = arg(args, 1, "@pktable_owner");
        String fkName = arg(args, 3, "@fktable_name");
        String fkOwner = arg(args, 4, "@fktable_owner");
        // A rule H2 reports as NO ACTION falls to ELSE and gives 3 here, while a server's sp_fkeys
        // reports NO ACTION as 1.
        String rule = " WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 WHEN 'RESTRICT' THEN 1 ELSE 3 END";
        boolean other = otherDatabase(arg(args, 2, "@pktable_qualifier")) || otherDatabase(arg(args, 5, "@fktable_qualifier"));
        select("SELECT CAST(?1 AS VARCHAR(128)) PKTABLE_QUALIFIER, CAST(kp.TABLE_SCHEMA AS VARCHAR(128)) PKTABLE_OWNER, "
                + "CAST(kp.TABLE_NAME AS VARCHAR(128)) PKTABLE_NAME, CAST(kp.COLUMN_NAME AS VARCHAR(128)) PKCOLUMN_NAME, "
                + "CAST(?1 AS VARCHAR(128)) FKTABLE_QUALIFIER, CAST(kf.TABLE_SCHEMA AS VARCHAR(128)) FKTABLE_OWNER, "
                + "CAST(kf.TABLE_NAME AS VARCHAR(128)) FKTABLE_NAME, CAST(kf.COLUMN_NAME AS VARCHAR(128)) FKCOLUMN_NAME, "
                + "CAST(kf.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, CAST(CASE r.UPDATE_RULE" + rule + " AS SMALLINT) UPDATE_RULE, "
                + "CAST(CASE r.DELETE_RULE" + rule + " AS SMALLINT) DELETE_RULE, CAST(r.CONSTRAINT_NAME AS VARCHAR(128)) FK_NAME, "
                + "CAST(r.UNIQUE_CONSTRAINT_NAME AS VARCHAR(128)) PK_NAME, CAST(7 AS SMALLINT) DEFERRABILITY "
                + "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kf ON "
                + "kf.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND kf.CONSTRAINT_NAME = r.CONSTRAINT_NAME "
                + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kp ON kp.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA "
                + "AND kp.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND kp.ORDINAL_POSITION = kf.POSITION_IN_UNIQUE_CONSTRAINT "
                + "WHERE (CAST(?2 AS VARCHAR(128)) IS NULL OR UPPER(kp.TABLE_NAME) = UPPER(?2)) AND (CAST(?3 AS VARCHAR(128)) IS NULL OR UPPER(kp.TABLE_SCHEMA) = UPPER(?3)) "
                + "AND (CAST(?4 AS VARCHAR(128)) IS NULL OR UPPER(kf.TABLE_NAME) = UPPER(?4)) AND (CAST(?5 AS VARCHAR(128)) IS NULL OR UPPER(kf.TABLE_SCHEMA) = UPPER(?5))"
                + (other ? " AND 1 = 0" : "") + " ORDER BY 6, 7, 9", out, batch.database, pkName, pkOwner, fkName, fkOwner);
    }

    /**
     * sp_special_columns @table_name, @table_owner, @qualifier, @col_type ('R': the columns of
     * the primary key, else of a unique index; 'V': the columns the server updates itself, none
     * on H2), @scope, @nullable ('O': only an index without nullable columns), @ODBCVer.
     */
    private void specialColumns(List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@qualifier");
        // @col_type 'V' always yields no rows in this stub, where a server returns the table's
        // timestamp (rowversion) columns, and @scope is ignored.
        boolean version = "V".equalsIgnoreCase(arg(args, 3, "@col_type"));
        boolean notNull = "O".equalsIgnoreCase(arg(args, 5, "@nullable"));
        String index = "SELECT i.INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES i WHERE i.TABLE_SCHEMA = x.TABLE_SCHEMA "
                + "AND i.TABLE_NAME = x.TABLE_NAME AND i.INDEX_TYPE_NAME IN ('PRIMARY KEY', 'UNIQUE INDEX')"
                + (notNull ? " AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.INDEX_COLUMNS n JOIN INFORMATION_SCHEMA.COLUMNS nc "
                        + "ON nc.TABLE_SCHEMA = n.TABLE_SCHEMA AND nc.TABLE_NAME = n.TABLE_NAME AND nc.COLUMN_NAME = n.COLUMN_NAME "
                        + "WHERE n.INDEX_SCHEMA = i.INDEX_SCHEMA AND n.INDEX_NAME = i.INDEX_NAME AND nc.IS_NULLABLE = 'YES')" : "")
                + " ORDER BY i.INDEX_TYPE_NAME, i.INDEX_NAME FETCH FIRST ROW ONLY";
        select("SELECT CAST(0 AS SMALLINT) SCOPE, CAST(c.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, "
                + "CAST(" + typeCase("DATA_TYPE", 2, "NULL") + " AS SMALLINT) DATA_TYPE, CAST(" + typeCase("DATA_TYPE", 1, "NULL")
                + " AS VARCHAR(128)) TYPE_NAME, CAST(" + PRECISION + " AS INT) \"PRECISION\", CAST(" + LENGTH + " AS INT) LENGTH, "
                + "CAST(NUMERIC_SCALE AS SMALLINT) SCALE, CAST(1 AS SMALLINT) PSEUDO_COLUMN "
                + "FROM INFORMATION_SCHEMA.INDEX_COLUMNS x JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_SCHEMA = x.TABLE_SCHEMA "
                + "AND c.TABLE_NAME = x.TABLE_NAME AND c.COLUMN_NAME = x.COLUMN_NAME WHERE UPPER(x.TABLE_NAME) = UPPER(?) "
                + "AND UPPER(x.TABLE_SCHEMA) = UPPER(COALESCE(?, CURRENT_SCHEMA)) AND x.INDEX_NAME = (" + index + ")"
                + (version || otherDatabase(qualifier) ? " AND 1 = 0" : "") + " ORDER BY x.ORDINAL_POSITION", out, name, owner);
    }

    /**
     * sp_table_privileges @table_name, @table_owner, @table_qualifier, or (columns)
     * sp_column_privileges @table_name, @table_owner, @table_qualifier, @column_name: the
     * owner's privileges on each table or column, as a server reports them for its owner (the
     * schema, grantor and grantee, grantable), then the grants H2 reports.
     */
    private void privileges(boolean columns, List<RpcRunner.Param> args, TokenBuffer out) throws SQLException {
        String name = arg(args, 0, "@table_name");
        String owner = arg(args, 1, "@table_owner");
        String qualifier = arg(args, 2, "@table_qualifier");
        String column = columns ? arg(args, 3, "@column_name") : null;
        String col = columns ? "COLUMN_NAME, " : "";
        select("SELECT CAST(? AS VARCHAR(128)) TABLE_QUALIFIER, CAST(TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER, "
                + "CAST(TABLE_NAME AS VARCHAR(128)) TABLE_NAME, " + (columns ? "CAST(COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, " : "")
                + "CAST(GRANTOR AS VARCHAR(128)) GRANTOR, CAST(GRANTEE AS VARCHAR(128)) GRANTEE, "
                + "CAST(PRIVILEGE AS VARCHAR(32)) PRIVILEGE, CAST(IS_GRANTABLE AS VARCHAR(3)) IS_GRANTABLE FROM ("
                + "SELECT TABLE_SCHEMA, TABLE_NAME, " + col + "TABLE_SCHEMA GRANTOR, TABLE_SCHEMA GRANTEE, PRIVILEGE, 'YES' IS_GRANTABLE "
                + "FROM INFORMATION_SCHEMA." + (columns ? "COLUMNS" : "TABLES") + ", (VALUES ('SELECT'), ('INSERT'), ('UPDATE'), "
                + "('REFERENCES')" + (columns ? "" : ", ('DELETE')") + ") p(PRIVILEGE) WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' "
                + "UNION ALL SELECT TABLE_SCHEMA, TABLE_NAME, " + col + "GRANTOR, GRANTEE, PRIVILEGE_TYPE, IS_GRANTABLE FROM "
                + "INFORMATION_SCHEMA." + (columns ? "COLUMN_PRIVILEGES" : "TABLE_PRIVILEGES") + ") t "
                + "WHERE UPPER(TABLE_NAME)" + LIKE + " AND UPPER(TABLE_SCHEMA)" + LIKE + (columns ? " AND UPPER(COLUMN_NAME)" + LIKE : "")
                + (otherDatabase(qualifier) ? " AND 1 = 0" : "") + " ORDER BY " + (columns ? "4, 7" : "2, 3, 6, 5"), out,
                columns ? new Object[] {batch.database, name == null ? "%" : name, owner == null ? "%" : owner,
                        column == null ? "%" : column} : new Object[] {batch.database, name == null ? "%" : name,
                        owner == null ? "%" : owner});
    }
}
