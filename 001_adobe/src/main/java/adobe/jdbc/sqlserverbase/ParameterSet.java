package adobe.jdbc.sqlserverbase;

/**
 * The parameters of one execution of a prepared or callable statement. The class creator's
 * createTypeMap describes them (ParameterSetWrapper).
 */
public class ParameterSet
{
    private static String footprint = "$Revision: #1 $";

    /** 2 for a call whose parameter 1 is its return value ({? = call ...}) */
    public int callType;

    /** 2 binds the parameters of a call by position; other modes find the return value by name */
    public int bindMode;

    /** by 0-based position, the input parameter, or the output one where there is no input */
    public ParameterInfo[] parameters;

    /** the values set for each 0-based position, or null */
    public ParameterInfo[] inputParams;

    /** the output parameters registered at each 0-based position, or null */
    public ParameterInfo[] outputParams;

    /** the types the server declared for each position, once described */
    protected ServerType[] serverTypes;

    public ParameterSet(int count)
    {
        parameters = new ParameterInfo[count];
        inputParams = new ParameterInfo[count];
        outputParams = new ParameterInfo[count];
        serverTypes = new ServerType[count];
    }

    /**
     * A copy that keeps the current parameters when this set gets new ones (a batch row).
     */
    public ParameterSet copy()
    {
        ParameterSet set = new ParameterSet(parameters.length);
        set.callType = callType;
        set.bindMode = bindMode;
        System.arraycopy(parameters, 0, set.parameters, 0, parameters.length);
        System.arraycopy(inputParams, 0, set.inputParams, 0, parameters.length);
        System.arraycopy(outputParams, 0, set.outputParams, 0, parameters.length);
        System.arraycopy(serverTypes, 0, set.serverTypes, 0, parameters.length);
        return set;
    }

    public int getParameterCount()
    {
        return parameters.length;
    }

    /**
     * The parameter at a 1-based index: mode 1 gives the input, 2 the output; null when there is
     * none.
     */
    public ParameterInfo getParameter(int index, int mode)
    {
        if (index < 1 || index > parameters.length)
            return null;
        return (mode == 2) ? outputParams[index - 1] : inputParams[index - 1];
    }

    /**
     * Stores a parameter at a 1-based index for mode 1 (input) or 2 (output).
     */
    public void setParameter(int index, int mode, ParameterInfo param)
    {
        if (mode == 2)
            outputParams[index - 1] = param;
        else
            inputParams[index - 1] = param;
        parameters[index - 1] = (inputParams[index - 1] != null) ? inputParams[index - 1] : outputParams[index - 1];
    }

    /** the output parameter at a 1-based index */
    public ParameterInfo getBoundParameter(int index)
    {
        return getParameter(index, 2);
    }

    /** the input parameter at a 1-based index */
    public ParameterInfo getDeclaredParameter(int index)
    {
        return getParameter(index, 1);
    }

    /**
     * Forgets the input values (PreparedStatement.clearParameters).
     */
    public void clearInputs()
    {
        for (int i = 0; i < parameters.length; i++)
        {
            inputParams[i] = null;
            parameters[i] = outputParams[i];
        }
    }

    /**
     * The 1-based index of the first position with neither a value nor an output registered,
     * or 0 when all are set.
     */
    public int findUnset()
    {
        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i] == null)
                return i + 1;
        }
        return 0;
    }

    /** the type the server declared for a 0-based position */
    public ServerType getServerType(int index)
    {
        return serverTypes[index];
    }

    /**
     * A parameter type as the server declares it: its name (such as NVARCHAR), length, scale
     * and the metadata that goes with it.
     */
    public static class ServerType
    {
        public String typeName;
        public Object metadata;
        protected int length;
        protected int scale;

        public int getLength()
        {
            return length;
        }

        public int getScale()
        {
            return scale;
        }
    }
}
