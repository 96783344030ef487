/*
 * Runs SQL statements over one TDS channel. For each SQL text it picks the request to send: a
 * plain SQL batch, a prepared RPC, a procedure RPC or a server cursor. It also sends the session
 * settings ROWCOUNT and TEXTSIZE, but only when they differ from what the connection last
 * recorded. Each new statement first settles the previous command in setStatement or
 * closeInternal. Then execute or executeBatch builds tdsCommand, and getNextResultType,
 * getResultMetadata, createResultCursor and getBatchUpdateCounts read its reply. The cancel flags
 * are guarded by the channel object, and batches of plain INSERTs can go through a bulk loader
 * instead of an RPC.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.CursorRequest;
import adobe.jdbc.sqlserver.tds.PreparedRpcRequest;
import adobe.jdbc.sqlserver.tds.SqlBatchRequest;
import adobe.jdbc.sqlserver.tds.TdsParamWriter;
import adobe.jdbc.sqlserverbase.NullDriverFactory;
import adobe.jdbc.sqlserverbase.ConnectionContext;
import adobe.jdbc.sqlserverbase.BulkLoadHandler;
import adobe.jdbc.sqlserverbase.BulkParameterSource;
import adobe.jdbc.sqlserverbase.ColumnDescriptor;
import adobe.jdbc.sqlserverbase.ResultColumnBase;
import adobe.jdbc.sqlserverbase.TempFileResultStore;
import adobe.jdbc.sqlserverbase.ParsedStatement;
import adobe.jdbc.sqlserverbase.EscapeNodeRef;
import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.jdbc.sqlserverbase.SqlTokenizer;
import adobe.sqlserverutil.IndexedList;
import adobe.sqlserverutil.logging.Logger;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.SQLException;

import adobe.jdbc.sqlserverbase.ExceptionGenerator;
import adobe.jdbc.sqlserver.tds.RpcRequest2;
import adobe.jdbc.sqlserver.tds.RpcRequest3;
import adobe.jdbc.sqlserverbase.BaseData;
import adobe.jdbc.sqlserverbase.TextPosition;
/**
 * Holds one statement's per-execution state. tdsCommand, resultState and cursor change on every
 * execute and are reset by setStatement through resetState.
 */
public final class SQLServerImplStatement extends EscapeNodeRef 
{
    private static String footprint = "$Revision: #11 $";
    /**
     * Current request on the channel. It is null before the first execute, after resetState and
     * after setConnection, so most readers check it for null first.
     */
    public adobe.jdbc.sqlserver.tds.TdsTokenReader tdsCommand;
    /**
     * Channel the requests are written to. Its monitor also guards the cancel flags read and
     * written from other threads.
     */
    adobe.jdbc.sqlserver.tds.TdsChannel tdsConnection;
    /**
     * Writer and reader taken from the channel in the constructor, and taken again in
     * setConnection when the statement is moved to another connection.
     */
    public TdsPacketWriter executionContext;
    public TdsPacketReader resultHandler;
    /**
     * Last cursor built by createResultCursor or ensureCursorOpen. getNextResultType clears it
     * when moving past a result in state 2 or 3.
     */
    ServerCursorResultSet cursor;
    /**
     * Buffers every generated-key row, read from an OUTPUT clause, when explicit key columns were
     * requested. getNextResultType fills it once per execute.
     */
    protected TempFileResultStore cursorSet;
    protected adobe.jdbc.sqlserverbase.ColumnDescriptors resultParams;
    /**
     * JDBC result set type and concurrency codes. isServerCursorType and useServerCursor compare
     * them against the scroll types 1004/1005 and the concurrencies 1007/1008.
     */
    int resultSetType;
    int resultSetConcurrency;
    public ExceptionGenerator errorFactory;
    /**
     * Chain of batch errors collected by executeBatch and addBatchError, then thrown by
     * executeBatch or getBatchUpdateCounts.
     */
    adobe.jdbc.sqlserverbase.BatchUpdateExceptionImpl batchException;
    boolean isExecCall;
    /**
     * True after setPrepared; execute then builds an RPC request instead of a plain SQL batch.
     */
    boolean prepared;
    /**
     * Forces the next execute or executeBatch to rebuild tdsCommand. It is set again when the
     * catalog differs from lastDatabaseName, so a prepared handle from another database is not
     * reused.
     */
    boolean needsPrepare;
    String lastDatabaseName;
    /**
     * True only when parseExecStatement accepted the text as a plain procedure call.
     * prepareProcCall, sendReturnValue and the choice between RPC kinds depend on it.
     */
    private boolean execParsed;
    String procedureName;
    boolean executed;
    /**
     * Identity value read by getGeneratedKeysMetadata and returned by OneShotCursor.
     */
    private BigDecimal identityValue;
    /**
     * Result of isTransactional, computed in setStatement. It selects token loop mode 5 instead of
     * 1 for the first result and skips an extra loop in getGeneratedKeysMetadata.
     */
    boolean needsTransaction;
    /**
     * Result of isSimpleStatement. Only such statements get SET ROWCOUNT from maxRows; all others
     * force the connection back to ROWCOUNT 0.
     */
    boolean usesRowCount;
    StoredProcParamLoader encryptionMetadata;
    /**
     * 0 before the first result, 3 once a batch or bulk load is done, otherwise the last
     * tdsCommand.getState(). A value of 2 with no cursor makes ensureCursorOpen close the pending
     * cursor.
     */
    int resultState;
    private boolean cancelled;
    /**
     * 0 means the bulk load checks have not run, 1 means bulkLoader is ready, and 2 means the
     * checks ran and bulk load is not used. It is set only in the constructor and prepareBulkLoad,
     * so the checks run once per statement object.
     */
    private int bulkState;
    private BulkInsertOperation bulkLoader;
    /**
     * True after a successful bulk load. getBatchUpdateCounts then reports -2 for every parameter
     * set instead of reading counts from the channel.
     */
    boolean batchDone;
    /**
     * Set when the SQL that was sent contains "sp_trace". A successful execute then sets
     * traceActive and the cancelled flag.
     */
    private boolean sqlIsTrace;
    public boolean traceActive;
    
    public SQLServerImplStatement(final adobe.jdbc.sqlserver.tds.TdsChannel tdsConnection, final int resultSetType, final int resultSetConcurrency, final ExceptionGenerator errorFactory) {
        // The channel must be stored before its writer and reader are taken. resetState runs last
        // so that a new statement starts needing a prepare.
        this.bulkState = 0;
        this.tdsConnection = tdsConnection;
        this.errorFactory = errorFactory;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.executionContext = this.tdsConnection.getWriter();
        this.resultHandler = this.tdsConnection.newReader();
        this.resetState();
    }
    
    public boolean getCancelled() {
        // Reads under the channel monitor so the value matches what cancel() and the execute paths
        // write from other threads.
        synchronized (this.tdsConnection) {
            return this.cancelled;
        }
    }
    
    public void setCancelled(final boolean b) {
        synchronized (this.tdsConnection) {
            this.cancelled = b;
        }
    }
    
    public boolean getCommandFlag() {
        // With no command there is nowhere to hold a pending cancel, so false is returned.
        synchronized (this.tdsConnection) {
            if (this.tdsCommand == null) {
                return false;
            }
            return this.tdsCommand.pendingCancel;
        }
    }
    
    public void setCommandFlag(final boolean b) {
        synchronized (this.tdsConnection) {
            // Ignored when no command exists yet, so a flag set before the first execute is lost.
            if (this.tdsCommand != null) {
                this.tdsCommand.pendingCancel = b;
            }
        }
    }
    
    /**
     * Drops the command and cursor and clears the procedure-call parse. needsPrepare becomes true,
     * so the next execute rebuilds the request from the new SQL.
     */
    private final void resetState() {
        this.tdsCommand = null;
        this.cursor = null;
        this.prepared = (false);
        this.needsPrepare = (true);
        this.execParsed = (false);
        this.procedureName = (null);
        this.isExecCall = (false);
    }
    
    @Override
    protected void setStatement(final ParsedStatement sqlStatement) throws SQLException {
        // Trace state belongs to the previous SQL and is cleared before that SQL's reply is
        // settled.
        this.sqlIsTrace = false;
        this.traceActive = false;
        if (this.tdsCommand != null) {
            try {
                // Active results on the channel are discarded and the previous reply drained
                // before new SQL is set. Any failure here is swallowed, so an error left in the
                // old reply does not block the new statement.
                this.closeCursorState();
                this.tdsCommand.drainAllResults(super.warnings);
                // A COMMIT or ROLLBACK in the previous SQL set pendingTransactionEnd, and the
                // transaction is completed here: in manual-commit mode the next one is begun.
                if (this.tdsConnection.getTdsVersion() > 2 && !super.connection.inDistributedTransaction && this.tdsConnection.pendingTransactionEnd) {
                    if (!super.connection.connection.getAutoCommit() && this.tdsConnection.transactionId == 0L) {
                        ((SQLServerImplConnection) super.connection).beginTransaction();
                    }
                }
                if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection) super.connection).fullyProcessReply) {
                    this.tdsCommand.processTokenLoop(3, super.warnings);
                }
                // Called inside the try, so when an earlier step throws, releaseConnection is
                // skipped and the exception is ignored.
                this.tdsCommand.releaseConnection();
            }
            catch (Exception ex) {}
        }
        // The reset has to come before super.setStatement, because the flags computed below read
        // the new parsedSql.
        this.resetState();
        super.setStatement(sqlStatement);
        this.needsTransaction = this.isTransactional();
        this.usesRowCount = this.isSimpleStatement();
        // The flag is cleared first and then recomputed, so a COMMIT or ROLLBACK seen in earlier
        // SQL is not carried into the next call. For example, "COMMIT TRAN" on TDS version 3
        // outside a distributed transaction sets it to true.
        this.tdsConnection.pendingTransactionEnd = (false);
        if (this.tdsConnection.getTdsVersion() > 2 && !super.connection.inDistributedTransaction) {
            this.tdsConnection.pendingTransactionEnd = this.isTransactionControl();
        }
    }
    
    public void closeInternal() throws SQLException {
        // Order matters: the channel's active results are discarded, an unread cursor result is
        // closed, and then the rest of the reply is drained.
        try {
            if (this.tdsCommand != null) {
                try {
                    this.closeCursorState();
                    this.ensureCursorOpen();
                    this.tdsCommand.drainAllResults(super.warnings);
                    try {
                        // Errors from the full token loop are only logged, so close still releases
                        // the command in the finally block below.
                        if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection) super.connection).fullyProcessReply) {
                            this.tdsCommand.processTokenLoop(3, super.warnings);
                        }
                    }
                    catch (SQLException ex) {
                        this.errorFactory.logException(super.connection, ex, ex.getErrorCode());
                    }
                }
                finally {
                    this.tdsCommand.releaseConnection();
                }
            }
        }
        finally {
            // Runs even when there was no command or an earlier step threw. A BufferException from
            // the reset is converted to an SQLException.
            try {
                this.resultHandler.reset();
            }
            catch (adobe.sqlserverutil.BufferException ex) {
                throw this.errorFactory.translateException(ex);
            }
        }
    }
    
    
    @Override
    public void close() throws SQLException {
        // Without logging enabled, close is just closeInternal. Otherwise one event is logged
        // before the close and one after it.
        final Logger logger = this.tdsConnection.baseConnection.implConnection.getLogger();
        if (!logger.isEnabled()) {
            this.closeInternal();
        }
        else {
            // -1 marks that there is no cursor. sqlId is the String hashCode of the SQL, or 0 when
            // there is no parsed SQL or its text is null.
            final int position = (null != this.cursor) ? this.cursor.getPosition() : -1;
            int sqlId = 0;
            boolean success = false;
            String sql = null;
            if (null != super.parsedSql) {
                sql = super.parsedSql.getSql();
                if (null != sql) {
                    sqlId = sql.hashCode();
                }
            }
            logger.event().with("connId", super.connection.hashCode()).with("stmtId", hashCode()).with("sql", sql).with("sqlId", sqlId).with("cursPosition", position).log("SQLServerImplStatment.close");
            try {
                this.closeInternal();
                success = true;
            }
            finally {
                // Logged in the finally block, so a failed close is still recorded, with success
                // left false.
                final int endPosition = (null != this.cursor) ? this.cursor.getPosition() : -1;
                logger.event().with("connId", super.connection.hashCode()).with("stmtId", hashCode()).with("sql", sql).with("sqlId", sqlId).with("cursPosition", endPosition).with("success", success).log("SQLServerImplStatment.close");
            }
        }
    }

    
    @Override
    public void clearResults() throws SQLException {
        if (this.tdsCommand != null) {
            // When all rows were read but the reader still has bytes, those are processed first so
            // the token loop below starts at the next token.
            if (this.tdsCommand.endOfRows && this.tdsCommand.session.reader.hasPendingData()) {
                this.tdsCommand.processPending(super.warnings);
            }
            this.closeCursorState();
            try {
                if (this.tdsConnection.getTdsVersion() > 2 && ((SQLServerImplConnection) super.connection).fullyProcessReply) {
                    this.tdsCommand.processTokenLoop(3, super.warnings);
                }
            }
            catch (SQLException ex) {
                this.errorFactory.logException(super.connection, ex, ex.getErrorCode());
            }
            // Unlike closeInternal, this calls releaseConnection only after the steps above
            // succeed; an exception from closeCursorState or processPending propagates without it.
            this.tdsCommand.releaseConnection();
        }
        super.clearResults();
        // traceActive is cleared after super.clearResults, so isTraceActive reports false from
        // here on.
        this.traceActive = false;
    }
    
    // Token-driven state machine over the SQL text: state 12 means a plain procedure call was recognized, 11 that it was not.
    public void parseExecStatement() throws SQLException {
        // The loop runs until state 11 or 12. Tokens of type 17 are skipped in every state before
        // the switch is reached.
        int state = 1;
        final SqlTokenizer sqlTokenizer = new SqlTokenizer();
        sqlTokenizer.setInput(super.parsedSql.getNativeSql(), '\'', '\"');
        while (state != 12 && state != 11) {
            final TextPosition token = sqlTokenizer.nextToken();
            if (token.type == 17) {
                continue;
            }
            switch (state) {
                case 1: {
                    this.procedureName = "";
                    this.isExecCall = (false);
                    this.execParsed = (false);
                    // Each parse starts by clearing the outputs. Only a first token of type 9
                    // whose value is "exec" or "execute" (in any case) moves on; anything else
                    // rejects at once.
                    state = (token.type == 9 && (token.value.equalsIgnoreCase("execute") || token.value.equalsIgnoreCase("exec"))) ? 2 : 11;
                    continue;
                }
                case 2: {
                    // After EXEC, a name token (type 9 or 4) starts procedureName. A type 8 token
                    // instead must be followed by a type 7 token; that form sets isExecCall before
                    // the name.
                    if (token.type == 9 || token.type == 4) {
                        this.procedureName = this.procedureName + token.value;
                        state = 5;
                    }
                    else {
                        state = (!(token.type == 8)) ? 11 : 3;
                    }
                    continue;
                }
                case 3: {
                    if (token.type == 7) {
                        this.isExecCall = (true);
                        state = 4;
                    }
                    else {
                        state = 11;
                    }
                    continue;
                }
                case 4: {
                    if (token.type == 9 || token.type == 4) {
                        this.procedureName = this.procedureName + token.value;
                        state = 5;
                    }
                    else {
                        state = 11;
                    }
                    continue;
                }
                case 5: {
                    // State 5 follows a name part. Type 6 accepts, type 5 continues a multi-part
                    // name, type 15 expects a numeric suffix, and type 8 enters the argument
                    // states 9 and 10.
                    if (token.type == 6) {
                        state = 12;
                    }
                    else if (token.type == 5) {
                        this.procedureName = this.procedureName + token.value;
                        state = 6;
                    }
                    else if (token.type == 15) {
                        this.procedureName = this.procedureName + token.value;
                        state = 7;
                    }
                    else {
                        state = ((token.type == 8) ? 9 : 11);
                    }
                    continue;
                }
                case 6: {
                    // State 6 follows a type 5 token. Several type 5 tokens in a row are all
                    // appended. Example: token types 9 ("exec"), 9 (a), 5 (b), 4 (c), 6 go through
                    // states 1, 2, 5, 6, 5, 12 and give procedureName a+b+c.
                    if (token.type == 9 || token.type == 4) {
                        this.procedureName = this.procedureName + token.value;
                        state = 5;
                    }
                    else {
                        state = ((token.type == 5) ? 6 : 11);
                        if (token.type == 5) {
                            this.procedureName = this.procedureName + token.value;
                        }
                    }
                    continue;
                }
                case 7: {
                    // Only a type 16 token that Integer.parseInt accepts is appended, followed by
                    // a move to state 8. A value that does not parse rejects the whole statement.
                    if (token.type == 16) {
                        try {
                            Integer.parseInt(token.value);
                            this.procedureName = this.procedureName + token.value;
                            state = 8;
                        }
                        catch (Exception ex) {
                            state = 11;
                        }
                    }
                    else {
                        state = 11;
                    }
                    continue;
                }
                case 8: {
                    if (token.type == 6) {
                        state = 12;
                    }
                    else {
                        state = ((token.type == 8) ? 9 : 11);
                    }
                    continue;
                }
                case 9: {
                    // States 9 and 10 alternate: after a type 8 token, either a type 6 token
                    // accepts, or a type 1 token must be followed by another type 8 token. Any
                    // other token rejects.
                    if (token.type == 6) {
                        state = 12;
                    }
                    else if (token.type == 1) {
                        state = 10;
                    }
                    else {
                        state = 11;
                    }
                    continue;
                }
                case 10: {
                    state = ((token.type == 8) ? 9 : 11);
                    continue;
                }
            }
        }
        // On rejection all outputs are cleared, so callers see an empty name and execParsed false
        // rather than a partial parse.
        if (state == 12) {
            this.execParsed = (true);
        }
        else {
            this.isExecCall = (false);
            this.execParsed = (false);
            this.procedureName = "";
        }
    }
    
    
    @Override
    public boolean cancel(final int n) throws SQLException {
        synchronized (this.tdsConnection) {
            // Nothing is sent while another statement is active on the channel
            if (this.tdsConnection.getActiveStatement() != null || (n == 0 && !this.getCancelled())) {
                return false;
            }
            // The request is sent with a null statement and this statement is then marked active
            // on the channel. All of this happens under the channel monitor, so no other statement
            // can become active in between.
            new adobe.jdbc.sqlserver.tds.TdsExecuteRequest(this.tdsConnection, this.resultHandler, this.executionContext).execute((SQLServerImplStatement) null);
            this.tdsConnection.setActiveStatement(this);
            // For n == 0 the pending flag is raised on the command, and the finally block of
            // getNextResultType turns it into an HY008 exception. If no command exists yet, the
            // flag is dropped.
            if (n == 0) {
                this.setCommandFlag(true);
            }
            return true;
        }
    }
    
    
    
    @Override
    public int getEscapeMode(final String s) {
        return 4;
    }
    
    
    @Override
    public void setPrepared() throws SQLException {
        // Only records the mode; the RPC request is built on the next execute because needsPrepare
        // is still true.
        this.prepared = true;
    }
    
    public void sendReturnValue() throws SQLException {
        final int paramCount = super.parsedSql.getParameterCount();
        ParameterInfo returnParam = null;
        // Nothing is sent without parameter sets. Only the first set is examined.
        if (super.parameterSets == null) {
            return;
        }
        final ParameterSet set = (ParameterSet)super.parameterSets.get(0);
        // For callType 2, only parameter 1 of kind 2 is written, and only when the text parsed as
        // a procedure call.
        if (set.callType == 2) {
            if (this.isExecCall && this.execParsed) {
                returnParam = set.getParameter(1, 2);
                if (returnParam == null) {
                    return;
                }
                ((adobe.jdbc.sqlserver.tds.RpcRequest3)this.tdsCommand).writeOptions(returnParam);
            }
        }
        else {
            // Otherwise the first kind-2 parameter named "@RETURN_VALUE" or "RETURN_VALUE" (any
            // case) is written, and the search stops there.
            for (int n = 1; n <= paramCount; ++n) {
                returnParam = set.getParameter(n, 2);
                if (returnParam != null && this.isExecCall && this.execParsed && (returnParam.name.equalsIgnoreCase("@RETURN_VALUE") || returnParam.name.equalsIgnoreCase("RETURN_VALUE"))) {
                    ((adobe.jdbc.sqlserver.tds.RpcRequest3)this.tdsCommand).writeOptions(returnParam);
                    return;
                }
            }
        }
    }
    
    
    @Override
    public void execute() throws SQLException {
        // Per-execute results from the previous run are cleared before anything is sent.
        this.cursorSet = null;
        this.resultParams = null;
        this.executed = (false);
        this.resultState = 0;
        // The connection's batchSize field records the ROWCOUNT last sent. Example: maxRows 100
        // with batchSize 0 sends "SET ROWCOUNT 100" and stores 100, so the next run with 100 sends
        // nothing. A statement that does not use the row count resets a nonzero value with "SET
        // ROWCOUNT 0".
        if (this.usesRowCount) {
            if (super.maxRows != ((SQLServerImplConnection) super.connection).batchSize) {
                final SqlBatchRequest sqlBatchRequest = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
                sqlBatchRequest.executeFmtOnly("SET ROWCOUNT " + super.maxRows);
                sqlBatchRequest.execute((SQLServerImplStatement) null);
                sqlBatchRequest.processTokenLoop(3, super.warnings);
                sqlBatchRequest.releaseConnection();
                ((SQLServerImplConnection) super.connection).batchSize = super.maxRows;
            }
        }
        else if (0 != ((SQLServerImplConnection) super.connection).batchSize) {
            final SqlBatchRequest resetRowCount = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
            resetRowCount.executeFmtOnly("SET ROWCOUNT 0");
            resetRowCount.execute((SQLServerImplStatement) null);
            resetRowCount.processTokenLoop(3, super.warnings);
            resetRowCount.releaseConnection();
            ((SQLServerImplConnection) super.connection).batchSize = 0;
        }
        // A maxFieldSize of 0 is replaced with unlimitedRows before the comparison. The
        // connection's maxRows field records the TEXTSIZE last sent, so SET TEXTSIZE goes out only
        // when the value changes.
        if (super.maxFieldSize == 0) {
            super.maxFieldSize = SQLServerImplConnection.unlimitedRows;
        }
        if (super.maxFieldSize != ((SQLServerImplConnection) super.connection).maxRows) {
            final SqlBatchRequest setTextSize = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
            setTextSize.executeFmtOnly("SET TEXTSIZE " + super.maxFieldSize);
            setTextSize.execute((SQLServerImplStatement) null);
            setTextSize.processTokenLoop(3, super.warnings);
            setTextSize.releaseConnection();
            ((SQLServerImplConnection) super.connection).maxRows = super.maxFieldSize;
        }
        if (this.prepared) {
            // A prepared request is rebuilt when the catalog changed since it was built. The
            // catalog name comparison ignores case.
            if (!this.needsPrepare && !this.lastDatabaseName.equalsIgnoreCase(this.tdsConnection.getCatalog())) {
                this.needsPrepare = (true);
            }
            if (this.needsPrepare) {
                // The parse decides between a procedure RPC (prepareProcCall) and a prepared or
                // cursor request (prepareSql). Both store the new request in tdsCommand.
                this.parseExecStatement();
                String prepareProcCall;
                if (this.execParsed) {
                    prepareProcCall = this.prepareProcCall();
                }
                else {
                    prepareProcCall = this.prepareSql();
                }
                if (prepareProcCall.toLowerCase().contains("sp_trace")) {
                    this.sqlIsTrace = (true);
                }
                else {
                    this.sqlIsTrace = (false);
                }
                this.needsPrepare = (false);
                this.lastDatabaseName = this.tdsConnection.getCatalog();
            }
        }
        else {
            // Unprepared statements get a new cursor request or SQL batch on every execute.
            this.initCommand();
        }
        // Fetch size and direction are applied to cursor requests here, on both the prepared and
        // unprepared paths.
        if (this.tdsCommand instanceof CursorRequest) {
            ((CursorRequest)this.tdsCommand).setFetchOptions(this.getFetchSize(), super.fetchDirection);
        }
        // On the unprepared path the native SQL text is handed to the request. For an INSERT it is
        // extended with the identity query or rewritten with an OUTPUT clause for key columns.
        if (!this.prepared) {
            String s;
            if (this.useServerCursor()) {
                s = super.parsedSql.getNativeSql();
                ((RpcRequest2)this.tdsCommand).executeFmtOnly(s);
            }
            else {
                s = super.parsedSql.getNativeSql();
                if (this.isInsert()) {
                    if (super.returnGeneratedKeys) {
                        s += this.getIdentityQuery();
                    }
                    else if (super.generatedKeyColumns != null) {
                        s = this.buildOutputSql();
                    }
                }
                ((SqlBatchRequest)this.tdsCommand).executeFmtOnly(s);
            }
            if (s.toLowerCase().contains("sp_trace")) {
                this.sqlIsTrace = (true);
            }
            else {
                this.sqlIsTrace = (false);
            }
        }
        // The check runs on the original SQL text, not the native one, and any occurrence of
        // "dbcc" in any case counts.
        if (super.parsedSql.getSql().toLowerCase().contains("dbcc")) {
            this.tdsCommand.dbccCommand = true;
        }
        else {
            this.tdsCommand.dbccCommand = false;
        }
        try {
            // executeType is passed to the command before it is sent.
            this.tdsCommand.setFmtOnly(super.executeType);
            this.tdsCommand.execute(this, super.warnings);
            // After a successful send, trace SQL raises the cancelled flag. That flag is what lets
            // cancel(0) send a request for this statement.
            if (this.sqlIsTrace) {
                this.traceActive = (true);
                this.setCancelled(true);
            }
            else {
                this.traceActive = (false);
                this.setCancelled(false);
            }
        }
        catch (SQLException ex) {
            // Both cancel flags are cleared on failure, so the next getNextResultType does not
            // raise a stale cancel. A message containing "DDTEK1" also invalidates the channel
            // before rethrowing.
            this.setCancelled(false);
            this.setCommandFlag(false);
            if (ex.getMessage().indexOf("DDTEK1") != -1) {
                this.tdsConnection.invalidate();
                throw ex;
            }
            throw ex;
        }
        this.executed = (false);
    }
    
    public String getIdentityQuery() {
        // The leading space lets the result be appended straight after the INSERT text. TDS
        // version 1 gets @@identity; every other version gets SCOPE_IDENTITY().
        if (this.tdsConnection.getTdsVersion() == 1) {
            return " select @@identity";
        }
        return " select SCOPE_IDENTITY()";
    }
    
    private final void prepareBulkLoad() throws SQLException {
        // The state is set to 2 first, so every early return below leaves bulk load switched off
        // and skips these checks on later batches. Each rejection stores its reason in
        // bulkLoadFailureReason.
        this.bulkState = 2;
        if (!super.connection.connection.isBulkLoadEnabled()) {
            return;
        }
        if (super.parsedSql.getStatementType() != 4) {
            super.bulkLoadFailureReason = "SQL statement is not an INSERT. Bulk load not possible";
            return;
        }
        final String tableName = super.parsedSql.getTableName();
        if (tableName == null) {
            super.bulkLoadFailureReason = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
            return;
        }
        final String columnList = super.parsedSql.getColumnList();
        if (columnList == null) {
            super.bulkLoadFailureReason = "The SQL statement did not specify a column list. Bulk load not possible";
            return;
        }
        // Every VALUES entry must be exactly "?" after trimming. Example: INSERT INTO t (a, b)
        // VALUES (?, 5) stops here with the literals reason.
        for (int n = super.parsedSql.getValueCount(), i = 1; i <= n; ++i) {
            if (!super.parsedSql.getValue(i).trim().equalsIgnoreCase("?")) {
                super.bulkLoadFailureReason = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
                return;
            }
        }
        final TypeInfoHolder columnMetadata = ((SQLServerImplConnection) super.connection).getColumnMetadata(tableName, columnList);
        final ColumnMetaResult[] types = columnMetadata.getTypes();
        if (types == null) {
            super.bulkLoadFailureReason = "Missing column metadata. Bulk load not possible";
            return;
        }
        // More markers than metadata columns rejects. Fewer markers than columns is allowed.
        if (super.parsedSql.getParameterCount() > types.length) {
            super.bulkLoadFailureReason = "Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
            return;
        }
        (this.bulkLoader = new BulkInsertOperation(this)).setTableName(tableName);
        this.bulkLoader.setColumns(types);
        this.bulkLoader.setConnectionInfo(columnMetadata.getConnectionInfo());
        this.bulkLoader.setBatchSize((long)super.connection.connection.getBulkLoadBatchSize());
        this.bulkLoader.setWarnings(super.warnings);
        this.bulkLoader.setDriverSettings(super.connection.getDriverSettings());
        // The state becomes 1 only after the loader has its table, columns, connection info, batch
        // size, warnings and settings.
        this.bulkState = 1;
    }
    
    
    
    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        // Queries are rejected with error 6053, except those whose first keyword is WITH.
        if (this.isSelect() && !super.parsedSql.getFirstKeyword().equalsIgnoreCase("with")) {
            throw this.errorFactory.createException(6053);
        }
        this.batchException = null;
        if (this.bulkState == 0) {
            this.prepareBulkLoad();
        }
        // Bulk path: on success the batch is complete without an RPC. resultState 3 and executed
        // true make getNextResultType report 3 at once.
        if (this.bulkState == 1) {
            final BulkParameterSource source = BulkParameterSource.create(super.parameterSets, this.errorFactory);
            this.bulkLoader.setDataSource(source);
            try {
                this.bulkLoader.load();
                this.batchDone = (true);
            }
            catch (SQLException ex) {
                // A failed load adds a 6176 error whose counts are -2 for every set, chains the
                // loader's exception after it, and throws the chain.
                this.batchDone = (false);
                this.addBatchError(this.errorFactory.createException(6176));
                this.batchException.setNextException(ex);
                throw this.batchException;
            }
            if (this.batchDone) {
                if (this.batchException == null) {
                    this.resultState = 3;
                    this.executed = (true);
                    return;
                }
                throw this.batchException;
            }
        }
        // Same re-prepare rule as execute: a catalog change, or a first run, rebuilds the request
        // from the SQL.
        if (!this.needsPrepare && !this.lastDatabaseName.equalsIgnoreCase(this.tdsConnection.getCatalog())) {
            this.needsPrepare = (true);
        }
        if (this.needsPrepare) {
            this.parseExecStatement();
            String prepareProcCall;
            if (this.execParsed) {
                prepareProcCall = this.prepareProcCall();
            }
            else {
                prepareProcCall = this.prepareSql();
            }
            if (prepareProcCall.toLowerCase().contains("sp_trace")) {
                this.sqlIsTrace = (true);
            }
            else {
                this.sqlIsTrace = (false);
            }
            this.needsPrepare = (false);
            this.lastDatabaseName = this.tdsConnection.getCatalog();
        }
        try {
            this.batchException = null;
            this.tdsCommand.execute(this, super.warnings);
            if (this.sqlIsTrace) {
                this.traceActive = (true);
                this.setCancelled(true);
            }
            else {
                this.traceActive = (false);
                this.setCancelled(false);
            }
        }
        catch (SQLException ex2) {
            // Messages containing "DDTEK1" or "SOCKETTIMEOUT", and SQLState class 08, are rethrown
            // at once. Any other failure is kept with empty counts, and getBatchUpdateCounts
            // throws it later.
            this.setCancelled(false);
            this.setCommandFlag(false);
            if (ex2.getMessage().indexOf("DDTEK1") != -1) {
                this.tdsConnection.invalidate();
                throw ex2;
            }
            if (ex2.getMessage().indexOf("SOCKETTIMEOUT") != -1) {
                throw ex2;
            }
            if (ex2.getSQLState() != null && ex2.getSQLState().startsWith("08")) {
                throw ex2;
            }
            this.batchException = new adobe.jdbc.sqlserverbase.BatchUpdateExceptionImpl(ex2, new int[0]);
        }
        this.executed = (true);
    }
    
    public BatchUpdateException addBatchError(final SQLException ex) {
        // Builds one count per parameter set, each -2 (SUCCESS_NO_INFO). The first error becomes
        // the head of the chain and later ones are appended to it.
        final int[] array = new int[super.parameterSets.size()];
        for (int i = 0; i < super.parameterSets.size(); ++i) {
            array[i] = -2;
        }
        final adobe.jdbc.sqlserverbase.BatchUpdateExceptionImpl batchException = new adobe.jdbc.sqlserverbase.BatchUpdateExceptionImpl(ex, array);
        if (this.batchException == null) {
            this.batchException = batchException;
        }
        else {
            this.batchException.setNextException(batchException);
        }
        return this.batchException;
    }
    
    
    @Override
    public int[] getBatchUpdateCounts() throws SQLException {
        final int[] counts = new int[super.parameterSets.size()];
        // A bulk load gives no per-row counts, so every set reports -2.
        if (this.batchDone) {
            for (int i = 0; i < super.parameterSets.size(); ++i) {
                counts[i] = -2;
            }
            return counts;
        }
        boolean done = false;
        int n = 0;
        final int[] status = { 0 };
        while (!done) {
            try {
                // Each readTokens call either ends the reply or yields one update count in
                // status[0], stored in order.
                done = this.tdsCommand.readTokens(status, super.warnings);
                if (done) {
                    continue;
                }
                counts[n++] = status[0];
            }
            catch (SQLException ex) {
                // A failed set is recorded as -3 (EXECUTE_FAILED) while there is room, and its
                // exception is chained onto batchException.
                if (this.batchException == null) {
                    this.batchException = new adobe.jdbc.sqlserverbase.BatchUpdateExceptionImpl(ex, null);
                }
                else {
                    this.batchException.setNextException(ex);
                }
                if (n < counts.length) {
                    counts[n++] = -3;
                }
                // A lost connection (SQLState class 08) sends no more counts.
                done = ex.getSQLState() != null && ex.getSQLState().startsWith("08");
            }
        }
        // With no errors the full array is returned. With errors, the counts are attached to the
        // exception and thrown.
        if (this.batchException == null) {
            return counts;
        }
        if (n == counts.length) {
            this.batchException.setUpdateCounts(counts);
            throw this.batchException;
        }
        // Example: three sets, where the first succeeds and the connection is lost on the second.
        // The counts are [1, -3], n is 2, and a two-element copy is attached.
        final int[] truncated = new int[n];
        for (int j = 0; j < n; ++j) {
            truncated[j] = counts[j];
        }
        this.batchException.setUpdateCounts(truncated);
        throw this.batchException;
    }
    
    
    @Override
    public boolean hasPendingMetadata() throws SQLException {
        // Only executeType 0 with a statement of type 1 and a live command can have metadata
        // waiting.
        if (super.executeType == 0 && super.parsedSql != null && super.parsedSql.getStatementType() == 1 && this.tdsCommand != null) {
            return this.tdsCommand.metadataSeen;
        }
        return false;
    }
    
    
    @Override
    public adobe.jdbc.sqlserverbase.ColumnDescriptors getResultMetadata(final adobe.jdbc.sqlserverbase.ColumnDescriptors columns) throws SQLException {
        // For executeType 3 or 4 the caller's columns are returned untouched.
        if (super.executeType == 3 || super.executeType == 4) {
            return columns;
        }
        adobe.jdbc.sqlserverbase.ColumnDescriptors described;
        // Without a command the columns are described by a separate FMTONLY batch, and FMTONLY is
        // switched off right after. Otherwise the command's row metadata is used and its
        // metadataSeen flag cleared.
        if (this.tdsCommand == null) {
            described = this.describeResultSet();
            this.resetFmtOnly();
        }
        else {
            described = this.tdsCommand.getRowSet();
            this.tdsCommand.metadataSeen = (false);
        }
        if (columns == null) {
            return described;
        }
        // Only dataType is copied into the caller's descriptors. executeType 8 takes column 1
        // only; other types copy as many columns as the described set has.
        if (super.executeType == 8) {
            columns.getColumn(1).dataType = described.getColumn(1).dataType;
        }
        else {
            for (int i = 1; i <= columns.getColumnCount(1); ++i) {
                if (i <= described.getColumnCount(0)) {
                    columns.getColumn(i).dataType = described.getColumn(i).dataType;
                }
            }
        }
        return columns;
    }
    
    
    @Override
    public int getNextResultType() throws SQLException {
        try {
            // An unread cursor result from the previous step is closed before moving on.
            this.ensureCursorOpen();
            if (this.executed) {
                this.resultState = 3;
                return this.resultState;
            }
            // Runs once per execute. The reply is read to its first result and every row is
            // buffered into cursorSet with fetch(-1); then the method calls itself, and the second
            // call skips this block because cursorSet is set.
            if (super.generatedKeyColumns != null && this.cursorSet == null) {
                this.tdsCommand.processTokenLoop(1, super.warnings);
                this.cursorSet = new TempFileResultStore(this.tdsConnection.baseConnection);
                this.cursorSet.setStatement(this);
                this.resultParams = this.getResultMetadata((adobe.jdbc.sqlserverbase.ColumnDescriptors) null);
                this.cursorSet.setColumns(this.resultParams);
                final ResultColumnBase source = this.createResultCursor();
                source.setStatement(this);
                this.cursorSet.setSource(source);
                this.cursorSet.fetch(-1);
                return this.getNextResultType();
            }
            // A cursor request whose reply opened no cursor reports the command's state directly,
            // without the switch below.
            if (this.tdsCommand instanceof CursorRequest && !((CursorRequest)this.tdsCommand).hasCursorResult()) {
                return this.resultState = this.tdsCommand.getState();
            }
            switch (this.resultState) {
                // On the first result, statements marked transactional are read with loop mode 5
                // and all others with mode 1.
                case 0: {
                    if (this.needsTransaction) {
                        this.tdsCommand.processTokenLoop(5, super.warnings);
                        break;
                    }
                    this.tdsCommand.processTokenLoop(1, super.warnings);
                    break;
                }
                case 1: {
                    // Advancing from state 1 reads nothing more; only traceActive is cleared.
                    this.traceActive = (false);
                    break;
                }
                case 2:
                case 3: {
                    this.cursor = null;
                    this.tdsCommand.processTokenLoop(1, super.warnings);
                    break;
                }
            }
            // In state 1, sendReturnValue writes the return-value parameter for a parsed procedure
            // call.
            if (this.tdsCommand.getState() == 1) {
                this.sendReturnValue();
            }
            this.resultState = this.tdsCommand.getState();
            return this.resultState;
        }
        finally {
            // A pending cancel replaces any returned value or thrown exception with error 6078 and
            // SQLState HY008, after both flags are cleared.
            if (this.getCommandFlag()) {
                this.setCancelled(false);
                this.setCommandFlag(false);
                throw super.connection.exceptionFactory.createException(6078, "HY008");
            }
        }
    }
    
    
    @Override
    public adobe.jdbc.sqlserverbase.ColumnDescriptors getGeneratedKeysMetadata() throws SQLException {
        // With explicit key columns, the metadata captured while filling cursorSet in
        // getNextResultType is returned.
        if (super.generatedKeyColumns != null) {
            return this.resultParams;
        }
        // Transactional statements were already read with loop mode 5 in getNextResultType, so the
        // extra loop runs only for the others.
        if (!this.needsTransaction) {
            this.tdsCommand.processTokenLoop(5, super.warnings);
        }
        try {
            // Any failure while reading column 1 as BigDecimal leaves identityValue null, and the
            // method then returns null.
            this.identityValue = this.tdsCommand.getColumn(1).valueHolder.getBigDecimal((ExceptionGenerator) null);
        }
        catch (Exception ex) {
            this.identityValue = null;
        }
        if (this.identityValue != null) {
            final adobe.jdbc.sqlserverbase.ColumnDescriptors metadata = this.tdsCommand.getRowSet();
            final ColumnDescriptor columnDescriptor = metadata.getColumn(1);
            // Column 1 is renamed IDENTITYCOL in both name and label, whatever the server called
            // it.
            columnDescriptor.columnName = "IDENTITYCOL";
            columnDescriptor.columnLabel = "IDENTITYCOL";
            return metadata;
        }
        return null;
    }
    
    
    @Override
    public ResultColumnBase getGeneratedKeys() throws SQLException {
        if (super.generatedKeyColumns != null) {
            return this.cursorSet;
        }
        // Without explicit key columns, keys are served as one row holding identityValue.
        return new OneShotCursor();
    }
    
    // Inserts an OUTPUT clause for the generated key columns before the first VALUES or SELECT keyword
    protected String buildOutputSql() throws SQLException {
        final SqlTokenizer sqlTokenizer = new SqlTokenizer();
        String outputSql = "";
        sqlTokenizer.setInput(super.parsedSql.getNativeSql(), '\'', '\"');
        // i counts the insertions, so only the first VALUES or SELECT word gets the clause.
        // Example: key columns {"id", "ts"} put "output inserted.id , inserted.ts " just before
        // "values".
        int i = 0;
        TextPosition token = sqlTokenizer.nextToken();
        while (token.type != 6) {
            if (token.type == 9) {
                final String lowerCase = token.value.toLowerCase();
                if (i == 0 && (lowerCase.equals("values") || lowerCase.equals("select"))) {
                    outputSql = outputSql + "output inserted." + super.generatedKeyColumns[0] + " ";
                    for (int n = 1; n < super.generatedKeyColumns.length; ++n) {
                        outputSql = outputSql + ", inserted." + super.generatedKeyColumns[n] + " ";
                    }
                    ++i;
                }
            }
            outputSql += token.value;
            token = sqlTokenizer.nextToken();
        }
        return outputSql;
    }
    
    
    @Override
    public ResultColumnBase createResultCursor(final int n) {
        // The kind matches the codes from createResultCursor(). Any value other than 0, 1 or 3
        // (such as 2) casts tdsCommand to CursorRequest, so it must be one.
        if (n == 0) {
            this.cursor = new ServerCursorResultSet();
            this.cursor.setTdsCommand(this.tdsCommand);
        }
        else if (n == 1) {
            this.cursor = new ColumnTypeAccessor();
            this.cursor.setTdsCommand(this.tdsCommand);
        }
        else if (n == 3) {
            this.cursor = new SequentialRowAccessor();
            this.cursor.setTdsCommand(this.tdsCommand);
        }
        else {
            this.cursor = new CachedRowAccessor();
            ((CachedRowAccessor)this.cursor).setCursor((CursorRequest)this.tdsCommand);
        }
        return this.cursor;
    }
    
    
      @Override
    public int getCursorType() {
        // This must stay in step with createResultCursor(), which makes the same choice in the
        // same order.
        if (super.executeType != 0) {
            return 1;
        }
        if (this.tdsCommand instanceof CursorRequest) {
            return 2;
          }
          else if (this.tdsCommand.hasColumnHandles() && super.cursorPrefetch == -1) {
              return 3;
          }
        return 0;
    }

    
    @Override
    public ResultColumnBase createResultCursor() {
        final int n;
        // Order matters: executeType is checked before the command kind, so a nonzero executeType
        // with a cursor request still yields kind 1.
        if (super.executeType != 0) {
            n = 1;
        }
        else if (this.tdsCommand instanceof CursorRequest) {
            n = 2;
        }
        else if (this.tdsCommand.hasColumnHandles() && super.cursorPrefetch == -1) {
            n = 3;
        }
        else {
            n = 0;
        }
        return this.createResultCursor(n);
    }
    
    
    @Override
    public int getUpdateCount() throws SQLException {
        if (this.tdsCommand != null) {
            // Returns the command's getReturnStatus as the update count, or 0 before any execute.
            return this.tdsCommand.getReturnStatus();
        }
        return 0;
    }
    
    private final boolean isSelect() {
        return super.parsedSql.getStatementType() == 1;
    }
    
    private final boolean isInsert() {
        return super.parsedSql.getStatementType() == 4;
    }
    
    private final boolean needsEncryptionMetadata() {
        final SQLServerImplConnection sqlServerImplConnection = (SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection;
        // The per-type checks run only when there is exactly one parameter set. Modes 1 to 4 each
        // test one group of bound types; mode 5 tests every group.
        if (null != super.parameterSets && super.parameterSets.size() == 1) {
            final ParameterSet set = (ParameterSet)super.parameterSets.get(0);
            final int count = set.getParameterCount();
            if (sqlServerImplConnection.outputDescribeMode == 1 || sqlServerImplConnection.outputDescribeMode == 5) {
                for (int n = 1; n <= count; ++n) {
                    final ParameterInfo param = set.getBoundParameter(n);
                    // Character and character-LOB types, using the java.sql.Types codes CHAR,
                    // NCHAR, VARCHAR, NVARCHAR, LONGVARCHAR, LONGNVARCHAR, CLOB and NCLOB.
                    if (null != param && (param.sqlType == 1 || param.sqlType == -15 || param.sqlType == 12 || param.sqlType == -9 || param.sqlType == -1 || param.sqlType == -16 || param.sqlType == 2005 || param.sqlType == 2011)) {
                        return true;
                    }
                }
            }
            // DATE, TIME and TIMESTAMP count only on server version 10 or higher. Example: mode 2
            // on version 9 with a DATE parameter gives false here.
            if ((sqlServerImplConnection.outputDescribeMode == 2 || sqlServerImplConnection.outputDescribeMode == 5) && this.tdsConnection.getServerVersion() >= 10) {
                for (int j = 1; j <= count; ++j) {
                    final ParameterInfo param = set.getBoundParameter(j);
                    if (null != param && (param.sqlType == 91 || param.sqlType == 92 || param.sqlType == 93)) {
                        return true;
                    }
                }
            }
            // SQLXML (2009) counts only on server version 9 or higher.
            if ((sqlServerImplConnection.outputDescribeMode == 3 || sqlServerImplConnection.outputDescribeMode == 5) && this.tdsConnection.getServerVersion() >= 9) {
                for (int k = 1; k <= count; ++k) {
                    final ParameterInfo param = set.getBoundParameter(k);
                    if (null != param && param.sqlType == 2009) {
                        return true;
                    }
                }
            }
            // BINARY, VARBINARY, LONGVARBINARY and BLOB count only on server version 9 or higher.
            if ((sqlServerImplConnection.outputDescribeMode == 4 || sqlServerImplConnection.outputDescribeMode == 5) && this.tdsConnection.getServerVersion() >= 9) {
                for (int l = 1; l <= count; ++l) {
                    final ParameterInfo param = set.getBoundParameter(l);
                    if (null != param && (param.sqlType == -2 || param.sqlType == -3 || param.sqlType == -4 || param.sqlType == 2004)) {
                        return true;
                    }
                }
            }
        }
        // Fallback for any number of sets: a nonempty batch needs metadata when column encryption
        // is on and the mode is 5.
        return null != super.parameterSets && !super.parameterSets.isEmpty() && sqlServerImplConnection.isColumnEncryptionEnabled() && sqlServerImplConnection.outputDescribeMode == 5;
    }
    
    /**
     * Same structure as needsEncryptionMetadata, but it tests declared parameters against
     * inputDescribeMode, and SQLXML belongs to the character group.
     */
    private final boolean needsParameterTypeMapping() {
        final SQLServerImplConnection sqlServerImplConnection = (SQLServerImplConnection)this.tdsConnection.baseConnection.implConnection;
        if (null != super.parameterSets && super.parameterSets.size() == 1) {
            final ParameterSet set = (ParameterSet)super.parameterSets.get(0);
            final int count = set.getParameterCount();
            if (sqlServerImplConnection.inputDescribeMode == 1 || sqlServerImplConnection.inputDescribeMode == 5) {
                for (int n = 1; n <= count; ++n) {
                    final ParameterInfo param = set.getDeclaredParameter(n);
                    if (null != param && (param.sqlType == 1 || param.sqlType == -15 || param.sqlType == 12 || param.sqlType == -9 || param.sqlType == -1 || param.sqlType == -16 || param.sqlType == 2005 || param.sqlType == 2011 || param.sqlType == 2009)) {
                        return true;
                    }
                }
            }
            if ((sqlServerImplConnection.inputDescribeMode == 2 || sqlServerImplConnection.inputDescribeMode == 5) && this.tdsConnection.getServerVersion() >= 10) {
                for (int j = 1; j <= count; ++j) {
                    final ParameterInfo param = set.getDeclaredParameter(j);
                    if (null != param && (param.sqlType == 91 || param.sqlType == 92 || param.sqlType == 93)) {
                        return true;
                    }
                }
            }
        }
        return null != super.parameterSets && !super.parameterSets.isEmpty() && sqlServerImplConnection.isColumnEncryptionEnabled() && sqlServerImplConnection.inputDescribeMode == 5;
    }
    
    // Sets each parameter's TDS type from the server-declared type name; failures are ignored
    final void mapColumnTypes(final IndexedList list) {
        try {
            // The context is reset once per call, before all parameter sets. The writer at list
            // index j is shared by parameter j of every set.
            super.statementContext.reset();
            final int size = super.parameterSets.size();
            for (int i = 0; i < size; ++i) {
                final ParameterSet set = (ParameterSet)super.parameterSets.get(i);
                for (int paramCount = set.getParameterCount(), j = 0; j < paramCount; ++j) {
                    final String serverTypeName = set.getServerType(j).typeName;
                    set.parameters[j].typeMetadata = set.getServerType(j).metadata;
                    final TdsParamWriter tdsParamWriter = (TdsParamWriter)list.get(j);
                    // The type override is switched on and the original type saved before tdsType
                    // is changed below.
                    tdsParamWriter.setTypeOverride(true);
                    tdsParamWriter.setOriginalType(set.parameters[j].tdsType);
                    // The name's length narrows the comparisons. An unmatched name of length 4, 5
                    // or 8 gets a fallback type and length. Example: "CHAR" gets 39 with the
                    // server length, and "NVARCHAR" gets -25.
                    switch (serverTypeName.length()) {
                        case 4: {
                            if (serverTypeName.equalsIgnoreCase("TEXT")) {
                                set.parameters[j].tdsType = 35;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("DATE")) {
                                set.parameters[j].tdsType = 40;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("TIME")) {
                                set.parameters[j].tdsType = 41;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            set.parameters[j].tdsType = 39;
                            tdsParamWriter.setLength(set.getServerType(j).getLength());
                            break;
                        }
                        case 5: {
                            if (serverTypeName.equalsIgnoreCase("MONEY")) {
                                set.parameters[j].tdsType = 60;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("NTEXT")) {
                                set.parameters[j].tdsType = 99;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("IMAGE")) {
                                set.parameters[j].tdsType = 34;
                                break;
                            }
                            set.parameters[j].tdsType = -17;
                            tdsParamWriter.setLength(set.getServerType(j).getLength());
                            break;
                        }
                        case 6: {
                            if (serverTypeName.equalsIgnoreCase("BINARY")) {
                                tdsParamWriter.setLength(set.getServerType(j).getLength());
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (serverTypeName.equalsIgnoreCase("VARCHAR")) {
                                set.parameters[j].tdsType = 39;
                                tdsParamWriter.setLength(set.getServerType(j).getLength());
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("TINYINT")) {
                                // TINYINT changes only sqlType (to -6, Types.TINYINT) and keeps
                                // the TDS type.
                                set.parameters[j].sqlType = -6;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("DECIMAL") || serverTypeName.equalsIgnoreCase("NUMERIC")) {
                                tdsParamWriter.setLength(set.getServerType(j).getLength());
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (serverTypeName.equalsIgnoreCase("DATETIME")) {
                                set.parameters[j].tdsType = 111;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            set.parameters[j].tdsType = -25;
                            tdsParamWriter.setLength(set.getServerType(j).getLength());
                            break;
                        }
                        case 9: {
                            if (serverTypeName.equalsIgnoreCase("DATETIME2")) {
                                set.parameters[j].tdsType = 42;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("VARBINARY")) {
                                tdsParamWriter.setLength(set.getServerType(j).getLength());
                                break;
                            }
                            break;
                        }
                        case 10: {
                            if (serverTypeName.equalsIgnoreCase("SMALLMONEY")) {
                                set.parameters[j].tdsType = 122;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            break;
                        }
                        case 11: {
                            if (serverTypeName.equalsIgnoreCase("SQL_VARIANT")) {
                                set.parameters[j].tdsType = 98;
                                break;
                            }
                            break;
                        }
                        case 12: {
                            if (serverTypeName.equalsIgnoreCase("VARCHAR(MAX)")) {
                                set.parameters[j].tdsType = -89;
                                // The MAX types set maxLength to 65535 instead of reading a length
                                // from the server type.
                                tdsParamWriter.maxLength = 65535;
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (serverTypeName.equalsIgnoreCase("NVARCHAR(MAX)")) {
                                set.parameters[j].tdsType = -25;
                                tdsParamWriter.maxLength = 65535;
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("SMALLDATETIME")) {
                                set.parameters[j].tdsType = 58;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            break;
                        }
                        case 14: {
                            if (serverTypeName.equalsIgnoreCase("DATETIMEOFFSET")) {
                                set.parameters[j].tdsType = 43;
                                tdsParamWriter.setScale(set.getServerType(j).getScale());
                                break;
                            }
                            if (serverTypeName.equalsIgnoreCase("VARBINARY(MAX)")) {
                                set.parameters[j].tdsType = -91;
                                break;
                            }
                            break;
                        }
                        case 16: {
                            if (serverTypeName.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
                                set.parameters[j].tdsType = 36;
                                break;
                            }
                            break;
                        }
                        default: {
                            // Lengths with no case here, such as "INT" or "BIT", set tdsType to 0.
                            set.parameters[j].tdsType = 0;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private final boolean useCursorSelect() {
        return this.getConnection().cursorSelectMethod;
    }
    
    private final boolean isTransactional() throws SQLException {
        // Multi-statement SQL, and connections that report trigger results, are never marked
        // transactional.
        if (this.getConnection().reportTriggerResults) {
            return false;
        }
        if (super.parsedSql.getStatementCount() > 1) {
            return false;
        }
        // For statement types 4 to 6, the statement is transactional unless a later EXEC (or, on
        // version 9 and up, OUTPUT) appears. Other types count only on version 9 and up, for DDL
        // or permission commands.
        if (super.parsedSql.getStatementType() != 4 && super.parsedSql.getStatementType() != 5 && super.parsedSql.getStatementType() != 6) {
            if (this.tdsConnection.getServerVersion() >= 9) {
                final String keyword = super.parsedSql.getFirstKeyword().toLowerCase();
                // Example: "CREATE VIEW v AS SELECT ..." finds SELECT after the first keyword, so
                // it is not transactional.
                if (keyword.startsWith("create") || keyword.equals("alter") || keyword.equals("drop")) {
                    return !this.hasDmlKeyword(false, true);
                }
                if (keyword.equals("grant") || keyword.equals("deny") || keyword.equals("revoke")) {
                    return !this.hasDmlKeyword(false, false);
                }
            }
            return false;
        }
        return !this.hasDmlKeyword(this.tdsConnection.getServerVersion() >= 9, false);
    }
    
    private final boolean isSimpleStatement() {
        // Only a single statement of type 1 with no EXEC after its first keyword may be limited by
        // SET ROWCOUNT.
        return super.parsedSql.getStatementCount() <= 1 && super.parsedSql.getStatementType() == 1 && !this.hasDmlKeyword(false, false);
    }
    
    // Looks at the keywords after the first one for EXEC/EXECUTE, optionally OUTPUT and DML/DDL keywords
    public boolean hasDmlKeyword(final boolean allowOutput, final boolean includeDml) {
        final SqlTokenizer sqlTokenizer = new SqlTokenizer();
        // The first type 9 token is skipped, so the statement's own keyword never matches. Tokens
        // of type 17 and 2 are ignored.
        boolean seenFirstKeyword = false;
        sqlTokenizer.setInput(super.parsedSql.getNativeSql(), '\'', '\"');
        while (true) {
            final TextPosition token = sqlTokenizer.nextToken();
            if (token.type == 6) {
                return false;
            }
            if (token.type == 17 || token.type == 2) {
                continue;
            }
            if (token.type != 9) {
                continue;
            }
            if (seenFirstKeyword) {
                final String lowerCase = token.value.toLowerCase();
                if (lowerCase.equals("exec") || lowerCase.equals("execute") || (allowOutput && lowerCase.equals("output"))) {
                    return true;
                }
                // With includeDml, CREATE, INSERT, DELETE, UPDATE, SELECT or DROP after the first
                // keyword also returns true.
                if (!includeDml || (!lowerCase.equals("create") && !lowerCase.equals("insert") && !lowerCase.equals("delete") && !lowerCase.equals("update") && !lowerCase.equals("select") && !lowerCase.equals("drop"))) {
                    continue;
                }
                return true;
            }
            else {
                seenFirstKeyword = true;
            }
        }
    }
    
    /**
     * Scans every type 9 token, including the first. Example: "UPDATE t SET c = 1; COMMIT" returns
     * true.
     */
    public boolean isTransactionControl() {
        final SqlTokenizer sqlTokenizer = new SqlTokenizer();
        sqlTokenizer.setInput(super.parsedSql.getNativeSql(), '\'', '\"');
        while (true) {
            final TextPosition token = sqlTokenizer.nextToken();
            if (token.type == 6) {
                return false;
            }
            if (token.type == 17 || token.type == 2) {
                continue;
            }
            if (token.type != 9) {
                continue;
            }
            final String lowerCase = token.value.toLowerCase();
            if (lowerCase.equals("commit")) {
                return true;
            }
            if (lowerCase.equals("rollback")) {
                return true;
            }
        }
    }
    
    
    @Override
    public boolean isServerCursorType(final int n) {
        // Only the scroll types 1004 and 1005 can use a server cursor. The data-warehouse check
        // rules one out, and read-only concurrency (1007) forces one.
        if (n != 1004 && n != 1005) {
            return false;
        }
        if (this.getConnection().isAzureDataWarehouse()) {
            return false;
        }
        if (this.resultSetConcurrency == 1007) {
            return true;
        }
        return this.getConnection().useServerCursors;
    }
    
    @Override
    public boolean usesServerCursors() {
        return this.getConnection().useServerCursors;
    }
    
    @Override
    public boolean supportsMultipleResults() {
        return true;
    }
    
    private final SQLServerImplConnection getConnection() {
        return (SQLServerImplConnection)super.connection;
    }
    
    
    // Describes the result columns with SET FMTONLY ON; parameter markers are replaced by null
    private final adobe.jdbc.sqlserverbase.ColumnDescriptors describeResultSet() throws SQLException {
        TextPosition token = null;
        final SqlTokenizer sqlTokenizer = new SqlTokenizer();
        final String sql = super.parsedSql.getNativeSql();
        // With no parameters the SQL is appended unchanged. Otherwise the text is rebuilt token by
        // token with each type 8 token replaced.
        String fmtOnlySql = "SET FMTONLY ON ";
        sqlTokenizer.setInput(sql, '\'', '\"');
        if (super.parsedSql.getParameterCount() > 0) {
            token = sqlTokenizer.nextToken();
            while (token.type != 6) {
                if (token.type == 8) {
                    fmtOnlySql += "null";
                }
                else {
                    fmtOnlySql += token.value;
                }
                token = sqlTokenizer.nextToken();
            }
        }
        else {
            fmtOnlySql += sql;
        }
        final SqlBatchRequest sqlBatchRequest = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
        sqlBatchRequest.executeFmtOnly(fmtOnlySql);
        sqlBatchRequest.execute((SQLServerImplStatement) null);
        // The data-warehouse connection is read with loop mode 3, and others with mode 1.
        if (((SQLServerImplConnection) super.connection).isAzureDataWarehouse()) {
            sqlBatchRequest.processTokenLoop(3, super.warnings);
        }
        else {
            sqlBatchRequest.processTokenLoop(1, super.warnings);
        }
        sqlBatchRequest.releaseConnection();
        // FMTONLY stays on after this call; the caller must run resetFmtOnly.
        return sqlBatchRequest.getRowSet();
    }
    
    private final void resetFmtOnly() {
        // The leading space comes from the literal. Failures are ignored, so metadata already read
        // is still returned.
        final String s = " SET FMTONLY OFF";
        try {
            final SqlBatchRequest sqlBatchRequest = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
            sqlBatchRequest.executeFmtOnly(s);
            sqlBatchRequest.execute((SQLServerImplStatement) null);
            sqlBatchRequest.processTokenLoop(1, super.warnings);
            sqlBatchRequest.releaseConnection();
        }
        catch (Exception ex) {}
    }
    
    private final boolean useServerCursor() {
        // Only queries qualify. The checks are: the connection's cursor-select setting, a scroll
        // type, FOR UPDATE, a lock hint, or updatable concurrency (1008) with server cursors on.
        if (this.isSelect()) {
            if (this.useCursorSelect()) {
                return true;
            }
            if (this.isServerCursorType(this.resultSetType)) {
                return true;
            }
            if (super.parsedSql.isForUpdate()) {
                return true;
            }
            if (super.parsedSql.hasLockHint()) {
                return true;
            }
            if (this.getConnection().useServerCursors && this.resultSetConcurrency == 1008) {
                return true;
            }
        }
        return false;
    }
    
    private final void initCommand() {
        if (this.useServerCursor()) {
            // Cursor requests get a buffer sized by the connection's maxPrecision before use.
            this.tdsCommand = this.createCursorRequest();
            ((adobe.jdbc.sqlserver.tds.RpcRequest3)this.tdsCommand).getBuffer(this.getConnection().maxPrecision);
        }
        else {
            this.tdsCommand = new SqlBatchRequest(this.tdsConnection, this.resultHandler, this.executionContext);
        }
    }
    
    private final String prepareSql() throws SQLException {
        final RpcRequest2 rpcRequest;
        if (this.useServerCursor()) {
            rpcRequest = this.createCursorRequest();
        }
        else {
            rpcRequest = new PreparedRpcRequest(this.tdsConnection, this.resultHandler, this.executionContext, this.prepared);
        }
        // Binding comes first, because the encryption lookup and the type mapping below read the
        // request's output parameters.
        rpcRequest.bindParams(super.parameterSets, this.getConnection().maxPrecision, this.getConnection().stringInputType == 0, this.getConnection().outputDescribeMode, this.getConnection().stringOutputType);
        // SQL that already starts with "EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION" is excluded, so
        // that call does not start another describe.
        if ((this.needsEncryptionMetadata() || (((SQLServerImplConnection) super.connection).isColumnEncryptionEnabled() && this.needsParameterTypeMapping())) && !super.parsedSql.getNativeSql().startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
            (this.encryptionMetadata = new StoredProcParamLoader(this.errorFactory, this.tdsConnection, this.resultHandler, this.executionContext, super.parsedSql.getNativeSql(), rpcRequest.getOutputParameters(), ((SQLServerImplConnection) super.connection).columnEncryptionLevel == 0)).setReturnParam(rpcRequest.getReturnParameter());
            this.encryptionMetadata.setParamSets(super.parameterSets);
            this.encryptionMetadata.fetchParams();
        }
        if (this.needsParameterTypeMapping()) {
            this.mapColumnTypes(rpcRequest.getOutputParameters());
        }
        // Markers are renamed to @P1, @P2 and so on before the native SQL is read below, so the
        // text sent uses those names.
        this.bindParameterNames(false);
        // A cursor's statement is taken again, with the markers' names.
        if (rpcRequest instanceof CursorRequest) {
            ((CursorRequest) rpcRequest).setCursorSql(super.parsedSql.buildCursorStatement(super.connection.connection));
        }
        // As in the unprepared path, an INSERT gets the identity query or an OUTPUT clause. The
        // returned text is what execute checks for "sp_trace".
        String sql = super.parsedSql.getNativeSql();
        if (this.isInsert()) {
            if (super.returnGeneratedKeys) {
                sql += this.getIdentityQuery();
            }
            else if (super.generatedKeyColumns != null) {
                sql = this.buildOutputSql();
            }
        }
        rpcRequest.executeFmtOnly(sql);
        this.tdsCommand = rpcRequest;
        return sql;
    }
    
    private final CursorRequest createCursorRequest() {
        int lockingMode = ((SQLServerImplConnection) super.connection).lockingMode;
        final boolean useServerCursors = ((SQLServerImplConnection) super.connection).useServerCursors;
        // FOR UPDATE with locking mode 1 and server cursors off falls back to mode 0 and adds
        // warning 7020.
        if (!useServerCursors && super.parsedSql.isForUpdate() && lockingMode == 1) {
            lockingMode = 0;
            super.warnings.addWarningByKey(7020);
        }
        String cursorSql = null;
        // A failure while building the cursor SQL is ignored, and the request is built with null
        // cursor SQL.
        try {
            cursorSql = super.parsedSql.buildCursorStatement(super.connection.connection);
        }
        catch (Exception ex) {}
        return new CursorRequest(this.tdsConnection, this.resultHandler, this.executionContext, this.prepared, this.resultSetType, this.resultSetConcurrency, cursorSql, useServerCursors, lockingMode, super.parsedSql.isForUpdate(), super.parsedSql.hasLockHint());
    }
    
    private final String prepareProcCall() throws SQLException {
        final adobe.jdbc.sqlserver.tds.RpcRequest2 procRequest = new adobe.jdbc.sqlserver.tds.RpcRequest2(this.tdsConnection, this.resultHandler, this.executionContext, this.procedureName, this.isExecCall);
        procRequest.bindParams(super.parameterSets, this.getConnection().maxPrecision, this.getConnection().stringInputType == 0, this.getConnection().outputDescribeMode, this.getConnection().stringOutputType);
        String sql = super.parsedSql.getNativeSql();
        final boolean columnEncryptionEnabled = ((SQLServerImplConnection) super.connection).isColumnEncryptionEnabled();
        // The encryption lookup passes !columnEncryptionEnabled as its last flag, whereas
        // prepareSql uses columnEncryptionLevel == 0.
        if ((this.needsEncryptionMetadata() || this.needsParameterTypeMapping()) && !sql.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
            (this.encryptionMetadata = new StoredProcParamLoader(this.errorFactory, this.tdsConnection, this.resultHandler, this.executionContext, sql, procRequest.getOutputParameters(), !columnEncryptionEnabled)).setReturnParam(procRequest.getReturnParameter());
            this.encryptionMetadata.setParamSets(super.parameterSets);
            this.encryptionMetadata.fetchParams();
        }
        if (columnEncryptionEnabled) {
            // bindParameterNames overwrites isExecCall, so the parsed value is saved and restored
            // around it.
            final boolean isExecCall = this.isExecCall;
            this.bindParameterNames(true);
            procRequest.executeFmtOnly(super.parsedSql.getNativeSql());
            this.isExecCall = isExecCall;
        }
        this.tdsCommand = procRequest;
        // The returned text is the native SQL before any renaming, which execute checks for
        // "sp_trace".
        return sql;
    }
    
    // Rewrites each parameter marker as @P<n> (or the parameter's own name), adding OUTPUT where needed
    private final void bindParameterNames(final boolean useParamNames) throws SQLException {
        for (int i = 1; i <= super.parsedSql.getParameterCount(); ++i) {
            // Only the first parameter set supplies names and output kinds. isExecCall is
            // recomputed for each marker, so after the loop it reflects the last marker.
            final ParameterSet set = (ParameterSet)super.parameterSets.get(0);
            String paramText = " @P" + i + " ";
            this.isExecCall = false;
            String lowerCase;
            if ((lowerCase = super.parsedSql.getTextBefore(i - 1)) != null) {
                lowerCase = lowerCase.trim().toUpperCase();
                // A marker right after EXEC or EXECUTE sets isExecCall for that marker, which
                // suppresses the OUTPUT suffix below.
                if (lowerCase.endsWith("EXEC") || lowerCase.endsWith("EXECUTE")) {
                    this.isExecCall = true;
                }
            }
            if (useParamNames) {
                // A kind-1 parameter is preferred, with kind 2 as the fallback. Example: an output
                // parameter named "id" that does not follow EXEC becomes "@id OUTPUT".
                ParameterInfo param = set.getParameter(i, 1);
                if (null == param) {
                    param = set.getParameter(i, 2);
                }
                if (null != param) {
                    final String name;
                    if (null != (name = param.name)) {
                        lowerCase = "";
                        // "x" becomes "@x", while "@x" is kept as is. An empty name is used
                        // unchanged, without an added '@'.
                        if (name.length() > 0 && name.charAt(0) != '@') {
                            lowerCase += '@';
                        }
                        paramText = lowerCase + name;
                    }
                }
            }
            if (!this.isExecCall && null != set.getParameter(i, 2)) {
                paramText += " OUTPUT";
            }
            super.parsedSql.setParameterText(i - 1, paramText);
        }
    }
    
    private final void ensureCursorOpen() throws SQLException {
        // A cursor result that was never read is opened and closed at once, so its server cursor
        // is released. Errors from the close are only logged.
        if (this.resultState == 2 && this.cursor == null) {
            this.cursor = new ServerCursorResultSet();
            this.cursor.setStatement(this);
            this.cursor.setTdsCommand(this.tdsCommand);
            try {
                this.cursor.close();
            }
            catch (SQLException ex) {
                this.errorFactory.logException(super.connection, ex, ex.getErrorCode());
            }
        }
    }
    
    
    @Override
    public void discardResults() throws SQLException {
        this.tdsCommand.drainRows();
    }
    
    public void closeCursorState() throws SQLException {
        // Discards results for whichever statement is active on the channel, which need not be
        // this one. Nothing happens when no statement is active.
        if (this.tdsConnection.getActiveStatement() != null) {
            if (super.connection.discardViaConnection) {
                super.connection.discardPendingResults();
            }
            else {
                this.tdsConnection.getActiveStatement().discardResults();
            }
            this.resultState = 0;
        }
    }
    
    @Override
    public void setConnection(final ConnectionContext connectionContext) {
        super.connection = connectionContext;
        this.tdsConnection = ((SQLServerImplConnection)connectionContext).tdsChannel;
        this.resultHandler = ((SQLServerImplConnection)connectionContext).tdsChannel.newReader();
        this.executionContext = ((SQLServerImplConnection)connectionContext).tdsChannel.getWriter();
        // The old command belonged to the previous channel, so it is dropped and the next execute
        // builds a new one.
        this.tdsCommand = null;
    }
    
    @Override
    public BulkLoadHandler getBulkLoader() {
        return this.bulkLoader;
    }
    
    
    @Override
    public boolean isTraceActive() {
        return this.traceActive;
    }
    
    // Single-row source holding the identity value read by getGeneratedKeysMetadata()
    class OneShotCursor extends ResultColumnBase
    {
        boolean consumed;
        
        public OneShotCursor() {
            this.consumed = false;
        }
        
        
        @Override
        public boolean fetchRow(final int n) throws SQLException {
            // The first call yields the single row and every later call reports none.
            if (this.consumed) {
                return false;
            }
            this.consumed = true;
            return true;
        }
        
        
        
        @Override
        public adobe.jdbc.sqlserverbase.BaseData getColumnValue(final int n, final int n2) throws SQLException {
            // Any column index gives the same value, created with type code 8 from identityValue.
            return SQLServerImplStatement.this.tdsConnection.baseConnection.implConnection.createValue(8, NullDriverFactory.INSTANCE, SQLServerImplStatement.this.identityValue);
        }
        
        
        @Override
        public void close() throws SQLException {
        }
    }
}
