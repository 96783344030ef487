/*
 * Wraps HttpURLConnection for KeyVaultClient. postRequest sends its body before returning, while
 * getRequest returns a connection that is only sent when its status is first read.
 * getResponseStream yields the body only for statuses 200–399 and null otherwise, and readStream
 * joins that body into one string and closes the stream.
 */
package adobe.jdbc.sqlserver.ce.azure.util;

import adobe.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpHelper {
  
  // A Common method for POST requests
  public static HttpURLConnection postRequest(String urlString, String data, Map<String, String> headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    connection.setRequestProperty("Accept-Charset", "UTF-8");
      
    if (headers != null) {
      for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
        connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
      }
    }

    // The method and headers have to be set before getOutputStream connects, because
    // HttpURLConnection rejects such changes once connected; setDoOutput(true) is what allows
    // getOutputStream at all.
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);

    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
    if (data != null) {
      // writeBytes keeps only the low eight bits of each char; with null data the POST goes out
      // with an empty body, which is how getBearerAuthInfo probes.
      wr.writeBytes(data);
    }
    wr.flush();
    wr.close();
    
    return connection;
  }

  // A common method for GET requests
  public static HttpURLConnection getRequest(String urlString, Map<String, String> headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    connection.setRequestProperty("Accept-Charset", "UTF-8");
      
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }

    connection.setRequestMethod("GET");
    return connection;
  }

  public static String readStream(InputStream responseStream) throws IOException {
    Reader streamReader = null;
    streamReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"));
    BufferedReader reader = new BufferedReader(streamReader);
    StringBuilder sb = new StringBuilder();

    try {
      // readLine drops line breaks, so a multi-line body comes back joined into a single line.
      for (String line = null; (line = reader.readLine()) != null;) {
        sb.append(line);
      }
    } finally {
      reader.close();
    }
    return sb.toString();
  }
  
  public static InputStream getResponseStream(HttpURLConnection conn, int responseStatusCode) throws IOException {
    InputStream responseStream = null;
    // For statuses outside 200–399 the error body is not read and null is returned, so callers
    // check for null before calling readStream.
    if (responseStatusCode >= 200 && responseStatusCode < 400) {
      responseStream = conn.getInputStream();
    }
    return responseStream;
  }

  /**
   * Splits on ',' then '=', and removes the quotes of the values. The exact key "Bearer
   * authorization" sets the authorization; every other pair sets resource, so the last one wins.
   */
  public static BearerAuthInfo parseBearerChallenge(String header) {
    String[] authstr = header.split(",");
    BearerAuthInfo bAuthObj = new BearerAuthInfo();
    for (String str : authstr) {
      // Only the text between the first and second '=' is kept, so a value containing '=' is cut
      // short. Bearer authorization="A", resource="R" yields authorization A and resource R.
      String[] keys = str.split("=");
      if (keys.length >= 2) {
        if (keys[0].equals("Bearer authorization")) {
          keys[1] = keys[1].replace("\"", "");
          bAuthObj.setBearerAuthorization(keys[1]);
        }
        else {
          bAuthObj.setResource(keys[1].replace("\"", ""));
        }
      }
    }
    return bAuthObj;
  }
}
