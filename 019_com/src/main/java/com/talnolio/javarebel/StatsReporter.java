/*
 * Entry point for outgoing telemetry, holding the shared sender and logger that the task classes
 * use. Class initialization starts the ActivationMessageSender daemon. sendStatsIfDue,
 * sendActivation and sendTrackEvent hand work to background threads, while sendErrorReport posts
 * on the caller's thread. The preferences store acts as a one-slot queue for activation:
 * sendActivation stores the serialized message and notifies the sender thread, and
 * waitForActivation polls until that thread removes it.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsFactory;

/**
 * Reports usage statistics, activations and errors.
 */
public class StatsReporter {

  private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000;

  static final MessageSender sender = new SegmentMessageSender();

  private static final BrowserController browserController = new BrowserController();

  static final Logger logger = LoggerFactory.getLogger("Messaging");

  private static final String ACTIVATE_KEY = "activate-message";

  private static final String LAST_STAT_KEY = "last-stat-message";

  static {
    Thread t = new Thread(new ActivationMessageSender());
    t.setDaemon(true);
    t.start();
  }

  public static void sendStatsIfDue() {
    if (RebelEnvironment.isUsageReporting()) {
      // With no stored timestamp, the default "0" puts the due time one day after the epoch, so
      // the first call sends. For example, a last send at 1,000,000 ms gives a due time of
      // 87,400,000 ms.
      long duePassed = Long.valueOf(PreferencesStore.getStringOrDefault(LAST_STAT_KEY, "0"))
        + ONE_DAY_MILLIS;

      if (duePassed < System.currentTimeMillis()) {
        Thread t = new Thread(new DelayedStatsTask());
        t.setDaemon(true);
        t.start();
      }
    }
  }

  public static void sendErrorReport(Throwable e, String jrVersion, String classesVersion) {
    JSONObject ex = new JSONObject();

    ex.put("guid", InstallationInfo.getGuid());
    ex.put("uid", AgentConfiguration.getCurrent().getUid());

    ex.put("os-name", System.getProperty("os.name"));
    ex.put("jrebel-version", StatsReporter.class.getPackage().getSpecificationVersion());

    ex.put("jvm-vendor", System.getProperty("java.vendor"));
    ex.put("jvm-version", System.getProperty("java.version"));

    String[][] containers = StatisticsFactory.getInstance().getUsedContainers();
    if (containers != null) {
      JSONArray arr = new JSONArray();
      // Each pair becomes a one-entry object that maps item[0] to item[1].
      for (String[] item : containers) {
        JSONObject obj = new JSONObject();
        obj.put(item[0], item[1]);
        arr.add(obj);
      }
      ex.put("app-servers", arr);
    }

    ex.put("jar-name", classesVersion);
    ex.put("jar-version", jrVersion);
    ex.put("stack-trace", ExceptionUtil.getStackTrace(e));

    logger.info("Sending error report...");

    try {
      HttpPostRequest post = new HttpPostRequest("https://update.vendor.example/product/index.php");
      List rps = new ArrayList();
      rps.add(new NameValue("exception", ex.toJSONString()));
      post.setEntity(new FormEntity(rps, "UTF-8"));
      (new ReportHttpClient()).execute(post);

    } catch (Throwable ex1) {
      logger.trace("Failed to send report", ex1);
    }

  }

  public static void sendActivation(AgentSettings userSetup) {
    if (RebelEnvironment.isUsageReporting()) {
      browserController.open(new EmailIdentifyMessage(userSetup));
      // This overwrites any unsent activation message, since only one value is kept under this
      // key.
      PreferencesStore.putString(ACTIVATE_KEY, sender.serialize(new ActivateMessage(userSetup)));
      synchronized (ActivationMessageSender.class) {
        ActivationMessageSender.class.notifyAll();
      }
    }
  }

  public static void waitForActivation(long maxWait) {
    long time = System.currentTimeMillis();
    // Returns as soon as the key is gone or maxWait ms have passed, waking the sender every 10 ms
    // in case it is in its hourly wait.
    while (PreferencesStore.getString(ACTIVATE_KEY) != null
            && System.currentTimeMillis() < time + maxWait) {
      synchronized (ActivationMessageSender.class) {
        ActivationMessageSender.class.notifyAll();
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // this is ok
      }
    }
  }

  public static void sendTrackEvent() {
    new Thread(new TrackEventTask()).start();
  }
}
