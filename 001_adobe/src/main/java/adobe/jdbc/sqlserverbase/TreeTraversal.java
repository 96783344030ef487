package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Walks an SQL tree in pre-order and hands each node with its level to a visitor; the root is at
 * level 0. A visitor that returns false stops the whole walk.
 */
public class TreeTraversal
{
    private static String footprint = "$Revision: #1 $";

    protected ExceptionGenerator context;
    protected BaseSQLTreeTraversalVisitor visitor;
    private boolean stopped;

    public TreeTraversal()
    {
    }

    public void setContext( ExceptionGenerator context )
    {
        this.context = context;
    }

    public void setVisitor( BaseSQLTreeTraversalVisitor visitor )
    {
        this.visitor = visitor;
    }

    public void traverse( SqlNode tree ) throws SQLException
    {
        stopped = false;
        if ( tree != null )  visit( tree, 0 );
    }

    // Visits a node and then its children; the caller goes on with the sibling.
    private void visit( SqlNode node, int level ) throws SQLException
    {
        if ( !visitor.visitNode( node, level ) )
        {
            stopped = true;
            return;
        }

        // A node the visitor took out of the tree is not entered.
        if ( node.parent == null  &&  level > 0 )  return;

        SqlNode p = node.child;
        while ( p != null  &&  !stopped )
        {
            SqlNode next = p.next;
            visit( p, level + 1 );
            // Go on after the node or, if it was replaced, after its replacement.
            p = ( p.parent == node ) ? p.next : next;
        }
    }
} // end of class TreeTraversal
