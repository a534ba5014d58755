/*
 * Warns the user, through a notification sent with Repeat.ONCE, that JRebel is not working in
 * their application. show() hands the work to the shared scheduler's executor, where the
 * notification is sent only if the last licensing status is valid and recent daily startup
 * statistics show no launch. The message links depend on the IDE product in the client settings.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelMissingInLaunchNotification {

  /**
   * Number of days back from today that the startup statistics are checked.
   */
  private static final int DAYS_UNUSED = 7;

  public static void show() {
    // The license check and statistics lookup run on the shared executor, not on the calling
    // thread.
    SharedScheduler.getExecutor().execute(JRebelMissingInLaunchNotification::showIntenal);
  }

  private static void showIntenal() {
    if (canShow()) {
      UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.WARNING)
        .setType(NotificationType.JREBEL_MISSING_IN_LAUNCH)
        .setMessage(new HtmlMessageProducer("JRebel is not working in your application", getMessageBody()))
        .immediate()
        .send();
    }
  }

  private static String getMessageBody() {
    Product product = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    // IntelliJ and Eclipse put the guide and support links on one line, spaced apart, with the
    // dismiss link after a blank line.
    if (product == Product.INTELLIJ || product == Product.ECLIPSE) {
      return HtmlUtils.link("openSetupGuide", "Open Setup Guide")
          + HtmlUtils.whiteSpace(4) + HtmlUtils.link("openSupportDialog", "Contact Support")
          + "<br/><br/>"
          + HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
    } else if (product == Product.VSCODE) {
      // VS Code starts with a line break and joins the three links with no spacing between them.
      return "<br/>"
          + HtmlUtils.link("openSetupGuide", "Open JRebel Tour")
          + HtmlUtils.link("openSupportDialog", "Contact Support")
          + HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
    } else {
      // Any other product gets an options link instead of the setup guide.
      return HtmlUtils.link("#options", "Enable JRebel for projects and servers")
        + HtmlUtils.whiteSpace(4) + HtmlUtils.link("openSupportDialog", "Contact Support")
        + "<br/><br/>"
        + HtmlUtils.link(NotificationType.JREBEL_MISSING_IN_LAUNCH.command, "Don't show this again");
    }
  }

  private static boolean canShow() {
    return Watcher.getLastLicensingStatus().isValid() && !isLaunchedWithJRebelRecently();
  }

  private static boolean isLaunchedWithJRebelRecently() {
    // The query runs from seven days ago to tomorrow, so if today is the 10th it covers the 3rd to
    // the 11th.
    List<MetricsStatistics.Daily> dailyStatistics = MetricsStatisticsProvider.getInstance().getDailyStatistics(LocalDate.now().plusDays(-DAYS_UNUSED),
        LocalDate.now().plusDays(1));
    // An empty list matches nothing, so it counts as not launched and lets the notification show.
    return dailyStatistics.stream().anyMatch(ds -> ds.getStartupCount() > 0);
  }
}
