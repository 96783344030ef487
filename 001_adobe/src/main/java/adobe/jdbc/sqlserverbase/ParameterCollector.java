/*
 * Gathers the nodes of type 1018 in a tree, in the order the TreeTraversal visits them.
 * collectParameters drives the walk and returns the list that visitNode fills.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

final class ParameterCollector implements BaseSQLTreeTraversalVisitor
{
    //
    //  This is the visitor class used to locate parameter markers.
    //
    
    private static String footprint = "$Revision: #1 $";
    
    private ExceptionGenerator context;
    private IndexedList parameters;

    public ParameterCollector()
    {
    }

    /**
     * Returns null when no type-1018 node was seen. The list is only created once, so a repeated
     * call on the same instance appends to the earlier result.
     */
    public IndexedList collectParameters( SqlNode node, ExceptionGenerator context )
        throws SQLException
    {
        // Traverse the tree plugging in this visitor class
        //
        TreeTraversal traversal = new TreeTraversal();
        this.context = context;
        traversal.setContext( context);
        traversal.setVisitor( this);
        traversal.traverse( node );
        return parameters;
    }


    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        boolean search = true;
        
        if ( node.type == 1018 )
        {
            if ( parameters == null ) parameters = new IndexedList();
            parameters.add( node );
        }

        return search;
    }
} // end of class ParameterCollector
