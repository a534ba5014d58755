/*
 * Obtains a subscription token by asking the license server first and falling back to the copy
 * kept in LicenseStore. getSubscriptionToken calls fetchSubscriptionToken, which reads the stored
 * auth token and requests a fresh token through LicenseServerClient. A fresh token is saved only
 * when its status is success and its signature verifies, and the stored token is cleared on the
 * three known rejection statuses. The local copy is read after that step, so a successful fetch
 * reaches the caller by way of local storage.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DefaultSubscriptionTokenProvider implements SubscriptionTokenProvider {

  private static final Logger log = LoggerFactory.getLogger("Licensing-myJRebel");

  @Override
  public boolean hasAuthToken() {
    // Only presence is checked, so a non-null array of length zero still counts as having a token.
    final byte[] tokenBytes = LicenseStore.getAuthToken();
    return (tokenBytes != null) ? true : false;
  }

  @Override
  public SubscriptionToken getSubscriptionToken() {
    SubscriptionToken newToken = fetchSubscriptionToken();
    // Read after the fetch on purpose, so this load sees whatever the fetch just saved or cleared.
    SubscriptionToken storedValidToken = SubscriptionToken.loadFromLocalStorage();

    if (newToken == null) {
      log.infoEcho("Failed to download subscription token from myJRebel server. Trying to use a locally stored token ..");
      return storedValidToken;
    }

    // These two rejections are returned as they are, so the caller sees the status rather than an
    // older stored token; any other status, including success, yields the stored token.
    if (newToken.isStatusInvalidAuthToken() || newToken.isStatusNoActiveProduct()) {
      return newToken;
    }

    return storedValidToken;
  }

  /**
   * Returns null when no auth token is stored, when the server gives no response, or when anything
   * throws; otherwise returns the server's token whatever its status, even one whose signature
   * failed to verify.
   */
  public static SubscriptionToken fetchSubscriptionToken() {
    SubscriptionToken token;

    try {
      final byte[] authToken = LicenseStore.getAuthToken();
      if (log.isTraceEnabled()) log.trace("Authentication token is " + (authToken == null ? "not set" : "set"));
      if (authToken != null) {

        token = LicenseServerClient.requestSubscriptionToken(authToken);

        if (token != null) {
          if(token.isStatusSuccess()) {

            final boolean sigOk = token.verifySignature();

            if (sigOk) {
              // signature verified; store the token for future use
              LicenseStore.saveSubscriptionToken(token);
              log.info("Valid subscription token received: " + token);
            } else {
              log.warn("Subscription token received; SERVER SIGNATURE VERIFICATION NOT PASSED!");
            }
          } else {
            if (token.isStatusInvalidAuthToken()) {
              log.warnEcho("myJRebel server responded, but it seems that your authentication token is not valid! Please try re-activating JRebel!");
              LicenseStore.clearSubscriptionToken();
            } else if (token.isStatusNoActiveProduct()) {
              log.warnEcho("myJRebel server responded, but it seems that you don't have an active product subscription!");
              LicenseStore.clearSubscriptionToken();
            } else if (token.isStatusInstallationSignatureError()) {
              log.warnEcho("myJRebel server responded, but your installation information didn't pass signature verification!");
              LicenseStore.clearSubscriptionToken();
            } else {
              log.warnEcho("myJRebel server didn't respond or something else went very wrong!");
            }
          }

        } else {
          log.info("Acquiring a response from myJRebel server failed!");
          token = null;
        }
      } else {
        log.warnEcho("Cannot retrieve subscription token - you have not set your authentication token! Are you a myJRebel user and have you activated your JRebel?");
        token = null;
      }
    } catch (final Exception e) {
      // Any failure, including one thrown by LicenseStore, is dropped without logging and reported
      // as null, which getSubscriptionToken treats like an unreachable server.
      token = null;
    }

    return token;
  }

}
