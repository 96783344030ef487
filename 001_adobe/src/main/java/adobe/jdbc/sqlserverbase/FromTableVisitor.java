/*
 * Collects the token texts that follow the first FROM keyword in a parse tree. collectFrom runs a
 * TreeTraversal with this object as visitor, visitNode records the texts, and tableCount and
 * tableName read the collected list, so they only mean something after collectFrom has run. Nodes
 * of type 1020 and tokens starting with ';' are ignored.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

public class FromTableVisitor implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    private int fromDepth;
    /**
     * Null until a FROM token is seen, and set back to null when a second FROM appears, so
     * tableCount then returns 0. collectFrom does not reset it.
     */
    private IndexedList tables;

    protected void collectFrom( SqlNode tree, ExceptionGenerator context )
        throws SQLException
    {
        // Traverse the tree plugging in this visitor class
        TreeTraversal traversal = new TreeTraversal();
        fromDepth = 0;
        traversal.setContext( context);
        traversal.setVisitor( this);
        traversal.traverse( tree );
    }


    protected int tableCount()
    {
        int result = 0;
        
        if ( tables != null )  result = tables.size();

        return result;
    }


    protected String tableName( int index )
    {
        return (String)(tables.itemAt( index ));
    }


    @Override
    public boolean visitNode( SqlNode node,
                              int nodeDepth ) throws SQLException
    {
        boolean search = true;
        
        if ( node.text != null  &&  node.type != 1020  &&
            node.text.charAt( 0 ) != ';' )
        {
            if ( node.text.equalsIgnoreCase( "FROM" ) )
            {
                if ( tables == null )
                {
                    tables = new IndexedList();
                    // Tokens count as table names only while they sit deeper than this FROM token.
                    // The first token at or above this depth ends the search.
                    fromDepth = nodeDepth;
                }
                else
                {
                    // This is a second from. Stop looking.
                    tables = null;
                    search = false;
                }
            }
            else if ( tables != null )
            {
                if ( nodeDepth <= fromDepth )
                {
                    // FROM is finished. Stop looking.
                    search = false;
                }
                else
                {
                    // This is a table name
                    tables.append( node.text );
                }
            }
        }

        return search;
    }
} // end of class FromTableVisitor
