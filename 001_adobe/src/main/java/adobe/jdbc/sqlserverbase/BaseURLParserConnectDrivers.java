package adobe.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Class for parsing JDBC Driver URLs.
 */

public class BaseURLParserConnectDrivers implements BaseURLParser{
	/*
	 * Class Data Variables.
	 */
	private static String footprint = "$Revision: #5 $";
	/*
	 * Instance Data Variables.
	 */

	/** The driver name expected in the URL's subprotocol. */
	protected String originalUrl;

	/** The remaining portion of the URL being parsed. */
	protected String remainingUrl;

	/**
	 * The properties configured so far in the process of parsing the URL.  This variable can
	 * be modified directly by the URL Parser, and will have a value of null if this is just a check
	 * on whether or not this is a properly-formed URL.
	 */
	protected LoginProperties properties;

	/**
	 * This method carries out the JDBC interface defined "accepts URL"
	 * function, whereby this method determines whether or not the subprotocol specified by the
	 * specified URL is supported by the driver. 
	 *
	 * @param driverName the driver type (as a string).
	 * @param url the URL to parse.
	 * @param props the connection properties (URL parsing stores data in the connection properties
	 *      as it parsing).  If this parameter is null, a flag is set to indicate to the URL Parser
	 *      that it should do a true/false check on whether or not the URL can be used for connecting.
	 *
	 * @return true if the URL can be used for connecting, false if this URL cannot be used for
	 * 		   connecting to a SQL Server driver.
	 */

	public boolean parseUrl(String driverName,
	                        String url,
	                        LoginProperties props) throws SQLException {


		// The return code.  Set to false to indicate to the caller that we cannot connect to SQL Server.
		boolean canConnect = false;

		// Save relavent abstract parameters as instance variables for easy access in the parsing functions.
		originalUrl = driverName;
		// Parse state lives in fields, so one instance must not parse two URLs at the same time.
		// originalUrl holds the driver name.
		remainingUrl = url;
		properties = props;

		// Check if the string begins with the mandatory "jdbc:" prefix.


		if ("jdbc:".regionMatches(true, 0, remainingUrl, 0, 5)) {
			// The first 5 characters is "jdbc:".  First, remove these from the URL string.
			remainingUrl = remainingUrl.substring(5);

			// Now call parseSubprotocol.  If this step succeeds and we're
			// actually setting properties, then the host/port and properties are parsed too.
			// If this is just a check on whether or not the URL is valid, then the URL is valid.

			if (parseSubprotocol()) {
				// The URL's subprotocol is valid.  If we're also setting properties, then call
				// functions to parse the hostname/port and the other driver-specific properties.
				if (properties != null)
					canConnect = parseHostAndPort() && parseProperties();

				// We are just checking on whether or not the URL is valid,
				// not setting any properties.
				else
					canConnect = true;
			}
		}

		// Return a value indicating whether or not connecting can take place.
		return canConnect;
	}

	/**
	 * This method parses the subprotocol specified in the URL. 
	 *
	 * @return true if the subprotocol is in a valid format, meaning that it is one of the
	 *		supported vendor subprotocols followed by the driver name, or a "neon" subprotocol,
	 *		false if not.
	 */
	protected final boolean parseSubprotocol() {
		boolean bFound = false;
		final String merantStr = "merant";
		final String adobeStr = "adobe";
		final String neonStr = "neon";
		boolean isNeon = false;

		// Check if the remaining portion of the URL begins with one of the supported subprotocols.

		if (remainingUrl.regionMatches(true, 0, adobeStr, 0, adobeStr.length())) {
			remainingUrl = remainingUrl.substring(adobeStr.length());
 			
			if (remainingUrl.startsWith(":")){
				// Strip off the ':' from the remaining URL.
				remainingUrl = remainingUrl.substring(1);
				bFound = true;
			}
		} else if (remainingUrl.regionMatches(true, 0, merantStr, 0, merantStr.length())) {
			remainingUrl = remainingUrl.substring(merantStr.length());

			if (remainingUrl.startsWith(":")) {
				// Strip off the ':' from the remaining URL.
				remainingUrl = remainingUrl.substring(1);
				bFound = true;
			}
		} else if (remainingUrl.regionMatches(true, 0, neonStr, 0, neonStr.length())) {
			remainingUrl = remainingUrl.substring(neonStr.length());

			if (remainingUrl.startsWith(":")) {
				// Strip off the ':' from the remaining URL.
				remainingUrl = remainingUrl.substring(1);
				bFound = true;
				isNeon  = true;
			}
		}

		if (bFound) {
		  bFound = false;
			// Check if the subprotocol is followed by the driver name.
			if (remainingUrl.regionMatches(true, 0, originalUrl, 0, originalUrl.length())) {
				remainingUrl = remainingUrl.substring(originalUrl.length());
				// The driver name must end here, followed by nothing, ':' or a space. "Abcd"
				// therefore does not match driver "Abc".
				if ((remainingUrl.length() == 0) || (remainingUrl.charAt(0) == ':') || (remainingUrl.charAt(0) == ' '))
					bFound = true;
			} else if (isNeon) {
                // Without the driver name, the first part names a data source.
                int s = remainingUrl.indexOf(';');
                // The data-source name becomes an ordinary property: "mydsn;a=b" turns into
                // "dataSourceName=mydsn;a=b". parseHostAndPort then finds no "://" and leaves it
                // for parseProperties.
                if (s == -1) {
                    String value = remainingUrl;
                    remainingUrl = "dataSourceName="+ value;
                } else {
                    String value = remainingUrl.substring(0, s);
                    remainingUrl = "dataSourceName=" + value + remainingUrl.substring(s);
                }
                bFound = true;
            }
		}

		// Return true if the subprotocol is in a valid format, or false otherwise.
		return bFound;
	}


	/**
	 * Sets serverName, an optional user before '@', serverPath from '/', and portNumber. It
	 * returns false when the server part is empty or the port is not an integer. Example:
	 * "://u@host:1433/p;x=1" gives user u, host, 1433 and /p, leaving ";x=1".
	 */
	protected final boolean parseHostAndPort() {


		// Parse the server name and the optional port number.
		boolean bFound = false;
		int lBraceIndex = -1;
		int startIndex = 0;
		int endIndex = 0;
		int semiIndex = 0;
		boolean noProperties = false;

		int rbIndex = 0;

		// An http: or https: prefix selects the encryption method.
		if (remainingUrl.regionMatches(true, 0, ":http://", 0, 8)) {
			properties.setProperty("encryptionMethod", "noEncryption");
			remainingUrl = remainingUrl.substring(5);
		} else if (remainingUrl.regionMatches(true, 0, ":https://", 0, 9)) {
			properties.setProperty("encryptionMethod", "SSL");
			remainingUrl = remainingUrl.substring(6);
		}

		if (remainingUrl.regionMatches(true, 0, "://", 0, 3)) {
			remainingUrl = remainingUrl.substring(3);

			// Look for the termination of the server name/port portion
			// of the string, which is ';'.
			semiIndex = remainingUrl.indexOf(';');
			if(semiIndex == remainingUrl.length() - 1)
			{
				// String can be terminated with ';'. treat as if it were absent.
              	remainingUrl = remainingUrl.substring(0, semiIndex);
              	semiIndex = -1;
            }
			
			// When no ';' follows, the colon, backslash and ']' searches cover the whole
			// remaining URL.
			int searchEnd = (semiIndex == -1) ? remainingUrl.length() : semiIndex;
			int lastColonIndex = remainingUrl.lastIndexOf(':', searchEnd);
			// We search for the backslash only to find out if it occurred before the semicolon.
			int lastBackSlashIndex = remainingUrl.lastIndexOf('\\', searchEnd);
			boolean foundLastBackSlash = lastBackSlashIndex < searchEnd && lastBackSlashIndex != -1;
			int lastRbIndex = remainingUrl.lastIndexOf(']', searchEnd);
			
			// A comma-separated list of servers has no port separator.
			String serverNamesNStuff ="";
			if(semiIndex > 0)
				serverNamesNStuff = remainingUrl.substring(0, semiIndex);
		
			// "[host]:1433" splits at the ':' after ']', giving host and port 1433. With a
			// backslash, "[h]\i:1;x=1" gives serverName h\i and port 1.
			if (remainingUrl.startsWith("[")) {
				startIndex = remainingUrl.indexOf("]:");
				if (startIndex != -1) {
					// If the name is enclsed in [] and it is followed by a ]
					// then the RHS of ] is the port Number.
					// Since ] is just an indicator that the name is enclosed in [ ], move startIndex forward by 1.
					startIndex++;
				} else if (foundLastBackSlash && lastColonIndex > lastBackSlashIndex) {
					// There is a backslash in the name but no [ ] followed by a :
					// portnumber.
					startIndex = lastColonIndex;
				}

				rbIndex = lastRbIndex;
				lBraceIndex = 0;
			}
			else if (serverNamesNStuff.contains(",") == true) {
				startIndex = semiIndex;
			} else {
				startIndex = remainingUrl.indexOf(':');
			}

			// Obtain the server name / port separator character if it is present.
			if (startIndex == -1 || (semiIndex != -1 && semiIndex <= startIndex)) // There is no sep.
				startIndex = -1;

			// Obtain the ending index for the end of the servername portion of the URL: the port
			// separator if present, else the start of the properties.
			if (startIndex != -1) {
				endIndex = startIndex;
			} else {
				endIndex = remainingUrl.indexOf(';');
				if (endIndex == -1) {
					endIndex = remainingUrl.length();
					// There are no properties.
					noProperties = true;
				}
			}

			// An empty host, as in "://:1433", leaves endIndex 0 and the method returns false.
			if (endIndex > 0) {
			    int portLen = 0;
                String port = null;
			    
				if (properties != null) {
					// Save the servername and portnumber that is specified.
					String server = remainingUrl.substring(0, endIndex);

					// The last '@' splits user from host, so a user name may itself contain '@'.
					int atSign = server.lastIndexOf('@');
					if (atSign != -1) {
						String u = server.substring(0, atSign);
						properties.setUser(u.toCharArray());
						server = server.substring(atSign + 1, server.length());
					}

					// Check for the [ and ] in the servername and strip them out if
					// present.

					if (lBraceIndex != -1) {
						if (foundLastBackSlash) {
							String hostPart = server.substring(1, rbIndex);
							String instancePart = server.substring(lastBackSlashIndex);
							server = hostPart + instancePart;
						} else
							server = server.substring(1, server.length() - 1);
					}

					// Check for a server path name.
					int endLib = server.indexOf('/');
					// The path keeps its leading '/': "host/p" gives serverName host and
					// serverPath /p.
					if (endLib > 0) {
						properties.setProperty("serverPath", server.substring(endLib));
						server = server.substring(0, endLib);
					}

					properties.setProperty("serverName", server);
				}

				if (noProperties) {	// There are no properties.
					remainingUrl = "";
				}
				else
					remainingUrl = remainingUrl.substring(endIndex + 1);

				// Extract the PortNumberstring.
				if (startIndex != -1) {
				    int semiColonPos = remainingUrl.indexOf(';');
				    int pathPos = remainingUrl.indexOf('/');
				    // If the '/' follows ';' then that is part of a property
				    if (semiColonPos != -1 && semiColonPos < pathPos)
				        pathPos = -1;
				    
                    if (pathPos == -1) {
                        if (semiColonPos == -1)
                            portLen = remainingUrl.length();
                        else
                            portLen = semiColonPos;
                        port  = remainingUrl.substring(0, portLen);
                    }
                    else
                        port  = remainingUrl.substring(0, pathPos);

					if (port != null) {
					    bFound = true;
						try {
							// Only parsability is checked, with no range check. "99999" passes,
							// while "14x" makes the method return false.
							Integer.parseInt(port);
						} catch (NumberFormatException exception) {
							bFound = false;
						}

						// Check if the portnumber specified is valid (portnumber must be castable to an int)
						if (bFound) {
						    bFound = true;
							if (properties != null)
								properties.setProperty("portNumber", port);

							// Only the port text is consumed. What remains starts with '/' or ';',
							// or is empty.
							remainingUrl = remainingUrl.substring(port.length());
						}
					}

					// Check for a server path after the port.
					if (pathPos > -1) {

					    String serverPath = null;
						// Determine the server path.
						if (semiColonPos > -1) {
							// semiColonPos was measured before the port was removed, hence the
							// subtraction. In "1433/p;x" this is 6 - 4 = 2, giving serverPath
							// "/p".
							portLen = semiColonPos - port.length();
							serverPath = remainingUrl.substring(0, portLen);
							remainingUrl = remainingUrl.substring(serverPath.length());
						} else {
						    serverPath = remainingUrl;
						    remainingUrl = "";
						}
						properties.setProperty("serverPath", serverPath);
					}

				} else {
				    bFound = true;
				}
			}
		} else if (remainingUrl.startsWith(":")) {
			// A driver name followed by ':' and no "//" leaves only properties: ":a=1" becomes
			// "a=1".
			remainingUrl = remainingUrl.substring(1);
			bFound = true;
		} else {	// There is no portnumber specified in the string.
			bFound = true;
		}
		return bFound;
	}

	/**
	 * Reads name=value pairs separated by ';', skipping ';' and whitespace before each name. A
	 * value starting with '(' runs to its matching ')' and may contain ';'. For example,
	 * "a=(x;y);b=2" gives a="(x;y)" and b="2". An unbalanced '(', a segment without '=', or a
	 * segment starting with '=' returns false. Names are not trimmed.
	 */
	protected boolean parseProperties() {
	    boolean returnValue = true;
	    char currentChar;
	    int index = 0;
	    while (remainingUrl.length() > 0 && returnValue) {
	    	returnValue = false;
	    	
	    	for(index = 0; index < remainingUrl.length(); index++) {
	            currentChar = remainingUrl.charAt(index);
	            if (currentChar != ';' && !Character.isWhitespace(currentChar)) {
	                break;
	            }
	        }
	        remainingUrl = remainingUrl.substring(index);
	        
		    // Look for the '=' to separate the properties name from the value.
		    int equalSignIndex = remainingUrl.indexOf("=");
		    if (equalSignIndex > 0) {
		        int semiIndex = 0;
		        int count = 0;
		        int index1 = 0;
		        String propertyValue = null;
		        String propertyName = null;
		        
                propertyName = remainingUrl.substring(0, equalSignIndex);
		        remainingUrl = remainingUrl.substring(equalSignIndex + 1).trim();
		        // Find the end of the property value that is specified in this property
		        // list. This can be terminated by a semicolon OR it can be terminated
		        // by ')' which matches some '('.
		        // Note that the value can be enclosed in parenthesis, in which case it may
		        // itself contain semicolons.
        
		        if (remainingUrl.length() > 0) {
		            // An empty value at the very end, as in "a=", is accepted and nothing is
		            // stored.
		            if (remainingUrl.charAt(0) == '(') {
		                while (true) {
		                	if (index1 >= remainingUrl.length()) {
		                       return false;
		                    }
		                    char c = remainingUrl.charAt(index1);
		                    if (c == '(')
		                        count++;
		                    else if (c == ')')
		                        count--;
		                    index1++;
		                    // count falls below 1 at the ')' that matches the first '('.
		                    if (count < 1) {
		                        break;
		                    }
		                }
		                // The search starts at the closing ')', so semicolons inside the
		                // parentheses are skipped.
		                semiIndex = remainingUrl.indexOf(';', index1 - 1);
		            } else {
		                semiIndex = remainingUrl.indexOf(';');
		            }

		            if (semiIndex == -1) {
		                propertyValue = remainingUrl;
		                remainingUrl = "";
		                returnValue = true;
		            } else if (semiIndex > 0) {
		                propertyValue = remainingUrl.substring(0, semiIndex);
		                remainingUrl = remainingUrl.substring(semiIndex + 1);
		                returnValue = true;
		            } else if (semiIndex == 0) { // There is a null value specified.
		                remainingUrl = remainingUrl.substring(1);
		                returnValue = true;
		            }

		            // Place the PROPERTY NAME and PROPERTY VALUE into the Properties table.
		            if ((propertyValue != null) && (properties != null)) {
		                // User, password and new password are matched without case and go to
		                // char-array setters. All other names are stored as attributes.
		                if (propertyName.compareToIgnoreCase("USER") == 0)
		                    properties.setUser(propertyValue.toCharArray());
		                else if (propertyName.compareToIgnoreCase("PASSWORD") == 0)
		                    properties.setPassword(propertyValue.toCharArray());
		                else if (propertyName.compareToIgnoreCase("NEWPASSWORD") == 0)
		                    properties.setNewPassword(propertyValue.toCharArray());
		                else
		                    properties.setProperty(propertyName, propertyValue);
		            }
		        } else
		            returnValue = true;
		    }
		}
	    return returnValue;
	}
}
