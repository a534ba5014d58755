/*
 * Finds the rebel configuration file for a file, directory or URL, parses it, and returns either
 * its classpath sources or its web sources. The file name is rebel-remote.xml when the remoting
 * plugin is enabled and rebel.xml otherwise, and it is chosen again on every lookup. The public
 * methods return null when the location, the file or its parsed mappings are missing. The web
 * variants return an empty array when mappings exist but declare no web source.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;

public class RebelXmlIntegrationImpl implements RebelXmlIntegration {

  private static final CoreLogger LOG = CoreLogger.getInstance("Core-SDK");
  private static final String REMOTE_CONFIG_NAME = "rebel-remote.xml";

  public RebelSource[] getRebelClassPathSources(File file) {
    return getClassPathSources(file);
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    URL configUrl;
    try {
      // The name is resolved against the given URL, so a base ending in a slash gets a child
      // entry: file:/app/classes/ with rebel.xml gives file:/app/classes/rebel.xml.
      configUrl = new URL(url, configFileName());
    } catch (MalformedURLException e) {
      return null;
    }
    // A config file that does not exist gives null, not an empty array.
    if (!RebelJarUtil.urlResourceExists(configUrl)) return null;

    return getSourcesFromResource(ResourceUtil.asResource(configUrl));
  }

  private String configFileName() {
    return RemotingManager2.isPluginEnabled() ? REMOTE_CONFIG_NAME : "rebel.xml";
  }

  public RebelSource[] getRebelWebSources(File warDir) {
    if (!warDir.exists()) return null;

    Resource configRes = findConfigResource(warDir);
    if (configRes == null) return null;

    return getWebSourcesFromResource(configRes);
  }

  public RebelSource[] getRebelWebSources(URL url) {
    URL configUrl;
    try {
      configUrl = new URL(url, configFileName());
    } catch (MalformedURLException e) {
      return null;
    }

    if (!RebelJarUtil.urlResourceExists(configUrl)) return null;

    return getWebSourcesFromResource(ResourceUtil.asResource(configUrl));
  }

  private RebelSource[] getClassPathSources(File file) {
    if (!file.exists()) return null;

    Resource configRes = findConfigResource(file);
    if (configRes == null) return null;

    return getSourcesFromResource(configRes);
  }

  /**
   * Builds a resource for the config file relative to a path that is not a directory; a malformed
   * URL gives null.
   */
  private Resource resolveResource(File baseDir, String configFileName) {
    try {
      URL url = ResourceUtil.makeURL(baseDir, configFileName());
      return ResourceUtil.asResource(url);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  private RebelSource[] getSourcesFromResource(Resource configRes) {
    ResourceConfiguration resourceConf = parseConfig(configRes);
    if (resourceConf == null) return null;

    Collection<RebelSource> sources = resourceConf.getRebelSources();

    LOG.info("Rebel classpath sources found from '{}': {}", configRes, sources);

    return (RebelSource[])sources.toArray(new RebelSource[sources.size()]);
  }

  private RebelSource[] getWebSourcesFromResource(Resource configRes) {
    ResourceConfiguration resourceConf = parseConfig(configRes);
    if (resourceConf == null) return null;

    VirtualSource webSrc = resourceConf.getWebSources();

    LOG.info("Rebel web source found from '{}': {}", configRes, webSrc);

    // A config that has mappings but no web source gives an empty array, unlike the null returned
    // when there is no config.
    if (webSrc != null) {
      return webSrc.getSources();
    }

    return new RebelSource[0];
  }

  /**
   * For a directory, checks for the file at its top level and then under WEB-INF/classes, and
   * returns the first one that exists. Any other path goes to resolveResource with no existence
   * check at this point.
   */
  private Resource findConfigResource(File dir) {
    if (dir.isDirectory()) {
      File configFile = new File(dir, configFileName());
      if (configFile.exists()) {
        return new FileResource(configFile);
      }

      File weblogicJarConfig = new File(dir, "WEB-INF/classes/" + configFileName());
      if (weblogicJarConfig.exists()) {
        return new FileResource(weblogicJarConfig);
      }

      return null;
    }

    return resolveResource(dir, configFileName());
  }

  /**
   * Returns null, with a trace log, when loading fails or the config has no mapping data;
   * otherwise it wraps the mapping data as a ResourceConfiguration.
   */
  private ResourceConfiguration parseConfig(Resource configRes) {
    RebelConfig3 cfg = ConfigLoader.loadConfig(configRes);

    if (cfg == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("No " + configFileName() + " found from '" + configRes + "'.");
      }

      return null;
    }

    Resources configData = cfg.getConfigData();
    if (configData == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("No " + configFileName() + " mappings found from '" + configRes + "'.");
      }

      return null;
    }

    return ResourceConfiguration.forConfiguration(configData);
  }
}
