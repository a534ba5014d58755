/*
 * Locates rebel.xml resources, or rebel-remote.xml ones when the remoting plugin is enabled, turns
 * them into ParsedConfig objects, and offers helpers that flatten the resulting ResourceConfig
 * arrays. Loading from a resource source checks the caller's per-URL ConfigCache before reading a
 * resource, and local-mode reads go on through ParsedConfig's own content cache; in remoting mode
 * configurations come from RemotingBuilder instead of parsed bytes. Servlet lookups pass through
 * NestingGuard enter/exit pairs. The array-returning methods return null, never an empty array,
 * when they find nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Various methods for loading config.
 */
public class RebelXmlLoader {

  private static final Logger2 log = Logger2.getLogger("Core");

  /**
   * Loads all {@link ResourceConfig} from resource source.
   * 
   * @return Returns all available configurations.
   */
  public static ResourceConfig[] loadAllConfigs(ResourceSource source, ConfigCache configCache) {
    // In remoting mode, local rebel.xml resources are recorded by their toString form, then each
    // one with a matching rebel-remote.xml is crossed off; for example a remote resource printing
    // as '/app/a/rebel-remote.xml' removes '/app/a/rebel.xml', and any leftover marks an app
    // deployed without remoting.
    if (RemotingUtils.isPluginEnabled()) {
      HashSet<String> rawResources = new HashSet<String>();
      Resource[] rawConfigs = source.getLocalResources(ParsedConfig.CONFIG_FILE_NAME);
      if (rawConfigs != null && rawConfigs.length != 0) {
        for (int i = 0; i < rawConfigs.length; i++) {
          Resource rawResource = rawConfigs[i];
          log.trace("got rawResource " + rawResource.toString());
          rawResources.add(rawResource.toString());
        }
      }
      ResourceConfig[] configs = loadRemoteConfigs(source, configCache);
      // With no remote configs at all the check is skipped, so no warning is logged even when
      // local rebel.xml files exist.
      if (configs != null) {
        for (ResourceConfig resConfig : configs) {
          log.trace("remote resource={}", resConfig.getResource());
          rawResources.remove(resConfig.getResource().toString().replace("rebel-remote.xml", ParsedConfig.CONFIG_FILE_NAME));
        }
        log.trace("remaining rebel.xml files found: {}",rawResources.size());
        if (rawResources.size()>0) {
          DeploymentTimes.markDeployedNoRemoting();
          log.warn("Apps deployed without remoting: {}", rawResources);
        }
      }
      return configs;
    } else {
      return loadLocalConfigs(source, configCache);
    }
  }

  public static ResourceConfig[] loadLocalConfigs(ResourceSource source, ConfigCache configCache) {
    return loadConfigs(source, configCache, ParsedConfig.CONFIG_FILE_NAME);
  }

  public static ResourceConfig[] loadRemoteConfigs(ResourceSource source, ConfigCache configCache) {
    return loadConfigs(source, configCache, "rebel-remote.xml");
  }

  /**
   * Loads all {@link ResourceConfig} from resource source.
   * 
   * @return Returns all available configurations.
   */
  public static ResourceConfig[] loadConfigs(ResourceSource source, ConfigCache configCache, String fileName) {
    Resource[] rebelConfigResources = source.getLocalResources(fileName);
    // A source with no matching resources gives null rather than an empty array.
    if (rebelConfigResources == null || rebelConfigResources.length == 0) {
      return null;
    }

    // find unique resources
    Set<String> keys = new HashSet<String>();
    // ResourceConfig does not override equals, so this set never merges entries; it only keeps
    // discovery order, while de-duplication is done by the URL key set.
    Set<ResourceConfig> devs = new LinkedHashSet<ResourceConfig>();
    for (int i = 0; i < rebelConfigResources.length; i++) {
      Resource resource = rebelConfigResources[i];
      URL url = null;
      // A resource whose URL cannot be built, by exception or by null, is logged and skipped.
      try {
        url = resource.toURL();
      } catch (Exception e) {
        // Ignore
      }
      if (url == null) {
        log.info("Found {} resource '{}' with no URL from '{}'.", fileName, resource, source);
        continue;
      } else {
        String key = url.toExternalForm();
        // Two resources with the same external URL form count as one; only the first is kept.
        boolean unique = keys.add(key);
        if (!unique) {
          log.info("Found {} resource '{}' as duplicate from '{}'.", fileName, resource, source);
          continue;
        }
      }
      // A stored null cannot be told apart from a miss, so resources that produced no config are
      // read again on each call.
      ParsedConfig config = configCache.lookupConfig(url);
      if (config == null) { // not in cache
        config = readResourceConfig(resource, source);
        configCache.storeConfig(url, config);
      }

      if (config != null) {
        devs.add(new ResourceConfig(resource, config));
        log.info("Found {} resource '{}' with hash '{}' from '{}'.",
          fileName, resource, config.getHash(), source);
      } else {
        log.info("Found {} resource '{}' with no data from '{}'.", fileName, resource, source);
      }
    }
    if (devs.isEmpty()) {
      // nothing found
      return null;
    } else {
      return devs.toArray(new ResourceConfig[devs.size()]);
    }
  }

  public static ParsedConfig loadServletConfig(RebelServletContext servletContext) {
    // Remoting mode builds the model from the servlet context itself; the hash is 'generated' and
    // no bytes are read.
    if (RemotingUtils.isPluginEnabled()) {
      RebelXmlResources rebelConfig = RemotingBuilder.buildFromServletContext(servletContext);
      if (rebelConfig!=null) {
        return ParsedConfig.fromGenerated(rebelConfig);
      } else {
        return null;
      }
    } else {
      // Resolves to '/WEB-INF/classes/rebel.xml' inside the web application.
      String servletConfigPath = "/" + ParsedConfig.WEB_INF_CONFIG_PATH;
      InputStream input = openServletResource(servletContext, servletConfigPath);
      if (input == null) {
        return null;
      }

      byte[] bytes = IoUtil.getBytesAndClose(input);
      String resUrl = null;
      try {
        // The tag handed to the parser falls back from the resource URL to the context's toString
        // and finally to 'unknown'; a null URL makes toString throw, which also moves on to the
        // next fallback.
        resUrl = getServletResourceUrl(servletContext, servletConfigPath).toString();
      } catch (Exception e) {
        // Ignore
      }
      if (resUrl == null) {
        // fallback to the servlet context itself
        try {
          resUrl = servletContext.toString();
        } catch (Exception e) {
          // Ignore
        }
      }
      if (resUrl == null) {
        // fallback to something hardcoded
        resUrl = "unknown";
      }
      // Parse failures of servlet-loaded content are always eligible for an IDE notification.
      ParsedConfig config = ParsedConfig.fromBytesCached(bytes, resUrl, true);

      if (log.isInfoEnabled()) {
        // The real path is only looked up when info logging is on, since it serves the log line
        // alone.
        String realPath = getServletRealPath(servletContext, servletConfigPath);
        if (config == null) {
          log.info("Found rebel.xml resource '{}' with no data for Servlet Context '{}'.",
            realPath, MiscUtil.identityToString(servletContext));
        } else {
          log.info("Found rebel.xml resource '{}' with hash '{}' for Servlet Context '{}'.",
            realPath, config.getHash(), MiscUtil.identityToString(servletContext));
        }
      }
      return config;
    }
  }

  private static InputStream openServletResource(RebelServletContext servletContext, String path) {
    // The guard's exit sits in finally, so each enter is matched even when the servlet call
    // throws.
    NestingGuard.enter();
    try {
      return servletContext.getResourceAsStream(path);
    } finally {
      NestingGuard.exit();
    }
  }

  private static URL getServletResourceUrl(RebelServletContext servletContext, String path) throws MalformedURLException {
    NestingGuard.enter();
    try {
      return servletContext.getResource(path);
    } finally {
      NestingGuard.exit();
    }
  }

  private static String getServletRealPath(RebelServletContext servletContext, String path) {
    NestingGuard.enter();
    try {
      return servletContext.getRealPath(path);
    } finally {
      NestingGuard.exit();
    }
  }

  public static ParsedConfig loadResourceConfig(Resource resource) {
    return readResourceConfig(resource, null);
  }

  private static ParsedConfig readResourceConfig(Resource resource, ResourceSource source) {
    String url = resource.toURL().toString();
    if (url == null) {
      return null; // shouldn't happen
    }

    // In remoting mode only rebel-remote.xml resources yield a config; a plain rebel.xml gives
    // null.
    if (RemotingUtils.isPluginEnabled()) {
      if (url.endsWith("rebel-remote.xml")) {
        RebelXmlResources rebelConfig = RemotingBuilder.buildFromResource(resource);
        if (rebelConfig!=null) {
          return ParsedConfig.fromGenerated(rebelConfig);
        } else {
          return null;
        }
      } else {
        return null;
      }
    } else {
      try {
        // The URL string becomes the parse tag. Failures inside parsing are caught by
        // ParsedConfig, so this catch sees failures outside it, such as resource.getBytes
        // throwing; for resource 'r' from source 's' the text reads: Could not read rebel.xml
        // resource 'r' from 's'.
        return ParsedConfig.fromResource(resource, url);
      } catch (Exception e) {
        String desc = "Could not read rebel.xml resource '" + resource
        + (source == null ? "'." : "' from '" + source+"'.");
        IDENotifications factory = IDENotificationsFactory.getInstance();
        factory.notify("Error reading rebel.xml", desc,
          IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_IO);
        log.error(desc, e);
        return null;
      }
    }

  }

  /**
   * Collect all {@link RebelXmlResources} from configurations.
   * 
   * @param configs Configurations to collect.
   * @return Returns all {@link RebelXmlResources}.
   */
  public static RebelXmlResources[] collectModels(ParsedConfig[] configs) {
    // Assumes no null elements in the array; models are merged by their own equals and hashCode,
    // and entries with no model are dropped.
    if (configs == null) {
      return null;
    }
    Set<RebelXmlResources> resources = new LinkedHashSet<RebelXmlResources>();
    for (int i = 0; i < configs.length; i++) {
      RebelXmlResources devrebel = configs[i].getRebelConfig();
      if (devrebel != null) {
        resources.add(devrebel);
      }
    }
    if (resources.isEmpty()) {
      // nothing found
      return null;
    } else {
      return resources.toArray(new RebelXmlResources[resources.size()]);
    }
  }

  /**
   * True as soon as one entry carries a parsed config; a null array counts as none.
   */
  public static boolean hasConfigs(ResourceConfig[] configs) {
    if (configs == null) {
      return false;
    }
    for (int i = 0; i < configs.length; i++) {
      ParsedConfig config = configs[i].getConfig();
      if (config != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collect parsed configurations.
   * 
   * @return Returns all {@link ParsedConfig}-s.
   */
  public static ParsedConfig[] collectConfigs(ResourceConfig[] configs) {
    if (configs == null) {
      return null;
    }
    // ParsedConfig keeps identity equality, but its content cache hands back one instance for
    // identical bytes, so resources with the same content collapse to a single entry here.
    Set<ParsedConfig> set = new LinkedHashSet<ParsedConfig>();
    for (int i = 0; i < configs.length; i++) {
      ParsedConfig config = configs[i].getConfig();
      if (config != null) {
        set.add(config);
      }
    }
    if (set.isEmpty()) {
      // nothing found
      return null;
    } else {
      return set.toArray(new ParsedConfig[set.size()]);
    }
  }

  /**
   * Collect resources from configurations.
   * 
   * @return Returns all resources.
   */
  public static Resource[] collectResources(ResourceConfig[] configs) {
    if (configs == null) {
      return null;
    }
    // Resources are merged by their own equals and hashCode, in input order.
    Set<Resource> set = new LinkedHashSet<Resource>();
    for (int i = 0; i < configs.length; i++) {
      Resource resource = configs[i].getResource();
      if (resource != null) {
        set.add(resource);
      }
    }
    if (set.isEmpty()) {
      // nothing found
      return null;
    } else {
      return set.toArray(new Resource[set.size()]);
    }
  }

  /**
   * Calculates all native root URLs from resources.
   * 
   * @return Returns collected URLs.
   */
  public static String[] collectNativeRootUrls(ResourceConfig[] configs) {
    if (configs == null) {
      return null;
    }
    Set<String> set = new LinkedHashSet<String>();
    for (int i = 0; i < configs.length; i++) {
      ResourceConfig config = configs[i];
      // A resource whose URL lacks a known file name is logged and skipped instead of failing the
      // whole call.
      try {
        String nativeUrl = getNativeRootUrl(config);
        if (log.isInfoEnabled()) {
          log.info("Native root URL found: " + nativeUrl);
        }
        set.add(nativeUrl);
      } catch (Exception e) {
        log.error(null, e);
      }
    }
    if (set.isEmpty()) {
      // nothing found
      return null;
    } else {
      return set.toArray(new String[set.size()]);
    }
  }

  /**
   * Root URL for resource.
   * 
   * @return Returns root URL.
   */
  public static String getNativeRootUrl(ResourceConfig config) {
    // Strips the file name: 'file:/app/WEB-INF/classes/rebel.xml' loses 9 characters to give
    // 'file:/app/WEB-INF/classes/', and a rebel-remote.xml URL loses 16.
    String url = config.getResource().toURL().toString();
    if (!url.endsWith(ParsedConfig.CONFIG_FILE_NAME) && !url.endsWith("rebel-remote.xml")) {
      throw new IllegalStateException("URL of the "+url+" does not end with '" + ParsedConfig.CONFIG_FILE_NAME + "' or '"+"rebel-remote.xml"+"'");
    }
    int length = url.endsWith("rebel-remote.xml") ? "rebel-remote.xml".length() : ParsedConfig.CONFIG_FILE_NAME.length();
    return url.substring(0, url.length() - length);
  }

}
