package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Visitor called for the nodes of an SQL tree.
 */
public interface BaseSQLTreeTraversalVisitor {
    public static final String footprint = "$Revision: #1 $";
    /**
     * Called for each node together with its level. What the returned flag controls is decided by
     * the traversal.
     */
    public boolean  visitNode(SqlNode node, int level) throws SQLException;
}
