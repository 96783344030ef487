package adobe.jdbc.sqlserverbase;

/**
 * Call escape node; it adds no behaviour to EscapeNode.
 */
public class CallEscape extends EscapeNode
{
    private static String footprint="$Revision: #1 $";
    /**
     * @param t DataToken generated for this escape.
     * @param g exception generator.
     */
    public CallEscape(DataToken t, ExceptionGenerator g)
    {
        super(t, g);
    }

}  // class CallEscape
