package adobe.jdbc.sqlserverbase;

/**
 * Makes tree nodes for identifiers.
 */
public class IdentifierNodeBuilder
{
    private static String footprint = "$Revision: #1 $";

    private SqlNode parent;
    private ExceptionGenerator context;

    public IdentifierNodeBuilder()
    {
    }

    /**
     * @param parent the node the new nodes go under, or null
     * @param context source of exceptions
     */
    public void init( SqlNode parent, ExceptionGenerator context )
    {
        this.parent = parent;
        this.context = context;
    }

    /**
     * Returns a text node holding the name in quotes; a quote within the name is doubled:
     * a"b becomes "a""b".
     */
    public SqlNode quotedIdentifier( String name, char quote )
    {
        StringBuilder buf = new StringBuilder( name.length() + 2 );
        buf.append( quote );
        for ( int i = 0;  i < name.length();  i++ )
        {
            char c = name.charAt( i );
            if ( c == quote )  buf.append( quote );
            buf.append( c );
        }
        buf.append( quote );

        SqlNode node = new SqlNode( 1016, buf.toString() );
        node.parent = parent;
        return node;
    }
} // end of class IdentifierNodeBuilder
