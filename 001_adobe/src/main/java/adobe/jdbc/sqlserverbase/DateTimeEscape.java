package adobe.jdbc.sqlserverbase;

/**
 * Escape node of type 8213; it adds no behaviour to EscapeNode.
 */
public class DateTimeEscape extends EscapeNode
{
    private static String footprint="$Revision: #1 $";
    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public DateTimeEscape(SqlNode t, ExceptionGenerator g)
    {
        super(t, g);
    }

}  // class DateTimeEscape
