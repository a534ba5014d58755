package org.jboss.weld.bootstrap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;

/**
 * Scanner for a GlassFish bean deployment archive: takes the rebel.xml mappings of the archive URI
 * and finds their classes and beans.xml files. The classpath manager, when given, learns the
 * mapped directories (the initial scan).
 */
public class GlassfishJrDirScanner extends JrDirScannerBase {

  private final URI archiveUri;
  private final BdaClasspathManager classpathManager;

  public GlassfishJrDirScanner(URI archiveUri, BdaClasspathManager classpathManager) {
    this.archiveUri = archiveUri;
    this.classpathManager = classpathManager;
  }

  public void scan(boolean scanWebInfLib) {
    URL url;
    try {
      url = archiveUri.toURL();
    } catch (MalformedURLException e) {
      log.error(e);
      return;
    }
    RebelSource[] classpathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if (classpathSources != null) {
      hasRebelSources = true;
      for (RebelSource source : classpathSources) {
        if (classpathManager != null && source.getDir().isDirectory()) {
          classpathManager.addDir(source.getDir());
        }
        scanRebelSource(source);
      }
    }
    RebelSource[] webSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(url);
    if (webSources != null) {
      hasRebelSources = true;
      for (RebelSource source : webSources) {
        scanForWebInfBeansXml(source);
      }
    }
    if (!hasRebelSources) {
      log.info("No rebel.xml mappings found for archive: {}", archiveUri);
    }
  }

  /**
   * The archive's own beans.xml URIs with the found ones added (no duplicates).
   */
  public Set<URI> getMergedBansXmlUris(Collection<URI> original) {
    Set<URI> result = new LinkedHashSet<URI>();
    if (original != null) {
      result.addAll(original);
    }
    result.addAll(beansXmlUris);
    return result;
  }

  public List<URL> getMergedBansXmlUrls(Collection<URL> original) {
    List<URL> result = new ArrayList<URL>();
    if (original != null) {
      result.addAll(original);
    }
    for (URI uri : beansXmlUris) {
      try {
        URL url = uri.toURL();
        if (!result.contains(url)) {
          result.add(url);
        }
      } catch (MalformedURLException e) {
        log.error(e);
      }
    }
    return result;
  }
}
