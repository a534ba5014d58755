/*
 * Posts IDE notifications, each made of a title, message, level and type, to a notification URL
 * read from the environment, using a license client. One instance is built eagerly in a static
 * field. Its constructor sets up the client's transport and decides once, from the URL validity
 * check, whether sending is enabled. send returns early when sending is disabled. Otherwise it
 * builds a request with a 1000 timeout and the four keyed values, posts it, and logs any failure
 * instead of passing it to the caller.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

class IdeNotifier {
  private static final Logger LOG = LoggerFactory.getInstance().prefix("IDENotifications: ");

  private static final IdeNotifier instance = new IdeNotifier();

  private final LicenseClient licenseClient;
  private final String notificationUrl;
  private final boolean enabled;

  private IdeNotifier(){
    try {
      licenseClient = LicenseClient.noProxyClient();
      licenseClient.getTransport().setCertificateVerifier(LicenseServerConfig.DEFAULT_VERIFIER);
      licenseClient.getTransport().setVerifyHostnames(false);
      
      notificationUrl = RebelEnvironment.getNotificationUrl();
      enabled = UrlChecks.isValidUrl(notificationUrl);

      if (!enabled) {
        LOG.log("NO IDE notifications URL, not sending notifications.");
      }
    } catch (GeneralSecurityException e) {
      // The constructor runs during static initialization, so this exception surfaces as a class
      // initialization error and getInstance is then unusable.
      throw new RuntimeException("Error creating licenseServer client", e);
    }
  }

  public static IdeNotifier getInstance() {
    return instance;
  }

  public void send(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    if (!enabled) {
      LOG.trace("Not sending IDE notification.. IDE notifications are not active.");
      return;
    }

    LOG.debug("Sending IDE notification to {}: [{}] {}, {}", notificationUrl, level.name, title, message);

    NotificationRequest request = new NotificationRequest(notificationUrl);
    request.setTimeout(1000);
    request.put(NotificationKeys.TITLE, title);
    request.put(NotificationKeys.MESSAGE, message);
    request.put(NotificationKeys.LEVEL, level.name);
    request.put(NotificationKeys.TYPE, type.name);

    // Catching Exception here means a failed post never interrupts the reload that triggered it;
    // only its message is logged.
    try {
      licenseClient.post(request);
    } catch (Exception e) {
      LOG.log("Exception while sending notification to the IDE: " + e.getMessage());
    }
  }
}
