package org.zeroturnaround.jrebel.client.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * One-off notifications of the IDE client that belong to no other feature.
 */
public class MiscNotifications {

  /**
   * The legacy agent does not run on Java 9 or later, so the IDE has switched to the JRebel 6
   * (griffin) agent.
   */
  public static void showSwitchedToGriffinAgentBecauseOfJava9() {
    final String title = "Switched to the JRebel 6 agent";
    final String message = "The legacy JRebel agent does not support Java 9 or newer, so the IDE now uses the JRebel 6 agent.";

    UserNotifications
        .getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer(title, message)).immediate().send();
  }
}
