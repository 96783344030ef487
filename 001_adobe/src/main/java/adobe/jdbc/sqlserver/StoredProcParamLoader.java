/*
 * Finds the stored-procedure calls in a SQL text and fills in parameter type details from the
 * server's catalog procedures. fetchParams tokenizes the text and runs a state machine over the
 * tokens. Its actions build the procedure name, count parameter positions in paramIdx, and call
 * sendProcQuery to open a catalog query held in tdsQuery. The rows of that query are then read one
 * per position by skipRow, readColumnType or readTypeInfo. readTypeInfo writes type name, length,
 * precision and scale onto the TdsParamWriter objects in params or the return writer, and passes
 * JDBC types to the parameter sets through applyParamInfo. Time types under column encryption set
 * needsRefresh, and fetchParams then ends with applyTimeTypes rerunning the query to fill their
 * scales.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.jdbc.sqlserverbase.SqlTokenizer;
import adobe.sqlserverutil.IndexedList;

import adobe.jdbc.sqlserver.tds.TdsParamWriter;
import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
import adobe.jdbc.sqlserver.tds.TdsChannel;

import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserverbase.TextPosition;
public class StoredProcParamLoader {
    private static String footprint = "$Revision: #4 $";
    public ExceptionGenerator connection;
    private String sqlText;
    /**
     * TdsParamWriter objects in call order, read with 0-based indexes while the parsing code
     * counts positions from 1.
     */
    IndexedList params;
    /**
     * Writer for the procedure's return value; when set, readTypeInfo and applyParamInfo shift
     * indexes by one to account for it.
     */
    private TdsParamWriter returnParam;
    private IndexedList paramSets;
    /**
     * When true, the first catalog row of each call is always skipped instead of typed, and a
     * type-8 token before the name does not advance paramIdx.
     */
    boolean plainCall;
    TdsChannel tdsConnection;
    TdsPacketReader tdsContext;
    TdsPacketWriter tdsSettings;
    /**
     * The open catalog query; it is replaced by each sendProcQuery and released by fetchParams on
     * a new call or at the end.
     */
    SqlBatchRequest tdsQuery;
    /**
     * Set by readTypeInfo for time types under column encryption; it switches sendProcQuery to
     * sp_sproc_columns and makes fetchParams run applyTimeTypes.
     */
    private boolean needsRefresh;
    
    public StoredProcParamLoader(final ExceptionGenerator connection, final TdsChannel tdsConnection, final TdsPacketReader tdsContext, final TdsPacketWriter tdsSettings, final String sqlText, final IndexedList params, final boolean plainCall) {
        this.connection = connection;
        this.tdsConnection = tdsConnection;
        this.tdsContext = tdsContext;
        this.tdsSettings = tdsSettings;
        this.sqlText = sqlText;
        this.params = params;
        this.plainCall = plainCall;
    }
    
    // Walks the EXEC statements of the SQL text and fetches the parameter
    // metadata of each called procedure.
    protected void fetchParams() throws SQLException {
        // Collected procedure name; it is also the argument of the wrapped exception if anything
        // fails.
        String name = "";
        try {
            final SqlTokenizer tokenizer = new SqlTokenizer();
            // expect is the parser state and starts at 1; states 11 and 12 end the loop. action
            // picks the side effect run after each transition; 10 has no case below, so it does
            // nothing.
            int expect = 1;
            int action = 10;
            // paramIdx counts parameter positions from 1 across the whole text and is never reset
            // between calls; withFlag becomes 1 when a type-8 token sits between the keyword and
            // the name.
            int paramIdx = 0;
            int withFlag = 0;
            tokenizer.setInput(this.sqlText, '\'', '\"');
            while (expect != 12 && expect != 11) {
                final TextPosition token = tokenizer.next();
                // A type-6 token ends the walk here, before any transition runs, except in states 5
                // and 8, whose transitions first query the collected name.
                if (token.type == 6 && expect != 5 && expect != 8) {
                    break;
                }
                // Type-17 tokens are passed over without changing state or action.
                if (token.type == 17) {
                    continue;
                }
                // state transition on the token type
                switch (expect) {
                    // State 1 looks for the keyword; type-8 tokens before it still advance
                    // paramIdx through action 5.
                    case 1: {
                        if (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            action = 1;
                            expect = 2;
                            break;
                        }
                        if (token.type == 9 && token.value.equalsIgnoreCase("dd_exec")) {
                            // The token is rewritten and then handled exactly as exec.
                            token.value = "exec";
                            action = 1;
                            expect = 2;
                            break;
                        }
                        if (token.type == 8) {
                            action = 5;
                            expect = 1;
                            break;
                        }
                        action = 10;
                        expect = 1;
                        break;
                    }
                    // State 2 follows the keyword. A name token starts the name in state 5. A
                    // type-8 token leads to states 3 and 4, which require a type-7 token and then
                    // the name. Anything else stops the walk.
                    case 2: {
                        if (token.type == 9 || token.type == 4) {
                            action = 8;
                            expect = 5;
                            break;
                        }
                        if (token.type == 8) {
                            action = 6;
                            expect = 3;
                            break;
                        }
                        action = 10;
                        expect = 11;
                        break;
                    }
                    case 3: {
                        if (token.type == 7) {
                            action = 10;
                            expect = 4;
                            break;
                        }
                        action = 10;
                        expect = 11;
                        break;
                    }
                    case 4: {
                        if (token.type == 9 || token.type == 4) {
                            action = 8;
                            expect = 5;
                            break;
                        }
                        action = 10;
                        expect = 11;
                        break;
                    }
                    // State 5 follows a name part, so the name is complete here. The end token, a
                    // new keyword, a type-8 token or a type-14/16 token each send the catalog
                    // query, through actions 3, 2, 4 and 11. Type 5 and type 15 extend the name
                    // instead.
                    case 5: {
                        if (token.type == 6) {
                            action = 3;
                            expect = 12;
                            break;
                        }
                        if (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            action = 2;
                            expect = 2;
                            break;
                        }
                        if (token.type == 5) {
                            action = 8;
                            expect = 6;
                            break;
                        }
                        if (token.type == 15) {
                            action = 8;
                            expect = 7;
                            break;
                        }
                        if (token.type == 8) {
                            action = 4;
                            expect = 9;
                            break;
                        }
                        if (token.type == 14 || token.type == 16) {
                            action = 11;
                            expect = 10;
                            break;
                        }
                        // Any other token still sends the query for the collected name and reads
                        // one row, then moves to state 10.
                        action = 3;
                        expect = 10;
                        break;
                    }
                    case 6: {
                        if (token.type == 9 || token.type == 4) {
                            action = 8;
                            expect = 5;
                            break;
                        }
                        if (token.type == 5) {
                            action = 8;
                            expect = 6;
                            break;
                        }
                        action = 10;
                        expect = 11;
                        break;
                    }
                    // State 7 takes only a type-16 token, which is appended to the name if it
                    // parses as an integer.
                    case 7: {
                        if (token.type == 16) {
                            action = 7;
                            expect = 8;
                            break;
                        }
                        action = 10;
                        expect = 11;
                        break;
                    }
                    // State 8 follows the numeric suffix and behaves like state 5 without the
                    // name-extending cases.
                    case 8: {
                        if (token.type == 6) {
                            action = 3;
                            expect = 12;
                            break;
                        }
                        if (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            action = 2;
                            expect = 2;
                            break;
                        }
                        if (token.type == 8) {
                            action = 4;
                            expect = 9;
                            break;
                        }
                        action = 3;
                        expect = 10;
                        break;
                    }
                    // State 9 follows the first counted parameter. Unlike state 10, it moves on to
                    // state 10 on a type-8 or type-14/16 token without reading a row.
                    case 9: {
                        if (token.type == 6) {
                            action = 10;
                            expect = 12;
                            break;
                        }
                        if (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            action = 1;
                            expect = 2;
                            break;
                        }
                        action = 10;
                        expect = 10;
                        break;
                    }
                    // State 10 handles the rest of the argument list. Each type-8 token counts and
                    // types one more parameter (action 9), each type-14/16 token consumes one
                    // catalog row untyped (action 12), and a new keyword starts the next call.
                    case 10: {
                        if (token.type == 6) {
                            action = 10;
                            expect = 12;
                            break;
                        }
                        if (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) {
                            action = 1;
                            expect = 2;
                            break;
                        }
                        if (token.type == 8) {
                            action = 9;
                            expect = 9;
                            break;
                        }
                        if (token.type == 14 || token.type == 16) {
                            action = 12;
                            expect = 10;
                            break;
                        }
                        action = 10;
                        expect = 10;
                        break;
                    }
                }
                // action chosen by the transition
                switch (action) {
                    // A new call clears withFlag and the name and releases the previous query;
                    // paramIdx keeps counting.
                    case 1: {
                        withFlag = 0;
                        name = "";
                        if (null != this.tdsQuery) {
                            this.tdsQuery.releaseConnection();
                            this.tdsQuery = null;
                            continue;
                        }
                        continue;
                    }
                    // Another keyword right after a name: queries that name, reads its first row,
                    // then releases the query before the next call is parsed. withFlag is not
                    // cleared here.
                    case 2: {
                        this.sendProcQuery(name);
                        // The first row is typed only when withFlag is set and plainCall is false;
                        // otherwise it is read and dropped, so later reads start at the next row.
                        if (this.plainCall || 0 == withFlag) {
                            this.skipRow();
                        }
                        else if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                        }
                        else {
                            this.readTypeInfo(paramIdx);
                        }
                        name = "";
                        if (null != this.tdsQuery) {
                            this.tdsQuery.releaseConnection();
                            this.tdsQuery = null;
                            continue;
                        }
                        continue;
                    }
                    // Query and first row only; tdsQuery stays open and is released after the
                    // loop.
                    case 3: {
                        this.sendProcQuery(name);
                        if (this.plainCall || 0 == withFlag) {
                            this.skipRow();
                            continue;
                        }
                        if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                            continue;
                        }
                        this.readTypeInfo(paramIdx);
                        continue;
                    }
                    // First type-8 token after the name: sends the query, handles the first row as
                    // in action 2, then advances paramIdx and reads the next row for that
                    // position. Example: with paramIdx 0 and withFlag 0, row 1 is skipped,
                    // paramIdx becomes 1 and row 2 is typed as parameter 1.
                    case 4: {
                        this.sendProcQuery(name);
                        if (this.plainCall || 0 == withFlag) {
                            this.skipRow();
                        }
                        else if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                        }
                        else {
                            this.readTypeInfo(paramIdx);
                        }
                        ++paramIdx;
                        if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                            continue;
                        }
                        this.readTypeInfo(paramIdx);
                        continue;
                    }
                    // Type-8 token before any keyword: it is counted as a position, but no row is
                    // read.
                    case 5: {
                        ++paramIdx;
                        continue;
                    }
                    // Type-8 token between the keyword and the name: sets withFlag so the first
                    // catalog row is typed, and counts the position unless plainCall is set.
                    case 6: {
                        if (!this.plainCall) {
                            ++paramIdx;
                        }
                        withFlag = 1;
                        continue;
                    }
                    case 7: {
                        try {
                            // The parse only validates; the parsed value is discarded and the
                            // original text is appended.
                            Integer.parseInt(token.value);
                            name += token.value;
                            continue;
                        }
                        catch (Exception ex) {
                            // Overrides the state 8 set by the transition, so a non-numeric suffix
                            // ends the loop without any query.
                            expect = 11;
                            continue;
                        }
                    }
                    case 8: {
                        name += token.value;
                        continue;
                    }
                    case 9: {
                        // Each later type-8 token reads the next row from the query already open;
                        // no new query is sent.
                        ++paramIdx;
                        if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                            continue;
                        }
                        this.readTypeInfo(paramIdx);
                        continue;
                    }
                    // Type-14/16 token right after the name: sends the query and handles the first
                    // row, then drops one more row for this argument so later reads move past it.
                    case 11: {
                        this.sendProcQuery(name);
                        if (this.plainCall || 0 == withFlag) {
                            this.skipRow();
                        }
                        else if (this.tdsConnection.getTdsVersion() < 3) {
                            this.readColumnType(paramIdx);
                        }
                        else {
                            this.readTypeInfo(paramIdx);
                        }
                        this.skipRow();
                        continue;
                    }
                    // A type-14/16 argument later in the list consumes its catalog row without
                    // typing anything.
                    case 12: {
                        this.skipRow();
                        continue;
                    }
                }
            }
            // Releases a query left open by actions 3, 4, 9, 11 or 12 when the walk ended.
            if (null != this.tdsQuery) {
                this.tdsQuery.releaseConnection();
                this.tdsQuery = null;
            }
            // Runs after the release because applyTimeTypes opens its own query, using only the
            // last name collected.
            if (this.needsRefresh) {
                this.applyTimeTypes(name);
            }
        }
        catch (SQLException e) {
            // The name collected so far becomes the message argument of the wrapped exception.
            final String[] args = { name };
            throw this.connection.createException(e, 0, 7021, args);
        }
    }
    
    /**
     * Runs the catalog query again and walks every row. Because needsRefresh is set, sendProcQuery
     * uses the sp_sproc_columns form. Rows whose column 5 value is 5 or 4 belong to the return
     * writer and are skipped when there is none; every other row goes to the next entry of params.
     * TIME, DATETIME2 and DATETIMEOFFSET writers take their scale from column 10. Failures are
     * swallowed after an attempt to release the query, and tdsQuery is always cleared.
     */
    private final void applyTimeTypes(final String name) {
        try {
            this.sendProcQuery(name);
            if (null != this.tdsQuery) {
                TdsParamWriter writer = null;
                int count = 0;
                while (this.tdsQuery.readRow(null)) {
                    this.tdsQuery.getColumnAt(10, 10);
                    final int type = this.tdsQuery.getColumn(5).valueHolder.getInt(this.connection);
                    if (type == 5 || type == 4) {
                        if (null == this.returnParam) {
                            continue;
                        }
                        writer = this.returnParam;
                    }
                    else {
                        writer = (TdsParamWriter)this.params.get(count);
                        // count advances only for non-return rows, so params entry 0 pairs with
                        // the first such row.
                        ++count;
                    }
                    if (null != writer && writer.typeName != null) {
                        if (writer.typeName.equalsIgnoreCase("TIME") || writer.typeName.equalsIgnoreCase("DATETIME2") || writer.typeName.equalsIgnoreCase("DATETIMEOFFSET")) {
                            writer.setScale(this.tdsQuery.getColumn(10).valueHolder.getInt(this.connection));
                        }
                    }
                }
                this.tdsQuery.releaseConnection();
            }
        }
        catch (Exception ex) {
            try {
                if (null != this.tdsQuery) {
                    this.tdsQuery.releaseConnection();
                }
            }
            catch (Exception ex2) {}
        }
        finally {
            this.tdsQuery = null;
        }
    }
    
    /**
     * Opens a new catalog request for name and leaves it in tdsQuery, ready for readRow. A request
     * already in tdsQuery is replaced, not released, here.
     */
    private final void sendProcQuery(final String name) throws SQLException {
        this.tdsQuery = new SqlBatchRequest(this.tdsConnection, this.tdsContext, this.tdsSettings);
        // Brackets and double quotes are removed before the name is quoted as a literal, e.g.
        // [dbo].[p] becomes dbo.p.
        final String unquotedName = name.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
        // The older form, which applyTimeTypes also uses, passes the whole name as the procedure
        // name.
        if (this.tdsConnection.getTdsVersion() < 3 || this.needsRefresh) {
            final String query = "sp_sproc_columns @procedure_name = '" + escapeLiteral(unquotedName) + "'";
            this.tdsQuery.executeFmtOnly(query);
        }
        else {
            // 46 is the '.' character. The part after the last dot goes to @procedure_name; a
            // schema is sent only when there is a dot and the last one does not directly follow
            // the first.
            final int lastDot = unquotedName.lastIndexOf(46);
            final int firstDot = unquotedName.indexOf(46);
            String serverSpec = "sys.sp_procedure_params_managed ";
            if (((SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection).isAzureDataWarehouse()) {
                serverSpec = "sys.sp_procedure_params_rowset ";
            }
            // Examples: p gives lastDot -1 and sends p alone; db..p has firstDot 2 and lastDot 3,
            // so only p is sent.
            if (lastDot == -1 || lastDot == firstDot + 1) {
                final String query = serverSpec + " @procedure_name = '" + escapeLiteral(unquotedName.substring(lastDot + 1)) + "'";
                this.tdsQuery.executeFmtOnly(query);
            }
            else {
                // Examples: dbo.p has firstDot equal to lastDot, 3, so the schema is substring(0,
                // 3) = dbo; db.dbo.p has firstDot 2 and lastDot 6, so the schema is substring(3,
                // 6) = dbo.
                final String procedureQuery = serverSpec + " @procedure_name = '" + escapeLiteral(unquotedName.substring(lastDot + 1)) + "',@procedure_schema = '" + escapeLiteral(unquotedName.substring(((lastDot == firstDot) ? -1 : firstDot) + 1, lastDot)) + "'";
                this.tdsQuery.executeFmtOnly(procedureQuery);
            }
        }
        // Both calls run before returning, so the caller can read rows at once.
        this.tdsQuery.execute(null);
        this.tdsQuery.processTokenLoop(1, null);
    }
    
    /**
     * Doubles each single quote so the value stays inside the quoted literal: o'p becomes o''p.
     */
    private static String escapeLiteral(final String value) {
        return value.replace("'", "''");
    }
    
    /**
     * Advances tdsQuery by one row and ignores both the row and whether one existed.
     */
    private final void skipRow() throws SQLException {
        this.tdsQuery.readRow(null);
    }
    
    /**
     * Older-layout counterpart of readTypeInfo. It reads one row and, when its column 5 value is 5
     * or 2, copies column 7 into the typeName of the params entry at index - 1, with no shift for
     * a return writer. The row is consumed even when nothing is stored.
     */
    private final void readColumnType(final int index) throws SQLException {
        if (this.tdsQuery.readRow(null)) {
            this.tdsQuery.getColumnAt(7, 10);
            final int retCode = this.tdsQuery.getColumn(5).valueHolder.getInt(this.connection);
            if (retCode == 5 || retCode == 2) {
                ((TdsParamWriter)this.params.get(index - 1)).typeName = this.tdsQuery.getColumn(7).valueHolder.getString();
            }
        }
    }
    
    /**
     * For each parameter set, takes inputParams when inOut is 1 and outputParams otherwise, at
     * the 1-based index. Marks the writer as input and gives it the set's current jdbcType; only
     * then is a nonzero newType stored in the set. setParamSets must have been called first.
     */
    private final void applyParamInfo(final int inOut, int index, final int newType, final TdsParamWriter writer) {
        final int count = this.paramSets.size();
        // With a return writer, this undoes readTypeInfo's downward shift for input entries.
        // readTypeInfo(2) uses params.get(0) and arrives here with index 1, which becomes
        // inputParams[1]. Output entries use the index as given.
        if (this.returnParam != null && inOut == 1) {
            ++index;
        }
        for (int i = 0; i < count; ++i) {
            final ParameterSet paramSet = (ParameterSet)this.paramSets.elementAt(i);
            final ParameterInfo info = (inOut == 1) ? paramSet.inputParams[index - 1] : paramSet.outputParams[index - 1];
            // Runs for every set; with several sets, the writer ends with the type from the last
            // set whose entry is non-null.
            writer.setInput(true);
            if (null != info) {
                writer.setJdbcType(info.sqlType);
                if (0 != newType) {
                    info.sqlType = newType;
                }
            }
        }
    }
    
    /**
     * Reads the next catalog row for the 1-based position index and copies its type details onto
     * the matching writer. The row is consumed even when nothing is copied.
     */
    private final void readTypeInfo(int index) throws SQLException {
        if (this.tdsQuery.readRow(null)) {
            this.tdsQuery.getColumnAt(16, 10);
            // Column 6 decides which writer and which parameter array are used; column 12 gives
            // the length and column 16 the type name.
            final int inOut = this.tdsQuery.getColumn(6).valueHolder.getInt(this.connection);
            final int maxLength = this.tdsQuery.getColumn(12).valueHolder.getInt(this.connection);
            // Continues only for values 5 and 2, or for 4 and 1 when column encryption is enabled.
            if (inOut != 5 && inOut != 2 && ((inOut != 4 && inOut != 1) || !((SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection).isColumnEncryptionEnabled())) {
                return;
            }
            TdsParamWriter writer = null;
            // Value 4 targets the return writer and needs no index.
            if (inOut == 4) {
                if (null == this.returnParam) {
                    return;
                }
                writer = this.returnParam;
            }
            else {
                // With a return writer, the index drops by one before the 0-based lookup, so
                // position 2 maps to params.get(0).
                index = ((this.returnParam == null) ? index : (index - 1));
                writer = (TdsParamWriter)this.params.get(index - 1);
            }
            if (null == writer) {
                return;
            }
            // The catalog type name replaces any earlier typeName and is kept as type for the
            // comparisons below.
            final String type = writer.typeName = this.tdsQuery.getColumn(16).valueHolder.getString();
            // a length of zero or less marks a (max) type
            if (maxLength <= 0) {
                // Example: VARCHAR with maxLength 0 becomes VARCHAR(max) with length 65535, and
                // the sets get -89. Other names with a non-positive length fall through to the
                // switch.
                if (writer.typeName.equalsIgnoreCase("VARCHAR")) {
                    writer.typeName = type + "(max)";
                    writer.length = 65535;
                    this.applyParamInfo(inOut, index, -89, writer);
                    return;
                }
                if (writer.typeName.equalsIgnoreCase("NVARCHAR")) {
                    writer.typeName = type + "(max)";
                    writer.length = 65535;
                    this.applyParamInfo(inOut, index, -25, writer);
                    return;
                }
                if (writer.typeName.equalsIgnoreCase("VARBINARY")) {
                    writer.typeName = type + "(max)";
                    writer.length = 65535;
                    this.applyParamInfo(inOut, index, -91, writer);
                    return;
                }
            }
            int jdbcType = 0;
            // Dispatches on the name's length, then compares exact upper-case names. An unmatched
            // name leaves jdbcType 0, which applyParamInfo treats as no change to the sets, e.g.
            // INT (length 3).
            switch (type.toUpperCase().length()) {
                case 4: {
                    if (type.toUpperCase().equals("TEXT")) {
                        jdbcType = 35;
                        writer.length = 65535;
                        break;
                    }
                    if (type.toUpperCase().equals("DATE")) {
                        jdbcType = 40;
                        break;
                    }
                    if (type.toUpperCase().equals("TIME")) {
                        jdbcType = 41;
                        // Under column encryption, this flags a second pass through applyTimeTypes
                        // to fill the scale; DATETIME2 and DATETIMEOFFSET do the same.
                        if (((SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection).isColumnEncryptionEnabled()) {
                            this.needsRefresh = true;
                            break;
                        }
                        break;
                    }
                    else if (type.toUpperCase().equals("REAL")) {
                        jdbcType = 109;
                        writer.setPrecision(this.tdsQuery.getColumn(13).valueHolder.getInt(this.connection));
                        writer.setScale(this.tdsQuery.getColumn(14).valueHolder.getInt(this.connection));
                        break;
                    }
                    else {
                        // Any other four-letter name, e.g. CHAR, takes this branch, with precision
                        // from column 11 and the row's length.
                        jdbcType = 39;
                        writer.setPrecision(this.tdsQuery.getColumn(11).valueHolder.getInt(this.connection));
                        writer.length = maxLength;
                        break;
                    }
                }
                case 5: {
                    if (type.toUpperCase().equals("MONEY")) {
                        jdbcType = 60;
                        writer.setPrecision(this.tdsQuery.getColumn(13).valueHolder.getInt(this.connection));
                        writer.setScale(this.tdsQuery.getColumn(14).valueHolder.getInt(this.connection));
                        break;
                    }
                    if (type.toUpperCase().equals("NTEXT")) {
                        jdbcType = 99;
                        writer.length = 65535;
                        break;
                    }
                    if (type.toUpperCase().equals("IMAGE")) {
                        jdbcType = 34;
                        writer.length = 65535;
                        break;
                    }
                    // Other five-letter names, e.g. NCHAR, take precision from column 11 and the
                    // row's length.
                    jdbcType = -17;
                    writer.setPrecision(this.tdsQuery.getColumn(11).valueHolder.getInt(this.connection));
                    writer.length = maxLength;
                    break;
                }
                case 6: {
                    if (type.toUpperCase().equals("BINARY")) {
                        // BINARY uses maxLength for both precision and length but leaves jdbcType
                        // 0; VARBINARY below does the same.
                        writer.setPrecision(maxLength);
                        writer.length = maxLength;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (type.toUpperCase().equals("VARCHAR")) {
                        jdbcType = 39;
                        writer.setPrecision(this.tdsQuery.getColumn(11).valueHolder.getInt(this.connection));
                        writer.length = maxLength;
                        break;
                    }
                    if (type.toUpperCase().equals("TINYINT")) {
                        jdbcType = -6;
                        break;
                    }
                    // Sets precision and scale only; jdbcType stays 0.
                    if (type.toUpperCase().equals("DECIMAL") || type.toUpperCase().equals("NUMERIC")) {
                        writer.setPrecision(this.tdsQuery.getColumn(13).valueHolder.getInt(this.connection));
                        writer.setScale(this.tdsQuery.getColumn(14).valueHolder.getInt(this.connection));
                        break;
                    }
                    break;
                }
                case 8: {
                    if (type.toUpperCase().equals("DATETIME")) {
                        jdbcType = 111;
                        break;
                    }
                    // Other eight-letter names, e.g. NVARCHAR with a positive length, take this
                    // branch.
                    jdbcType = -25;
                    writer.setPrecision(this.tdsQuery.getColumn(11).valueHolder.getInt(this.connection));
                    writer.length = maxLength;
                    break;
                }
                case 9: {
                    if (type.toUpperCase().equals("DATETIME2")) {
                        jdbcType = 42;
                        if (((SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection).isColumnEncryptionEnabled()) {
                            this.needsRefresh = true;
                            break;
                        }
                        break;
                    }
                    else {
                        if (type.toUpperCase().equals("VARBINARY")) {
                            writer.setPrecision(maxLength);
                            writer.length = maxLength;
                            break;
                        }
                        break;
                    }
                }
                case 10: {
                    if (type.toUpperCase().equals("SMALLMONEY")) {
                        jdbcType = 122;
                        writer.setPrecision(this.tdsQuery.getColumn(13).valueHolder.getInt(this.connection));
                        writer.setScale(this.tdsQuery.getColumn(14).valueHolder.getInt(this.connection));
                        break;
                    }
                    break;
                }
                case 11: {
                    if (type.toUpperCase().equals("SQL_VARIANT")) {
                        jdbcType = 98;
                        break;
                    }
                    break;
                }
                case 13: {
                    if (type.toUpperCase().equals("SMALLDATETIME")) {
                        jdbcType = 58;
                        break;
                    }
                    break;
                }
                case 14: {
                    if (type.toUpperCase().equals("DATETIMEOFFSET")) {
                        jdbcType = 43;
                        if (((SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection).isColumnEncryptionEnabled()) {
                            this.needsRefresh = true;
                            break;
                        }
                        break;
                    }
                    else {
                        // type is the catalog's own name, so this matches only when the catalog
                        // itself returns this text.
                        if (type.toUpperCase().equals("VARBINARY(MAX)")) {
                            jdbcType = -91;
                            break;
                        }
                        break;
                    }
                }
                case 16: {
                    if (type.toUpperCase().equals("UNIQUEIDENTIFIER")) {
                        jdbcType = 36;
                        break;
                    }
                    break;
                }
            }
            // Runs for every row that reached the switch, including rows whose jdbcType stayed 0.
            this.applyParamInfo(inOut, index, jdbcType, writer);
        }
    }
    
    public void setParamSets(final IndexedList paramSets) {
        // The reference is stored as given; applyParamInfo reads the list on each call.
        this.paramSets = paramSets;
    }
    
    public void setReturnParam(final TdsParamWriter returnParam) {
        // Set before fetchParams, because readTypeInfo and applyParamInfo check it on every row to
        // shift indexes.
        this.returnParam = returnParam;
    }
}
