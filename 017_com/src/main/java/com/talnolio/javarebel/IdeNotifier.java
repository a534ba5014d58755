/*
 * Sends notifications as HTTP POST requests to an IDE URL taken from plugin configuration, through
 * one shared instance created when the class loads. Sending is switched off for the whole run when
 * the configured URL is empty, and send failures are logged rather than passed to the caller.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

/**
 * Simple notifier to talk to IDEs notification plugins.
 */
class IdeNotifier {

  private static final Logger log = LoggerFactory.getInstance().prefix("IDENotifications: ");

  private static final IdeNotifier instance = new IdeNotifier();
  private final HttpClient licenseClient;
  private final String ideUrl;
  private final boolean enabled;

  /**
   * A GeneralSecurityException here is wrapped unchecked; since the instance is built in a static
   * initializer, it surfaces as a failure to load the class.
   */
  private IdeNotifier() {
    try {
      licenseClient = HttpClient.createNone();
      licenseClient.getTransport().setCertificateChecker(CertificateChecker.DEFAULT);
      licenseClient.getTransport().setTrustAllCerts(false);
    } catch(GeneralSecurityException e) {
      throw new RuntimeException("Error creating licenseServer client", e);
    }
    ideUrl = PluginConfig.getIdeHttpUrl();
    enabled = !StringUtils.isEmpty(ideUrl);
    if(!enabled) {
      log.log("NO IDE notifications URL, not sending notifications.");
    }
  }

  public static IdeNotifier getInstance() {
    return instance;
  }

  public void sendNotification(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    if(!enabled) {
      log.trace("Not sending IDE notification.. IDE notifications are not active.");
      return;
    }

    log.debug("Sending IDE notification to {}: [{}] {}, {}", new Object[] {ideUrl, level.name, title, message});
    HttpRequest2 req = new HttpRequest2(ideUrl);
    req.setTimeout(Integer.valueOf(1000));
    req.addParam("title", title);
    req.addParam("message", message);
    req.addParam("level", level.name);
    req.addParam("type", type.name);
    try {
      // Only Exception subclasses are caught, so an unreachable or slow IDE costs a log line
      // instead of breaking the caller that reported the event.
      licenseClient.sendPost(req);
    } catch(Exception e) {
      log.log("Exception while sending notification to the IDE: " + e.getMessage());
    }
  }
}
