/*
 * Reports whether one particular node object occurs in a subtree. containsNode stores the target,
 * runs a TreeTraversal with this object as visitor, and returns the flag that visitNode sets.
 */
package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

public class NodeFinder implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    private SqlNode target;
    private boolean found;

    public NodeFinder()
    {
    }

    public boolean containsNode( SqlNode node, SqlNode wanted, ExceptionGenerator context )
        throws SQLException
    {
        // Traverse the tree plugging in this visitor class
        TreeTraversal traversal = new TreeTraversal();
        target = wanted;
        found = false;
        traversal.setContext( context );
        traversal.setVisitor( this );
        traversal.traverse( node );
        return found;
    }


    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        boolean search = true;
        
        // Matches by reference, not by content, so a separate node with the same text is not a
        // match.
        if ( node == target )
        {
            // Node found. Stop looking.
            found = true;
            search = false;
        }

        return search;
    }
} // end of class NodeFinder
