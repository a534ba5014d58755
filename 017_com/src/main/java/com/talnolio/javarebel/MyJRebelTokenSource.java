/*
 * Supplies a subscription token by first fetching a fresh one with the saved authentication token
 * and then reading the locally stored one. fetchSubscriptionToken() parses the server response and
 * saves it only if it reports success and its signature verifies. It clears the stored token on
 * the known refusal cases. getToken() always fetches before reading local storage, so a verified
 * token saved by the fetch is what gets read back.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * 
 * Retrieves the subscription token from the myJRebel server.
 * If server doesn't respond, then uses offline saved token.
 *
 */
public class MyJRebelTokenSource implements TokenSource {

  private static final Logger logger = LoggerFactory.getLogger("Licensing-myJRebel");

  /**
   * Only checks that an authentication token is saved; it neither contacts the server nor inspects
   * any subscription token.
   */
  public boolean hasValidToken() {
    // Here we can only check if we have the token saved.
    if (LicensePreferences.getAuthenticationToken() == null) {
      return false;
    }
    return true;
  }

  public SubscriptionToken getToken() {
    SubscriptionToken token = fetchSubscriptionToken();
    SubscriptionToken fromStorage = SubscriptionToken.loadFromLocalStorage();
    if (token == null) {
      // With no response, the stored token is used as is, and it may itself be null.
      logger.infoEcho("Failed to download subscription token from myJRebel server. Trying to use a locally stored token ..");
      return fromStorage;
    } else if (token.isInvalidAuthenticationToken() || token.isNoActiveProduct()) {
      // For these refusals the server's token is returned so callers see the reason; the fetch has
      // already cleared local storage.
      return token;
    } else {
      // On success, or on any other failed response, the stored token is returned instead; for a
      // verified success this is the token the fetch just saved.
      return fromStorage;
    }
  }

  public static SubscriptionToken fetchSubscriptionToken() {
    try {
      byte[] authenticationToken = LicensePreferences.getAuthenticationToken();
      if (logger.isTraceEnabled()) {
        logger.trace("Authentication token is " + (authenticationToken != null ? "set" : "not set"));
      }
      // Without an authentication token nothing is parsed, and the method returns null after a
      // warning.
      if (authenticationToken != null) {
        SubscriptionToken subscriptionToken = TokenParser.parse(authenticationToken);
        if (subscriptionToken != null) {
          if (subscriptionToken.isSuccess()) {
            // A token that fails verification is still returned to the caller but is never saved.
            if (subscriptionToken.verifySignature()) {
              LicensePreferences.saveSubscriptionToken(subscriptionToken);
              logger.info("Valid subscription token received: " + subscriptionToken);
            } else {
              logger.warn("Subscription token received; SERVER SIGNATURE VERIFICATION NOT PASSED!");
            }
          } else {
            if (subscriptionToken.isInvalidAuthenticationToken()) {
              logger.warnEcho("myJRebel server responded, but it seems that your authentication token is not valid! Please try re-activating JRebel!");
              LicensePreferences.clearSubscriptionToken();
            } else if (subscriptionToken.isNoActiveProduct()) {
              logger.warnEcho("myJRebel server responded, but it seems that you don't have an active product subscription!");
              LicensePreferences.clearSubscriptionToken();
            } else if (subscriptionToken.isInstallationSignatureError()) {
              logger.warnEcho("myJRebel server responded, but your installation information didn't pass signature verification!");
              LicensePreferences.clearSubscriptionToken();
            } else {
              // Other failures leave the stored token untouched.
              logger.warnEcho("myJRebel server didn't respond or something else went very wrong!");
            }
          }
        } else {
          logger.info("Acquiring a response from myJRebel server failed!");
        }
        return subscriptionToken;
      } else {
        logger.warnEcho("Cannot retrieve subscription token - you have not set your authentication token! Are you a myJRebel user and have you activated your JRebel?");
      }
      return null;      

    } catch (Exception e) {
      // Any exception becomes null, which getToken() treats the same as no response.
      return null;
    }
  }
}
