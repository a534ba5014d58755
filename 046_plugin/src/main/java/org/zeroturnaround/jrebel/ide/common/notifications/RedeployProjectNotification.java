package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user that a changed JRebel configuration (a new or changed rebel.xml, JRebel turned on
 * for a module) takes effect once the application is deployed again.
 */
public class RedeployProjectNotification {

  /** @param remote the configuration is for a remote server, which the application is synchronized to */
  public static void show(boolean remote) {
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel configuration changed",
            remote ? "Synchronize and redeploy the application on the remote server to apply the configuration."
                   : "Redeploy the project to apply the configuration."))
        .send();
  }
}
