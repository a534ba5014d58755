/*
 * Finds the class path and web sources that a rebel.xml describes for a directory, another file or
 * a URL. Each lookup locates rebel.xml, loads it with RebelXmlLoader, takes its resource config
 * and builds ConfigurationSources. It then returns the monitored class path sources or the servlet
 * context's sources. When LiveRebel.isEnabled() is true, class path sources for a File come from a
 * module named by the path's config. A null result means no sources were found.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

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

  public RebelSource[] getRebelClassPathSources(File path) {
    if (LiveRebel.isEnabled()) {
      /*
       * Sources come from the application named in liverebel.xml.
       */
      return readLiverebelSources(path);
    }
    /*
     * Otherwise sources come from rebel.xml.
     */
    return readRebelXmlSources(path);
  }

  public RebelSource[] getRebelClassPathSources(URL u) {
    URL r = null;
    try {
      // Resolved against u: "file:/app/classes/" gives "file:/app/classes/rebel.xml", while
      // "file:/app/classes" gives "file:/app/rebel.xml".
      r = new URL(u, "rebel.xml");
    } catch (MalformedURLException ex) {
      return null;
    }
    // Returns null without parsing when the resource does not exist.
    if (ClassPathUtil.urlResourceExists(r) == false) {
      return null;
    }

    return classPathSources(ResourceUtil.asResource(r));
  }

  public RebelSource[] getRebelWebSources(File path) {
    Resource r = rebelXmlFor(path);
    if (r == null) {
      return null;
    }

    return webSources(r);
  }

  /**
   * Any exception from ConfigReader is treated like a missing file, which is only traced. A name
   * with no source in ModuleRegistry is logged at normal level.
   */
  public RebelSource[] readLiverebelSources(File path) {
    String applicationName;
    {
      try {
        ParsedApplication s = ConfigReader.read(path);
        applicationName = s == null ? null : s.getName();
      } catch (Exception e) {
        // treated as no liverebel.xml found
        applicationName = null;
      }
    }
    if (applicationName == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("No liverebel.xml found from '" + path + "'.");
      }
      return null;
    }

    OverrideSource os = ModuleRegistry.findSource(applicationName);
    if (os == null) {
      LoggerFactory.getInstance().log("No rebel source found for application '" + applicationName + "'"
          + " at '" + path + "'.");
      return null;
    }

    return os.getSources();
  }

  private RebelSource[] readRebelXmlSources(File path) {
    Resource r = rebelXmlFor(path);
    if (r == null) {
      return null;
    }

    return classPathSources(r);
  }

  /**
   * Builds the URL with ResourceUtil.makeURL from the file and "rebel.xml" and does not check that
   * it exists; a malformed URL gives null.
   */
  private Resource rebelXmlResource(File p, String xmlFn) {
    Resource r;
    try {
      r = ResourceUtil.asResource(ResourceUtil.makeURL(p, "rebel.xml"));
    } catch (MalformedURLException ex) {
      return null;
    }
    return r;
  }

  private RebelSource[] classPathSources(Resource r) {
    ConfigurationSources s = mappingsFor(r);
    if (s == null) {
      return null;
    }
    Collection monitored = s.getMonitored();
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Rebel classpath sources found from '" + r + "': " + monitored);
    }
    // Copies the monitored collection into an array of its size, so an empty collection gives an
    // empty array, not null.
    return (RebelSource[]) monitored.toArray(new RebelSource[monitored.size()]);
  }

  private RebelSource[] webSources(Resource r) {
    ConfigurationSources s = mappingsFor(r);
    if (s == null) {
      return null;
    }
    ServletContextResourceSource wr = s.getServletContextSource();
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Rebel web source found from '" + r + "': " + wr);
    }
    return wr.getSources();
  }

  /**
   * A directory must hold rebel.xml directly, or null is returned. Any other path, such as an
   * archive, goes to rebelXmlResource.
   */
  private Resource rebelXmlFor(File path) {
    Resource r = null;
    if (path.isDirectory()) {
      File rx = new File(path, "rebel.xml");
      if (rx.exists() == false) {
        return null;
      }
      r = new FileResource(rx);
    } else {
      r = rebelXmlResource(path, "rebel.xml");
    }
    return r;
  }

  /**
   * The two null exits are traced apart: no config file at all, and a file without resource
   * mappings.
   */
  private ConfigurationSources mappingsFor(Resource r) {
    ConfigFile cf = RebelXmlLoader.loadFromResource(r);
    if (cf == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("No rebel.xml found from '" + r + "'.");
      }
      return null;
    }

    ResourceConfig mrs = cf.getResourceConfig();
    if (mrs == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("No rebel.xml mappings found from '" + r + "'.");
      }
      return null;
    }

    return ConfigurationSources.forConfig(mrs);
  }

}
