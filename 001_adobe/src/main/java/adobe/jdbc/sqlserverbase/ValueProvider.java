package adobe.jdbc.sqlserverbase;

/**
 * A column reader that may hold buffers between rows.
 */
public interface ValueProvider
{
    /**
     * Frees what the provider holds for the current value.
     */
    public void release();
}
