/*
 * Builds metrics properties about remote-server syncing and hands them to a reporting layer as
 * provider objects. One provider sends a stats request to each distinct remote server configured
 * for remoting-enabled modules. It keeps the first response, overrides that response's docker and
 * vagrant flags with an any-server result, and copies selected keys under prefixed names. Another
 * provider joins local data: sync counts and timings, Eclipse-only explicit-config counts, client
 * settings, server and module counts, stored remote stats and the IDE's JVM. A third supplies
 * callbacks that take a report message; the local callback records in preferences that stats were
 * sent.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

@SuppressWarnings("unchecked")
class RemotingMetrics {
  /**
   * Output keys for the maps built here; the docker and vagrant keys are also the names read from
   * server responses.
   */
  private interface MixPanelProperties {
    String REMOTE_SYNC_AUTOMATICALLY = "remote.sync-automatically";
    String REMOTE_SERVERS_TOTAL = "remote.servers-total";
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active";
    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
    String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
    String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";
    String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
    String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
    String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

  /**
   * Returns null when no server gave a usable response. Otherwise it changes the first response in
   * place. Example: server A reports remote.docker=false and B reports true, so the result holds
   * true; if no response has the key, the first response is left without it. Because the server
   * list comes from a HashSet, which response counts as first is not fixed.
   */
  @Nullable
  private static JSONObject getFirstServerMergedResponse() {
    log.trace("queryRemoteServersAndForwardMetrics()");
    List<RemoteServerConfiguration> remoteServers = getDistinctRemoteServers();
    log.trace("serverCount without duplicates {}", remoteServers.size());

    List<JSONObject> results = getRemoteStats(remoteServers);
    if (results.isEmpty()) {
      return null;
    }

    JSONObject result = results.get(0);
    mergeProperty(results, result, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
    mergeProperty(results, result, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);

    return result;
  }

  @NotNull
  private static List<JSONObject> getRemoteStats(List<RemoteServerConfiguration> servers) {
    try {
      List<JSONObject> results = new ArrayList<>();
      for (RemoteServerConfiguration server : servers) {
        JSONObject result = makeStatsRequest(server);
        if (result != null) {
          results.add(result);
        }
      }
      log.trace("got results from {} servers", results.size());
      return results;
    }
    catch (Exception e) {
      log.error("Unexpected error while getting remote server responses", e);
      return Collections.emptyList();
    }
  }

  /**
   * Remoting and query failures are logged at trace level and become null, so one unreachable
   * server does not stop the others; IOException is left for the caller.
   */
  @Nullable
  private static JSONObject makeStatsRequest(@NotNull RemoteServerConfiguration config)
    throws IOException
  {
    try {
      StatsRequest request = new StatsRequest(config);
      return request.submit();
    }
    catch (RemotingException | RemotingMetricsQueryException e) {
      log.trace("Error - querying remote server metrics failed: " + e.toString());
      return null;
    }
  }

  /**
   * Each get() call queries the servers synchronously over the network. It returns an empty map
   * when nothing answered and copies only keys whose value is non-null.
   */
  static AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        JSONObject result = getFirstServerMergedResponse();
        if (result == null) {
          return Collections.emptyMap();
        }

        Map<String, Object> properties = new HashMap<>();
        for (Pair<String, String> key : getKeys()) {
          Object value = result.get(key.getLeft());
          if (value != null) {
            properties.put(key.getRight(), value);
          }
        }
        return properties;
      }

      // Pairs of response key and output key. The loop maps "os.name" to "r.os.name". The dashed
      // pairs added after it map "os-name" to the same output key. Since properties are put in
      // list order, a response holding both spellings ends with the dashed value.
      private List<Pair<String, String>> getKeys() {
        List<Pair<String, String>> keys = new ArrayList<>();

        String[] remoteKeys = new String[] {
            "app-server", "app-server-version",
            "jrebel-core", "jrebel-version",
            "jvm.bitness", "jvm.generation", "jvm.vendor", "jvm.version",
            "os.name", "os.arch"
        };
        for (String key : remoteKeys) {
          keys.add(Pair.of(key, "r." + key));
        }

        keys.add(Pair.of("os-name", "r.os.name"));
        keys.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
        keys.add(Pair.of("jvm-generation", "r.jvm.generation"));
        keys.add(Pair.of("jvm-version", "r.jvm.version"));
        keys.add(Pair.of("guid", MixPanelProperties.METRICS_KEY_REMOTE_INSTALLATION_GUID));
        keys.add(Pair.of(MixPanelProperties.METRICS_KEY_REMOTE_DOCKER, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER));
        keys.add(Pair.of(MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT));

        return keys;
      }
    };
  }

  /**
   * Writes only when some response has the key, so a flag absent everywhere stays absent rather
   * than turning into false.
   */
  private static void mergeProperty(List<JSONObject> results, JSONObject result, String key) {
    if (isPropertyPresentOnAnyResult(results, key)) {
      result.put(key, isBooleanPropertyTrueOnAnyResult(results, key));
    }
  }

  /**
   * Values under the key are cast to Boolean; a missing key or null value counts as false. The
   * loop stops at the first true.
   */
  static boolean isBooleanPropertyTrueOnAnyResult(List<JSONObject> results, String key) {
    for (JSONObject result : results) {
      Boolean value = (Boolean) result.get(key);
      if (value != null && value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks only that the key exists, so a key mapped to null still counts as present.
   */
  static boolean isPropertyPresentOnAnyResult(List<JSONObject> results, String key) {
    for (JSONObject result : results) {
      if (result.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static List<RemoteServerConfiguration> getDistinctRemoteServers() {
    List<RemoteServerConfiguration> servers = getAllRemoteServers();

    List<RemoteServerConfiguration> distinctServers = new ArrayList<>();
    Set<String> urls = new HashSet<>();
    for (RemoteServerConfiguration server : servers) {
      URL url;
      try {
        url = server.getUrl().toURL();
        String urlStr = url.getProtocol() + url.getHost() + url.getPort();
        if (urls.add(urlStr)) {
          distinctServers.add(server);
        }
      }
      catch (MalformedURLException e) {
        log.trace("Invalid remote url: {}", server.getUrl());
      }
    }
    return distinctServers;
  }

  /**
   * Gathers the configurations of every remoting-enabled module and skips those with no URL. The
   * set removes configurations that are equal by equals() when modules share them. Its iteration
   * order decides the order of the returned list.
   */
  @NotNull
  private static List<RemoteServerConfiguration> getAllRemoteServers() {
    RemoteServerConfigurations configs = RemoteServerConfigurations.getInstance();
    Set<RemoteServerConfiguration> instanceServers = new HashSet<>();
    for (IdeModule module : getRemotingModules()) {
      for (RemoteServerConfiguration configuration : configs.getRemoteServersForModule(module)) {
        if (configuration.getUrl() == null){
          continue;
        }
        instanceServers.add(configuration);
      }
    }
    return new ArrayList<>(instanceServers);
  }

  /**
   * Builds a new map on every call. SyncCounter and SyncTimer are created fresh each time. With
   * putAll, a later source overwrites an earlier one on a shared key, so the Java version
   * properties take precedence over all others. The LinkedHashMap keeps insertion order for keys
   * that are not overwritten.
   */
  static AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    return () -> {
      Map<String, Object> map = new LinkedHashMap<>();

      map.putAll(new SyncCounter().getProps());
      map.putAll(new SyncTimer().getProps());
      map.putAll(getRemoteProjectStats());
      map.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
      map.putAll(getRemotingStats());
      map.putAll(getJavaVersionProperties());

      return map;
    };
  }

  /**
   * The IDE generation key comes from passing java.version through
   * StatisticsNormalizationUtil.normalizeJavaMajor. The version and vendor keys are the raw system
   * properties.
   */
  private static Map<String, Object> getJavaVersionProperties() {
    Map<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION, StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));
    return props;
  }

  /**
   * Total and active counts come from the instance-server lists, without the deduplication by URL
   * used for stats queries. Stats stored in preferences are copied last and replace any earlier
   * entry with the same key.
   */
  private static Map<String, Object> getRemotingStats() {
    Map<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY, JRebelClientAdapter.getInstance().getClientSettings().isRemoteSyncOnBuild());
    props.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
    props.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());

    int numberOfJRebelModules = 0;
    int numberOfRemotingEnabledModules = 0;
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    // A module can be counted in both tallies when it has JRebel and remote server support
    // enabled.
    for (IdeModule module : modules) {
      if (module.isJRebelEnabled()) {
        numberOfJRebelModules++;
      }
      if (module.isRemoteServerSupportEnabled()) {
        numberOfRemotingEnabledModules++;
      }
    }
    log.trace("found " + numberOfJRebelModules + " JRebel modules");
    log.trace("found " + numberOfRemotingEnabledModules + " remote modules");

    props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, numberOfRemotingEnabledModules);
    props.put("ide.projects-with-jrebel", numberOfJRebelModules);

    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(PreferencesWrapper.getInstance()).entrySet()) {
      props.put(entry.getKey(), entry.getValue());
    }

    return props;
  }

  /**
   * Each call returns a new array of three callbacks. The sync callbacks come from new SyncCounter
   * and SyncTimer objects.
   */
  static MessagingCallbackProvider getMessagingCallbackProvider() {
    return () -> new MessagingCallback[] {
        new SyncCounter().getMessagingCallback(),
        new SyncTimer().getMessagingCallback(),
        getMessagingCallback()
    };
  }

  /**
   * Marks the stored remote stats as sent through RemoteStatsUtil, using the preferences from
   * PreferencesWrapper.
   */
  private static MessagingCallback getMessagingCallback() {
    return message -> {
      log.trace("RemotingMetrics callback");
      RemoteStatsUtil.notifyStatsSentSuccessfully(PreferencesWrapper.getInstance().getPrefs());
    };
  }

  private static Map<String, Object> getRemoteProjectStats() {
    if (!JRebelClientSettings.Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }

    List<IdeModule> remotingModules = getRemotingModules();
    int syncCount = SyncCounter.getTotalSyncCount();
    if (remotingModules.isEmpty() && syncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remotingModules.size(), syncCount);
      return Collections.emptyMap();
    }

    RemoteServerConfigurations rsc = RemoteServerConfigurations.getInstance();

    int explicitModules = 0;
    for (IdeModule remotingModule : remotingModules) {
      RemoteServerConfigurations.ServerSelection selection = rsc.getServerSelection(remotingModule);
      if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(selection)) {
        explicitModules++;
      }
    }
    log.trace("Explicit projects: {}, SyncCount: {}", explicitModules, syncCount);

    Map<String, Object> map = new HashMap<>();
    if (explicitModules > 0 || syncCount > 0) {
      map.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitModules);
    }
    return map;
  }

  /**
   * Filters the IDE's modules to those with remote server support. Both the server lookup and the
   * project stats use this list, so they see the same set of modules.
   */
  private static List<IdeModule> getRemotingModules() {
    List<IdeModule> modules = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isRemoteServerSupportEnabled()) {
        modules.add(module);
      }
    }
    return modules;
  }
}
