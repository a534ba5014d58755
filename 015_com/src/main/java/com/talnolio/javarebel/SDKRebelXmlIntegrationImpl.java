/*
 * Finds the rebel XML resource for a folder, archive or URL and turns its mappings into
 * RebelSource arrays. Classpath sources come from the parsed configuration's sources, and web
 * sources from its servlet context source. Each lookup tries the root first and then
 * WEB-INF/classes, and file URLs are turned into Files and handled by the File overloads. A
 * missing resource, a malformed URL or a configuration the loader returns null for yields null. A
 * configuration without a servlet context source yields an empty array.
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
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * An implementation of {@link RebelXmlIntegration} for Core SDK usage.
 */
public class SDKRebelXmlIntegrationImpl implements RebelXmlIntegration {

  private static final Logger2 logger = Logger2.getLogger("Core-SDK");

  /**
   * Used instead of "rebel.xml" while the remoting plugin is enabled. The choice is made on every
   * call.
   */
  private static final String remoteResourceName = "rebel-remote.xml";

  public SDKRebelXmlIntegrationImpl() {}


  @Override
  public RebelSource[] getRebelClassPathSources(File rootFolder) {
    return discoverFromFile(rootFolder);
  }

  @Override
  public RebelSource[] getRebelClassPathSources(URL rootUrl) {
    if (rootUrl == null)
      return null;

    // A file URL that already names the resource skips the File path. Resolving the name against
    // it replaces the last segment, so "file:/app/rebel.xml" resolves to itself.
    if (ResourceUtils.isFileURL(rootUrl) && !rootUrl.toString().endsWith(getRebelResourceName())) {
      return getRebelClassPathSources(ResourceUtils.getFile(rootUrl));
    }

    URL rebelUrl;
    try {
      rebelUrl = new URL(rootUrl, getRebelResourceName());
      // The fallback applies only to archive roots, e.g. "jar:file:/a.war!/" becomes
      // "jar:file:/a.war!/WEB-INF/classes/rebel.xml".
      if (!RebelUtil.urlResourceExists(rebelUrl) && rootUrl.toExternalForm().endsWith("!/")) {
        rebelUrl = new URL(rootUrl.toExternalForm() + "WEB-INF/classes/" + getRebelResourceName());
      }
    } catch (MalformedURLException e) {
      return null;
    }

    if (!RebelUtil.urlResourceExists(rebelUrl))
      return null;

    return parseSources(ResourceUtil.asResource(rebelUrl));
  }


  @Override
  public String getRebelResourceName() {
    if (RemotingUtils.isPluginEnabled()) {
      return remoteResourceName;
    }
    return "rebel.xml";
  }


  /**
   * Provides the rebel web sources
   *
   * @param warFile
   *          - physical WAR file
   */
  @Override
  public RebelSource[] getRebelWebSources(File warFile) {
    if (!warFile.exists())
      return null;
    Resource resource = this.findResource(warFile);
    if (resource == null)
      return null;

    return parseWebSources(resource);
  }

  /**
   * Provides the rebel web sources
   *
   * @param warUrl
   *          - {@link URL} to WAR file
   */
  @Override
  public RebelSource[] getRebelWebSources(URL warUrl) {
    if (ResourceUtils.isFileURL(warUrl)) {
      return getRebelWebSources(ResourceUtils.getFile(warUrl));
    }
    URL rebelUrl;
    try {
      rebelUrl = new URL(warUrl, getRebelResourceName());
    } catch (MalformedURLException e) {
      return null;
    }

    if (!RebelUtil.urlResourceExists(rebelUrl)) {
      try {
        // The path is resolved against rebelUrl, which drops its last segment, so
        // ".../app/rebel.xml" becomes ".../app/WEB-INF/classes/rebel.xml". Unlike the classpath
        // lookup, there is no "!/" condition.
        rebelUrl = new URL(rebelUrl, "WEB-INF/classes/" + getRebelResourceName());
      } catch (MalformedURLException e) {
        return null;
      }
    }

    if (!RebelUtil.urlResourceExists(rebelUrl))
      return null;

    return parseWebSources(ResourceUtil.asResource(rebelUrl));
  }

  /**
   * Tries to find <code>rebel.xml</code> resource and get sources
   * from it.
   */
  private RebelSource[] discoverFromFile(File rootFolder) {
    if (!rootFolder.exists())
      return null;

    Resource resource = this.findResource(rootFolder);
    if (resource == null)
      return null;

    return parseSources(resource);
  }

  /**
   * @return resource object for the specified library-file[!/path] combination.
   */
  private Resource resourceFromUrl(File libraryFile, String resourcePath) {
    try {
      // Builds a URL for the path inside the library file and returns null when nothing exists
      // there.
      URL rebelUrl = ResourceUtil.makeURL(libraryFile, resourcePath);
      if (!RebelUtil.urlResourceExists(rebelUrl))
        return null;
      return ResourceUtil.asResource(rebelUrl);
    } catch (MalformedURLException e) {
      return null;
    }
  }


  private RebelSource[] parseSources(Resource resource) {
    SourceConfiguration rm = this.parseRebelXml(resource);
    if (rm == null)
      return null;
    Collection<RebelSource> sources = rm.getRebelSources();

    logger.info("Rebel classpath sources found from '{}': {}", resource, sources);
    // An empty collection gives an empty array, not null.
    return sources.toArray(new RebelSource[sources.size()]);
  }

  private RebelSource[] parseWebSources(Resource resource) {
    SourceConfiguration rm = this.parseRebelXml(resource);
    if (rm == null)
      return null;
    VirtualSource2 sources = rm.getServletContextSource();

    logger.info("Rebel web source found from '{}': {}", resource, sources);
    if (sources != null) {
      return sources.getSources();
    }
    // A configuration without a servlet context source gives an empty array rather than null.
    return new RebelSource[0];
  }


  private Resource findResource(File rootFolder) {
    // A directory is searched at its root and then under WEB-INF/classes, and if both miss it
    // still falls through to the archive lookup at the end. A .war is searched only under
    // WEB-INF/classes, and any other file only at its archive root.
    if (rootFolder.isDirectory()) {
      File rebelXml = new File(rootFolder, getRebelResourceName());
      if (rebelXml.exists())
        return new FileResource(rebelXml);

      rebelXml = new File(rootFolder, "WEB-INF/classes/" + getRebelResourceName());
      if (rebelXml.exists())
        return new FileResource(rebelXml);
    } else if (rootFolder.getName().endsWith(".war")) {
      return this.resourceFromUrl(rootFolder, "WEB-INF/classes/" + getRebelResourceName());
    }

    return this.resourceFromUrl(rootFolder, getRebelResourceName());
  }

  /**
   * Tries to read the <code>rebel.xml</code> resource and parse its mappings.
   */
  private SourceConfiguration parseRebelXml(Resource resource) {
    ParsedConfig rebelXmlDoc = RebelXmlLoader.loadResourceConfig(resource);
    // Parsing stops with null when either the document or its rebel mappings are missing. The
    // trace message is only built when tracing is enabled.
    if (rebelXmlDoc == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("No " + this.getRebelResourceName() + " found from '" +
                     resource + "'.");
      }
      return null;
    }

    RebelXmlResources rebelMappingRoot = rebelXmlDoc.getRebelConfig();
    if (rebelMappingRoot == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("No " + this.getRebelResourceName() + " mappings found from '" +
                     resource + "'.");
      }
      return null;
    }

    return SourceConfiguration.forConfig(rebelMappingRoot);
  }

}
