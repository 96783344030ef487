package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A node of an SQL parse tree. A node holding text is a token of the source (a leaf, or a keyword
 * that carries the white space following it as children); a node without text groups its
 * children. Writing out the text of every node in pre-order gives the SQL back unchanged.
 * The node types are the codes of SqlTreeBuilder.
 */
public class SqlNode
{
    private static String footprint = "$Revision: #1 $";

    public int type;
    public String text;
    public SqlNode parent;
    public SqlNode child;
    public SqlNode next;

    public SqlNode( int type, String text )
    {
        this.type = type;
        this.text = text;
    }

    public final SqlNode getParent()
    {
        return parent;
    }

    public final SqlNode getChild()
    {
        return child;
    }

    public final SqlNode getNext()
    {
        return next;
    }

    public final SqlNode firstChild()
    {
        return child;
    }

    public final SqlNode nextSibling()
    {
        return next;
    }

    /**
     * Appends a node as the last child of this node.
     */
    final SqlNode add( SqlNode node )
    {
        node.parent = this;
        node.next = null;
        if ( child == null )
        {
            child = node;
        }
        else
        {
            SqlNode last = child;
            while ( last.next != null )  last = last.next;
            last.next = node;
        }
        return node;
    }

    /**
     * Returns the sibling before this node, or null for a first child.
     */
    final SqlNode previous()
    {
        SqlNode prev = null;
        if ( parent != null )
        {
            SqlNode p = parent.child;
            while ( p != null  &&  p != this )
            {
                prev = p;
                p = p.next;
            }
        }
        return prev;
    }

    /**
     * Puts a node in the place of this one; this node leaves the tree with its children.
     */
    public final void replaceWith( SqlNode node )
    {
        SqlNode prev = previous();
        node.parent = parent;
        node.next = next;
        if ( prev != null )
            prev.next = node;
        else if ( parent != null )
            parent.child = node;
        parent = null;
        next = null;
    }

    /**
     * Replaces the children of this node from first through last with one node. A last node lying
     * deeper in the tree stands for the child of this node that holds it.
     */
    public final void replaceChildren( SqlNode first, SqlNode last, SqlNode node, ExceptionGenerator context )
        throws SQLException
    {
        while ( last != null  &&  last.parent != this )  last = last.parent;
        if ( first == null  ||  last == null  ||  first.parent != this )
            throw context.createException( 6018 );

        SqlNode after = last.next;
        SqlNode prev = first.previous();
        node.parent = this;
        node.next = after;
        if ( prev != null )
            prev.next = node;
        else
            child = node;
    }
} // end of class SqlNode
