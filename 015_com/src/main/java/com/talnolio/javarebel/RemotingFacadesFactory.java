/*
 * Chooses how a remoting request is unwrapped, based on its raw headers and the configured
 * remoting password. The password is read once at class initialization from configuration, with
 * stored preferences as the fallback. alwaysReadPassword forces a fresh read on each call instead.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingFacadesFactory {
  public static final String PASSWORD_KEY = "remote_password";
  /**
   * Public and mutable; when true, getPassword rereads configuration on every call instead of
   * using the cached value.
   */
  public static boolean alwaysReadPassword = false;

  /**
   * Set during class initialization. readPassword logs only whether a password was found, never
   * its value.
   */
  private static final String password = readPassword();

  private static String readPassword() {
    String password = ConfigurationFactory.getInstance().getProperty("rebel.remoting.password");
    if (password == null) {
      password = PreferencesFactory.getInstance(RebelSettings.getMetadataDir()).get(PASSWORD_KEY);
    }
    LoggerFactory.getLogger("Remoting").info("Got remoting password: " + (password != null));
    return password;
  }

  private static String getPassword() {
    if (alwaysReadPassword) {
      return readPassword();
    }
    return password;
  }

  public static RemotingFacadePair createFacades(RemotingRequestFacade request, RemotingResponseFacade response, RemotingApp app) {
    RequestHeaders headers = new RequestHeaders(request);
    String password = getPassword();
    // Order matters here: a MAC header selects password mode, and encrypted headers alone select
    // session-key mode. An empty or absent password rejects MAC requests.
    if (headers.containsHeader("x-rebel-mac")) {
      if (password == null || password.length() == 0) {
        throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Synchronization failed: password not matching on server.");
      }
      return new MacRemotingFacades(request, response, password);

    } else if (headers.containsHeader("x-rebel-headers")) {
      return new SessionKeyRemotingFacades(request, response, app);

    } else if (((app != null && app.getPublicKey() != null) || password != null) && (!headers.containsHeader("x-rebel-signature") || headers.containsHeader("x-rebel-path") || headers.containsHeader("x-rebel-transaction"))) {
      throw new RemotingException("ERR_AUTHORISATION_REQUIRED", "Synchronization failed: remote server requires authentication (password or key pair)");
    }
    return new PlainRemotingFacades(request, response);
  }
}
