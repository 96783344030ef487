package adobe.jdbc.sqlserverbase;

/**
 * The walk PredicateColumnVisitor uses to find the parameter markers. It visits every node, so
 * that the column list it builds keeps one entry per marker of the statement, in order; a marker
 * outside a search predicate makes the statement not sargable.
 */
public class PredicateTreeTraversal extends TreeTraversal
{
    private static String footprint = "$Revision: #1 $";

    public PredicateTreeTraversal()
    {
    }
} // end of class PredicateTreeTraversal
