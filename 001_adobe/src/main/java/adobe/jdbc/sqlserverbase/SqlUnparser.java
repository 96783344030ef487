package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.Codec;
import adobe.sqlserverutil.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class SqlUnparser implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    private boolean firstTokenOnly;
    private boolean replaceWhere;

    // Depth of the search predicate node being replaced, or -1
    int whereLevel = -1;

    private StringBuilder buffer;
    private UtilStringStream stream;
    private Codec streamOptions;

    private ExceptionGenerator context;

    /**
     * Generates SQL text from a parse tree.  If firstTokenOnly is true, only the
     * leading keyword of the SQL text is returned ("select", or "create" followed
     * by the next word), which is enough to analyze what kind of statement this is.
     * @param tree The parse tree
     * @param firstTokenOnly Whether only the leading keyword is wanted
     * @param context Source of exceptions
     */
    public String toSql( SqlNode tree,
                         boolean firstTokenOnly,
                         ExceptionGenerator context )
        throws SQLException
    {
        // Traverse the tree plugging in this visitor class
        //
        TreeTraversal traversal = new TreeTraversal();
        this.firstTokenOnly = firstTokenOnly;
        buffer = new StringBuilder();
        traversal.setContext( context );
        traversal.setVisitor( this );
        traversal.traverse( tree );

        try
        {
            if ( firstTokenOnly )
            {
                // This is inefficient, but only used once - to get the first couple
                // words of the SQL.
                //
                StringTokenizer shorter = new StringTokenizer(
                  buffer.toString(), " \t\n\r\f(" );
                String firstWord = shorter.nextToken();

                if ( firstWord.toUpperCase().startsWith( "SELECT" ) )
                {
                    firstWord = "select";
                }
                else if ( firstWord.toUpperCase().startsWith( "CREATE" ) )
                {
                    firstWord += " " + shorter.nextToken();
                }
                return firstWord;
            }
        }
        catch ( Exception e )
        {
            throw context.createException( 6018 );
        }

        return buffer.toString();
    }


    /**
     * Generates SQL text from a parse tree, replacing the search predicate
     * with " where 0 = 1 ".
     * @param tree The parse tree
     * @param context Source of exceptions
     * @return The unparsed SQL text
     */
    public String toSqlDirect( SqlNode tree,
                               ExceptionGenerator context )
        throws SQLException
    {
        replaceWhere = true;
        return toSql( tree, false, context );
    }


    //
    //  Outputs the text of each visited token.
    //
    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        boolean keepVisiting = true;
        
        if ( replaceWhere )
        {
            if ( node.type == 1009 && whereLevel == -1 )
            {
                //0 = 1 will be output for the condition
                if ( buffer != null )
                    buffer.append( " where 0 = 1 " );
                else
                {
                    try
                    {
                        stream.writeEncoded( " where 0 = 1 ", streamOptions );
                    }
                    catch ( Exception e )
                    {
                        if ( ! ( e instanceof SQLException ) )
                            throw context.translateException( e );
                    }
                }
                //set level where the node created
                whereLevel = nodeDepth;
            }
            else
            {
                //set level where the wherenode was left so that visiting statment can be output in the query
                if ( whereLevel  >= nodeDepth )
                    whereLevel = -1;

                if ( whereLevel == -1 )
                {
                    if ( node.text != null  )
                    {
                        buffer.append( node.text );
                    }
                }
            }
        }
        else
        {
            if ( node.text != null  )
            {
                if ( buffer != null )  // append to output string
                {
                    buffer.append( node.text );
                }
                else  // write to output stream
                {
                    try
                    {
                        stream.writeEncoded( node.text, streamOptions );
                    }
                    catch ( Exception e )
                    {
                        if ( ! ( e instanceof SQLException ) )
                            throw context.translateException( e );
                    }
                }
            }
        }

        // If firstTokenOnly is true, then we do not push the visitor into
        // the children of this node unless it is needed for the first word.

        if ( firstTokenOnly )
        {
            if ( node.text == null  ||
                node.type == 1020  ||
                node.text.equalsIgnoreCase( "create" )  ||
                node.text.equalsIgnoreCase( "(" ) )
            {
                keepVisiting = true;
            }
            else
            {
                keepVisiting = false;
            }
        }

        return keepVisiting;
    }
} // end of class SqlUnparser
