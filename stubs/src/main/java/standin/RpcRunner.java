/*
 * Stand-in for a TDS database server, used by the tests and named in the README. It is no real
 * server: it speaks enough of the TDS protocol for the driver and hands every statement to H2.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Procedure calls: RPC requests (packet type 3) and EXEC statements. The system procedures of
 * parameterized SQL (sp_executesql, sp_prepare, sp_execute, sp_prepexec, sp_prepexecrpc,
 * sp_unprepare) run their SQL on H2 with the parameters bound; sp_sproc_columns and
 * sp_procedure_params_managed are answered from H2's INFORMATION_SCHEMA. Any other name calls
 * the H2 function of that name (CREATE ALIAS), by this rule:
 * <ul>
 * <li>it gets the values of all the call's parameters when it takes that many, else those of the
 * parameters that are not OUTPUT;</li>
 * <li>a function returning a result set sends its rows, a procedure (void) returns nothing;</li>
 * <li>a returned ARRAY fills the OUTPUT parameters in order, another value fills the first
 * OUTPUT parameter;</li>
 * <li>with no OUTPUT parameter, an integer value is the return status and any other value goes
 * back as the function's RETURNVALUE; the return status is 0 otherwise.</li>
 * </ul>
 * OUTPUT parameters that get no value return the value they were sent with.
 */
final class RpcRunner {
    static final int CMD_EXECUTE = 0xE0;

    /** The procedures that an RPC names by number, from 1. */
    private static final String[] PROC_IDS = {"sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
            "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
            "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};

    /** One parameter of a call: its name (may be empty), OUTPUT status, type and value. */
    static final class Param {
        String name;
        int status;
        TdsColumn type;
        Object value;

        Param(String name, int status, TdsColumn type, Object value) {
            this.name = name;
            this.status = status;
            this.type = type;
            this.value = value;
        }

        boolean output() {
            return (status & 0x01) != 0;
        }

        /** The JDBC type that H2 gets for a null of this parameter. */
        int jdbcType() {
            switch (type.type) {
            case TdsColumn.INTN:
                return type.length == 8 ? Types.BIGINT : type.length == 4 ? Types.INTEGER : Types.SMALLINT;
            case TdsColumn.BITN:
                return Types.BOOLEAN;
            case TdsColumn.FLTN:
                return type.length == 4 ? Types.REAL : Types.DOUBLE;
            case TdsColumn.DECIMALN:
            case TdsColumn.NUMERICN:
            case TdsColumn.MONEYN:
                return Types.DECIMAL;
            case TdsColumn.DATE:
                return Types.DATE;
            case TdsColumn.TIME:
                return Types.TIME;
            case TdsColumn.DATETIMN:
            case TdsColumn.DATETIME2:
                return Types.TIMESTAMP;
            case TdsColumn.DATETIMEOFFSET:
                return Types.TIMESTAMP_WITH_TIMEZONE;
            case TdsColumn.BIGVARBINARY:
            case TdsColumn.BIGBINARY:
            case TdsColumn.GUID:
                return Types.VARBINARY;
            default:
                return Types.VARCHAR;
            }
        }
    }

    /** What a call gives back besides its rows: the return status, or a function's value. */
    static final class Outcome {
        int status;
        TdsColumn functionType;
        Object functionValue;
    }

    /** A statement that sp_prepare or sp_prepexec made: its parameter declaration and SQL, or a procedure. */
    private static final class Prepared {
        final String declaration;
        final String sql;
        final String procedure;

        Prepared(String declaration, String sql, String procedure) {
            this.declaration = declaration;
            this.sql = sql;
            this.procedure = procedure;
        }
    }

    private final TdsSession session;
    private final BatchRunner batch;
    private final Map<Integer, Prepared> prepared = new HashMap<>();
    private int nextHandle = 1;
    private final CursorProcedures cursors;

    RpcRunner(TdsSession session, BatchRunner batch) {
        this.session = session;
        this.batch = batch;
        this.cursors = new CursorProcedures(session, batch);
    }

    // ---- RPC requests ----

    /** Runs the RPCs of a request: each a name or number, option flags and parameters. */
    void run(byte[] p, int off, TokenBuffer out) {
        In in = new In(p, off);
        while (in.more() && !batch.isCancelled()) {
            int nameLength = in.u16();
            String name;
            if (nameLength == 0xFFFF) {
                int id = in.u16();
                name = id >= 1 && id <= PROC_IDS.length ? PROC_IDS[id - 1] : "#" + id;
            } else {
                name = in.utf16(nameLength);
            }
            in.u16(); // option flags: recompile and no metadata change nothing here
            List<Param> params = new ArrayList<>();
            while (in.more() && !in.separator()) {
                params.add(readParam(in));
            }
            // DONE_RPCINBATCH (0x80) on the DONEPROC of every RPC but the last of a batch
            int doneStatus = in.more() ? 0x80 : 0;
            if (in.more()) {
                in.at++; // the separator of batched RPCs, 0x80 or 0xFF
            }
            rpc(name, params, out, doneStatus);
        }
    }

    /** One RPC: its rows and counts, RETURNSTATUS, a RETURNVALUE per OUTPUT parameter, DONEPROC. */
    private void rpc(String name, List<Param> params, TokenBuffer out, int doneStatus) {
        int savedToken = batch.doneToken;
        batch.doneToken = TokenBuffer.TOKEN_DONEINPROC;
        try {
            Outcome result = call(name, params, out);
            // the values first, so that one that does not convert fails the call as a whole
            TokenBuffer values = new TokenBuffer();
            try {
                for (boolean large : new boolean[] {false, true}) {
                    for (int k = 0; k < params.size(); k++) {
                        Param prm = params.get(k);
                        if (prm.output() && (prm.type.length == TdsColumn.MAX) == large) {
                            returnValue(values, k, prm.name, 0x01, prm.type, prm.value);
                        }
                    }
                }
                if (result.functionType != null) {
                    returnValue(values, 0, "", 0x02, result.functionType, result.functionValue);
                }
            } catch (RuntimeException e) {
                throw new SQLException("Conversion failed when converting an output value: " + e.getMessage(), "22018", 245);
            }
            out.returnStatus(result.status);
            out.bytes(values.toByteArray());
            batch.done(out, TokenBuffer.TOKEN_DONEPROC, doneStatus, CMD_EXECUTE, 0);
        } catch (SQLException e) {
            batch.doneToken = TokenBuffer.TOKEN_DONEPROC;
            batch.error(out, e, CMD_EXECUTE);
        } finally {
            batch.doneToken = savedToken;
        }
    }

    private void returnValue(TokenBuffer out, int ordinal, String name, int status, TdsColumn type, Object value) {
        out.u8(TokenBuffer.TOKEN_RETURNVALUE);
        out.u16(ordinal);
        out.bVarchar(name);
        out.u8(status);
        if (session.tdsVersion >= TdsSession.TDS_7_2) {
            out.u32(0); // user type
        } else {
            out.u16(0);
        }
        out.u16(0x01); // nullable
        type.writeTypeInfo(out);
        type.writeObject(out, value);
    }

    /** Runs the procedure of this name over the parameters; OUTPUT parameters get their values. */
    Outcome call(String name, List<Param> args, TokenBuffer out) throws SQLException {
        String[] parts = nameParts(name);
        String proc = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        Outcome result = new Outcome();
        switch (proc) {
        case "sp_executesql": {
            String declaration = args.size() > 1 ? text(args.get(1)) : "";
            batch.runStatements(text(arg(args, 0)), variables(declaration, args, 2), out);
            return result;
        }
        case "sp_prepare":
            arg(args, 2);
            args.get(0).value = prepare(new Prepared(text(args.get(1)), text(args.get(2)), null));
            return result;
        case "sp_prepexec":
            arg(args, 2);
            args.get(0).value = prepare(new Prepared(text(args.get(1)), text(args.get(2)), null));
            return execute(args, 3, out);
        case "sp_prepexecrpc":
            args.get(0).value = prepare(new Prepared(null, null, text(arg(args, 1))));
            return execute(args, 2, out);
        case "sp_execute":
            return execute(args, 1, out);
        case "sp_unprepare":
            if (prepared.remove(handle(arg(args, 0))) == null) {
                throw noHandle(arg(args, 0));
            }
            return result;
        case "sp_describe_parameter_encryption":
            ColumnEncryptionCatalog.of(batch.h2).describe(batch, args, out);
            return result;
        case "sp_sproc_columns":
        case "sp_procedure_params_managed":
        case "sp_procedure_params_rowset":
            procedureParameters(proc.equals("sp_sproc_columns"), args, out);
            return result;
        default:
            if (cursors.run(proc, args, out)) return result; // sp_cursoropen, sp_cursorfetch, ...
            if (CatalogProcedures.run(batch, proc, args, out)) return result; // sp_tables, sp_columns, ...
            if (BulkLoadHandler.tableCollations(batch, proc, args, out)) return result;
            return callFunction(parts, args, out);
        }
    }

    private int prepare(Prepared p) {
        int handle = nextHandle++;
        prepared.put(handle, p);
        return handle;
    }

    /** sp_execute and the execute part of sp_prepexec: the handle is parameter 0, the values start at from. */
    private Outcome execute(List<Param> args, int from, TokenBuffer out) throws SQLException {
        Prepared p = prepared.get(handle(arg(args, 0)));
        if (p == null) {
            throw noHandle(args.get(0));
        }
        if (p.procedure != null) {
            return call(p.procedure, args.subList(from, args.size()), out);
        }
        batch.runStatements(p.sql, variables(p.declaration, args, from), out);
        return new Outcome();
    }

    private static int handle(Param p) throws SQLException {
        if (!(p.value instanceof Number)) {
            throw noHandle(p);
        }
        return ((Number) p.value).intValue();
    }

    private static SQLException noHandle(Param p) {
        return new SQLException("Could not find prepared statement with handle " + p.value + ".", "S1000", 8179);
    }

    /**
     * The parameters of parameterized SQL by lower-case name: a value sent without a name takes
     * the name declared at its place ("@P1 int, @P2 nvarchar(10) OUTPUT").
     */
    static Map<String, Param> variables(String declaration, List<Param> args, int from) {
        List<String> names = new ArrayList<>();
        for (BatchRunner.Tok t : BatchRunner.lex(declaration == null ? "" : declaration)) {
            if (t.kind == BatchRunner.Tok.VARIABLE && t.depth == 0) {
                names.add(t.text);
            }
        }
        Map<String, Param> vars = new LinkedHashMap<>();
        // Unlike SQL Server, which fails a parameterized call with error 8178 when a declared
        // parameter is not supplied, this code binds such a parameter as a null nvarchar.
        for (String n : names) {
            // a declared parameter that is not sent is null
            vars.put(n.toLowerCase(Locale.ROOT), new Param(n, 0, new TdsColumn(n, TdsColumn.NVARCHAR, 8000, 0, 0, 1), null));
        }
        for (int k = from; k < args.size(); k++) {
            Param p = args.get(k);
            if (p.name.isEmpty()) {
                // the name its RETURNVALUE carries too, as on a server
                p.name = k - from < names.size() ? names.get(k - from) : "@P" + (k - from + 1);
            }
            vars.put(p.name.toLowerCase(Locale.ROOT), p);
        }
        return vars;
    }

    private static Param arg(List<Param> args, int k) throws SQLException {
        if (k >= args.size()) {
            throw new SQLException("Procedure expects parameter number " + (k + 1) + ", which was not supplied.", "42000", 201);
        }
        return args.get(k);
    }

    private static String text(Param p) {
        return p.value == null ? "" : p.value.toString();
    }

    /** The parts of a procedure name: [db].[schema].name;1 gives db, schema, name. */
    static String[] nameParts(String name) {
        List<String> parts = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        char quote = 0;
        for (int k = 0; k < name.length(); k++) {
            char c = name.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    b.append(c);
                }
            } else if (c == '[' || c == '"') {
                quote = c == '[' ? ']' : '"';
            } else if (c == '.') {
                parts.add(b.toString().trim());
                b.setLength(0);
            } else if (c == ';') {
                // The group number after ';' is dropped, so name;2 runs the same routine as name,
                // whereas SQL Server runs the procedure of that number in the group.
                break; // the group number
            } else {
                b.append(c);
            }
        }
        parts.add(b.toString().trim());
        return parts.toArray(new String[0]);
    }

    // ---- H2 functions as procedures ----

    /**
     * The H2 routines of this name: schema, name, routine type, data type (null for a result
     * set) and number of parameters, one row per overload.
     */
    private List<Object[]> routines(String[] parts) throws SQLException {
        String schema = parts.length > 1 && !parts[parts.length - 2].isEmpty() ? parts[parts.length - 2] : null;
        List<Object[]> found = new ArrayList<>();
        try (PreparedStatement ps = batch.h2.prepareStatement("SELECT r.ROUTINE_SCHEMA, r.ROUTINE_NAME, r.ROUTINE_TYPE, "
                + "r.DATA_TYPE, (SELECT COUNT(*) FROM INFORMATION_SCHEMA.PARAMETERS p WHERE p.SPECIFIC_SCHEMA = "
                + "r.SPECIFIC_SCHEMA AND p.SPECIFIC_NAME = r.SPECIFIC_NAME) FROM INFORMATION_SCHEMA.ROUTINES r "
                + "WHERE r.ROUTINE_NAME = ? AND r.ROUTINE_SCHEMA = COALESCE(?, CURRENT_SCHEMA)")) {
            ps.setString(1, parts[parts.length - 1]);
            ps.setString(2, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    found.add(new Object[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5)});
                }
            }
        }
        return found;
    }

    private Outcome callFunction(String[] parts, List<Param> args, TokenBuffer out) throws SQLException {
        List<Object[]> found = routines(parts);
        if (found.isEmpty()) {
            throw new SQLException("Could not find stored procedure '" + String.join(".", parts) + "'.", "42000", 2812);
        }
        List<Param> inputs = new ArrayList<>();
        for (Param p : args) {
            if (!p.output()) {
                inputs.add(p);
            }
        }
        Object[] routine = found.get(0);
        List<Param> passed = inputs;
        for (Object[] r : found) {
            if ((Integer) r[4] == args.size()) {
                routine = r;
                passed = args;
                break;
            }
            if ((Integer) r[4] == inputs.size()) {
                routine = r;
            }
        }
        StringBuilder sql = new StringBuilder("CALL ").append(quote((String) routine[0])).append('.')
                .append(quote((String) routine[1])).append('(');
        for (int k = 0; k < passed.size(); k++) {
            sql.append(k > 0 ? ", ?" : "?");
        }
        sql.append(')');
        Outcome result = new Outcome();
        if (batch.fmtOnly) {
            return result;
        }
        List<Param> outputs = new ArrayList<>(args);
        outputs.removeAll(inputs);
        try (PreparedStatement ps = bind(batch.h2.prepareStatement(sql.toString()), passed); ResultSet rs = ps.executeQuery()) {
            if (routine[3] == null && "FUNCTION".equalsIgnoreCase((String) routine[2])) {
                batch.writeResult(rs, out);
                return result;
            }
            Object v = rs.next() ? rs.getObject(1) : null;
            if (v instanceof Array) {
                Object[] values = (Object[]) ((Array) v).getArray();
                for (int k = 0; k < values.length && k < outputs.size(); k++) {
                    outputs.get(k).value = values[k];
                }
            } else if (!outputs.isEmpty()) {
                outputs.get(0).value = v;
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte
                    || v instanceof Long && (Long) v == ((Long) v).intValue()) {
                result.status = ((Number) v).intValue();
            } else if (v != null) {
                TdsColumn t = TdsColumn.of(rs.getMetaData(), 1, session.tdsVersion >= TdsSession.TDS_7_3);
                if (t.length == TdsColumn.MAX && (v instanceof String && ((String) v).length() <= 4000
                        || v instanceof byte[] && ((byte[]) v).length <= 8000)) {
                    // a short value as nvarchar(4000) or varbinary(8000), as a function declared so returns it
                    t = new TdsColumn(t.name, t.type, 8000, 0, 0, t.flags);
                }
                result.functionType = t;
                result.functionValue = v;
            }
        }
        return result;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Binds the values of the parameters to ?1, ?2, ... in order. */
    static PreparedStatement bind(PreparedStatement ps, List<Param> values) throws SQLException {
        for (int k = 0; k < values.size(); k++) {
            Param p = values.get(k);
            if (p.value == null) {
                ps.setNull(k + 1, p.jdbcType());
            } else {
                ps.setObject(k + 1, p.value);
            }
        }
        return ps;
    }

    // ---- EXEC statements ----

    /** Whether a batch starts with a procedure name without EXEC: a name of a procedure that exists. */
    boolean isCall(List<BatchRunner.Tok> toks) {
        int j = nameEnd(toks, 0);
        if (j == 0 || toks.get(0).kind != BatchRunner.Tok.WORD || BatchRunner.STATEMENT_WORDS.contains(toks.get(0).word())
                || j < toks.size() && toks.get(j).kind == BatchRunner.Tok.WORD && !toks.get(j).isWord("DEFAULT")
                || j < toks.size() && toks.get(j).kind == BatchRunner.Tok.SYMBOL && !toks.get(j).is(";")) {
            return false;
        }
        String[] parts = nameParts(name(toks, 0, j));
        String proc = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        if (proc.startsWith("sp_")) {
            return true;
        }
        try {
            return !routines(parts).isEmpty();
        } catch (SQLException e) {
            return false;
        }
    }

    /** The index after a procedure name at i: words, quoted names, '.' and a ;number suffix. */
    private static int nameEnd(List<BatchRunner.Tok> toks, int i) {
        int j = i;
        while (j < toks.size() && (toks.get(j).kind == BatchRunner.Tok.WORD || toks.get(j).kind == BatchRunner.Tok.QUOTED
                || toks.get(j).is("."))) {
            if (j > i && toks.get(j).kind != BatchRunner.Tok.SYMBOL && !toks.get(j - 1).is(".")) {
                break;
            }
            j++;
        }
        return j;
    }

    private static String name(List<BatchRunner.Tok> toks, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int k = from; k < to; k++) {
            b.append(toks.get(k).text);
        }
        return b.toString();
    }

    /**
     * An EXEC statement from i (after EXEC) to end: [@status =] name [[@name =] value [OUTPUT], ...].
     * Values are constants, expressions or bound parameters; OUTPUT parameters and the status
     * go back into the bound parameters. In a batch the call ends with RETURNSTATUS and DONEPROC.
     */
    void exec(String sql, List<BatchRunner.Tok> toks, int i, int end, TokenBuffer out) {
        boolean inBatch = batch.doneToken == TokenBuffer.TOKEN_DONE;
        int savedToken = batch.doneToken;
        try {
            if (batch.fmtOnly) {
                batch.done(out, 0, BatchRunner.CMD_NONE, 0);
                return;
            }
            String statusVariable = null;
            if (i + 1 < end && toks.get(i).kind == BatchRunner.Tok.VARIABLE && toks.get(i + 1).is("=")) {
                statusVariable = toks.get(i).text;
                i += 2;
            }
            int j = nameEnd(toks, i);
            if (j == i) {
                throw new SQLException("Incorrect syntax near 'EXEC'.", "42000", 102);
            }
            String name = name(toks, i, j);
            boolean parenthesized = j < end && toks.get(j).is("(");
            int depth = j < end ? toks.get(j).depth + (parenthesized ? 1 : 0) : 0;
            if (parenthesized) {
                j++;
            }
            List<Param> args = new ArrayList<>();
            List<String> writeBack = new ArrayList<>();
            List<String> exprs = new ArrayList<>();
            List<Param> computed = new ArrayList<>();
            while (j < end && !(parenthesized && toks.get(j).is(")") && toks.get(j).depth < depth)) {
                String argName = "";
                if (j + 1 < end && toks.get(j).kind == BatchRunner.Tok.VARIABLE && toks.get(j + 1).is("=")) {
                    argName = toks.get(j).text;
                    j += 2;
                }
                int k = j;
                while (k < end && !(toks.get(k).depth == depth && toks.get(k).is(","))
                        && !(parenthesized && toks.get(k).is(")") && toks.get(k).depth < depth)) {
                    k++;
                }
                int last = k - 1;
                boolean output = last > j && toks.get(last).isWord("OUTPUT", "OUT");
                if (output) {
                    last--;
                }
                Param p = new Param(argName, output ? 0x01 : 0, null, null);
                String variable = null;
                if (last == j && toks.get(j).kind == BatchRunner.Tok.VARIABLE) {
                    variable = toks.get(j).text;
                    Param v = batch.variable(variable);
                    p.type = v.type;
                    p.value = v.value;
                } else if (last >= j && !(last == j && toks.get(j).isWord("DEFAULT"))) {
                    exprs.add(sql.substring(toks.get(j).start, toks.get(last).end));
                    computed.add(p);
                }
                args.add(p);
                writeBack.add(output ? variable : null);
                j = k < end && toks.get(k).is(",") ? k + 1 : k;
            }
            if (!exprs.isEmpty()) {
                Object[] values = batch.evaluate(exprs);
                for (int k = 0; k < values.length; k++) {
                    computed.get(k).value = values[k];
                }
            }
            for (Param p : args) {
                if (p.type == null) {
                    p.type = new TdsColumn(p.name, TdsColumn.NVARCHAR, TdsColumn.MAX, 0, 0, 1);
                }
            }
            batch.doneToken = TokenBuffer.TOKEN_DONEINPROC;
            Outcome result = call(name, args, out);
            for (int k = 0; k < args.size(); k++) {
                if (writeBack.get(k) != null) {
                    batch.variable(writeBack.get(k)).value = args.get(k).value;
                }
            }
            if (statusVariable != null) {
                batch.variable(statusVariable).value = result.status;
            }
            if (inBatch) {
                out.returnStatus(result.status);
                batch.done(out, TokenBuffer.TOKEN_DONEPROC, 0, CMD_EXECUTE, 0);
            }
        } catch (SQLException e) {
            batch.doneToken = inBatch ? TokenBuffer.TOKEN_DONEPROC : savedToken;
            batch.error(out, e, CMD_EXECUTE);
        } finally {
            batch.doneToken = savedToken;
        }
    }

    // ---- procedure parameters from INFORMATION_SCHEMA ----

    /**
     * sp_sproc_columns (sproc true) or sp_procedure_params_managed: the parameters of an H2
     * routine, with a @RETURN_VALUE row first.
     */
    private void procedureParameters(boolean sproc, List<Param> args, TokenBuffer out) throws SQLException {
        String procedure = named(args, 0, "@procedure_name");
        String schema = named(args, 1, sproc ? "@procedure_owner" : "@procedure_schema");
        if (procedure == null) {
            throw new SQLException("Procedure expects parameter '@procedure_name', which was not supplied.", "42000", 201);
        }
        String[] parts = nameParts(procedure);
        if (schema == null && parts.length > 1) {
            schema = parts[parts.length - 2];
        }
        StringBuilder typeName = new StringBuilder("CASE t");
        StringBuilder odbcType = new StringBuilder("CASE t");
        StringBuilder precision = new StringBuilder("CASE t");
        for (String[] m : CatalogProcedures.TYPES) {
            String when = " WHEN '" + m[0] + "' THEN ";
            typeName.append(when).append('\'').append(m[1]).append('\'');
            odbcType.append(when).append(m[2]);
            precision.append(when).append(m[3] != null ? m[3] : "COALESCE(np, cl)");
        }
        typeName.append(" ELSE 'sql_variant' END");
        odbcType.append(" ELSE -150 END");
        precision.append(" ELSE NULL END");
        // octet length: twice the characters of n-types, 0 for (max) lengths
        String octets = "CASE WHEN cl IS NULL THEN NULL WHEN cl > 8000 THEN 0 WHEN t LIKE 'CHAR%' THEN cl * 2 ELSE cl END";
        String params = "SELECT r.ROUTINE_SCHEMA s, r.ROUTINE_NAME n, '@RETURN_VALUE' pn, 0 o, 5 mode, "
                + "COALESCE(CASE WHEN r.DATA_TYPE = 'ARRAY' THEN NULL ELSE r.DATA_TYPE END, 'INTEGER') t, "
                + "CAST(NULL AS BIGINT) cl, CAST(NULL AS INT) np, CAST(NULL AS INT) ns "
                + "FROM INFORMATION_SCHEMA.ROUTINES r WHERE r.ROUTINE_NAME = ?1 AND r.ROUTINE_SCHEMA = COALESCE(?2, CURRENT_SCHEMA) "
                + "UNION ALL SELECT r.ROUTINE_SCHEMA, r.ROUTINE_NAME, '@' || p.PARAMETER_NAME, p.ORDINAL_POSITION, "
                + "CASE p.PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 ELSE 4 END, p.DATA_TYPE, "
                + "p.CHARACTER_MAXIMUM_LENGTH, p.NUMERIC_PRECISION, COALESCE(p.NUMERIC_SCALE, p.DATETIME_PRECISION) "
                + "FROM INFORMATION_SCHEMA.ROUTINES r JOIN INFORMATION_SCHEMA.PARAMETERS p ON p.SPECIFIC_SCHEMA = "
                + "r.SPECIFIC_SCHEMA AND p.SPECIFIC_NAME = r.SPECIFIC_NAME "
                + "WHERE r.ROUTINE_NAME = ?1 AND r.ROUTINE_SCHEMA = COALESCE(?2, CURRENT_SCHEMA)";
        String select;
        if (sproc) {
            select = "SELECT CAST(?3 AS VARCHAR(128)) PROCEDURE_QUALIFIER, s PROCEDURE_OWNER, "
                    + "n || ';1' PROCEDURE_NAME, pn COLUMN_NAME, CAST(mode AS SMALLINT) COLUMN_TYPE, "
                    + "CAST(" + odbcType + " AS SMALLINT) DATA_TYPE, " + typeName + " TYPE_NAME, "
                    + "CAST(" + precision + " AS INT) \"PRECISION\", CAST(COALESCE(" + octets + ", 4) AS INT) LENGTH, "
                    + "CAST(ns AS SMALLINT) SCALE, CAST(CASE WHEN np IS NULL THEN NULL ELSE 10 END AS SMALLINT) RADIX, "
                    + "CAST(1 AS SMALLINT) NULLABLE, CAST(NULL AS VARCHAR(254)) REMARKS, "
                    + "CAST(NULL AS VARCHAR(4000)) COLUMN_DEF, CAST(" + odbcType + " AS SMALLINT) SQL_DATA_TYPE, "
                    + "CAST(NULL AS SMALLINT) SQL_DATETIME_SUB, CAST(" + octets + " AS INT) CHAR_OCTET_LENGTH, "
                    + "o ORDINAL_POSITION, 'YES' IS_NULLABLE, CAST(NULL AS TINYINT) SS_DATA_TYPE "
                    + "FROM (" + params + ") ORDER BY o";
        } else {
            select = "SELECT CAST(?3 AS VARCHAR(128)) PROCEDURE_CATALOG, s PROCEDURE_SCHEMA, "
                    + "n PROCEDURE_NAME, pn PARAMETER_NAME, o ORDINAL_POSITION, "
                    + "CAST(CASE mode WHEN 5 THEN 4 WHEN 4 THEN 3 ELSE mode END AS SMALLINT) PARAMETER_TYPE, "
                    + "FALSE PARAMETER_HASDEFAULT, CAST(NULL AS VARCHAR(4000)) PARAMETER_DEFAULT, TRUE IS_NULLABLE, "
                    + "CAST(" + odbcType + " AS SMALLINT) DATA_TYPE, CAST(cl AS INT) CHARACTER_MAXIMUM_LENGTH, "
                    + "CAST(" + octets + " AS INT) CHARACTER_OCTET_LENGTH, CAST(CASE WHEN np IS NULL THEN NULL ELSE " + precision
                    + " END AS SMALLINT) NUMERIC_PRECISION, CAST(ns AS SMALLINT) NUMERIC_SCALE, CAST(NULL AS VARCHAR(254)) DESCRIPTION, "
                    + typeName + " TYPE_NAME, " + typeName + " LOCAL_TYPE_NAME FROM (" + params + ") ORDER BY o";
        }
        try (PreparedStatement ps = batch.h2.prepareStatement(select)) {
            ps.setString(1, parts[parts.length - 1]);
            ps.setString(2, schema);
            ps.setString(3, batch.database);
            try (ResultSet rs = ps.executeQuery()) {
                batch.writeResult(rs, out);
            }
        }
    }

    /** The text of the argument of this name, or of the unnamed one at position k. */
    private static String named(List<Param> args, int k, String name) {
        for (Param p : args) {
            if (p.name.equalsIgnoreCase(name)) {
                return p.value == null ? null : p.value.toString();
            }
        }
        return k < args.size() && args.get(k).name.isEmpty() && args.get(k).value != null ? args.get(k).value.toString() : null;
    }

    // ---- RPC parameters ----

    /** A parameter: B_VARCHAR name, status, TYPE_INFO, value. */
    private Param readParam(In in) {
        String name = in.utf16(in.u8());
        int status = in.u8();
        int t = in.u8();
        Param p = new Param(name, status, null, null);
        readValue(in, t, p);
        if ((status & ColumnEncryptionCatalog.PARAM_ENCRYPTED) != 0) {
            in.at = ColumnEncryptionCatalog.skipCipherInfo(in.p, in.at);
        }
        p.type = new TdsColumn(name, p.type.type, p.type.length, p.type.precision, p.type.scale, 1);
        return p;
    }

    /**
     * Reads the rest of the TYPE_INFO of type t and the value into p. Each type is kept as the
     * nullable type a RETURNVALUE can carry back: int as INTN, text as varchar(max) and so on.
     */
    void readValue(In in, int t, Param p) {
        switch (t) {
        case 0x1F: // NULL
            p.type = column(TdsColumn.INTN, 4, 0, 0);
            return;
        case 0x30: // TINYINT
        case 0x34: // SMALLINT
        case 0x38: // INT
        case 0x7F: { // BIGINT
            int n = t == 0x30 ? 1 : t == 0x34 ? 2 : t == 0x38 ? 4 : 8;
            p.type = column(TdsColumn.INTN, n, 0, 0);
            p.value = integer(in.bytes(n), n);
            return;
        }
        case 0x32: // BIT
            p.type = column(TdsColumn.BITN, 1, 0, 0);
            p.value = in.u8() != 0;
            return;
        case 0x3B: // REAL
        case 0x3E: // FLOAT
            p.type = column(TdsColumn.FLTN, t == 0x3B ? 4 : 8, 0, 0);
            p.value = floating(in.bytes(p.type.length));
            return;
        case 0x7A: // SMALLMONEY
        case 0x3C: // MONEY
            p.type = column(TdsColumn.MONEYN, t == 0x7A ? 4 : 8, 0, 4);
            p.value = money(in.bytes(p.type.length));
            return;
        case 0x3A: // SMALLDATETIME
        case 0x3D: // DATETIME
            p.type = column(TdsColumn.DATETIMN, t == 0x3A ? 4 : 8, 0, 0);
            p.value = dateTime(in.bytes(p.type.length));
            return;
        case TdsColumn.INTN:
        case TdsColumn.BITN:
        case TdsColumn.FLTN:
        case TdsColumn.MONEYN:
        case TdsColumn.DATETIMN:
        case TdsColumn.GUID: {
            p.type = column(t, in.u8(), 0, t == TdsColumn.MONEYN ? 4 : 0);
            int n = in.u8();
            if (n > 0) {
                byte[] b = in.bytes(n);
                p.value = t == TdsColumn.INTN ? integer(b, n) : t == TdsColumn.BITN ? (Object) (b[0] != 0)
                        : t == TdsColumn.FLTN ? floating(b) : t == TdsColumn.MONEYN ? money(b)
                        : t == TdsColumn.DATETIMN ? dateTime(b) : guid(b);
            }
            return;
        }
        case TdsColumn.DECIMALN:
        case TdsColumn.NUMERICN:
        case 0x37: // DECIMAL
        case 0x3F: { // NUMERIC
            in.u8(); // length
            int precision = in.u8();
            int scale = in.u8();
            p.type = column(t == 0x3F || t == TdsColumn.NUMERICN ? TdsColumn.NUMERICN : TdsColumn.DECIMALN,
                    TdsColumn.decimalLength(precision), precision, scale);
            int n = in.u8();
            if (n > 0) {
                int sign = in.u8();
                byte[] le = in.bytes(n - 1);
                byte[] be = new byte[le.length + 1];
                for (int k = 0; k < le.length; k++) {
                    be[be.length - 1 - k] = le[k];
                }
                BigInteger unscaled = new BigInteger(be);
                p.value = new BigDecimal(sign == 0 ? unscaled.negate() : unscaled, scale);
            }
            return;
        }
        case TdsColumn.DATE:
        case TdsColumn.TIME:
        case TdsColumn.DATETIME2:
        case TdsColumn.DATETIMEOFFSET: {
            int scale = t == TdsColumn.DATE ? 0 : in.u8();
            int timeLength = TdsColumn.timeLength(scale);
            int length = t == TdsColumn.DATE ? 3 : t == TdsColumn.TIME ? timeLength
                    : t == TdsColumn.DATETIME2 ? timeLength + 3 : timeLength + 5;
            p.type = column(t, length, 0, scale);
            int n = in.u8();
            if (n > 0) {
                byte[] b = in.bytes(n);
                p.value = temporal(t, b, scale);
            }
            return;
        }
        case TdsColumn.BIGVARBINARY:
        case TdsColumn.BIGBINARY:
        case TdsColumn.BIGVARCHAR:
        case TdsColumn.BIGCHAR:
        case TdsColumn.NVARCHAR:
        case TdsColumn.NCHAR: {
            int max = in.u16();
            boolean binary = t == TdsColumn.BIGVARBINARY || t == TdsColumn.BIGBINARY;
            if (!binary) {
                in.bytes(5); // collation
            }
            p.type = column(t, max, 0, 0);
            byte[] b;
            if (max == TdsColumn.MAX) {
                b = in.plp();
            } else {
                int n = in.u16();
                b = n == 0xFFFF ? null : in.bytes(n);
            }
            p.value = b == null || binary ? b : characters(t, b);
            return;
        }
        case 0x22: // IMAGE
        case 0x23: // TEXT
        case 0x63: { // NTEXT
            in.bytes(4); // maximum length
            if (t != 0x22) {
                in.bytes(5); // collation
            }
            int v = t == 0x22 ? TdsColumn.BIGVARBINARY : t == 0x23 ? TdsColumn.BIGVARCHAR : TdsColumn.NVARCHAR;
            p.type = column(v, TdsColumn.MAX, 0, 0);
            long n = in.u32();
            byte[] b = n == 0xFFFFFFFFL ? null : in.bytes((int) n);
            p.value = b == null || t == 0x22 ? b : characters(v, b);
            return;
        }
        case TdsColumn.XML: { // an optional schema collection, then the text as PLP
            if (in.u8() != 0) {
                in.utf16(in.u8());
                in.utf16(in.u8());
                in.utf16(in.u16());
            }
            // An xml parameter is kept as nvarchar(max), so an OUTPUT one goes back as nvarchar
            // rather than as xml, which SQL Server sends, and the schema collection names read
            // above are dropped.
            p.type = column(TdsColumn.NVARCHAR, TdsColumn.MAX, 0, 0);
            byte[] b = in.plp();
            p.value = b == null ? null : new String(b, StandardCharsets.UTF_16LE);
            return;
        }
        case 0x62: { // SQL_VARIANT: base type, property bytes, then the value
            in.bytes(4); // maximum length
            long n = in.u32();
            if (n == 0) {
                p.type = column(TdsColumn.NVARCHAR, 8000, 0, 0);
                return;
            }
            int base = in.u8();
            byte[] props = in.bytes(in.u8());
            byte[] data = in.bytes((int) n - 2 - props.length);
            // as the TYPE_INFO and value of the base type, then read as such
            TokenBuffer b = new TokenBuffer();
            if (base == TdsColumn.DECIMALN || base == TdsColumn.NUMERICN) {
                b.u8(17);
            }
            b.bytes(props);
            if (base == TdsColumn.GUID || base == TdsColumn.DATE || base == TdsColumn.TIME || base == TdsColumn.DATETIME2
                    || base == TdsColumn.DATETIMEOFFSET || base == TdsColumn.DECIMALN || base == TdsColumn.NUMERICN) {
                if (base == TdsColumn.GUID) {
                    b.u8(16);
                }
                b.u8(data.length);
            } else if (base >= 0x80) {
                b.u16(data.length);
            }
            b.bytes(data);
            // A sql_variant parameter takes the type of its base value, so an OUTPUT one comes
            // back in that type, whereas SQL Server returns it as sql_variant.
            readValue(new In(b.toByteArray(), 0), base, p);
            return;
        }
        default:
            // Types not listed above are rejected here with an IllegalArgumentException, while SQL
            // Server accepts table-valued parameters in an RPC.
            throw new IllegalArgumentException("The stand-in server does not take RPC parameters of type 0x"
                    + Integer.toHexString(t) + ".");
        }
    }

    private static TdsColumn column(int type, int length, int precision, int scale) {
        return new TdsColumn("", type, length, precision, scale, 1);
    }

    private static Object integer(byte[] b, int n) {
        long v = le(b, 0, n);
        switch (n) {
        case 1:
            return (short) (v & 0xFF);
        case 2:
            return (short) v;
        case 4:
            return (int) v;
        default:
            return v;
        }
    }

    private static Object floating(byte[] b) {
        return b.length == 4 ? (Object) Float.intBitsToFloat((int) le(b, 0, 4)) : Double.longBitsToDouble(le(b, 0, 8));
    }

    /** smallmoney: 4 bytes; money: the high 4 bytes, then the low 4; both in 1/10000. */
    private static BigDecimal money(byte[] b) {
        long units = b.length == 4 ? (int) le(b, 0, 4) : le(b, 0, 4) << 32 | le(b, 4, 4) & 0xFFFFFFFFL;
        return BigDecimal.valueOf(units, 4);
    }

    /** smalldatetime: days since 1900 and minutes; datetime: days since 1900 and 1/300 seconds. */
    private static LocalDateTime dateTime(byte[] b) {
        LocalDate day1900 = LocalDate.of(1900, 1, 1);
        if (b.length == 4) {
            return day1900.plusDays(le(b, 0, 2) & 0xFFFF).atStartOfDay().plusMinutes(le(b, 2, 2) & 0xFFFF);
        }
        long ticks = le(b, 4, 4) & 0xFFFFFFFFL;
        return day1900.plusDays((int) le(b, 0, 4)).atStartOfDay().plusNanos(Math.round(ticks * 10_000_000 / 3.0));
    }

    /** DATE, TIME, DATETIME2 or DATETIMEOFFSET: time in 10^-scale seconds, days since year 1, offset minutes. */
    private static Object temporal(int t, byte[] b, int scale) {
        LocalDate dayOne = LocalDate.of(1, 1, 1);
        if (t == TdsColumn.DATE) {
            return dayOne.plusDays(le(b, 0, 3) & 0xFFFFFF);
        }
        int timeLength = TdsColumn.timeLength(scale);
        long nanos = le(b, 0, timeLength) & (1L << (8 * timeLength)) - 1;
        for (int k = scale; k < 9; k++) {
            nanos *= 10;
        }
        LocalTime time = LocalTime.ofNanoOfDay(nanos);
        if (t == TdsColumn.TIME) {
            return time;
        }
        LocalDateTime dt = dayOne.plusDays(le(b, timeLength, 3) & 0xFFFFFF).atTime(time);
        if (t == TdsColumn.DATETIME2) {
            return dt;
        }
        int minutes = (short) le(b, timeLength + 3, 2);
        return dt.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(minutes * 60));
    }

    /** The inverse of TdsColumn.guidBytes. */
    private static UUID guid(byte[] b) {
        byte[] o = {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6]};
        long hi = 0;
        long lo = 0;
        for (int k = 0; k < 8; k++) {
            hi = hi << 8 | (o[k] & 0xFF);
            lo = lo << 8 | (b[8 + k] & 0xFF);
        }
        return new UUID(hi, lo);
    }

    private static String characters(int t, byte[] b) {
        return new String(b, t == TdsColumn.NVARCHAR || t == TdsColumn.NCHAR ? StandardCharsets.UTF_16LE : TdsColumn.WINDOWS_1252);
    }

    /** n bytes from at, little-endian, sign-extended from the top byte. */
    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = v << 8 | (b[at + k] & 0xFF);
        }
        return n < 8 ? v << (64 - 8 * n) >> (64 - 8 * n) : v;
    }

    /** A little-endian reader over a request's bytes. */
    static final class In {
        final byte[] p;
        int at;

        In(byte[] p, int at) {
            this.p = p;
            this.at = at;
        }

        boolean more() {
            return at < p.length;
        }

        /** The byte that separates batched RPCs: 0x80, or 0xFF from TDS 7.2. */
        boolean separator() {
            return (p[at] & 0xFF) == 0x80 || (p[at] & 0xFF) == 0xFF;
        }

        int u8() {
            return p[at++] & 0xFF;
        }

        int u16() {
            int v = (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
            at += 2;
            return v;
        }

        long u32() {
            long v = le(p, at, 4) & 0xFFFFFFFFL;
            at += 4;
            return v;
        }

        byte[] bytes(int n) {
            if (at + n > p.length) {
                throw new IllegalArgumentException("The RPC request ends inside a parameter.");
            }
            byte[] b = Arrays.copyOfRange(p, at, at + n);
            at += n;
            return b;
        }

        String utf16(int chars) {
            return new String(bytes(chars * 2), StandardCharsets.UTF_16LE);
        }

        /** A PLP value: total length (all ones for null), then chunks up to an empty one. */
        byte[] plp() {
            long total = le(p, at, 8);
            at += 8;
            if (total == -1L) {
                return null;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (long n = u32(); n > 0; n = u32()) {
                b.write(p, at, (int) n);
                bytes((int) n);
            }
            return b.toByteArray();
        }
    }
}
