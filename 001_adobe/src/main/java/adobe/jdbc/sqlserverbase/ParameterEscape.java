package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Procedure call escape, {call name(args)} or {? = call name(args)}.
 */
public class ParameterEscape extends ArgumentListBuilder
{
    private static String footprint = "$Revision: #1 $";

    private String name;    // procedure name as written

    /**
     * @param t SqlNode generated for this escape.
     * @param g exception generator.
     */
    public ParameterEscape(SqlNode t, ExceptionGenerator g)
        throws SQLException
    {
        super(t, g);

        SqlNode p = token.firstChild();
        while( p != null && p.type != 1025 )
        {
            p = p.nextSibling();
        }
        name = cache.toSql(p, false, generator).trim();
    }

    // Sets 'head' to the first token of the argument list; a call without
    // parentheses has none.
    @Override
    final void init()
    {
        head = null;
        for( SqlNode p = token.firstChild(); p != null; p = p.nextSibling() )
        {
            if( p.type == 1023 )
            {
                head = p.firstChild();
            }
        }
    }

    /**
     * @return The name of the procedure, e.g. "dbo.proc;1".
     */
    public final String getName()
    {
        return name;
    }

    /**
     * @return The arguments without the parentheses, separated by commas:
     * "?, ?", or "" for none.
     */
    public final String getValue() throws SQLException
    {
        return getSql();
    }
}
