/*
 * Finds rebel.xml descriptors, or rebel-remote.xml ones when remoting is enabled, turns each into
 * a RebelConfiguration and pairs it with its resource. loadConfigurations picks the descriptor
 * name from RemoteMode. loadConfigurationsFrom then walks the resources a ResourceSource returns
 * and checks the caller's ConfigurationCache by URL before loading through
 * loadResourceConfiguration. Local descriptors are parsed through RebelConfiguration.fromBytes,
 * whose own byte-content cache sits below the URL cache, while remote ones come from RemoteMode.
 * Servlet contexts are read separately from a fixed classes path, and the native root helpers
 * strip the descriptor name from each resource URL to get its directory.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class ConfigLoader {

  private static final RebelLogger logger = RebelLogger.getInstance("Core");

  /**
   * Loads all configurations from the specified resource source whether
   * <code>rebel.xml</code> or <code>rebel-remote.xml</code> resources have
   * been found depending on {@link RemoteMode#isRemotingEnabled()}.
   * 
   * @param source
   *          resource source
   * @param configurationCache
   *          cache of already loaded configurations by resource URL
   * @return array of resources with the corresponding configuration. If no
   *         configurations have been found, then <code>null</code> is returned.
   */
  public static ResourceConfiguration[] loadConfigurations(ResourceSource source, ConfigurationCache configurationCache) {
    if (RemoteMode.isRemotingEnabled()) {
      return loadRemoteConfigurations(source, configurationCache);
    }
    else {
      return loadLocalConfigurations(source, configurationCache);
    }
  }

  public static ResourceConfiguration[] loadLocalConfigurations(ResourceSource source, ConfigurationCache configurationCache) {
    return loadConfigurationsFrom(source, configurationCache, "rebel.xml");
  }

  public static ResourceConfiguration[] loadRemoteConfigurations(ResourceSource source, ConfigurationCache configurationCache) {
    return loadConfigurationsFrom(source, configurationCache, "rebel-remote.xml");
  }

  /**
   * Returns null both when the source has no resources of that name and when none of them yields a
   * configuration, so callers never receive an empty array.
   */
  public static ResourceConfiguration[] loadConfigurationsFrom(ResourceSource source, ConfigurationCache configurationCache, String name) {
    Resource[] resources = source.getLocalResources(name);
    if (resources == null || resources.length == 0) {
      return null;
    }

    // LinkedHashSet keeps the results in the order the source listed the resources.
    Set result = new LinkedHashSet();
    for (int i = 0; i < resources.length; i++) {
      Resource resource = resources[i];
      if (logger.isInfoEnabled()) {
        logger.info("Found " + name + " resource '" + resource + "' from '" + source + "'.");
      }
      
      // A URL that cannot be built leaves resourceUrl null, and the cache is then queried and
      // filled with that null key.
      URL resourceUrl = null;
      try {
        resourceUrl = resource.toURL();
      }
      catch (Exception ignore) { }
      RebelConfiguration configuration = configurationCache.getConfiguration(resourceUrl);
      // put is also called with a null configuration; because any null from getConfiguration leads
      // to loading, a resource that fails to load is tried again on every call.
      if (configuration == null) {
        configuration = loadResourceConfiguration(resource, source);
        configurationCache.putConfiguration(resourceUrl, configuration);
      }
      // Resources without a usable configuration are dropped rather than paired with null.
      if (configuration != null) {
        result.add(new ResourceConfiguration(resource, configuration));
      }
    }
    if (result.isEmpty()) {
      return null;
    }
    return (ResourceConfiguration[]) result.toArray(new ResourceConfiguration[result.size()]);
  }

  /**
   * Remote mode takes the data RemoteMode holds for the context; otherwise the descriptor is read
   * through the servlet API from the fixed classes path. Null means no descriptor or no data.
   */
  public static RebelConfiguration loadServletConfiguration(RebelServletContext context) {
    if (RemoteMode.isRemotingEnabled()) {
      RebelConfigData data = RemoteMode.forServletContext(context);
      if (data != null) {
        return RebelConfiguration.of(data);
      }
      else {
        return null;
      }
    }
    else {
      // read rebel.xml as a servlet resource
      String rebelXmlPath = "/WEB-INF/classes/rebel.xml";
      InputStream in = context.getResourceAsStream(rebelXmlPath);
      if (in == null) {
        return null;
      }
      // The real path is fetched only for this log line; a context that cannot map it is simply
      // not logged.
      if (logger.isInfoEnabled()) {
        String resPath = context.getRealPath(rebelXmlPath);
        if (resPath != null) {
          logger.info("Found rebel.xml resource '" + resPath + "' for Servlet Context '" + RebelJarUtil.identityToString(context) + "'.");
        }
      }
      byte[] bytes = RebelFileUtil.readBytesAndClose(in);
      // The identity passed to the parser falls back from the resource URL to the context's
      // toString and finally to "unknown"; an exception at any step just moves on to the next
      // choice.
      String identity = null;
      try {
        URL rebelXmlUrl = context.getResource(rebelXmlPath);
        identity = rebelXmlUrl.toString();
      }
      catch (Exception ignore) { }
      if (identity == null) {
        try {
          identity = context.toString();
        }
        catch (Exception ignore) { }
      }
      if (identity == null) {
        identity = "unknown";
      }
      // Identical bytes already parsed for another context return the cached configuration built
      // with that first identity.
      RebelConfiguration config = RebelConfiguration.fromBytes(bytes, identity);
      return config;
    }
  }

  /**
   * Loads configuration from the resource whether it is a <code>rebel.xml</code> or <code>rebel-remote.xml</code>
   * resource depending on {@link RemoteMode#isRemotingEnabled()}.
   * 
   * @param resource resource to read the configuration from
   * @return new configuration for the resource or <code>null</code> if the resource name cannot be handled.
   */
  public static RebelConfiguration loadConfiguration(Resource resource) {
    // A null source only affects the identity fallback and the error message in
    // parseResourceConfiguration.
    return loadResourceConfiguration(resource, null);
  }

  private static RebelConfiguration loadRemoteConfiguration(Resource resource) {
    RebelConfigData data = RemoteMode.forResource(resource);
    if (data != null) {
      return RebelConfiguration.of(data);
    }
    else {
      return null;
    }
  }

  private static RebelConfiguration loadResourceConfiguration(Resource resource, ResourceSource source) {
    String resourceName = resource.toURL().toString();
    if (resourceName == null) {
      return null;
    } else if (RemoteMode.isRemotingEnabled()) {
      // In remote mode only names ending with rebel-remote.xml are handled, and a rebel.xml found
      // here yields null; local mode parses whatever resource it is given.
      if (resourceName.endsWith("rebel-remote.xml")) {
        return loadRemoteConfiguration(resource);
      }
      else {
        return null;
      }
    }
    else {
      return parseResourceConfiguration(resource, source);
    }
  }

  private static RebelConfiguration parseResourceConfiguration(Resource resource, ResourceSource source) {
    String identity = null;
    try {
      identity = resource.toURL().toString();
    }
    catch (Exception ignore) { }
    // Identity order is the resource URL, then the source's string when a source is known, then
    // "unknown".
    if (identity == null && source != null) {
      identity = source.toString();
    }
    if (identity == null) {
      identity = "unknown";
    }

    // Any exception from reading the bytes or building the configuration is reported to ReloadLog
    // and the logger and becomes null, so one bad descriptor does not stop loadConfigurationsFrom
    // from handling the rest.
    try {
      byte[] bytes = resource.getBytes();
      if (bytes == null) {
        return null;
      }
      return RebelConfiguration.fromBytes(bytes, identity);
    }
    catch (Exception e) {
      ReloadLog.error("Could not read rebel.xml resource '" + resource +
        ((source == null) ? "'." : ("' from '" + source + "'.")));
      logger.errorEcho(null, e);
      return null;
    }
  }


  /**
   * True once any entry carries a non-null configuration; a null or empty array gives false.
   */
  public static boolean hasAnyConfiguration(ResourceConfiguration[] resourceConfigurations) {
    if (resourceConfigurations == null) {
      return false;
    }
    
    for (int i = 0; i < resourceConfigurations.length; i++) {
      ResourceConfiguration rc = resourceConfigurations[i];
      if (rc.getConfiguration() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects one root per configuration. Entries whose URL does not end with a descriptor name
   * throw in getNativeRootUrl and are logged and skipped. The set drops repeats, so two
   * descriptors in one directory give a single root, and null is returned when nothing remains.
   */
  public static String[] getNativeRootUrls(ResourceConfiguration[] configurations) {
    if (configurations == null) {
      return null;
    }
    Set result = new LinkedHashSet();
    for (int i = 0; i < configurations.length; i++) {
      ResourceConfiguration rc = configurations[i];
      try {
        String nativeRootUrl = getNativeRootUrl(rc);
        if (logger.isInfoEnabled()) {
          logger.info("Native root URL found: " + nativeRootUrl);
        }
        result.add(nativeRootUrl);
      }
      catch (Exception e) {
        logger.error(null, e);
      }
    }
    if (result.isEmpty()) {
      return null;
    }
    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * Obtains the native root URL from the <code>ResourceConfiguration</code>.
   * 
   * @param rc resource configuration
   * @return native root URL
   */
  public static String getNativeRootUrl(ResourceConfiguration rc) {
    String url = rc.getResource().toURL().toString();
    if (url.endsWith("rebel.xml") || url.endsWith("rebel-remote.xml")) {
      // The ternary checks for rebel-remote.xml first to choose how many characters to cut. For
      // example, jar:file:/w.jar!/rebel-remote.xml loses 16 characters to give jar:file:/w.jar!/,
      // while file:/app/classes/rebel.xml loses 9 to give file:/app/classes/.
      int len = url.endsWith("rebel-remote.xml") ? "rebel-remote.xml".length() : "rebel.xml".length();
      return url.substring(0, url.length() - len);
    }
    throw new IllegalStateException("URL of the "  + url + " does not end with '" +
      "rebel.xml" + "' or '" + "rebel-remote.xml" + "'");
  }
}
