package adobe.jdbc.sqlserverbase;

/**
 * Makes the database-specific parts of the statements of a connection
 * (ConnectionContext.createStatementFactory). A driver extends it.
 */
public abstract class StatementFactory
{
    private static String footprint = "$Revision: #1 $";
}
