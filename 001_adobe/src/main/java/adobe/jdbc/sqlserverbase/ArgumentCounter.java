package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public class ArgumentCounter extends ListTokenVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    private int argIndex;
    private int parenDepth;

    public ArgumentCounter()
    {
    }

    public int countArguments( SqlNode node, ExceptionGenerator context )
        throws SQLException
    {
        TreeTraversal traversal = new TreeTraversal();

        parenDepth = -1;
        argIndex = 0;
        traversal.setContext( context);
        traversal.setVisitor( this);
        traversal.traverse( node );

        if ( argIndex == 1  &&  super.tokens.size() == 0 )
        {
            // No args:  ()
            argIndex = 0;
        }

        return argIndex;
    }


    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        boolean search = true;
        boolean save = true;

        if ( node.text != null )
        {
            // Generic token found. Record it according to the current argIndex

            // We must keep track of parenthesis parenDepth to detect words inside
            // args of scalar functions
            //
            char ch = node.text.charAt( 0 );
            if ( ch == '(' )
            {
                parenDepth += 1;
                if ( argIndex == 0 )
                {
                    save = false;
                    argIndex = 1;
                }
            }
            else if ( ch == ')' )
            {
                parenDepth -= 1;
                if ( parenDepth == -1 )
                {
                    save = false;
                    search = false;
                }
            }
            else if ( parenDepth == 0  &&  ch == ',' )
            {
                // We are processing item
                //
                save = false;
                argIndex += 1;
            }

            if ( argIndex > 0  &&  save )
            {
                // Not done with the current item.
                // So, just record the token.
                //
                super.tokens.append( new Integer( argIndex - 1 ) );
                super.tokens.append( node );
            }
        }

        return search;
    }
} // end of class ArgumentCounter
