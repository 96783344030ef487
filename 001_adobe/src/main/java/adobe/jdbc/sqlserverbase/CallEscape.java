package adobe.jdbc.sqlserverbase;

/**
 * Call escape node; it adds no behaviour to EscapeNode.
 */
public class CallEscape extends EscapeNode
{
    private static String footprint="$Revision: #1 $";
    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public CallEscape(SqlNode t, ExceptionGenerator g)
    {
        super(t, g);
    }

}  // class CallEscape
