package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class RebelXmlLocator {

  private static final BootLogs log = BootLogs.getInstance("Core");


  // === API ===============================================================================================

  /**
   * @param ss the source used to fetch the needed resources
   * @param cache the cache of already parsed configurations
   * @return the models from the existing <tt>rebel.xml</tt> files in the passed source, together with their URLs and hashes
   */
  public static ResourceConfig[] findConfigsWithResources(ResourceSource ss, ConfigCache cache) {
    // The remoting plugin switches the searched file name from rebel.xml to rebel-remote.xml.
    if (RemotingUtils.isPluginEnabled()) {
      return findRemoteConfigs(ss, cache);
    }
    return findDefaultConfigs(ss, cache);
  }

  public static ResourceConfig[] findDefaultConfigs(ResourceSource ss, ConfigCache cache) {
    return findConfigsByName(ss, cache, RebelConfig.CONFIG_FILE_NAME);
  }

  public static ResourceConfig[] findRemoteConfigs(ResourceSource ss, ConfigCache cache) {
    return findConfigsByName(ss, cache, "rebel-remote.xml");
  }

  public static ResourceConfig[] findConfigsByName(ResourceSource ss, ConfigCache cache, String name) {
    Resource[] configs = ss.getLocalResources(name);
    // No matching resources gives null, never an empty array.
    if (configs == null || configs.length == 0) {
      return null;
    }

    // Deduplicates by URL text. A second resource with the same URL is logged as a duplicate and
    // skipped without a cache lookup.
    Set<String> uniqueUrls = new HashSet<String>();

    // Keeps discovery order for the returned array.
    Set<ResourceConfig> result = new LinkedHashSet<ResourceConfig>();
    for (int i = 0; i < configs.length; i++) {
      Resource config = configs[i];
      URL url = null;
      try {
        // A failing toURL is treated like a missing URL. Such a resource is logged, skipped and
        // never cached.
        url = config.toURL();
      } catch (Exception e) {
      }
      if (url == null) {
        log.info("Found {} resource '{}' with no URL from '{}'.", name, config, ss);
      } else if (uniqueUrls.add(url.toExternalForm())) {
        RebelConfig data = cache.getConfig(url);
        // A null from the cache counts as a miss. The result is stored even when resolving gave
        // null.
        if (data == null) {
          data = resolveConfig(config, ss);
          cache.putConfig(url, data);
        }
        if (data != null) {
          result.add(new ResourceConfig(config, data));
          log.info("Found {} resource '{}' with hash '{}' from '{}'.", name, config, data.getHash(), ss);
        } else {
          log.info("Found {} resource '{}' with no data from '{}'.", name, config, ss);
        }
      } else {
        log.info("Found {} resource '{}' as duplicate from '{}'.", name, config, ss);
      }
    }

    // Resources that all lacked a URL or config also give null.
    if (result.isEmpty()) {
      return null;
    }

    return result.toArray(new ResourceConfig[result.size()]);
  }

  /**
   * Loads the local <tt>rebel.xml</tt> from a Servlet Context using <tt>/WEB-INF/classes/rebel.xml</tt> path. If remoting plugin is enabled, then the
   * model is taken from the servlet context by the remoting app loader.
   * 
   * @param context the servlet context with arbitrary (classpath) resources
   * @return the descriptor or null
   */
  public static RebelConfig loadServletConfig(RebelServletContext context) {

    // In remoting mode the model comes from the context, and rebel.xml is never read.
    if (RemotingUtils.isPluginEnabled()) {
      AppGuid model = RemotingAppLoader.fromContext(context);
      if (model != null) {
        return RebelConfig.fromModel(model);
      }
      return null;
    }

    // "/WEB-INF/classes/rebel.xml", relative to the servlet context.
    String configLoc = "/" + RebelConfig.CONFIG_PATH;
    InputStream configIs = openResourceStream(context, configLoc);
    if (configIs == null) {
      return null;
    }

    byte[] contents = FileUtil4.getBytesAndClose(configIs);

    // The source name is the resource URL, then the context's toString, then "unknown". Failures,
    // including a null URL, are swallowed at each step.
    String url = null;
    try {
      URL configUrl = openResourceUrl(context, configLoc);
      url = configUrl.toString();
    } catch (Exception e) {
      // no-op
    }
    if (url == null) {
      try {
        url = context.toString();
      } catch (Exception e) {
        // no-op
      }
    }
    if (url == null) {
      url = "unknown";
    }
    RebelConfig data = RebelConfig.parseCached(contents, url);

    // log-block
    if (log.isInfoEnabled()) {
      // The real path is looked up only for logging, and only when info logging is on.
      String realPath = getRealPathOf(context, configLoc);
      if (data == null) {
        log.info("Found rebel.xml resource '{}' with no data for Servlet Context '{}'.", realPath, MiscUtil.identityToString(context));
      } else {
        log.info("Found rebel.xml resource '{}' with hash '{}' for Servlet Context '{}'.", realPath, data.getHash(), JvmEnvironment
            .identityToString(context));
      }

    }

    return data;
  }

  private static InputStream openResourceStream(final RebelServletContext context, final String location) {
    // Every servlet-context call is bracketed by TrackingFacade enter and exit. Exit is in
    // finally, so it runs even when the call throws.
    TrackingFacade.enter();
    try {
      return context.getResourceAsStream(location);
    } finally {
      TrackingFacade.exit();
    }
  }

  private static URL openResourceUrl(final RebelServletContext context, final String location) throws MalformedURLException {
    TrackingFacade.enter();
    try {
      return context.getResource(location);
    } finally {
      TrackingFacade.exit();
    }
  }

  private static String getRealPathOf(final RebelServletContext context, final String location) {
    TrackingFacade.enter();
    try {
      return context.getRealPath(location);
    } finally {
      TrackingFacade.exit();
    }
  }


  // === Non-API ===========================================================================================


  /**
   * Reads the configuration of a <tt>rebel.xml</tt> resource, or of a <tt>rebel-remote.xml</tt> resource if the remoting plugin is enabled.
   * 
   * @param res a classpath-like resource
   * @return the interpreted configuration, or <tt>null</tt> if none is found
   */
  public static RebelConfig findConfig(Resource res) {
    // Without a source, a read-error message names only the resource.
    return resolveConfig(res, null);
  }

  private static RebelConfig loadResourceConfig(Resource res) {
    AppGuid model = RemotingAppLoader.fromResource(res);
    if (model != null) {
      return RebelConfig.fromModel(model);
    }

    return null;
  }

  private static RebelConfig resolveConfig(Resource res, ResourceSource ss) {
    URL rootUrl = res.toURL();
    String rootPath = rootUrl == null ? null : rootUrl.toString();
    if (rootPath == null) return null;

    // In remoting mode only a URL ending in rebel-remote.xml yields a config; any other resource
    // gives null.
    if (RemotingUtils.isPluginEnabled()) {
      if (rootPath.endsWith("rebel-remote.xml")) {
        return loadResourceConfig(res);
      }
      return null;
    }
    return readConfig(res, ss);
  }

  private static RebelConfig readConfig(Resource res, ResourceSource ss) {
    String url = null;
    try {
      url = res.toURL().toString();
    } catch (Exception e) {
      // no-op
    }
    // The source's toString stands in for the name only when the URL could not be obtained.
    if (url == null && ss != null) {
      url = ss.toString();
    }
    if (url == null) {
      url = "unknown";
    }
    try {
      // Null contents give null without a notification. A read exception notifies the IDE with an
      // IO error type and also gives null.
      byte[] contents = res.getBytes();
      if (contents == null) {
        return null;
      }
      return RebelConfig.parseCached(contents, url);
    } catch (Exception e) {
      String ssMsg = ss == null ? "'." : "' from '" + ss + "'.";
      String msg = "Could not read rebel.xml resource '" + res + ssMsg;
      IDENotificationsFactory.getInstance().notify("Error reading rebel.xml", msg, IDENotificationLevel.ERROR,
          IDENotificationType.REBEL_XML_ERROR_IO);
      log.error(msg, e);
    }
    return null;
  }


  /**
   * @param infos the config info list
   * @return the combined, unique model list embedded in the config infos
   */
  public static AppGuid[] collectModels(RebelConfig[] infos) {
    // Null in gives null out. Entries must be non-null. Models equal by AppGuid's equals collapse
    // into one, keeping first-seen order.
    if (infos == null) {
      return null;
    }

    Set<AppGuid> result = new LinkedHashSet<AppGuid>();
    for (int i = 0; i < infos.length; i++) {
      AppGuid model = infos[i].getModel();
      if (model == null) continue;
      result.add(model);
    }

    if (result.isEmpty()) {
      return null;
    }

    return result.toArray(new AppGuid[result.size()]);
  }

  /**
   * @param configInfos the config info list
   * @return whether or not any of the configs have a JRebel config information attached
   */
  public static boolean hasConfig(ResourceConfig[] configInfos) {
    // Returns true as soon as one entry carries a config. Entries must be non-null.
    if (configInfos == null) {
      return false;
    }

    for (int i = 0; i < configInfos.length; i++) {
      RebelConfig data = configInfos[i].getConfig();
      if (data != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param configInfos the config info list
   * @return list containing all the configurations, if no configurations are listed then null is returned
   */
  public static RebelConfig[] collectConfigs(ResourceConfig[] configInfos) {
    // Entries must be non-null; entries without a config are skipped. An all-empty result gives
    // null.
    if (configInfos == null) {
      return null;
    }

    Set<RebelConfig> result = new LinkedHashSet<RebelConfig>();
    for (int i = 0; i < configInfos.length; i++) {
      RebelConfig data = configInfos[i].getConfig();
      if (data != null) {
        result.add(data);
      }
    }

    if (result.isEmpty()) {
      return null;
    }

    return result.toArray(new RebelConfig[result.size()]);
  }


  /**
   * @param configInfos the config info list
   * @return list containing all the configuration resources, if the list is empty then <tt>null</tt> is returned
   */
  public static Resource[] collectResources(ResourceConfig[] configInfos) {
    // Entries must be non-null, and order is preserved.
    if (configInfos == null) {
      return null;
    }

    Set<Resource> result = new LinkedHashSet<Resource>();
    for (int i = 0; i < configInfos.length; i++) {
      Resource config = configInfos[i].getResource();
      if (config != null) {
        result.add(config);
      }
    }

    if (result.isEmpty()) {
      return null;
    }

    return result.toArray(new Resource[result.size()]);
  }

  /**
   * @param configInfos the config info list
   * @return list containing all the resource container urls, if the list is empty then <tt>null</tt> is returned
   */
  public static String[] collectRootUrls(ResourceConfig[] configInfos) {
    if (configInfos == null) {
      return null;
    }

    Set<String> result = new LinkedHashSet<String>();
    for (int i = 0; i < configInfos.length; i++) {
      ResourceConfig configInfo = configInfos[i];
      // A failing entry is logged and skipped, while the rest are still collected.
      try {
        String classesUrl = getRootUrl(configInfo);
        if (log.isInfoEnabled()) log.info("Native root URL found: " + classesUrl);

        result.add(classesUrl);
      } catch (Exception e) {
        log.error(null, e);
      }
    }

    if (result.isEmpty()) {
      return null;
    }

    return result.toArray(new String[result.size()]);
  }

  public static String getRootUrl(ResourceConfig configInfo) {
    // Strips the file name, leaving the enclosing URL, e.g. "file:/app/classes/rebel.xml" gives
    // "file:/app/classes/". Any other ending throws IllegalStateException.
    String urlStr = configInfo.getResource().toURL().toString();
    if (!(urlStr.endsWith(RebelConfig.CONFIG_FILE_NAME) || urlStr.endsWith("rebel-remote.xml"))) {
      throw new IllegalStateException("URL of the " + urlStr + " does not end with '" + RebelConfig.CONFIG_FILE_NAME + "' or '" + "rebel-remote.xml"
          + "'");
    }
    int length = urlStr.endsWith("rebel-remote.xml") ? "rebel-remote.xml".length() : RebelConfig.CONFIG_FILE_NAME.length();
    return urlStr.substring(0, urlStr.length() - length);
  }

}
