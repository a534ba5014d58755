/*
 * Static facade that decides which usage messages to send and hands them to the background worker
 * queue. Class initialization starts the activation-sender daemon, registers the reload listener
 * and starts the queue, so the first use of the class wires everything. Most send methods do
 * nothing unless usage reporting is enabled; activation messages instead go through the
 * preferences store and the activation thread, which is woken through the shared class monitor,
 * while error reports post directly.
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

public class RebelMessaging {

  private static final MessageSender sender = new DefaultMessageSender();
  private static final BrowserOpener browser = new BrowserOpener();
  private static final Logger log = LoggerFactory.getLogger("Messaging");
  private static final MessageQueue2 queue = new MessageQueue2();
  private static boolean activating = false;
  private static boolean shutdownHookRegistered = false;
  private static boolean     startupReported = false;
  /**
   * Lazily cached class objects: lookupClass holds this class, whose package supplies the version
   * string, and monitorClass holds ActivationSender, the same object that thread waits on.
   */
  static Class lookupClass;
  static Class monitorClass;

  static {
    Thread activationSender = new Thread(new ActivationSender());
    activationSender.setDaemon(true);
    activationSender.start();
    
    ReloaderFactory.getInstance().addClassReloadListener(new ClassReloadHook());

    queue.start();
  }

  public static void sendStatsIfDue() {
    if (RebelEnvironment.isUsageReporting()) {
      // A missing key defaults to "0", so the first check is always due; if the last send was at T
      // ms, the next is due after T + 86,400,000.
      Long lastStatsMessageSent = Long.valueOf(PreferencesStore.getStringOrDefault("last-stat-message", "0"));
      long nextNotification = lastStatsMessageSent + 24 * 60 * 60 * 1000;
      if (nextNotification < System.currentTimeMillis()) {
        queue.enqueue(new StatsMessageTask());
      }
    }
  }

  public static void sendStartup() {
    if (RebelEnvironment.isUsageReporting()) {
    	// Prevents a second enqueue in the same JVM; the startup task resets the flag when it
    	// skips the session, so a later call can try again.
    	if (startupReported) {
    		return;
    	}
    	startupReported = true;
    	
    	// The stored count is read here and written back incremented by the task only after both
    	// its sends succeed.
    	long count = Long.valueOf(PreferencesStore.getStringOrDefault("last-startup-count", "0"));
    	queue.enqueue(new StartupMessageTask(count));
    }
  }

  public static void sendConfigured(String resolver, boolean newValue) {
    if (RebelEnvironment.isUsageReporting()) {
      queue.enqueue(new ConfiguredMessageTask(newValue, resolver));
    }
  }
  
  private static void sendReload() {
    if (RebelEnvironment.isUsageReporting()) {
      queue.enqueue(new ReloadMessageTask());
    }
  }

  public static void sendErrorReport(Throwable t, String appVersion, String appName) {

    // Built and posted regardless of the usage-reporting setting.
    JSONObject json = new JSONObject();
    json.put("guid", InstallationGuid.getGuid());
    json.put("uid", RebelSessions.getLicense2().getIdentifier());
    json.put("os-name", System.getProperty("os.name"));
    json.put("jrebel-version", (lookupClass == null ? lookupClass = RebelMessaging[].class.getComponentType() : lookupClass).getPackage().getSpecificationVersion());
    json.put("jvm-vendor", System.getProperty("java.vendor"));
    json.put("jvm-version", System.getProperty("java.version"));
    String[][] containers = StatisticsFactory.getInstance().getUsedContainers();
    if (containers != null) {
      JSONArray servers = new JSONArray();
      // Each container pair becomes a one-entry object mapping its first element to its second.
      for (String[] server : containers) {
        JSONObject cont = new JSONObject();
        cont.put(server[0], server[1]);
        servers.add(cont);
      }
      json.put("app-servers", servers);
    }
    json.put("jar-name", appName);
    json.put("jar-version", appVersion);
    json.put("stack-trace", StackTraces.asString(t));
    log.info("Sending error report...");
    
    try {
      HttpPost post = new HttpPost("http://update.example/jrebel/index.php");
      List params = new ArrayList();
      params.add(new NameValuePair("exception", json.toJSONString()));
      post.setEntity(new FormEntity(params, "UTF-8"));
      new HttpClient().execute(post);
    } catch (Throwable e2) {
      log.trace("Failed to send report", e2);
    }
  }

  public static void sendActivation(RebelSession info) {
    if (RebelEnvironment.isUsageReporting()) {
      if (shouldSkip(info)) {
        return;
      }
      
      browser.open(new EmailReport(info));
      
      // Both messages are stored before the activation thread is woken, so the pass it starts
      // finds them; if sending fails they stay stored for later passes.
      PreferencesStore.putString("activate-message", sender.format(new ActivateReport(info)));
      PreferencesStore.putString("activate-identify-message", sender.format(new ActivateIdentifyReport(info)));

      synchronized (monitorClass == null ? monitorClass = ActivationSender[].class.getComponentType() : monitorClass) {
        (monitorClass == null ? monitorClass = ActivationSender[].class.getComponentType() : monitorClass).notifyAll();
      }
      
      // Registers the shutdown waiter at most once per JVM, so exit waits up to about ten seconds
      // for a pass in progress.
      if (!shutdownHookRegistered) {
        shutdownHookRegistered = true;
        Runtime.getRuntime().addShutdownHook(new ActivationWaiter());
      }
    }
  }
  
  public static void sendRetryActivation(LicenseData2 from, LicenseData2 to) {
    if (RebelEnvironment.isUsageReporting()) {
      queue.enqueue(new RetryActivationTask(from, to));
    }
  }

  /**
   * Waits for activation task to complete or timeout. 
   * @param timeout max time to wait for activation.
   */
  public static void waitForActivation(long timeout) {
    long ts = System.currentTimeMillis();
    // Keeps looping only while both keys are still stored and returns once either has been sent;
    // each 10 ms round re-notifies the activation thread, so a 500 ms timeout gives roughly 50
    // rounds.
    while (PreferencesStore.getString("activate-message") != null && PreferencesStore.getString("activate-identify-message") != null) {
      if (System.currentTimeMillis() < ts + timeout) {
        synchronized (monitorClass == null ? monitorClass = ActivationSender[].class.getComponentType() : monitorClass) {
          (monitorClass == null ? monitorClass = ActivationSender[].class.getComponentType() : monitorClass).notifyAll();
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      } else {
        break;
      }
    }
  }
  
  public static void sendTrack() {
    // Enqueued regardless of the usage-reporting setting.
    queue.enqueue(new TrackMessageTask());
  }

  /**
   * Skips expired sessions and remote licence infos whose original source is null; any other
   * session is reported.
   */
  private static boolean shouldSkip(RebelSession info) {
    if (info.isExpired()) {
      return true;
    }

    if (info instanceof RemoteLicenseInfo) {
      RemoteLicenseInfo rli = (RemoteLicenseInfo)info;
      log.debug("original source={}, eval={}", rli.getOriginalSource(), info.isEvaluation());
      if (rli.getOriginalSource() == null) {
        return true;
      }
    }
    
    return false;
  }

  public static boolean isActivating() {
    return activating;
  }

  static void notifyReloadListeners() {
	  sendReload();
  }

  // Accessors used by the message tasks.
  static boolean skipMessage(RebelSession info) {
    return shouldSkip(info);
  }

  static MessageSender getSender() {
    return sender;
  }

  static Logger getLog() {
    return log;
  }

  /**
   * Both setters return the value passed in so they can be used inside expressions.
   */
  static boolean setStartupReported(boolean startupReported) {
    RebelMessaging.startupReported = startupReported;
    return startupReported;
  }

  static boolean setActivating(boolean activating) {
    RebelMessaging.activating = activating;
    return activating;
  }
}
