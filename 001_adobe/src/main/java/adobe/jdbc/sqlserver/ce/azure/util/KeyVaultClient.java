/*
 * Talks to a key vault over HTTP in a fixed order. getBearerAuthInfo sends an empty
 * unauthenticated POST to the key path and expects a 401 whose WWW-Authenticate challenge names an
 * authority and a resource. getAccessToken trades the client id and secret for a token at that
 * authority. getKeyModulus, verifySignature and unwrapKey then send that token as a Bearer header
 * to the key path. A non-success status becomes a numbered SQLException from the channel's
 * exception factory in the first three steps, and an IOException in verifySignature and unwrapKey.
 */
package adobe.jdbc.sqlserver.ce.azure.util;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import adobe.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import adobe.jdbc.sqlserver.ce.azure.json.DecryptObject;
import adobe.jdbc.sqlserver.ce.azure.json.VerifyObject;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class KeyVaultClient {

  /**
   * Joins pairs as key=value separated by '&', each part form-encoded (UTF-8). HashMap order is
   * unspecified, and an empty map gives "".
   */
  public static String buildQueryString(Map<String, String> params) {
    StringBuilder query = new StringBuilder();
    boolean isFirst = true;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (isFirst) {
        isFirst = false;
      } else {
        query.append('&');
      }

      // String.valueOf turns a null value into the text "null", which is then sent like any other
      // value; for example, a null secret goes out as client_secret=null.
      query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + '=' + URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
    }
    return query.toString();
  }

  /**
   * Posts the cipher text to the decrypt operation of keyId, the full key URL that buildUrl
   * extends, and returns the decoded value of the reply.
   */
  public static byte[] unwrapKey(String keyId, byte[] encryptedKey, AccessTokenObject accessToken) throws IOException {
    String encodedKey = Base64.encodeBase64URLSafeString(encryptedKey);
    
    DecryptObject data = new DecryptObject();
    data.setAlg("RSA-OAEP");
    data.setValue(encodedKey);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("authorization", "Bearer " + accessToken.getAccessToken());
    headers.put("Content-Type", "application/json");
    
    Gson gson = new Gson();
    HttpURLConnection conn = HttpHelper.postRequest(buildUrl(keyId, "decrypt"), gson.toJson(data), headers);
    InputStream responseStream = HttpHelper.getResponseStream(conn, conn.getResponseCode());
    // A status outside 200–399 ends here as an IOException that carries the code, and
    // RsaOaepKeyDecryptor turns it into error 7085.
    if (responseStream == null) {
      throw new IOException("The key vault answered " + conn.getResponseCode() + " to the decrypt request.");
    }
    DecryptObject wrapObject = gson.fromJson(HttpHelper.readStream(responseStream), DecryptObject.class);
    
    // decodeBase64 accepts both the URL-safe and the standard alphabet, so the returned value
    // decodes in either form.
    return Base64.decodeBase64(wrapObject.getValue().getBytes());
  }

  /**
   * Asks the verify operation of the key path whether signature matches digest; the caller
   * computes the digest, and both values go out as unpadded Base64url.
   */
  public static boolean verifySignature(byte[] digest, byte[] signature, String masterKeyPath, AccessTokenObject accessToken)
      throws IOException {
    String digestString = Base64.encodeBase64URLSafeString(digest);
    String signatureString = Base64.encodeBase64URLSafeString(signature);
    
    DecryptObject data = new DecryptObject();
    data.setAlg("RS256");
    data.setValue(signatureString);
    data.setDigest(digestString);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("authorization", "Bearer " + accessToken.getAccessToken());
    headers.put("Content-Type", "application/json");
    
    Gson gson = new Gson();
    HttpURLConnection conn = HttpHelper.postRequest(buildUrl(masterKeyPath, "verify"), gson.toJson(data), headers);
    InputStream responseStream = HttpHelper.getResponseStream(conn, conn.getResponseCode());
    if (responseStream == null) {
      throw new IOException("The key vault answered " + conn.getResponseCode() + " to the verify request.");
    }
    VerifyObject verifyObject = gson.fromJson(HttpHelper.readStream(responseStream), VerifyObject.class);
    
    // parseBoolean gives true only for "true" in any letter case, so a missing value or any other
    // value counts as a failed check.
    return Boolean.parseBoolean(verifyObject.getValue());
  }

  /**
   * Appends the operation and the API version: buildUrl("K", "decrypt") gives
   * "K/decrypt?api-version=7.0".
   */
  public static String buildUrl(String url, String operation) {
    return url + '/' + operation + '?' + "api-version" + '=' + "7.0";
  }

  /**
   * Requests a client-credentials token from the authority in info, sending the client id, the
   * secret and the resource from info as a form body, in the shape getBearerAuthInfo produces.
   */
  public static AccessTokenObject getAccessToken(BearerAuthInfo info, String clientId, String clientKey,
      String masterKeyPath, TdsChannel channel) throws IOException, SQLException {

    Gson gson = new Gson();
        
    AccessTokenObject atObj = null;
    Map<String, String> data = new HashMap<String, String>();
    data.put("client_id", clientId);
    data.put("client_secret", clientKey);
    data.put("resource", info.getResource());
    data.put("grant_type", "client_credentials");

    String query = buildQueryString(data);
    // The token endpoint is the authority followed by /oauth2/token, and no headers are added
    // beyond Accept-Charset.
    HttpURLConnection conn = HttpHelper.postRequest(info.getBearerAuthorization() + "/oauth2/token", query, null);
    InputStream responseStream = HttpHelper.getResponseStream(conn, conn.getResponseCode());
    
    if (responseStream == null) {
      String[] args = new String[] {masterKeyPath};
      // A failed token request reports error 7083 with the master key path rather than the key
      // name.
      throw channel.connection.getExceptionFactory().createException(7083, args);
    } 
    
    atObj = gson.fromJson(HttpHelper.readStream(responseStream), AccessTokenObject.class);
    return atObj;
  }
  
  /**
   * Fetches the key's JSON with a GET and returns the string member "n" of its "key" object;
   * RsaOaepKeyDecryptor decodes it and uses its byte count as the required part length.
   */
  public static String getKeyModulus(String masterKeyPath, AccessTokenObject accessToken, String keyName, TdsChannel channel) throws IOException, SQLException {
    Map<String, String> headers = null;

    headers = new HashMap<String, String>();
    headers.put("authorization", "Bearer " + accessToken.getAccessToken());
    headers.put("Content-Type", "application/json");
        
    String query = masterKeyPath + "?" + "api-version" + '=' + "7.0";
    HttpURLConnection request = HttpHelper.getRequest(query, headers);
    InputStream responseStream = HttpHelper.getResponseStream(request, request.getResponseCode());
    
    // A non-success status gives error 7088, while a reply that lacks key or key.n gives 7087.
    if (responseStream == null) {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7088, args);
    }
    
    String responseString = HttpHelper.readStream(responseStream);
    JsonObject jsonObject = new JsonParser().parse(responseString).getAsJsonObject();
    JsonObject keyObject = jsonObject.getAsJsonObject("key");
    if (keyObject != null && !keyObject.isJsonNull()) {
      JsonElement n = keyObject.get("n");
      if (n != null && !n.isJsonNull()) {
        return n.getAsString();
      }
      else {
        String [] args = new String[] {keyName};
        throw channel.connection.getExceptionFactory().createException(7087, args);
      }
    }
    else {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7087, args);
    }
  }
  

  /**
   * Probes the key path with an unauthenticated empty POST only to obtain its challenge; the
   * status and the header are read before disconnect releases the connection.
   */
  public static BearerAuthInfo getBearerAuthInfo(String masterKeyPath, String keyName, TdsChannel channel) throws IOException, SQLException {
    
    Map<String, String> data = null;
    HttpURLConnection conn = HttpHelper.postRequest(masterKeyPath, null, data);
    int statusCode = conn.getResponseCode();
    String bearerAuthHeader = conn.getHeaderField("WWW-Authenticate");
    conn.disconnect();
    
    // Only 401 is accepted, and any other code, 200 included, becomes error 7082 for keyName.
    if (statusCode == 401) {
      return HttpHelper.parseBearerChallenge(bearerAuthHeader);
    }
    else {
      String [] args = new String[] {keyName};
      throw channel.connection.getExceptionFactory().createException(7082, args);
    }
  }
}
