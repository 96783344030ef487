package adobe.jdbc.extensions;

import java.sql.SQLException;

/**
 * DataSource extensions that return the credentials used to create the DataSource and authenticate
 * a presented password.
 */
public interface ExtDataSource {
	/**
	 * Reveals the user name that was used to create the DataSource.
	 * @return name of the user
	 */
	String getUser();
	/**
	 * Reveals the password that was used to create the DataSource.
	 * @return password
	 */
	String getPassword();
	
	/**
	 * Authenticate the user and return the user name
	 * @param pass password presented by the user
	 * @return user
	 * @exception SQLException
	 */
	String getAuthenticatedUser(String pass) throws SQLException;
}
