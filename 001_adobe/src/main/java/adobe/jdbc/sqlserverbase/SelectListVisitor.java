package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Collects the tokens of a select list, grouped by item, or replaces the
 * select list with a marker.
 */

public class SelectListVisitor extends ListTokenVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    private String marker;

    private int listIndex;
    private int depth;
    private int startLevel;

    public void splitSelectList( SqlNode tree,
                                 String selectString,
                                 ExceptionGenerator context )
        throws SQLException
    {
        marker = selectString;

        TreeTraversal traversal = new TreeTraversal();

        depth = -1;
        listIndex = 0;
        startLevel = -1;
        traversal.setContext( context);
        traversal.setVisitor( this);
        traversal.traverse( tree );
    }


    public int countSelectItems( SqlNode tree,
                                 ExceptionGenerator context )
        throws SQLException
    {
        TreeTraversal traversal = new TreeTraversal();

        depth = -1;
        listIndex = 0;
        startLevel = -1;
        traversal.setContext( context);
        traversal.setVisitor( this);
        traversal.traverse( tree );

        return listIndex;
    }


    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        boolean search = true;
        
        if ( node.type == 1014 )
        {
            depth = 0;
            listIndex = 1;
            startLevel = nodeDepth;

            if ( marker != null )
            {
                node.replaceWith( new SqlNode( 1016,
                                   " " + marker + " " ) );

                // Do not continue into the hierarchy.
                // It will be replaced, not inspected.
                return false;
            }
        }
        else if ( startLevel == nodeDepth )
        {
            // Left the SELECT item list
            search = false;
        }
        else if ( node.text != null &&  listIndex != -1 )
        {
            // Generic token found. Record it according to the current depth-listIndex

            // We must keep track of parenthesis depth to detect words inside
            // args of scalar functions
            char ch = node.text.charAt( 0 );
            if ( ch == '(' )
            {
                depth += 1;
            }
            else if ( ch == ')' )
            {
                depth -= 1;
            }

            if ( node.text.charAt( 0 ) == ',' &&  depth == 0 )
            {
                // We are processing item
                listIndex += 1;
            }
            else
            {
                // Not done with the current item.
                // So, just record the token.
                super.tokens.append( new Integer( listIndex - 1 ) );
                super.tokens.append( node );
            }
        }

        return search;
    }
} // end of class SelectListVisitor
