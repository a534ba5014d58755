/*
 * Builds an HTTP client for the License Server, either from a given client config through an
 * adapter or from a named preset. It then applies the standard defaults, turns off keep-alive and
 * installs the custom redirect handler, and wraps security setup failures in an unchecked
 * exception.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Creates HTTP clients for talking to the License Server.
 */
public class LicenseServerFactory {
  static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private LicenseServerFactory() {
  }

  public static HttpClient createClient(ClientConfig config, boolean trustStoreEnabled) {
    try {
      HttpClient newClient = null;
      if (config != null) {
        newClient = new HttpClient(new ClientConfigAdapter(config));
      } else {
        // With no config, the trust-store flag picks the "native" preset over "basic".
        newClient = HttpClient.create(trustStoreEnabled ? "native" : "basic");
      }
      newClient.getSettings().setDefaults(HttpDefaults.STANDARD);
      newClient.getSettings().setKeepAlive(false);
      RedirectHandler customLicenseServerRedirectHandler = new RedirectHandler();
      newClient.getSettings().setRedirectPolicy(customLicenseServerRedirectHandler);
      return newClient;
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Error creating licenseServer client", e);
    }
  }
}
