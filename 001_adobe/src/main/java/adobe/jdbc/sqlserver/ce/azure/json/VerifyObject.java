/*
 * Gson target for the verify reply; KeyVaultClient parses value as a boolean.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class VerifyObject {
  private String value;
  
  public String getValue() {
    return value;
  }
}
