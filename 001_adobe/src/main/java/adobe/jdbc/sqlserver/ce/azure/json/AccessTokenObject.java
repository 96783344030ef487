/*
 * Gson target for a token reply; only the "access_token" member is mapped, into accessToken.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

import com.google.gson.annotations.SerializedName;

public class AccessTokenObject {
  @SerializedName("access_token")
  private String accessToken;
  
  public String getAccessToken() {
    return accessToken;
  }
}
