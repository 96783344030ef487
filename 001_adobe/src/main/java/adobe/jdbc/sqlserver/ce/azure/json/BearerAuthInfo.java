/*
 * Mutable pair filled by HttpHelper.parseBearerChallenge with the authority and the resource named
 * in a Bearer challenge.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class BearerAuthInfo {
  private String bearerAuthorization;
  private String resource;
  
  public String getBearerAuthorization() {
    return bearerAuthorization;
  }
  public void setBearerAuthorization(String bearerAuthorization) {
    this.bearerAuthorization = bearerAuthorization;
  }
  public String getResource() {
    return resource;
  }
  public void setResource(String resource) {
    this.resource = resource;
  }
}
