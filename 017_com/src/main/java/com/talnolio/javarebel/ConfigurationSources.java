/*
 * Turns one ResourceConfig into the sources that a class loader and a servlet context read
 * overrides from, and caches the result per config so callers share one set of monitors. The
 * constructor builds the class path source from the classpath entries, adds the war directory or
 * file when given, then groups the web links and the war into a servlet context source. Every
 * monitor it creates goes into monitored, and a subset into monitors, which refresh walks. The
 * fallback mode defaults to 1 unless the config supplies one, and mode 2 restricts the war source
 * to classes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds different {@link OverrideSource}s based on the single {@link ResourceConfig}.
 * 
 */
public class ConfigurationSources {

  /**
   * True when os.name contains WINDOWS or MAC OS in any letter case; refresh does nothing when it
   * is false.
   */
  private static final boolean caseInsensitiveOs = (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1 || System
      .getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1);
  
  /**
   * Keyed by ResourceConfig, so reuse depends on its equals and hashCode; the shown code never
   * removes entries, and all access goes through the synchronized forConfig.
   */
  private static Map cache = new HashMap();

  /**
   * Synchronized so two threads asking for the same config cannot build two instances with
   * separate monitors.
   */
  public static synchronized ConfigurationSources forConfig(ResourceConfig conf) {
    ConfigurationSources result = (ConfigurationSources) cache.get(conf);
    if (result == null) {
      result = new ConfigurationSources(conf);
      cache.put(conf, result);
    }

    return result;
  }

  private final OverrideSource classPathSource;

  /**
   * Raw fallback value, 1 when the config gives none; 2 also makes war sources class-only, and
   * ClassLoaderAttacher then limits the loader to class resources.
   */
  private final int fallbackMode;

  /**
   * Monitors that refresh touches. Only the DirectoryMonitor entries are refreshed there.
   */
  private final Collection monitors = new ArrayList();

  /**
   * Every monitor created for this config, including file monitors and the children of war
   * sources; monitors holds only the subset that refresh may touch.
   */
  private final Collection monitored = new ArrayList();

  private final ServletContextResourceSource servletContextSource;

  /**
   * False whenever a war source was built, true otherwise; the servlet context registry ORs this
   * across configs to decide on a container fallback.
   */
  private final boolean fallback;

  private ConfigurationSources(ResourceConfig conf) {
    if (conf == null) {
      throw new IllegalArgumentException("conf must be provided");
    }

    OverrideSource classPath;
    int mode;

    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Processing resource configuration [" + conf + "]");
    }
    
    MonitorSource explicitWar = null;
    // Runs before the war is handled, and relies on monitors and monitored already existing from
    // their field initializers, since buildClassPathSource adds to them.
    classPath = buildClassPathSource(conf.getClasspath());

    mode = 1;
    if (conf.getFallback() != null) {
      mode = conf.getFallback().intValue();
    }

    File war = conf.getWar();
    if (war != null) {
      // Only mode 2 makes the war source serve classes alone.
      boolean classOnly = (mode == 2);
  
      if (war.isDirectory()) {
        DirectoryMonitorSource ds = DirectorySources.directorySource(war, classOnly);
        explicitWar = ds;
        // combine returns the other side when one is null, so a config with only a war still gets
        // a class path source.
        classPath = OverrideSourceFactory.combine(classPath, ds);
        monitors.add(ds.getMonitor());
        monitored.add(ds.getMonitor());
        for (Iterator it = ds.getChildren().iterator(); it.hasNext();) {
          monitored.add(it.next());
        }
        LoggerFactory.getInstance().echoPrefix("Directory '" + war + "' will be monitored for changes.");
      } else {
        FileMonitorSource fms = null;
        // A war file that cannot be opened as a source is reported and skipped; the rest of the
        // config is still built.
        try {
          fms = DirectorySources.fileSource(war, classOnly);
        } catch (Exception e) {
          LoggerFactory.getInstance().echoPrefix("Could not monitor file '" + war + "' for changes.");
          LoggerFactory.getInstance().errorEcho(e);
        }
        if (fms != null) {
          explicitWar = fms;
          classPath = OverrideSourceFactory.combine(classPath, fms);
          monitors.add(fms.getMonitor());
          monitored.add(fms.getMonitor());
          for (Iterator it = fms.getChildren().iterator(); it.hasNext();) {
            monitored.add(it.next());
          }
          LoggerFactory.getInstance().echoPrefix("File '" + war + "' will be monitored for changes.");
        }
      }
    }

    // Servlet context sources

    Collection webSources = new ArrayList();
    // Stays true unless a war source exists, in both the web and the no-web branch below.
    boolean fallback_ = true;

    WebLink[] webs = conf.getWeb();
    if (webs != null) {
      Collection sources = new ArrayList();
      for (int i = 0; i < webs.length; i++) {
        WebLink web = webs[i];
        String prefix = web.getTarget();
        ClasspathEntry[] entries = web.getSources();
        // Each web link becomes its own named source keyed by its target prefix.
        sources.add(new NamedSource(prefix, buildServletContextSource(entries)));
      }
      if (explicitWar != null) {
        sources.add(explicitWar);
        fallback_ = false;
      }
      webSources.addAll(sources);
    } else {
      if (explicitWar != null) {
        webSources.add(explicitWar);
        fallback_ = false;
      }
    }

    classPathSource = classPath;
    fallbackMode = mode;
    // The war source, when present, belongs to this servlet context source as well as to the class
    // path source.
    servletContextSource = CompositeSourceFactory.create(webSources);
    fallback = fallback_;

    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Found source for the class path: " + classPath + " (fallback: " + ResourceConfig.fallbackName(mode) + ")");
      if (servletContextSource != null) {
        LoggerFactory.getInstance().log("Found source for the servlet context: " + servletContextSource + " (fallback: " + fallback_ + ")");
      }
    }
  }

  /**
   * Returns null when the config has no classpath; any entry type other than the four handled
   * throws IllegalStateException.
   */
  private OverrideSource buildClassPathSource(ClasspathEntry[] entries) {
    if (entries == null) {
      return null;
    }

    // This local list shadows the monitors field, which is why the field is written as
    // this.monitors below.
    List monitors = new ArrayList();

    for (int i = 0; i < entries.length; i++) {
      ClasspathEntry cpe = entries[i];
      Object m;
      if (cpe instanceof DirectoryResource) {
        DirectoryResource dr = (DirectoryResource) cpe;
        m = DirectorySources.directoryMonitor(dr.getDirectory(), dr.getFilter());
        this.monitors.add(m);
        this.monitored.add(m);
        LoggerFactory.getInstance().echoPrefix("Directory '" + dr.getDirectory() + "' will be monitored for changes.");
      } else if (cpe instanceof FileConfig) {
        FileConfig fc = (FileConfig) cpe;
        // File monitors go only into monitored, so refresh never touches them.
        m = DirectorySources.fileMonitor(((FileConfig) cpe).getFile(), fc.getMode());
        monitored.add(m);
        LoggerFactory.getInstance().echoPrefix("File '" + fc.getFile() + "' will be monitored for changes.");
      } else if (cpe instanceof DirSetClasspathEntry) {
        File[] directories = ((DirSetClasspathEntry) cpe).getDirectories();
        // directorySources registers each directory monitor in both field collections itself.
        m = directorySources(directories, MonitorModes.DEFAULT);
        if (directories.length > 0) {
          for (int j = 0; j < directories.length; j++){
            File dir = directories[j];
            LoggerFactory.getInstance().echoPrefix("Directory '" + dir + "' will be monitored for changes.");
          }
        }
      } else if (cpe instanceof FileCollectionConfig) {
        FileCollectionConfig fcc = (FileCollectionConfig) cpe;
        // Copied into an ArrayList because the list from Arrays.asList rejects the removal done
        // for non-JAR files.
        Collection files = new ArrayList(Arrays.asList(fcc.getFiles()));
        if (!files.isEmpty()) {
          for (Iterator it = files.iterator(); it.hasNext();) {
            File file = (File) it.next();
            if (FileOps.isJar(file)) {
              LoggerFactory.getInstance().echoPrefix("File '" + file + "' will be monitored for changes.");
            } else {
              LoggerFactory.getInstance().echoPrefix("Skipping '" + file + "' which is not a JAR.");
              it.remove();
            }
          }
        }
        // If filtering left no files, this yields a null source, which the null check below drops.
        m = fileSources(files, MonitorModes.DEFAULT);
      } else {
        throw new IllegalStateException("Unexpected element: " + cpe);
      }
      if (m != null) {
        monitors.add(m);
      }
    }

    // An empty list gives null and a single monitor is returned as is, following
    // OverrideSourceFactory.fromArray.
    return OverrideSourceFactory.fromCollection(monitors);
  }

  /**
   * Monitors built for web links are not recorded in monitors or monitored, so refresh does not
   * reach them; only directory and file entries are allowed.
   */
  private ServletContextResourceSource buildServletContextSource(ClasspathEntry[] entries) {
    List monitors = new ArrayList();
    for (int i = 0; i < entries.length; i++) {
      ClasspathEntry cpe = entries[i];
      Object m;
      if (cpe instanceof DirectoryResource) {
        DirectoryResource dr = (DirectoryResource) cpe;
        m = DirectorySources.directoryMonitor(dr.getDirectory(), dr.getFilter());
        LoggerFactory.getInstance().echoPrefix("Directory '" + dr.getDirectory() + "' will be monitored for changes.");
      } else if (cpe instanceof FileConfig) {
        FileConfig fc = (FileConfig) cpe;
        m = DirectorySources.fileMonitor(((FileConfig) cpe).getFile(), fc.getMode());
        LoggerFactory.getInstance().echoPrefix("File '" + fc.getFile() + "' will be monitored for changes.");
      } else {
        throw new IllegalStateException("Unexpected element: " + cpe);
      }
      if (m != null) {
        monitors.add(m);
      }
    }
    return CompositeSourceFactory.create(monitors);
  }

  private OverrideSource directorySources(File[] directories, MonitorMode mode) {
    DirectoryMonitor[] sources = new DirectoryMonitor[directories.length];
    for (int i = 0; i < directories.length; i++) {
      DirectoryMonitor source = DirectorySources.directoryMonitor(directories[i], mode);
      this.monitors.add(source);
      this.monitored.add(source);
      sources[i] = source;
    }
    // Zero directories give a null source, one gives that monitor itself.
    return OverrideSourceFactory.fromArray(sources);
  }

  private OverrideSource fileSources(Collection files, MonitorMode mode) {
    Collection sources = new ArrayList(files.size());
    for (Iterator it = files.iterator(); it.hasNext();) {
      File file = (File) it.next();
      FileMonitor source = DirectorySources.fileMonitor(file, mode);
      this.monitored.add(source);
      sources.add(source);
    }
    return OverrideSourceFactory.fromCollection(sources);
  }

  /**
   * On other systems this is a no-op; on Windows or Mac OS each DirectoryMonitor in monitors is
   * refreshed and any other monitor is skipped.
   */
  public void refresh() {
    if (caseInsensitiveOs) {
      for (Iterator it = monitors.iterator(); it.hasNext();) {
        Object o = it.next();
        if (o instanceof DirectoryMonitor) {
          ((DirectoryMonitor) o).refresh();
        }
      }
    }
  }

  public OverrideSource getClassPathSource() {
    return classPathSource;
  }

  public Collection getMonitored() {
    return monitored;
  }

  public int getFallbackMode() {
    return fallbackMode;
  }

  public ServletContextResourceSource getServletContextSource() {
    return servletContextSource;
  }

  public boolean isFallback() {
    return fallback;
  }
}
