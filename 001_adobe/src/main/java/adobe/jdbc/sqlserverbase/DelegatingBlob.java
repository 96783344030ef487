package adobe.jdbc.sqlserverbase;


import java.sql.SQLException;

import adobe.sqlserverutil.Assertions;
/**
 * @note This class is a functional no-op filter. 
 * The goal of the class is to provide a consistent way to write 
 * new filters. Use this instead of LobStream if you just want to chain
 * calls down to another Blob. You should also chain any new calls that
 * you add to LobStream down the chain
 * 
 */
public class DelegatingBlob extends LobStream
{
    /**
     * Revision number tag
     */
    private static String footprint = "$Revision: #1 $";
    /**
    * @param wrapped The underlying Blob implementation
    * @param exceptions The exception generator
    */
    public 
    DelegatingBlob(LobStream wrapped, ExceptionGenerator exceptions)
    {
        super(exceptions);
        // A filter with nothing below it has nowhere to send calls, so a null wrapped is refused
        // here.
        Assertions.check(
            "Must supply the Blob to chain to", 
             wrapped != null);
 
        this.wrapped = wrapped;
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#length()
     */
    @Override
    public long
    length() throws SQLException
    {
        // Every override forwards its arguments unchanged and in the same order, so a subclass
        // overrides only the calls it changes.
        return wrapped.length();
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#setBytes(byte[], int, long, int)
     */
    @Override
    public int
    setBytes(byte[] buffer, int offset, long pos, int len)
        throws SQLException
    {
        return wrapped.setBytes(buffer, offset, pos, len);
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#getBytes(long, byte[], int, int)
     */
    @Override
    public int
    getBytes(long pos, byte[] buffer, int offset, int len)
        throws SQLException
    {
        return wrapped.getBytes(pos, buffer, offset, len);
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#truncate(long)
     */
    @Override
    public void
    truncate(long len)
        throws SQLException
    {
        wrapped.truncate(len);
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#close()
     */
    @Override
    public void
    close() throws SQLException
    {
        wrapped.close();
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#supportsUpdates()
     */
    @Override
    public boolean
    supportsUpdates()
    {
        // Forwarded as is. ManagedBlob uses this to decide whether to add a SearchableBlob.
        return wrapped.supportsUpdates();
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#positionTo(byte[], long)
     */
    @Override
    public long 
    positionTo(byte[] blobByte, long beginOffset) throws SQLException
    {
        return wrapped.positionTo(blobByte, beginOffset);
    }
    
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#getPosition()
     */
    @Override
    public long
    getPosition()
    {
        // ManagedBlob reads getPosition as the preferred chunk size. Forwarding it lets the
        // innermost blob's size show through any number of plain filters.
        return wrapped.getPosition();
    }
    
    /**
     * @see adobe.jdbc.sqlserverbase.LobStream#isSeekable()
     */
    @Override
    public boolean
    isSeekable()
    {
        return wrapped.isSeekable();
    }
 
    /**
     * All implementations must delegate down to the underlying 
     * LobStream implementation or some filter that delegates to
     * the underlying LobStream
     */
    protected LobStream wrapped;
}
