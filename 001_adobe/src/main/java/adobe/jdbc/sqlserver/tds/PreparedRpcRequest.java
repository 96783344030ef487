package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;
import adobe.jdbc.sqlserverbase.WarningCollector;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Runs parameterized SQL (a prepared statement) as an sp_executesql call: the SQL text with its
 * markers rewritten to @P1..@Pn, the declaration of those parameters, then their values. One
 * call is sent per parameter set, all in one request.
 */
public class PreparedRpcRequest extends RpcRequest2
{
    private static String footprint = "$Revision: #1 $";

    /** true when the statement was prepared; the server caches the plan of each SQL text */
    private final boolean prepared;

    /** a parameter whose type could not be declared, found while the calls were written */
    private SQLException declarationError;

    public PreparedRpcRequest(TdsChannel channel, TdsPacketReader reader, TdsPacketWriter writer,
            boolean prepared)
    {
        super(channel, reader, writer, "sp_executesql", false);
        this.prepared = prepared;
    }

    @Override
    public void execute(SQLServerImplStatement stmt, WarningCollector warnings) throws SQLException
    {
        declarationError = null;
        super.execute(stmt, warnings);
        if (declarationError != null)
            throw declarationError;
    }

    /**
     * Puts the SQL text and the parameter declaration in front of the parameter values of each
     * call.
     */
    @Override
    protected void reapplyOutputs()
    {
        try
        {
            addParameter(textParameter(sqlText));
            addParameter(textParameter(buildParameterList()));
        }
        catch (SQLException e)
        {
            // the parameter that cannot be declared fails as it is written; execute reports this
            declarationError = e;
        }
        super.reapplyOutputs();
    }

    /**
     * An NVARCHAR input parameter holding text.
     */
    final TdsParamWriter textParameter(String text) throws SQLException
    {
        TdsParamWriter param = new TdsParamWriter(conn, dataLength);
        param.setJdbcType(Types.NVARCHAR);
        param.setValue(text);
        return param;
    }
}
