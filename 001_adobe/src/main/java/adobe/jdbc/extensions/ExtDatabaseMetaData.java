package adobe.jdbc.extensions;

import java.sql.SQLException;

/**
 * ExtDatabaseMetaData interface <p>
 * Meta data on vendor-defined characteristics of the driver.
 */
public interface ExtDatabaseMetaData {
    /**    
     * Retrieves max length of client application name to be specified using setClientApplicationName method.
     * @return max length of client application name
     * @exception SQLException if a database access error occurs
     */
    int getClientApplicationNameLength() throws SQLException ;

    /**    
     * Retrieves max length of client host name to be specified using setClientHostName method.
     * @return max length of client host name
     * @exception SQLException if a database access error occurs
     */
    int getClientHostNameLength() throws SQLException ;
    /**    
     * Retrieves max length of client user name to be specified using setClientUser method.
     * @return max length of client user name
     * @exception SQLException if a database access error occurs
     */
    int getClientUserLength() throws SQLException ;
    /**    
     * Retrieves max length of client accounting info to be specified using setClientAccountingInfo method.
     * @return max length of client accounting info
     * @exception SQLException if a database access error occurs
     */
    int getClientAccountingInfoLength() throws SQLException ;
    /**    
     * Retrieves max length of client program ID to be specified using setClientProgramID method.
     * @return max length of client program ID
     * @exception SQLException if a database access error occurs
     */
    int getClientProgramIDLength() throws SQLException ;
    /**    
     * Retrieves max length of client action name to be specified using setClientAction method.
     * @return max length of client action name
     * @exception SQLException if a database access error occurs
     */
    int getClientActionLength() throws SQLException ;
    /**    
     * Retrieves max length of client id to be specified using setClientID method.
     * @return max length of client id
     * @exception SQLException if a database access error occurs
     */
    int getClientIDLength() throws SQLException ;
    /**    
     * Retrieves max length of client module name to be specified using setClientModule method.
     * @return max length of client module name
     * @exception SQLException if a database access error occurs
     */
    int getClientModuleLength() throws SQLException ;

}
