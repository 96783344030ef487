package adobe.jdbc.sqlserverbase;

/**
 * Base of escape nodes: keeps the escape's token and exception generator, and gives each node its
 * own SqlUnparser.
 */
public class EscapeNode
{
    private static String footprint="$Revision: #3 $";
    ExceptionGenerator generator;  // exception generator for this escape
    SqlUnparser cache;      // translates tokens to SQL text
    SqlNode token;    // Token representing escape

    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */

    public EscapeNode(SqlNode t, ExceptionGenerator g)
    {
      token = t;
      generator = g;
      cache = new SqlUnparser();
    }

    public final int getType()
    {
        return token.type;
    }

};  // class EscapeNode
