/*
 * Gathers the outbound usage messaging. Senders gated by RebelEnvironment.isUsageReporting hand
 * tasks to the shared TaskQueueThread started in the static initializer, so the work runs off the
 * caller's thread. Activation messages are instead stored in PreferencesStore and left for
 * ActivationMessageSender's daemon thread, which activate and waitForActivation wake with
 * notifyAll on that class. sendErrorReport posts directly on the calling thread. The once-per-day
 * stats timing lives in preferences under "last-stat-message".
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsFactory;

/**
 * Interface to messaging stuff.
 */
public class Messaging {

  /**
   * 86,400,000 ms, added to the stored stats timestamp in sendStatsIfDue.
   */
  private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;

  static final MessageSender messageSender = new SegmentMessageSender();

  private static final BrowserController activationTracker = new BrowserController();

  static final Logger LOG = LoggerFactory.getLogger("Messaging");

  private static final String ACTIVATE_MESSAGE_KEY = "activate-message";
  private static final String ACTIVATE_IDENTIFY_KEY = "activate-identify-message";
  private static final String LAST_STAT_KEY = "last-stat-message";

  private static final String LAST_STARTUP_KEY = "last-startup-count";
  /**
   * Single background queue behind every submit call below.
   */
  private static final TaskQueueThread worker = new TaskQueueThread();

  static boolean active = false;
  private static boolean shutdownHookAdded = false;
  static boolean startupSent = false;

  static {
    // Loading the class starts the daemon activation sender, routes class reloads to
    // onClassReloaded through ReloadNotifyListener, and starts the worker, so first use of any
    // member triggers all three.
    Thread activationThread = new Thread(new ActivationMessageSender());
    activationThread.setDaemon(true);
    activationThread.start();
    ReloaderFactory.getInstance().addClassReloadListener(new ReloadNotifyListener());
    worker.start();
  }

  /**
   * Sends status messages, if it is due.
   * Statistics are sent at most once per day.
   */
  public static void sendStatsIfDue() {
    // Due when the stored time plus one day is before now; an absent key reads as "0". Example: a
    // stored 1,000 becomes due once now exceeds 86,401,000.
    if (RebelEnvironment.isUsageReporting() &&
        Long.valueOf(PreferencesStore.getStringOrDefault(LAST_STAT_KEY, "0")) + DAY_MILLIS < System.currentTimeMillis()) {
      worker.submit( new DelayedStatsSender());
    }
  }

  public static void sendStartupCount() {
    if (!RebelEnvironment.isUsageReporting()) return;
    // The flag limits this to one queued startup task per loaded class, however often it is
    // called.
    if (startupSent) return;
    startupSent = true;
    // Count stored by earlier runs, handed to the task; a non-numeric stored value makes
    // Long.valueOf throw NumberFormatException here.
    long countBeforeStartup = Long.valueOf(PreferencesStore.getStringOrDefault(LAST_STARTUP_KEY, "0"));
    worker.submit( new StartupMessageTask(countBeforeStartup));
  }

  public static void sendUsage(String projectsWithJrebel, boolean rrebelUsed) {
    if (RebelEnvironment.isUsageReporting()) {
      worker.submit(new ConfiguredMessageTask(rrebelUsed, projectsWithJrebel));
    }
  }

  static void onClassReloaded() {
    if (RebelEnvironment.isUsageReporting()) {
      worker.submit(new ReloadMessageTask2());
    }
  }

  public static void sendErrorReport(Throwable throwable, String jarVersion, String jarName) {
    // Built and posted on the caller's thread, not through the worker.
    JSONObject error = new JSONObject();
    
    error.put("guid", InstallationGuid.getGuid());
    error.put("uid", LicensingManager.getLicense().getUid());
    error.put("os-name", System.getProperty("os.name"));
    error.put("jrebel-version", Messaging.class.getPackage().getSpecificationVersion());
    error.put("jvm-vendor", System.getProperty("java.vendor"));
    error.put("jvm-version", System.getProperty("java.version"));

    String[][] containers = StatisticsFactory.getInstance().getUsedContainers();
    if (containers != null) {
      JSONArray servers = new JSONArray();
      // Each container pair becomes a one-entry object keyed by its first element, e.g. {"a","b"}
      // becomes {"a":"b"}.
      for (String[] s : containers) {
        JSONObject server = new JSONObject();
        server.put(s[0], s[1]);
        servers.add(server);
      }
      error.put("app-servers", servers);
    }
    
    error.put("jar-name", jarName);
    error.put("jar-version", jarVersion);

    error.put("stack-trace", StackTraces.stackTraceToString(throwable));
    
    LOG.info("Sending error report...");
    
    try {
      HttpPostRequest request = new HttpPostRequest("http://update.vendor.example/jrebel/index.php");
      List params = new ArrayList();
      // The whole JSON document travels as one form field named "exception", URL-encoded as UTF-8.
      params.add(new NameValuePair("exception", error.toJSONString()));
      request.setEntity(new UrlEncodedEntity(params, "UTF-8")); 
      new HttpClient3().execute(request);
    } catch (Throwable t) {
      // Any failure in the HTTP step, errors included, is only traced and not passed to the
      // caller.
      LOG.trace("Failed to send report", t);
    }
  }

  /**
   * Stores the activation messages, wakes up their sender and registers the shutdown hook once.
   */
  public static void activate(LicenseInfo licenseInfo) {
    if (!RebelEnvironment.isUsageReporting()) return;
    if (isUnsourced(licenseInfo)) {
      return;
    }

    activationTracker.openBrowser(new UserMessage(licenseInfo));
    // Both messages are stored before notifying, and their presence in preferences is what
    // waitForActivation polls for.
    PreferencesStore.putString(ACTIVATE_MESSAGE_KEY, messageSender.serialize(new ActivateMessage(licenseInfo)));
    PreferencesStore.putString(ACTIVATE_IDENTIFY_KEY, messageSender.serialize(new ActivateIdentifyMessage(licenseInfo)));

    //delivery attempt immediately
    synchronized (ActivationMessageSender.class) {
      ActivationMessageSender.class.notifyAll();
    }

    // The flag limits the LicenseWaitThread shutdown hook to one registration however often
    // activate runs.
    if (!shutdownHookAdded) {
      shutdownHookAdded = true;
      Runtime.getRuntime().addShutdownHook(new LicenseWaitThread());
    }
  }

  public static void sendClassChange(DetailedLicenseInfo fromLic, DetailedLicenseInfo toLic) {
    if (!RebelEnvironment.isUsageReporting()) return;
    worker.submit(new RetryActivationTask(fromLic, toLic));
  }

  /**
   * Waits until the stored activation messages are gone or the time runs out
   * @param maxWaitMillis the longest time to wait, in milliseconds
   */
  public static void waitForActivation(long maxWaitMillis) {
    long startTime = System.currentTimeMillis();
    // Keeps waiting only while both keys hold a value; once either is cleared, or time is up, it
    // returns. Example: maxWaitMillis 0 returns on the first pass.
    while (PreferencesStore.getString(ACTIVATE_MESSAGE_KEY) != null && PreferencesStore.getString(ACTIVATE_IDENTIFY_KEY) != null) {
      if (System.currentTimeMillis() >= startTime + maxWaitMillis) {
        break;
      }

      // Each 10 ms pass wakes any thread waiting on the ActivationMessageSender class monitor.
      synchronized (ActivationMessageSender.class) {
        ActivationMessageSender.class.notifyAll();
      }

      // An interrupt only ends the current sleep; polling continues until a stop condition holds.
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        //ignored
      }
    }
  }


  public static void sendHeartbeat() {
    worker.submit(new StatusMessageTask());
  }

  static boolean isUnsourced(LicenseInfo licenseInfo) {
    // Only a RemotingLicenseInfo whose original source is null counts as unsourced; any other
    // license, and null, gives false.
    if (licenseInfo instanceof RemotingLicenseInfo) {
      RemotingLicenseInfo rli = (RemotingLicenseInfo) licenseInfo;
      LOG.debug("original source={}, eval={}",
              rli.getOriginalSource(), licenseInfo.getLicenseType() == org.zeroturnaround.javarebel.LicenseType.EVALUATION);
      if (rli.getOriginalSource() == null) {
        return true;
      }
    }
    return false;
  }

  public static boolean isActive() {
    return active;
  }
}
