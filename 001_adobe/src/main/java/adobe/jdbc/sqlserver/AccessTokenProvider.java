/*
 * Obtains an Azure Active Directory access token from a user name and password through an ADAL4J
 * AuthenticationContext, which runs the request on a one-thread executor.
 */
package adobe.jdbc.sqlserver;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AccessTokenProvider {

	/**
	 * Returns Azure Active Directory Access Token
	 * 
	 * @param resource
	 * @param authority
	 * @param username
	 * @param password
	 */
	public String acquireAccessToken(String resource, String authority, String username, char[] password)
			throws Exception {

		String accessToken = null;

		ExecutorService service = Executors.newFixedThreadPool(1);

		try {
			AuthenticationContext context = new AuthenticationContext(authority, false, service);

			Future<AuthenticationResult> future = context.acquireToken(resource, "CLIENT_ID_PLACEHOLDER",
					username, String.valueOf(password), null);

			// Blocks until the token request finishes; a failed request comes out as the exception
			// thrown by Future.get.
			AuthenticationResult result = future.get();

			if (result == null) {
				accessToken = null;
			} else {
				accessToken = result.getAccessToken();
			}
		} finally {
			// This runs even when the request fails, so the executor is shut down and the caller's
			// password array is wiped with zeros.
			service.shutdown();

			// Zero out the password
			for (int i = 0; i < password.length; i++) {
				password[i] = 0;
			}
		}

		return accessToken;
	}
}
