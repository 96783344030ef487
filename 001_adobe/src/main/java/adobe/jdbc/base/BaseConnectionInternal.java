package adobe.jdbc.base;

import adobe.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Only connections implementing this interface are accepted by DDBulkLoadFactory.
 */
public interface BaseConnectionInternal {

    String footprint = "$Revision: #1 $";

    Connection getConnection() throws SQLException;

    // Used by DDBulkLoadFactory to obtain the DDBulkLoad object of this connection.
    DDBulkLoad getBulkLoad() throws SQLException;
}
