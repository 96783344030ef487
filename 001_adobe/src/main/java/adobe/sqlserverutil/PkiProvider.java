/*
 * Registers a security provider that maps the KeyStore.PKCS12 and KeyStore.SSO types to keystore
 * class names. It picks one of two class sets depending on whether the java.vendor property
 * contains the vendor marker tested below.
 */
package adobe.sqlserverutil;

import java.security.Provider;

public class PkiProvider extends Provider
{
  private static final long serialVersionUID = 1L;
  
  protected PkiProvider()
  {
    super("DDPKIProvider", 1.0D, "DataDirect PKI Provider for PCKS12 keystores");
    String javaVendor = System.getProperty("java.vendor");
    if ((javaVendor != null) && (!javaVendor.trim().equals("")) && (javaVendor.contains("IBM")))
    {
      // On those runtimes, when java.version contains 1.6 or 1.7, no PKCS12 entry is registered
      // and only SSO is offered.
      if (!isJava6Or7()) {
        put("KeyStore.PKCS12", "adobe.sqlserverutil.DDPKCS12KeyStoreProviderIBM");
      }
      put("KeyStore.SSO", "adobe.sqlserverutil.DDOraSSOWalletKeystoreProviderIBM");
    }
    else
    {
      put("KeyStore.PKCS12", "adobe.sqlserverutil.DDPKCS12KeyStoreProvider");
      put("KeyStore.SSO", "adobe.sqlserverutil.DDOraSSOWalletKeystoreProvider");
    }
  }
  
  private final boolean isJava6Or7()
  {
    String ver = System.getProperty("java.version");
    // An absent or blank property gives false. Otherwise a substring match decides, so 1.7.0_80
    // gives true.
    if ((ver != null) && (!ver.trim().equals(""))) {
      return (ver.contains("1.6")) || (ver.contains("1.7"));
    }
    return false;
  }
}
