package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserverbase.ParameterInfo;
import adobe.jdbc.sqlserverbase.ParameterSet;
import adobe.jdbc.sqlserverbase.WarningCollector;
import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

/**
 * An RPC call for one procedure that may run with several parameter sets. A leading return value
 * parameter gets its own writer.
 */
public class RpcRequest2 extends RpcRequest3 {
    private static String footprint = "$Revision: #5 $";

    private String rpcProcedureName;
    private boolean expectsReturnValue;
    protected String sqlText;

    /**
     * @param tdsChannel   tdsChannel
     * @param tdsReader    tdsReader
     * @param tdsWriter    tdsWriter
     * @param procedureName procedureName
     * @param hasReturnValue hasReturnValue
     */
    public RpcRequest2(
            TdsChannel tdsChannel,
            adobe.jdbc.sqlserver.TdsPacketReader tdsReader,
            adobe.jdbc.sqlserver.TdsPacketWriter tdsWriter,
            String procedureName,
            boolean hasReturnValue) {
        super(tdsChannel, tdsReader, tdsWriter);
        this.rpcProcedureName = procedureName;
        this.expectsReturnValue = hasReturnValue;
    }

    /**
     * Writers are built from the first parameter set only, one per parameter. The return value
     * slot (parameter 1 when expectsReturnValue) gets a writer only when column encryption is on.
     * Every other index goes to the output parameter list, which writeParameters reads by
     * position.
     */
    public void bindParams(
            IndexedList handles,
            int maxPrecision,
            boolean unicode,
            int describeMode,
            int outputStringType) {
        this.statementHandles = handles;
        this.dataLength = maxPrecision;
        this.executed = unicode;
        this.flags = describeMode;
        this.paramCount = outputStringType;

        // Without parameter sets nothing is bound, and execute sends the procedure call with no
        // parameters.
        if (handles == null) {
            return;
        } 
        
        int numParams = ((ParameterSet)handles.get(0)).getParameterCount();
        
        for (int idx = 1; idx <= numParams; idx++) {
            if (idx == 1 && this.expectsReturnValue) {
                if (((SQLServerImplConnection)this.conn.baseConnection.implConnection).isColumnEncryptionEnabled()) {
                	returnParam = new TdsParamWriter(this.conn, maxPrecision);
                }
            } else {
                this.addOutputParameter(new TdsParamWriter(this.conn, maxPrecision), idx);
            }
        }        
    }

    @Override
    public void execute(
            SQLServerImplStatement stmt,
            WarningCollector warnings) throws SQLException {
        clear();
        // More than one parameter set runs as a batch with one send per set, and the connection
        // stays locked for the whole loop.
        if (this.statementHandles != null && this.statementHandles.size() > 1) {
            synchronized (this.conn) {
                for (int j = 0; j < this.statementHandles.size(); j++) {
                    setProcedure(this.rpcProcedureName, 0);
                    ParameterSet params = (ParameterSet) this.statementHandles.get(j);
                    try {
                        // Write out arguments, types and values
                        writeParameters(params);
                        
                        // Encryption metadata is described once, on the first set, and the
                        // parameters are then written again with it.
                        if (((SQLServerImplConnection)this.conn.baseConnection.implConnection).isColumnEncryptionEnabled() && j == 0) {
                            // Describe the parameter encryption, then write the parameters again.
                            describeParameterEncryption(sqlText);
                            writeParameters(params);
                        }

                        // For later passes, we have to reapply the changes we recorded
                        // for output parameters
                        reapplyOutputs();

                        send(j == 0);
                    }
                    catch (SQLException e) {
                        // The procedure name is cleared before rethrowing, so a failed batch
                        // leaves none set.
                        clearProcedureName();
                        throw e;
                    }
                }
            }
        } else {
            setProcedure(this.rpcProcedureName, 0);
            ParameterSet params = this.statementHandles != null ? (ParameterSet) this.statementHandles.get(0) : null;
            if (this.statementHandles != null) {
                writeParameters(params);
            }

            // enabled is cleared after describing, so later executions of this request skip the
            // describe step.
            if (((SQLServerImplConnection)this.conn.baseConnection.implConnection).isColumnEncryptionEnabled() && enabled) {
                // Describe the parameter encryption, then write the parameters again.
                describeParameterEncryption(sqlText);
                writeParameters(params);
                enabled = false;
            }
            // For later passes, we have to reapply the changes we recorded
            // for output parameters
            reapplyOutputs();
        }  //else
        execute(stmt);
    } // execute()


    /**
     * Writes one parameter set. Parameter i maps to outputParameters[i - 1], or to [i - 2] once
     * the return value parameter has been passed.
     */
    private final void writeParameters(ParameterSet params) throws SQLException {
        if (params == null) { 
            return;
        }
        
        int num_params = params.getParameterCount();
        TdsParamWriter param = null;
        int i = 1;
        // Bind mode 2 is positional, and parameter 1 is the return value when expectsReturnValue.
        // Other modes find the return value by name instead.
        if (params.bindMode == 2)
        {
            for (i = 1; i <= num_params; i++) {
                if (i == 1 && this.expectsReturnValue) {
                    if (returnParam != null) { 
                        returnParam.write(i, params, this.executed, this.flags, this.paramCount);
                    }
                } else 
                {
                    if (this.expectsReturnValue)
                        param = (TdsParamWriter)outputParameters.get(i - 2);
                    else
                        param = (TdsParamWriter)outputParameters.get(i - 1);
                    param.write(i, params, this.executed, this.flags, this.paramCount);    
                }
            } 
        } else {
            // The return value parameter is recognized by its name.
            boolean writeReturnParam = false;
            for (i = 1; i <= num_params; i++) {
                if (this.expectsReturnValue && !writeReturnParam) {
                    ParameterInfo p = params.getParameter(i, 1);
                    if (p == null) {
                        p = params.getParameter(i, 2);
                    }
                    if (p != null && 
                        (p.name.equalsIgnoreCase("@RETURN_VALUE") ||
                         p.name.equalsIgnoreCase("RETURN_VALUE"))) {
                        writeReturnParam = true;
                        // With no return writer (column encryption off), the return value is not
                        // written here but still shifts the later indices.
                        if (returnParam != null) { 
                            returnParam.write(i, params, this.executed, this.flags, this.paramCount);
                        }
                        continue;
                    }
                }
                if (writeReturnParam)
                    param = (TdsParamWriter)outputParameters.get(i - 2);
                else
                    param = (TdsParamWriter)outputParameters.get(i - 1);
                param.write(i, params, this.executed, this.flags, this.paramCount);
            } // For all parameters
        }
    } // writeParameters

    /**
     * Stores the SQL text that execute passes to describeParameterEncryption.
     */
    public final void executeFmtOnly(String sqlText){
        this.sqlText = sqlText;
    }
}
