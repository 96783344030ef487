/*
 * Works out, for each parameter node of type 1018 in a predicate, the column names that go with
 * it. extractPredicateColumns first walks the tree with PredicateTreeTraversal, and visitNode
 * gathers the parameters into the nodes list. It then takes each parameter in turn, climbs to the
 * enclosing type-1042 node, and branches on the type of that node's first child. columnName turns
 * nodes into text through SqlUnparser, using the context field set at the start. The result holds
 * one name list per parameter.
 */
package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

final class PredicateColumnVisitor implements BaseSQLTreeTraversalVisitor
{
    //
    //  This is the visitor class used to find the names of columns in a
    //  search predicate.
    //
    
    private static String footprint = "$Revision: #1 $";
    
    private ExceptionGenerator context;
    /**
     * Filled by visitNode and never cleared, so a second call on the same instance also sees the
     * parameters of earlier trees.
     */
    private IndexedList nodes;

    public PredicateColumnVisitor()
    {
        nodes = new IndexedList();
    }

    /**
     * Entry i of the result is the name list for the i-th collected parameter. Returns null when a
     * parameter has no type-1042 ancestor, when a 1043-case column has no name, or when an
     * SQLException is raised.
     */
    final IndexedList extractPredicateColumns( SqlNode node, ExceptionGenerator context )
    {
        IndexedList columns;

        try
        {
            this.context = context;

            // First, find all parameters in the nodes and save pointers to them
            //
            PredicateTreeTraversal parameterLocator = new PredicateTreeTraversal();
            parameterLocator.setContext( context );
            parameterLocator.setVisitor( this );
            parameterLocator.traverse( node );

            // Now, let us walk all parameters. columns holds one condition
            // per parameter.
            columns = new IndexedList();
            boolean good = true;
            SqlNode expr;
            SqlNode param;
            IndexedList condition;
            int i;
            int nth;
            int type;

            nth = nodes.size();
            // The loop stops at the first parameter that sets good to false, and that one failure
            // discards the whole result.
            for ( i = 0;  i < nth  &&  good;  i++ )
            {
                // Make a new condition and fill it with all relevant columns.
                condition = new IndexedList();
                columns.add( condition );

                param = (SqlNode)(nodes.get( i ));

                // Find the enclosing expression in the search predicate
                expr = param;
                type = 1016;
                // Climbs from the parameter until it finds an ancestor of type 1042 or passes the
                // root. The parameter node itself is never tested.
                do
                {
                    expr = expr.getParent();
                    if ( expr != null )  type = expr.type;
                }

                while ( expr != null  &&  type != 1042 );

                if ( expr == null )
                {
                    // There is no operator therefore this is not a simple
                    // SARGable search predicate.
                    good = false;
                }
                else
                {
                    // The type of this first child decides which layout is parsed. Any other type
                    // leaves this parameter's list empty but still counts as good.
                    SqlNode operator = expr.getChild();

                    switch ( operator.type )
                    {
                        case 1043:
                        {
                            // This is a simple condition like colname = ?

                            // Find the node holding the parameter
                            expr = param;
                            do
                            {
                                expr = expr.getParent();
                            }
                            while ( expr.type != 1047 );

                            // If the type-1047 node is the last sibling, the column is its
                            // parent's first child; otherwise the column is two siblings further
                            // on. For example, children [A, op, P] with P last give A, and [P, op,
                            // A] also give A.
                            if ( expr.getNext() == null )
                            {
                                expr = expr.getParent();
                                expr = expr.getChild();
                            }
                            else
                            {
                                expr = expr.getNext();
                                expr = expr.getNext();
                            }

                            String name = columnName( expr );
                            if ( name == null )
                            {
                                good = false;
                            }
                            else
                            {
                                condition.add( name );
                            }
                        }
                            break;

                        case 1044:
                        {
                            // This is a condition like colname = ? AND colname = ?

                            // Find the node holding the parameter
                            expr = param;
                            do
                            {
                                expr = expr.getParent();
                            }
                            while ( expr.type != 1047 );

                            // Depending on the condition syntax, the column may be
                            // in different places.
                            boolean left = false;
                            boolean middle = false;
                            boolean right = false;
                            // The position of the parameter's type-1047 node among its siblings
                            // picks which two slots are read. As the last sibling it uses the left
                            // and middle slots, as the first child the middle and right slots, and
                            // anywhere else the left and right slots.
                            if ( expr.getNext() == null )
                            {
                                left = true;
                                middle = true;
                            }
                            else if ( expr == expr.parent.child )
                            {
                                middle = true;
                                right = true;
                            }
                            else
                            {
                                left = true;
                                right = true;
                            }

                            String name;
                            SqlNode parent = expr.parent;

                            if ( left )
                            {
                                name = columnName( parent.child );
                                if ( name != null )  condition.add( name );
                            }

                            if ( middle )
                            {
                                name = null;
                                // The middle slot is the third child, or the fourth if the third
                                // is not of type 1047. No name is added if neither has that type.
                                SqlNode item = parent.child.next.next;
                                if ( item.type != 1047 )  item = item.next;
                                if ( item.type == 1047 )  name = columnName( item );
                                if ( name != null )  condition.add( name );
                            }

                            if ( right )
                            {
                                name = null;
                                // The right slot starts at the fourth child. If that child's text
                                // is not "and" (in any case), one more sibling is skipped; then
                                // one more step gives the candidate. For example, children [c1,
                                // op, c2, and, c3] give c3.
                                SqlNode item = parent.child.next.next.next;
                                if ( item.text == null ||  !item.text.equalsIgnoreCase( "and" ) )
                                {
                                    item = item.next;
                                }

                                item = item.next;

                                if ( item.type == 1047 )  name = columnName( item );
                                if ( name != null )  condition.add( name );
                            }
                        }
                            break;

                        case 1045:
                        {
                            boolean inNotPadding;
                            boolean getColName = false;
                            SqlNode col;

                            // col, the first child of the operator node, is the column candidate
                            // unless the parameter is followed by "in" or "not".
                            col = operator.child;

                            // Find the node holding the parameter
                            expr = param;
                            do
                            {
                                expr = expr.getParent();
                            }
                            while ( expr.type != 1047 );

                            // When the parameter's type-1047 ancestor is followed by "in" or "not"
                            // (in any case), the column is searched for in the list instead of
                            // being taken from col.
                            if ( expr.next != null &&
                             ( expr.next.text.equalsIgnoreCase( "in" ) || expr.next.text.equalsIgnoreCase( "not" ) ) )
                            {
                                inNotPadding = true;
                            }
                            else
                            {
                                inNotPadding = false;
                                getColName = true;
                            }

                            String inString = "";
                            if ( getColName )
                            {
                                inString = columnName( col );
                                // A name containing '?' is not accepted as a column, so the list
                                // is searched instead.
                                if ( inString != null && inString.indexOf( '?' ) == -1 )
                                    condition.add( inString );
                                else
                                    inNotPadding = true;
                            }

                            // Look for a column in the InList
                            if ( inNotPadding )
                            {
                                SqlNode inCol;
                                // Skips to the node holding the list: two siblings after col, or
                                // three when the sibling after col is "not".
                                inCol = col;
                                if ( inCol.next.text.equalsIgnoreCase( "not" ) )
                                    inCol = inCol.next.next.next;
                                else
                                    inCol = inCol.next.next;

                                // Scanning starts at the item after the list node's first child.
                                // It ends at the first acceptable name, and the last sibling is
                                // never examined.
                                SqlNode inColTree = inCol.child;
                                SqlNode inColList = inColTree.next;

                                while ( inNotPadding && inColList.next != null )
                                {
                                    // Nodes of type 1019 are skipped
                                    if ( inColList.type != 1019 )
                                    {
                                        inString = columnName( inColList );
                                        if ( inString != null && inString.indexOf( '?' ) == -1 )
                                        {
                                            // First usable column found. Stop looking.
                                            inNotPadding = false;
                                            condition.add( inString );
                                        }
                                    }

                                    inColList = inColList.next;
                                }
                            }
                        }
                            break;

                        case 1046:
                        {
                            // Add "charish" to the column list
                            condition.add( "charish" );

                            SqlNode item;

                            // Get the column name
                            expr = param;
                            do
                            {
                                expr = expr.getParent();
                            }
                            while ( expr.type != 1047 );

                            // After "like" or "not like" the column is two or three siblings
                            // further on; otherwise it is the parent's first child. The "charish"
                            // marker is added even when no name is found.
                            if ( expr.next != null &&
                                ( expr.next.text.equalsIgnoreCase( "like" ) ||
                                expr.next.text.equalsIgnoreCase( "not" ) ) )
                            {
                                if ( expr.next.text.equalsIgnoreCase( "not" ) )  item = expr.next.next.next; // skip not like
                                else item = expr.next.next; // skip like
                            }
                            else
                            {
                                item = expr.parent.child;
                            }

                            String like;
                            like = columnName( item );
                            if ( like != null )  condition.add( like );
                        }
                            break;

                        default:
                            break;

                    } // end switch
                }
            }

            if ( good == false )
            {
                columns = null;
            }
        }

        catch ( SQLException e )
        {
            columns = null; // will treat is as not sargable
        }
        return columns;
    }


    /**
     * When node's first child has type 1007 and that child's grandchild has type 1022, the
     * grandchild is unparsed with toSqlDirect. Otherwise the text is "select ", then node
     * unparsed, then the node two siblings after the first grandchild of the nearest type-1003
     * ancestor. Any SQLException gives null.
     */
    private final String columnName( SqlNode node )
    {
        String name = null;
        try
        {
            SqlNode result = node.getChild();
            if ( result.type == 1007 )
            {
                result = result.getChild().getChild();

                if ( result != null &&  result.type == 1022 )
                {
                    // toSqlDirect prints any type-1009 subtree as " where 0 = 1 " instead of its
                    // own tokens.
                    SqlUnparser unparser = new SqlUnparser();
                    name = unparser.toSqlDirect( result, context );
                }
            }

            if ( name == null )
            {
                // Build "select <column> <...>" from the column and a node
                // found below the enclosing node of type 1003.
                StringBuilder query = new StringBuilder( "select " );
                SqlUnparser unparser = new SqlUnparser();
                query.append( unparser.toSql( node, false, context ) );
                query.append( ' ' );

                do
                {
                    node = node.getParent();
                }
                while ( node.type != 1003 );
                result = node.getChild().getChild().getNext();
                query.append( unparser.toSql( result.getNext(), false, context ) );

                name = query.toString();
            }
        }
        catch ( SQLException e )
        {
            name = null;
        }
        return name;
    }


    /**
     * Appends each type-1018 node and always continues the walk, so the visit order fixes the
     * order of entries in the result.
     */
    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        if ( node != null && node.type == 1018 )
        {
            nodes.add( node );
        }

        return true;
    }
} // end of class PredicateColumnVisitor
