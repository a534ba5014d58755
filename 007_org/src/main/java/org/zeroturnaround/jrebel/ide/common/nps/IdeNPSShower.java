/*
 * Schedules and shows the survey asking how likely the user is to recommend the product, with a
 * score from 0 to 10, on top of an IDE-specific Controller. The static init runs at most once and,
 * after an optional Swing timer delay, registers the instance with NPSStartup. That code then
 * calls showNotification. Each show waits on a one-shot Swing timer and asks the controller
 * whether the survey may appear, retrying every minute if not. It then lets the controller display
 * the form, and the resulting score is reported through NPSSender together with the IDE type and
 * version.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeNPSShower implements NPSStartup.NPSShower {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNPSShower.class);

  /**
   * Holds the single shower. compareAndSet in init makes only the first initialization take
   * effect.
   */
  private static final AtomicReference<IdeNPSShower> INSTANCE = new AtomicReference<>();

  private final Controller controller;
  /**
   * Each find yields either one optional character followed by a digit run (group 1), or a run of
   * non-digits (group 2, with group 1 null). extractVersion uses this to stop at the first
   * non-numeric part.
   */
  private static final Pattern VERSION = Pattern.compile("(?:.?([\\d]+))|([\\D]+)");
  private static final int RETRY_DELAY_IN_MS = 60 * 1000;

  /**
   * A second call still builds a shower, but it is discarded and only a warning is logged.
   */
  public static synchronized void init(int extraDelayInMilliseconds, final Controller controller) {
    final IdeNPSShower newshower = new IdeNPSShower(controller);
    if (INSTANCE.compareAndSet(null, newshower)) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          NPSStartup.init(newshower);
          log.info("NPS Shower instance has been inited");
        }
      };
      if (extraDelayInMilliseconds > 0) {
        // A Swing timer fires on the event dispatch thread, so NPSStartup.init then runs there. A
        // delay of zero or less runs it at once on the calling thread.
        Timer timer = new Timer(extraDelayInMilliseconds, e -> task.run());
        timer.setRepeats(false);
        timer.start();
      }
      else {
        task.run();
      }
    }
    else {
      log.warn("Detected attempt to re-init NPS Shower!");
    }
  }

  private IdeNPSShower(Controller controller) {
    this.controller = controller;
  }

  public static IdeNPSShower getInstance() {
    return INSTANCE.get();
  }

  @Override
  public void showNotification(long showAfterMilliseconds) {
    log.info("Request to show NPS in " + showAfterMilliseconds + "ms");
    // The delay is cast to int for the Swing timer. Values above Integer.MAX_VALUE wrap around.
    Timer timer = new Timer((int)showAfterMilliseconds, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        log.info("Creating NPS");
        // When the controller refuses, the attempt is rescheduled in RETRY_DELAY_IN_MS. This
        // repeats every minute until canShow returns true.
        if (!controller.canShow()) {
          log.info("Cannot show NPS, rescheduling showing");
          showNotification(RETRY_DELAY_IN_MS);
          return;
        }
        IdeNPSShower.this.controller.doShow(new NPSListener() {
          @Override
          public void onShow() {
            log.info("NPS form is shown");
            NPSStartup.onNotificationDisplayed();
          }

          @Override
          public void onCancel() {
            log.info("NPS form canceled by user");
            NPSStartup.onNotificationClosed();
          }

          @Override
          public void onSelected(int score) {
            log.info("Selected NPS score : " + score);
            try {
              // The closed event is recorded in finally even if building or sending the report
              // throws. The "sent" line below is logged only on success.
              NPSSender npsSender = new NPSSender(IdeNPSShower.this.controller.getIDEType(),
                                                  IdeNPSShower.this.controller.getCoreType());
              npsSender.report(score, IdeNPSShower.this.controller.getActiveRemoteServerCount(),
                               IdeNPSShower.this.controller.getIDEType().name().toLowerCase(Locale.ENGLISH) + extractVersion());
            }
            finally {
              NPSStartup.onNotificationClosed();
            }
            log.info("NPS score has been sent");
          }
        });
      }
    });
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Joins the digit runs up to the first non-numeric part. For "v1.2-beta", the finds give "1",
   * then "2", and then "-beta" with no group 1, which stops the loop, so the result is "12". A
   * null or empty version gives "".
   */
  private String extractVersion() {
    String versionText = controller.getPluginVersion();
    if (versionText != null && !versionText.isEmpty()) {
      StringBuilder buffer = new StringBuilder();
      Matcher matcher = VERSION.matcher(versionText.trim());
      while (matcher.find()) {
        String num = matcher.group(1);
        if (num == null)
          break;
        buffer.append(num);
      }
      String result = buffer.toString();
      log.info("Prepared NPS infix : " + result + " (from " + versionText + ")");
      return result;
    }
    return "";
  }

  /**
   * Supplied by each IDE integration. It provides the data for the report, decides whether the
   * survey may be shown now, and displays it, calling back the given listener.
   */
  public interface Controller {
    String getPluginVersion();

    int getActiveRemoteServerCount();

    IDEType getIDEType();

    CoreType getCoreType();

    void doShow(NPSListener listener);

    boolean canShow();
  }
}
