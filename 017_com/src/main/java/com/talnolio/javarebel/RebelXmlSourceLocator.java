/*
 * Locates rebel.xml, or rebel-remote.xml when remoting is enabled, relative to a directory, a file
 * or a base URL, and turns its contents into class path or web sources. Each public entry resolves
 * a Resource and loads it through ConfigLoader in getMappings. It then asks the resulting
 * RebelXmlSourceFactory for class path sources or for the virtual web source. A missing path, a
 * bad URL, an absent file or a configuration without data yields null.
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

public class RebelXmlSourceLocator implements RebelXmlIntegration {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-SDK");

  public RebelSource[] getRebelClassPathSources(File apDir) {
    return getSources(apDir);
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    URL configurationURL;
    try {
      // The file name is resolved relative to the URL. For example, file:/app/classes/ becomes
      // file:/app/classes/rebel.xml, but file:/app/classes without the slash becomes
      // file:/app/rebel.xml.
      configurationURL = new URL(url, getConfigFileName());
    } catch (MalformedURLException e) {
      return null;
    }
    if (!RebelJarUtil.urlResourceExists(configurationURL)) {
      return null;
    }
    return getSourcesFromResource(ResourceUtil.asResource(configurationURL));
  }

  private String getConfigFileName() {
    // Evaluated on each call rather than cached.
    return RemotingApps.isRemotingEnabled() ? "rebel-remote.xml" : "rebel.xml";
  }

  public RebelSource[] getRebelWebSources(File apDir) {
    if (!apDir.exists()) {
      return null;
    }
    Resource resolvedResource = findConfigResource(apDir);
    if (resolvedResource == null) {
      return null;
    }
    return getWebSourcesFromResource(resolvedResource);
  }
  
  public RebelSource[] getRebelWebSources(URL url) {
    URL configurationURL;
    try {
      configurationURL = new URL(url, getConfigFileName());
    } catch (MalformedURLException e) {
      return null;
    }
    if (!RebelJarUtil.urlResourceExists(configurationURL)) {
      return null;
    }
    return getWebSourcesFromResource(ResourceUtil.asResource(configurationURL));
  }

  private RebelSource[] getSources(File apDir) {
    if (!apDir.exists()) {
      return null;
    }
    Resource resolvedResource = findConfigResource(apDir);
    if (resolvedResource == null) {
      return null;
    }
    return getSourcesFromResource(resolvedResource);
  }

  private Resource resolveResource(File rootDir, String pathReference) {
    try {
      // Builds the URL from rootDir and the config name; a MalformedURLException yields null.
      URL rebelConfUrl = ResourceUtil.makeURL(rootDir, getConfigFileName());
      return ResourceUtil.asResource(rebelConfUrl);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  private RebelSource[] getSourcesFromResource(Resource resource) {
    RebelXmlSourceFactory mappings = getMappings(resource);
    if (mappings == null) {
      return null;
    }
    Collection sources = mappings.getClassPathSources();
    logger.info("Rebel classpath sources found from '{}': {}", new Object[]{resource, sources});
    return (RebelSource[]) sources.toArray(new RebelSource[sources.size()]);
  }

  private RebelSource[] getWebSourcesFromResource(Resource resource) {
    RebelXmlSourceFactory mappings = getMappings(resource);
    if (mappings == null) {
      return null;
    }
    VirtualResourceSource sources = mappings.getVirtualSource();
    logger.info("Rebel web source found from '{}': {}", new Object[]{resource, sources});
    if (sources != null) {
      return sources.getSources();
    } else {
      // An empty array signals a configuration with no web source, unlike the null returned when
      // no mappings exist.
      return new RebelSource[0];
    }
  }

  private Resource findConfigResource(File apDir) {
    // For a directory, the top level is checked first, then WEB-INF/classes. For example, if /app
    // contains only WEB-INF/classes/rebel.xml, the second check returns it.
    if (apDir.isDirectory()) {
      File fileCandidate = new File(apDir, getConfigFileName());
      if (fileCandidate.exists()) {
        return new FileResource(fileCandidate);
      }
      File warClasses = new File(apDir, "WEB-INF/classes/" + getConfigFileName());
      if (warClasses.exists()) {
        return new FileResource(warClasses);
      }
      return null;
    } else {
      // A non-directory path, such as an archive file, goes to resolveResource, which builds a
      // resource without checking that it exists. If loading yields no configuration, getMappings
      // returns null.
      return resolveResource(apDir, getConfigFileName());
    }
  }

  private RebelXmlSourceFactory getMappings(Resource resolvedResource) {
    RebelConfiguration config = ConfigLoader.loadConfiguration(resolvedResource);
    if (config == null) {
      // The isTraceEnabled check avoids building the message string when tracing is off.
      if (logger.isTraceEnabled()) {
        logger.trace("No " + getConfigFileName() + " found from '"
                + resolvedResource + "'.");
      }
      return null;
    }
    RebelConfigData data = config.getData();
    if (data == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("No " + getConfigFileName() + " mappings found from '"
                + resolvedResource + "'.");
      }
      return null;
    }
    return RebelXmlSourceFactory.fromConfigData(data);
  }
}
