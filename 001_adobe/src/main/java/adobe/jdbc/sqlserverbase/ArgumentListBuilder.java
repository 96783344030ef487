package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Arguments are the sibling chain from head; subclasses set head by overriding init.
 */
class ArgumentListBuilder extends EscapeNode
{

    private static String footprint="$Revision: #1 $";
    SqlNode head;   // first token of the argument list

    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public ArgumentListBuilder(SqlNode t, ExceptionGenerator g)
    {
        super(t, g);
        // Runs after EscapeNode has set token, so an override may read it, but before any subclass
        // constructor body.
        init();
    }

    /**
     * Access to the argument expression tokens (type 1024).
     *
     * @param ordinal 1-based position of the argument among the
     * expression tokens.
     *
     * @return The string representation of the specified function
     * argument, or null if not found.
     */
    public final StringBuilder getArgument(int ordinal) throws SQLException
    {
        StringBuilder arg = null;
        int          ordCount = 0;
        SqlNode p = head;

        // Find the requested argument-specification.
        while( p != null )
        {
            // Only type 1024 tokens count; an ordinal of 0 or past the last one returns null.
            if( p.type == 1024 )
            {
                if( ++ordCount == ordinal )
                {
                    // A failed translation throws its SQLException.
                    arg = (new StringBuilder().append(translateToken(p)));
                    break;
                }
            }
            p = p.nextSibling();
        }
        return arg;
    }

    /**
     * Rebuilds the argument list as SQL text, with the expressions
     * separated by commas.
     *
     * @return The SQL text of the arguments.
     */
    public final String getSql() throws SQLException
    {
        SqlNode p = head;
        StringBuilder fnSql = new StringBuilder();

        while( p != null )
        {
            // Type 1024 tokens are translated and type 1019 tokens become ", "; other tokens are
            // dropped. Tokens 1024, 1019, 1024 give "a, b".
            if( p.type == 1024 )
            {
                fnSql.append(translateToken(p));
            }
            else if( p.type == 1019 )
            {
                fnSql.append(", ");
            }
            p = p.nextSibling();
        }
        return (new String(fnSql));
    }

    // Hook for subclasses to locate the head of the argument list
    void init()
    {
    }

    /*
     * translateToken
     */
    private final String translateToken(SqlNode p) throws SQLException
    {
        // Any SQLException from translation is passed on to the caller.
        return cache.toSql(p, false,generator);

    } // translateToken
}; // class ArgumentListBuilder
