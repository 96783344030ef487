/*
 * Declares the getter and setter for a statement's long data cache size.
 */
package adobe.jdbc.extensions;

import java.sql.SQLException;

public interface ExtStatement {

    public void setLongDataCacheSize(int size) throws SQLException;

    public int getLongDataCacheSize() throws SQLException;
}
