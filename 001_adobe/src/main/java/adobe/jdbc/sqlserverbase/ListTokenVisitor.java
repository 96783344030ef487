package adobe.jdbc.sqlserverbase;

import adobe.sqlserverutil.IndexedList;

import java.sql.SQLException;

class ListTokenVisitor implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision: #1 $";
    
    // Pairs of item index (Integer) and node
    protected IndexedList tokens;

    ListTokenVisitor()
    {
        tokens = new IndexedList();
    }

    /**
     * Returns the text of all of the nodes in a list that have the specified index.
     */
    final IndexedList textsAt( int itemIndex )
        throws SQLException
    {
        Integer nth = null;
        int limit;
        int i;
        IndexedList list = null;

        limit = tokens.size();
        list = new IndexedList();

        for ( i = 0;  i < limit;  i++ )
        {
            nth = (Integer)tokens.itemAt( i++ );
            SqlNode item = (SqlNode)tokens.itemAt( i );

            if ( nth.intValue() == itemIndex )
            {
                list.append( item.text );
            }
        }

        if ( list.size() == 0 )  list = null;

        return list;
    }


    /**
     * Returns all of the nodes in a list that have the specified index.
     */
    final IndexedList nodesAt( int itemIndex )
        throws SQLException
    {
        Integer nth = null;
        int limit;
        int i;
        IndexedList list = null;;

        limit = tokens.size();
        list = new IndexedList();

        for ( i = 0;  i < limit;  i++ )
        {
            nth = (Integer)tokens.itemAt( i++ );
            SqlNode item = (SqlNode)tokens.itemAt( i );

            if ( nth.intValue() == itemIndex )
            {
                list.append( item );
            }
        }

        if ( list.size() == 0 )  list = null;

        return list;
    }


    /**
     * Replaces all items in a list at a given index with a replacement item.
     */
    final void replaceAt( int itemIndex, String replacement, ExceptionGenerator context )
        throws SQLException
    {
        Integer nth = null;
        int limit;
        int i;
        SqlNode item;
        SqlNode last = null;;
        SqlNode first = null;;

        limit = tokens.size();

        for ( i = 0;  i < limit;  i++ )
        {
            nth = (Integer)tokens.itemAt( i++ );
            item = (SqlNode)tokens.itemAt( i );

            if ( nth.intValue() == itemIndex )
            {
                if ( first == null  &&  item.text.trim().length() != 0 )
                {
                    first = item;
                }
                last = item;
            }
        }

        if ( last != null )
        {
            IdentifierNodeBuilder renamer = new IdentifierNodeBuilder();
            renamer.init( null, context );

            // We need to quote the replacement string to be sure an identifier
            // matches properly in later tables/columns.
            item = renamer.quotedIdentifier( replacement, '\"' );

            SqlNode tree = first.getParent();
            tree.replaceChildren( first, last, item, context );
        }
    }


    @Override
    public boolean visitNode( SqlNode node, int nodeDepth ) throws SQLException
    {
        return true;
    }
} // end of class ListTokenVisitor
