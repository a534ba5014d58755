/*
 * Builds maps of remote-sync usage metrics from a RemotingContext, the IDE's modules and the
 * client settings, and hands them out as providers that recompute their values on each call.
 * getPropertiesProvider merges the sync counter, sync timer, project, remoting, client and Java
 * version properties into one map. getRemoteServerStatsProvider and updateRemoteStatsCache both
 * collect the servers of remoting-enabled modules, keep one per protocol, host and port, and wrap
 * each in a RemoteServerMetricsProvider under a MergingMetricsProvider. The first pairs that
 * merging provider with a preferences-backed CachedMetricsProvider; the second refreshes that
 * cache only when it reports itself stale. The context's sync counter and configurations are the
 * state shared by all providers.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.CachedMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.FallbackMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MergingMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);
  /**
   * Key set given to every MergingMetricsProvider created here; it holds the docker and vagrant
   * keys and is built once at class load.
   */
  public static Set<String> MERGE_METRIC_KEY_SET = getMergeMeticsKeySet();

  /**
   * Source of the sync counter and server configurations; the returned providers read it only when
   * they are invoked.
   */
  private final RemotingContext context;

  public RemotingMetrics(RemotingContext context) {
    this.context = context;
  }

  public AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    return () -> {
      // Later putAll calls overwrite earlier values for equal keys, so on a clash the Java version
      // properties win over the remoting stats, which win over the client settings, and so on back
      // to the sync counter; a LinkedHashMap keeps each key at its first insertion position.
      final Map<String, Object> allSyncRelatedProps = new LinkedHashMap<>();
      allSyncRelatedProps.putAll(context.getSyncCounter().getProps());
      allSyncRelatedProps.putAll(new SyncTimer().getProps(context));
      allSyncRelatedProps.putAll(getRemoteProjectStats());
      allSyncRelatedProps.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
      allSyncRelatedProps.putAll(getRemotingStats());
      allSyncRelatedProps.putAll(getJavaVersionProperties());
      return allSyncRelatedProps;
    };
  }

  public AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        // Servers are gathered and deduplicated on each get(), so configuration changes between
        // calls are picked up.
        final List<RemoteServerConfiguration> remoteServers = getAllRemoteServers();
        final List<RemoteServerConfiguration> distinctByUrlPrefix = filterDistinct(remoteServers);

        final MergingMetricsProvider callingProvider = createMergingMetricsProvider(distinctByUrlPrefix);
        final CachedMetricsProvider cachedProvider = createCachedMetricsProvider();

        // The live merging provider and the cache provider are both handed to
        // FallbackMetricsProvider, and its get() result is returned unchanged.
        FallbackMetricsProvider resolvingProvider = new FallbackMetricsProvider(callingProvider, cachedProvider);
        return resolvingProvider.get();
      }
    };

  }

  /**
   * Rebuilds the cache only when it is stale. The given server goes first in the list, so
   * filterDistinct keeps it over any configured server with the same protocol, host and port.
   */
  public void updateRemoteStatsCache(RemoteServerConfiguration redeployRemoteServer) {
    final CachedMetricsProvider cachedProvider = createCachedMetricsProvider();
    if (cachedProvider.shouldUpdate()) {
      log.info("Remote metrics cache is stale, try to update");
      List<RemoteServerConfiguration> remoteServers = new ArrayList<>();
      remoteServers.add(redeployRemoteServer);
      remoteServers.addAll(getAllRemoteServers());

      final List<RemoteServerConfiguration> distinctByUrlPrefix = filterDistinct(remoteServers);

      final MergingMetricsProvider callingProvider = createMergingMetricsProvider(distinctByUrlPrefix);
      boolean updated = cachedProvider.updateCacheValues(callingProvider);
      log.info(updated ? "Cache was update" : "Cache was not update");
    } else {
      log.info("Remote metrics cache is up to date");
    }
  }

  /**
   * One RemoteServerMetricsProvider per server, in list order, each over its own
   * RemotingServerMetricsSource; an empty list yields a merging provider with no origins.
   */
  private static MergingMetricsProvider createMergingMetricsProvider(List<RemoteServerConfiguration> remoteServers) {
    List<RemoteServerMetricsProvider> origins = new ArrayList<>();

    for (RemoteServerConfiguration remoteServer : remoteServers) {
      RemotingServerMetricsSource remotingServerMetricsSource = new RemotingServerMetricsSource(remoteServer);
      origins.add(new RemoteServerMetricsProvider(remotingServerMetricsSource));
    }

    return new MergingMetricsProvider(MERGE_METRIC_KEY_SET, origins);
  }

  @NotNull
  private static CachedMetricsProvider createCachedMetricsProvider() {
    // A new CachedMetricsProvider is created on every call, over the client preferences.
    final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    return new CachedMetricsProvider(prefs);
  }

  @NotNull
  private static List<RemoteServerConfiguration> filterDistinct(List<RemoteServerConfiguration> remoteServers) {
    List<RemoteServerConfiguration> distinctByUrlPrefix = new ArrayList<>();
    Set<String> uniqueUrls = new HashSet<>();
    for (RemoteServerConfiguration remoteServer : remoteServers) {
      try {
        // servers are distinct by protocol, host and port
        URL url = remoteServer.getUrl().toURL();
        if (uniqueUrls.add(url.getProtocol() + url.getHost() + url.getPort())) {
          distinctByUrlPrefix.add(remoteServer);
        }
      } catch (MalformedURLException e) {
        // A server whose URL cannot be turned into a java.net.URL is left out of the result.
        log.trace("Invalid remote url: {}", remoteServer.getUrl());
      }
    }
    return distinctByUrlPrefix;
  }

  @NotNull
  private List<RemoteServerConfiguration> getAllRemoteServers() {
    final RemoteServerConfigurations configurations = context.getConfigurations();
    final Set<RemoteServerConfiguration> remoteServerConfigurations = new LinkedHashSet<>();
    for (IdeModule module : getRemotingModules()) {
      final List<RemoteServerConfiguration> remoteServers = configurations.getRemoteServersForModule(module);
      for (RemoteServerConfiguration remoteServer : remoteServers) {
        if (remoteServer.getUrl() == null) {
          continue;
        }
        remoteServerConfigurations.add(remoteServer);
      }
    }

    return new ArrayList<>(remoteServerConfigurations);
  }

  private static Map<String, Object> getJavaVersionProperties() {
    final Map<String, Object> result = new HashMap<>();
    result.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    // Derived from the same java.version string as the raw version entry above.
    result.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION, StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    result.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));

    return result;
  }


  /**
   * Reports the sync-on-build setting and compares all instance servers with the sync-enabled
   * ones. It then counts every IDE module twice over: once if JRebel is enabled and once if remote
   * server support is enabled, so one module can add to both counts.
   */
  private Map<String, Object> getRemotingStats() {
    Map<String, Object> remoteSyncProperties = new HashMap<>();

    remoteSyncProperties.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY,
      JRebelClientAdapter.getInstance().getClientSettings().isRemoteSyncOnBuild());
    final RemoteServerConfigurations configurations = context.getConfigurations();
    final Collection<RemoteServerConfiguration> servers = configurations.getInstanceServers();

    final List<RemoteServerConfiguration> onBuildServers = context.getConfigurations().getSyncEnabledInstanceServers();
    remoteSyncProperties.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, servers.size());
    remoteSyncProperties.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, onBuildServers.size());


    int remoteProjectsCounter = 0;
    int ideProjectsWithJRebel = 0;
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isJRebelEnabled()) {
        ideProjectsWithJRebel += 1;
      }

      if (module.isRemoteServerSupportEnabled()) {
        remoteProjectsCounter += 1;
      }
    }

    log.trace("found " + ideProjectsWithJRebel + " JRebel modules");
    log.trace("found " + remoteProjectsCounter + " remote modules");
    remoteSyncProperties.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, remoteProjectsCounter);
    remoteSyncProperties.put("ide.projects-with-jrebel", ideProjectsWithJRebel);
    return remoteSyncProperties;
  }

  public MessagingCallbackProvider getMessagingCallbackProvider() {
    // Each call returns a new array with a new SyncTimer callback. The counter callback comes
    // from the shared context.
    return () -> new MessagingCallback[]{
      context.getSyncCounter().getMessagingCallback(),
      new SyncTimer().getMessagingCallback(context)
    };
  }

  private Map<String, Object> getRemoteProjectStats() {
    final Product ide = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    // Project configuration stats are produced only for the Eclipse product; any other product
    // yields an empty map.
    if (!Product.ECLIPSE.equals(ide)) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }

    List<IdeModule> remotingModules = getRemotingModules();
    int syncCount = context.getSyncCounter().getTotalSyncCount();


    // Nothing is reported when there are no remoting modules and no syncs have been counted.
    if (remotingModules.isEmpty() && syncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remotingModules.size(), syncCount);
      return Collections.emptyMap();
    }

    final RemoteServerConfigurations conf = context.getConfigurations();

    int explicitProjectsCount = 0;
    for (IdeModule remotingModule : remotingModules) {
      // Only modules whose selection is EXPLICIT_INSTANCE are counted; any other selection adds
      // nothing.
      final RemoteServerConfigurations.ServerSelection explicitInstance = conf.getServerSelection(remotingModule);
      if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(explicitInstance)) {
        explicitProjectsCount++;
      }
    }

    log.trace("Explicit projects: {}, SyncCount: {}", explicitProjectsCount, syncCount);

    final Map<String, Object> result = new HashMap<>();

    // Example: two remoting modules, neither explicit, with zero syncs pass the check above but
    // leave both counts at 0, so the map stays empty; with one sync it holds an explicit count of
    // 0.
    if (explicitProjectsCount > 0 || syncCount > 0) {
      result.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjectsCount);
    }

    return result;
  }

  /**
   * Filters all IDE modules down to those with remote server support; getAllRemoteServers and
   * getRemoteProjectStats each call it anew, so they see the current module list.
   */
  private static List<IdeModule> getRemotingModules() {
    List<IdeModule> remotingModules = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isRemoteServerSupportEnabled()) {
        remotingModules.add(module);
      }
    }
    return remotingModules;
  }

  @NotNull
  private static HashSet<String> getMergeMeticsKeySet() {
    return new HashSet<String>(Arrays.asList(
      MixPanelProperties.METRICS_KEY_REMOTE_DOCKER,
      MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT));
  }

  /**
   * Property names used as map keys by the metric maps built in this class.
   */
  public interface MixPanelProperties {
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
}
