/*
 * Collects statistics from remote servers and forwards them as a cloud/remote stats message
 * through the reporting library's MetricsBuilder. The singleton is created once through init. Its
 * constructor starts one scheduled worker thread, schedules an hourly check that starts at most
 * one STATS round per 24 hours, and submits an IDENTIFY round for the given projects right away.
 * Each round first drops remote URLs whose protocol, host and port were already seen. On the
 * worker thread it then POSTs to each remote in turn, parses the gzip-decoded JSON reply, adds IDE
 * and license properties and sends the result. A round stops at the first remote whose query and
 * send both succeed, and stop shuts the worker down.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

/**
 * Queries remotes after project creation and once a day and sends basic project metrics
 * to JRebel reporting engine.
 * 
 */
public class RemotingMetrics {

  /**
   * Milliseconds in 24 hours: 24*60*60*1000 = 86,400,000, which fits easily in int arithmetic
   * before widening to long.
   */
  private static final long MS_IN_DAY = 24 * 60 * 60 * 1000;
  /**
   * Period of the scheduled check; the check runs hourly but only sends once a day has passed, so
   * a STATS round starts within about an hour after each 24-hour mark.
   */
  private static final int STATS_MSG_INTERVAL_IN_MINUTES = 60;

  /**
   * Earliest wall-clock time in ms for the next STATS round; 0 means the first scheduled check
   * sends. It is static, so it is shared by the whole class, and only the worker thread writes it.
   */
  private static volatile long nextStatsMsgAllowedAt = 0L;

  /**
   * Set once by init under the class lock; getInstanceOrNull reads it without locking.
   */
  private static RemotingMetrics instance;

  /**
   * Single-thread scheduler: the daily check and every submitted query round run one at a time on
   * the same thread, so rounds never overlap.
   */
  private final ScheduledExecutorService executorService;

  /**
   * May be null; then the scheduled check never starts STATS rounds.
   */
  private final RemotingProjectListCallback projectListCallback;

  private RemotingMetrics(List<Project> projects, RemotingProjectListCallback projectListCallback) {
    this.projectListCallback = projectListCallback;

    // Must exist before the two calls below, which both queue work on it.
    this.executorService = Executors.newSingleThreadScheduledExecutor();

    scheduleDailyStatsMessageTask(); // schedule stats message to be sent once a day

    queryRemoteServersAndForwardMetrics(projects, MetricsType.IDENTIFY); // identify remote machines immediately
  }

  /**
   * Creates the singleton on the first call; any later call throws IllegalStateException instead
   * of replacing it, so the projects and callback from the first call are the ones kept.
   */
  public static synchronized RemotingMetrics init(List<Project> projects, RemotingProjectListCallback projectListCallback) {
    if (instance == null) {
      instance = new RemotingMetrics(projects, projectListCallback);
      return instance;
    }

    throw new IllegalStateException("RemotingMetrics has already been initialized.");
  }

  /**
   * Returns null until init has succeeded.
   */
  public static RemotingMetrics getInstanceOrNull() {
    return instance;
  }

  /**
   * Will execute query in a single background thread until one of servers returns success response.
   * 
   * @param projects List of projects.
   * @param msgType MetricsType of the message to send.
   */
  public void queryRemoteServersAndForwardMetrics(List<Project> projects, final MetricsType msgType) {
    // Deduplication runs on the caller's thread, so project fields are read now and the worker
    // only sees this snapshot list.
    final List<RemotingMetricsQueryData> remotingMetricsQueryData = excludeDuplicateServers(projects);

    final Runnable task = new Runnable() {
      @Override
      public void run() {
        // Tries remotes in list order; a failed one is logged inside
        // queryRemoteServerAndForwardMetrics and the loop moves on. Example: with remotes A, B, C,
        // if A fails and B succeeds, C is never contacted.
        for (RemotingMetricsQueryData url : remotingMetricsQueryData) {
          boolean state = queryRemoteServerAndForwardMetrics(url.url, url.username, url.password, url.environmentOptions, url.licenseProps, url.log, msgType);
          if (state) {
            break; // we just need to send metrics from 1 remote so if its ok, then break
          }
        }
      }
    };

    // Returns at once; the outcome of the round is not reported back to the caller.
    executorService.submit(task);
  }

  /**
   * Returns not duplicate settings used for querying remote servers.
   * @param projects List of projects.
   */
  private List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projects) {
    // Null projects give an empty list, so the submitted round does nothing.
    List<RemotingMetricsQueryData> remotingMetricsQueryData = new ArrayList<RemotingMetricsQueryData>();
    if (projects != null) {
      // Keys of servers already taken, shared across all projects, so a server listed by two
      // projects is queried only once, with the first project's credentials and options.
      Set<String> projectHostnames = new HashSet<String>();

      for (Project project : projects) {
        List<URL> remotes = new ArrayList<URL>();

        // A project's single remote URL is added before its URL array; either may be null.
        if (project.getRemoteUrl() != null) {
          remotes.add(project.getRemoteUrl());
        }
        if (project.getRemoteUrls() != null) {
          remotes.addAll(Arrays.asList(project.getRemoteUrls()));
        }

        for (URL remoteUrl : remotes) {
          if (!isDuplicateServerUrl(remoteUrl, projectHostnames)) {
            remotingMetricsQueryData.add(new RemotingMetricsQueryData(remoteUrl, project));
          }
        }
      }
    }
    return remotingMetricsQueryData;
  }

  private boolean isDuplicateServerUrl(URL remoteUrl, Set<String> projectHostnames) {
    // Null URLs count as duplicates so they are skipped.
    if (remoteUrl == null) return true;

    String hostname = remoteUrl.getProtocol() + remoteUrl.getHost() + remoteUrl.getPort(); 

    return !projectHostnames.add(hostname); // true if the hostname was already present
  }

  /**
   * @return True if query executed successfully.
   */
  private boolean queryRemoteServerAndForwardMetrics(URL url, String username, String password, EnvironmentOptions environmentOptions, Map<String, String> licenseProps, Logger log, MetricsType msgType) {
    // Success needs both the query and the send; any exception is logged to the project's logger
    // and turned into false so the caller tries the next remote.
    try {
      JSONObject remoteResponse = queryRemoteServer(url, username, password, environmentOptions, log);

      sendMetrics(remoteResponse, environmentOptions, licenseProps, msgType, log);

      return true;
    }
    catch (RemotingMetricsQueryException e) {
      log.error("Error while quering remote server metrics: " + e.toString());
    }
    catch (RemotingMetricsSendException e) {
      // Send failures are logged only at debug level, unlike query failures.
      log.debug("Error while forwarding remote server metrics: " + e.getMessage());
    }
    catch (Throwable e) {
      log.error("Got unexpected error");
      log.error(e);
    }

    return false;
  }

  private JSONObject queryRemoteServer(URL url, String username, String password, EnvironmentOptions environmentOptions, Logger log) throws RemotingMetricsQueryException {
    Map<String, String> headers = new HashMap<String, String>();
    // Marks the POST as a stats request; no body is sent.
    headers.put("x-rebel-stats", "true");

    // Proxy settings are chosen for this particular target URL.
    HttpClientHelper httpClient = new HttpClientHelper(url, username, password, environmentOptions.getProxySettings(url), log);

    HttpEntity entity = null;
    String str = null;
    try {
      HttpResponse response = httpClient.makePostRequest(headers);

      entity = response.getEntity();

      // The remote must answer with this header; without it the query fails whatever the status
      // code.
      Header rebelResponseHeader = response.getFirstHeader("x-rebel-response"); 
      if (rebelResponseHeader == null) {
        throw new RemotingMetricsQueryException("x-rebel-response header not found in server response.");
      }

      int code = response.getStatusLine().getStatusCode();

      // Fails on a 4xx/5xx status or any header value other than OK; for example, status 200 with
      // header value ERROR still fails, and the decoded body goes into the exception.
      if ((code >= 400 && code < 600) || !"OK".equals(rebelResponseHeader.getValue())) {
        String decodedEntity = entity != null ? entityToDecodedString(entity, log) : null;
        throw new RemotingMetricsQueryException(code, rebelResponseHeader.getValue(), decodedEntity);
      }

      // The body is gunzipped by entityToDecodedString before parsing.
      str = entityToDecodedString(entity, log);

      // The cast expects a top-level JSON object; any other type throws ClassCastException, which
      // the caller catches as a Throwable.
      return (JSONObject) JSONValue.parseWithException(str);
    }
    catch (RemotingException e) {
      throw new RemotingMetricsQueryException(e);
    }
    catch (IOException e) {
      throw new RemotingMetricsQueryException(e);
    }
    catch (ParseException e) {
      // Logs the raw text that failed to parse.
      log.warn("cannot parse '" + str + "'");
      throw new RemotingMetricsQueryException(e);
    }
    finally {
      // Consuming the entity releases the pooled connection of the shared client on both success
      // and failure.
      if (entity != null) {
        try { EntityUtils.consume(entity); } catch (IOException e) { /* do nothing */ }
      }
    }

  }

  /**
   * Returns null for a null entity or null bytes; IO errors are rethrown as unchecked
   * RemotingException.
   */
  private String entityToDecodedString(HttpEntity entity, Logger log) {
    if (entity != null) {
      try {
        byte[] input = EntityUtils.toByteArray(entity);
        if (input == null)
          return null;
        
        log.debug("content length " + input.length);
        byte[] decoded = IoUtil.decodeGzip(input); 
        // Decodes with the platform default charset.
        return new String(decoded);
      }
      catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Sends cloudRemoteMonitoring metric with props from JSON response of remote to it.
   */
  private void sendMetrics(JSONObject jsonResponse, EnvironmentOptions environmentOptions, Map<String, String> licenseProps, MetricsType type, final Logger log) throws RemotingMetricsSendException {
    try {
      log.debug("Got properties from server: " + jsonResponse.toString());

      // Keeps the remote's guid under a second key, because the license properties added next may
      // overwrite guid.
      jsonResponse.put("remote-installation-guid", jsonResponse.get("guid"));

      addIdeProperties(jsonResponse, environmentOptions, licenseProps);

      log.debug("Sending Cloud/Remote stats: " + jsonResponse.toString());
      
      
      UserMetadata userMetadata = getUserMetadata(environmentOptions);
      JRebelMetadata jRebelMetadata = getJRebelMetadata();
      
      // Delivery errors reported later through the callback are only logged; exceptions thrown
      // while building or sending here become RemotingMetricsSendException. The message's identify
      // flag is true only for IDENTIFY rounds.
      MetricsBuilder.getInstance(getPreferences(environmentOptions), userMetadata, jRebelMetadata).addGlobalErrorCallback(new MessagingErrorCallback() {
        @Override
        public void callback(ReportMessage msg, Exception e) {
          log.error("Error sending cloud/remote metrics");
          log.error(e);
        }
      })
      .build().sendCloudRemoteStatsMessage(new CloudRemoteStatsMessage(jsonResponse, MetricsType.IDENTIFY.equals(type), userMetadata, jRebelMetadata));

      log.debug("Successfully sent");
    }
    catch (Exception e) {
      throw new RemotingMetricsSendException(e);
    }
  }

  /**
   * IDE properties go in first and license properties second, so a license key equal to an IDE key
   * wins.
   */
  @SuppressWarnings("unchecked")
  private void addIdeProperties(JSONObject json, EnvironmentOptions environmentOptions, Map<String, String> licenseProps) {
    // adding IDE params from environment options 
    for (EnvironmentOptions.Property property : EnvironmentOptions.Property.IDE_PROPERTIES) {
      // Every IDE property is written under its metrics key, even when its value is null.
      json.put(property.metricsKey, environmentOptions.getProperty(property));
    }

    // adding license data from projects licenses guid, license-source, stats etc.
    json.putAll(licenseProps);
  }
  
  private UserMetadata getUserMetadata(EnvironmentOptions env) {
	return new UserMetadata(
			env.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_USER), 
			env.getProperty(EnvironmentOptions.Property.PROPERTY_IDE), 
			env.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PRODUCT), 
			env.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_VERSION), 
			env.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION));
  }
  
  private JRebelMetadata getJRebelMetadata() {
	return new JRebelMetadata(null, null);
  }

  private Preferences getPreferences(EnvironmentOptions env) {
    // The config dir option must be set: new File(null) throws NullPointerException, which
    // sendMetrics reports as a send failure.
    String path = env.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_CONFIG_DIR);
    File dataDir = new File(path);
    return PreferencesFactory.getInstance(dataDir);
  }

  private void scheduleDailyStatsMessageTask() {
    Runnable remotingStatsMessageTask = new Runnable() {

      @Override
      public void run() {
        // catching Throwable to be sure nothing that happens there fries our thread 
        try {
          // The callback is checked first, so a null callback never advances the daily timestamp.
          if (projectListCallback != null && isTimeForNextStatsMessage()) {
            List<Project> projects = projectListCallback.getAllRemotingProjects();
            // The submit inside queues the round behind this task on the same thread, so it runs
            // after this check returns.
            queryRemoteServersAndForwardMetrics(projects, MetricsType.STATS);
          }
        }
        catch (Throwable t) {
          // A periodic task that throws would have all later runs suppressed by the scheduler, so
          // errors are only printed here.
          t.printStackTrace();
        }
      }

      // Pushes the next allowed time a day ahead before the round runs, so even a failed round
      // waits a day. Example: a check at T with next=0 sends and sets next=T+86,400,000; the
      // hourly checks up to T+23h return false, and the first check at or after T+24h sends.
      private boolean isTimeForNextStatsMessage() {
        long now = System.currentTimeMillis();

        if (now >= nextStatsMsgAllowedAt) {
          nextStatsMsgAllowedAt = now + MS_IN_DAY;
          return true;
        }
        else {
          return false;
        }
      }
    };

    // First check after 10 minutes, then one every 60 minutes at a fixed rate.
    executorService.scheduleAtFixedRate(remotingStatsMessageTask, 10L, STATS_MSG_INTERVAL_IN_MINUTES, TimeUnit.MINUTES);
  }

  /**
   * Snapshot of one remote URL plus the owning project's credentials, options, logger and license
   * props, taken when the round is built.
   */
  private static class RemotingMetricsQueryData {
    URL url;
    String username;
    String password;
    EnvironmentOptions environmentOptions;
    Map<String, String> licenseProps;
    Logger log;

    public RemotingMetricsQueryData(URL url, Project project) {
      this.url = url;
      this.username = project.getUsername();
      this.password = project.getPassword();
      this.environmentOptions = project.getEnvironmentOptions();
      this.log = project.getLogger();
      this.licenseProps = extractLicenseInfo(project);
    }

    // license props come from the environment options, or from the project headers if the options have none
    private Map<String, String> extractLicenseInfo(Project project) {

      Map<String, String> props = new HashMap<String, String>();

      EnvironmentOptions env = project.getEnvironmentOptions();

      for(EnvironmentOptions.Property licenseProp : EnvironmentOptions.Property.LICENSE_PROPERTIES) {
        String value = env.getProperty(licenseProp);
        if (value != null) {
          props.put(licenseProp.metricsKey, value);
        }
      }

      // The header fallback is used only when no license option is set; any missing header is
      // stored as a null value.
      if (props.isEmpty()) { 
        Map<String, String> projectHeaders = project.getAdditionalHeaders();
        if (projectHeaders != null) {
          props.put("guid", projectHeaders.get("x-rebel-inst-id"));
          props.put("license-source", projectHeaders.get("x-rebel-rl-source"));
          props.put("license-type", projectHeaders.get("x-rebel-rl-type"));
        }
      }

      // flag for license analysis, marking the data as coming from remoting
      props.put("license-remoting", "true");

      return props;
    }
  }

  /**
   * Shutting down lets already queued rounds finish, while the periodic check stops under the
   * scheduler's default policy. The wait lasts at most 3 seconds, after which the method returns
   * even if a round is still running.
   */
  public void stop() {
    this.executorService.shutdown();
    try {
      executorService.awaitTermination(3, TimeUnit.SECONDS);
    }
    catch (InterruptedException e) {
      // do nothing
    }
  }
}
