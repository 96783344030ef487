package adobe.jdbc.sqlserverbase;

/**
 * Something that uses the connection's network stream while it is read (a large value being
 * streamed in). The connection holds at most one; a LOB that lost its connection clears it
 * through BaseConnection.setResource(null).
 */
public interface ConnectionResource
{
}
