package adobe.jdbc.sqlserverbase;

/**
 * The bulk loader a statement uses for its batches (EscapeNodeRef.getBulkLoader), null when the
 * batch is sent as ordinary requests. The driver's bulk load classes implement it.
 */
public interface BulkLoadHandler
{
}
