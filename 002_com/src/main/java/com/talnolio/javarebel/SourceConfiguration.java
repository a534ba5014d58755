/*
 * Turns one resource configuration into the sources it describes: a class path source, a servlet
 * context source and the list of sources that report changes. forConfig caches one instance per
 * configuration. The first time a configuration is processed, forConfig reports whether anything
 * is monitored and may send a one-time IDE notification. The constructor handles the class path
 * entries first and the war second. Web links come third, and the chosen fallback settings are
 * then stored in final fields.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.RebelSource;

public class SourceConfiguration {

  private static final Logger2 log = Logger2.getLogger("Core");
  
  /**
   * Keyed by the configuration's equals and hashCode, and only used while the class lock is held.
   */
  private static final Map<RebelXmlResources, SourceConfiguration> configCache = new HashMap<RebelXmlResources, SourceConfiguration>();
  private static final AtomicBoolean notified = new AtomicBoolean(false);
      
  public static synchronized SourceConfiguration forConfig(RebelXmlResources conf) {
    // The cache check makes repeated calls with an equal configuration return the same instance,
    // so the reporting below runs once for each configuration.
    SourceConfiguration rtr = configCache.get(conf);
    if (rtr == null) {
      rtr = new SourceConfiguration(conf);
      configCache.put(conf, rtr);
      // skipped for ArrayConfig instances
      if (!(conf instanceof ArrayConfig)) {
        // Sent after construction because monitored is only set while the sources are being built.
        LicensingManager.getRuntime().sendConfigured(rtr.monitored);
        notifyConfigured();
      }
    }
    return rtr;
  }
  
  private static void notifyConfigured() {
    // compareAndSet ensures the IDE callback is sent at most once for all configurations handled
    // by this class.
    if (notified.compareAndSet(false, true)) {
        IDENotificationsFactory.getInstance().notify(null, null, IDENotificationLevel.OFF, IDENotificationType.CONFIGURED_CALLBACK);
    }
  }

  /**
   * Holds the sources that are watched for changes: class path directories and JARs, and the
   * classes and lib sources of a war. Servlet-only web link sources are not added.
   */
  private final Collection<RebelSource> rebelSources = new ArrayList<RebelSource>();
  private final ArchiveResourceSource classPathSource;
  private final int fallbackMode;
  private final VirtualSource2 servletContextSource;
  private final boolean servletFallback;
  private final boolean recursive;
  /** Source definition contains directory or file. */
  private boolean monitored;

  private SourceConfiguration(RebelXmlResources conf) {
    if (conf == null)
      throw new IllegalArgumentException("conf must be provided");
    if (log.isInfoEnabled()) {
      log.info("Processing resource configuration [" + conf + "]");
    }
    AbstractWebSource warWeb = null;
    // Must be set before buildClassPathSource runs, because the directory sources built there read
    // it.
    this.recursive = conf.isLenient();
    ArchiveResourceSource classPath = buildClassPathSource(conf.getClassPath());
    // Used when the configuration names no fallback.
    int fallback = RebelXmlResources.FALLBACK_DEFAULT;
    if (conf.getFallback() != null) {
      fallback = conf.getFallback().intValue();
    }
    File war = conf.getWar();
    if (war != null) {
      // Passed on when the war source is fetched; it is true only for the 'none' mode.
      boolean native2parent = fallback == RebelXmlResources.FALLBACK_NONE;
      if (war.isDirectory()) {
        ExplodedWarSource source = SourceCache.getWarDirectory(war, native2parent);
        warWeb = source;
        // The war source is added after the explicit class path entries.
        classPath = MultiUrlResourceSource.combine(classPath, source);
        rebelSources.add(source.getClassesSource());
        rebelSources.addAll(source.getLibSources());
        log.infoToConsole("Directory '" + war + "' will be monitored for changes.");
        monitored = true;
      } else { // file war
        ArchiveWarSource source = null;
        try {
          source = SourceCache.getWarFile(war, native2parent);          
        } catch (Exception e) {
          log.errorToConsole("Could not monitor file '" + war + "' for changes.", e);
        }
        if (source != null) {
          warWeb = source;
          classPath = MultiUrlResourceSource.combine(classPath, source);
          rebelSources.add(source.getClassesSource());
          rebelSources.addAll(source.getLibSources());
          log.infoToConsole("File '" + war + "' will be monitored for changes.");
          monitored = true;
        }
      }
    }

    // Stays true unless a war source exists, in which case the configuration's strict flag
    // decides.
    boolean nativeFallback = true;
    Collection sources = new ArrayList();
    ResourceLink[] webLinks = conf.getWebLinks();
    if (webLinks != null) {
      Collection webLinksSources = new ArrayList();
      for (ResourceLink link : webLinks) {
        String linkUrlPath = link.getPath();
        VirtualSource2 webSource = buildServletSource(link.getSources());
        if (!link.isRecursive()) {
          // A non-recursive link with an empty path is used without a prefix; any other path wraps
          // the source in that prefix.
          if (linkUrlPath.isEmpty()) {
            webLinksSources.add(webSource);
          } else {
            webLinksSources.add(new PrefixedVirtualSource(linkUrlPath, webSource));
          }
        } else {
          webLinksSources.add(new ReversePrefixSource(linkUrlPath, webSource));
        }
      }
      if (warWeb != null) {
        // Added after every web link source, and used alone when there are no web links.
        webLinksSources.add(warWeb);
        nativeFallback = conf.isStrict();
      }
      sources.addAll(webLinksSources);
    } else if (warWeb != null) {
      sources.add(warWeb);
      nativeFallback = conf.isStrict();
    }

    this.classPathSource = classPath;
    this.fallbackMode = fallback;
    // Built from whatever the link and war steps collected, in that order.
    this.servletContextSource = CompositeSource2.of(sources);
    this.servletFallback = nativeFallback;
    if (log.isInfoEnabled()) {
      log.info("Found source for the class path: " + this.classPathSource
          + " (fallback: " + RebelXmlResources.fallbackName(this.fallbackMode) + ")");
      if (servletContextSource != null) {
        log.info("Found source for the servlet context: " + servletContextSource 
          + " (fallback: " + nativeFallback +  ")");
      }
    }
  }

  private ArchiveResourceSource buildClassPathSource(AbstractFileSet[] classPath) {
    if (classPath == null) {
      return null;
    }
    List sources = new ArrayList();
    for (int i = 0; i < classPath.length; i++) {
      ArchiveResourceSource source = null;
      if (classPath[i] instanceof DirectorySource) {
        DirectorySource ds = (DirectorySource) classPath[i];
        // Class path directories follow the lenient flag for recursion, unlike servlet
        // directories, which are always recursive.
        DirectorySource2 dirSource = SourceCache.getDirectory(ds.getDirectoryFile(), ds.getFilter(), recursive);
        rebelSources.add(dirSource);
        source = dirSource;
        log.infoToConsole("Directory '{}' will be monitored for changes.", ds.getDirectoryFile());
        monitored = true;
      } else if (classPath[i] instanceof JarSource) {
        JarSource js = (JarSource) classPath[i];
        JarSource2 jarSource = SourceCache.getJarFor(js.getJarFile(), js.getFilter());
        rebelSources.add(jarSource);
        source = jarSource;
        log.infoToConsole("File '" + js.getJarFile() + "' will be monitored for changes.");
        monitored = true;
      } else if (classPath[i] instanceof DirectorySet) {
        File[] dirs = ((DirectorySet) classPath[i]).getFiles();
        source = buildFileSources(dirs, AcceptAllFilter.ACCEPT_ALL);
        // monitored becomes true only when the set names at least one directory.
        if (dirs.length > 0) {
          for (int j = 0; j < dirs.length; j++) {
            log.infoToConsole("Directory '" + dirs[j] + "' will be monitored for changes.");
            monitored = true;
          }
        }
      } else if (classPath[i] instanceof JarSet) {
        JarSet jarSet = (JarSet) classPath[i];
        // A copy, so that entries that are not JARs can be removed without changing the set
        // itself.
        Collection jars = new ArrayList(Arrays.asList(jarSet.getJarFiles()));
        if (!jars.isEmpty()) {
          for (Iterator it = jars.iterator(); it.hasNext();) {
            File jar = (File) it.next();
            if (FileHelper.isValidJar(jar)) {
              log.infoToConsole("File '" + jar + "' will be monitored for changes.");
              monitored = true;
            } else {
              log.infoToConsole("Skipping '" + jar + "' which is not a JAR.");
              it.remove();
            }
          }
        }
        // If every entry was skipped, the empty collection combines to null and nothing is added
        // below.
        source = buildJarSources(jars, AcceptAllFilter.ACCEPT_ALL);
      } else {
        // Only the four element kinds above are accepted; anything else stops the whole
        // configuration.
        throw new IllegalStateException("Unexpected element: " + classPath[i]);
      }
      if (source != null) sources.add(source);
    }
    // The entries are kept in configuration order; for example, one entry comes back unwrapped and
    // none gives null.
    return MultiUrlResourceSource.combine(sources);
  }

  private VirtualSource2 buildServletSource(AbstractFileSet[] sources) {
    List urlResourceSources = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      ArchiveResourceSource source = null;
      if (sources[i] instanceof DirectorySource) {
        DirectorySource ds = (DirectorySource) sources[i];
        // Always recursive here; these sources serve web content and are not added to
        // rebelSources.
        source = SourceCache.getDirectory(ds.getDirectoryFile(), ds.getFilter(), true);
        log.infoToConsole("Directory '" + ds.getDirectoryFile() + "' will be monitored for changes.");
        monitored = true;
      } else if (sources[i] instanceof JarSource) {
        JarSource js = (JarSource) sources[i];
        source = SourceCache.getJarFor(js.getJarFile(), js.getFilter());
        log.infoToConsole("File '" + js.getJarFile() + "' will be monitored for changes.");
        monitored = true;
      } else {
        throw new IllegalStateException("Unexpected element: " + sources[i]);
      }
      if (source != null) {
        urlResourceSources.add(source);
      }
    }
    return CompositeSource2.of(urlResourceSources);
  }

  private ArchiveResourceSource buildFileSources(File[] dirs, ResourceFilter filter) {
    DirectorySource2[] sources = new DirectorySource2[dirs.length];
    for (int i = 0; i < dirs.length; i++) {
      DirectorySource2 dirSource = SourceCache.getDirectory(dirs[i], filter, recursive);
      rebelSources.add(dirSource);
      sources[i] = dirSource;
    }
    // A single directory comes back as its own source rather than as a combined one.
    return MultiUrlResourceSource.combine(sources);
  }

  private ArchiveResourceSource buildJarSources(Collection<File> jars, ResourceFilter filter) {
    Collection sources = new ArrayList(jars.size());
    for (Iterator it = jars.iterator(); it.hasNext();) {
      JarSource2 jarSource = SourceCache.getJarFor((File) it.next(), filter);
      rebelSources.add(jarSource);
      sources.add(jarSource);
    }
    return MultiUrlResourceSource.combine(sources);
  }

  public ArchiveResourceSource getClassPathSource() {
    return classPathSource;
  }

  public Collection<RebelSource> getRebelSources() {
    // Returns the internal collection itself, so changes made by a caller change this
    // configuration.
    return rebelSources;
  }

  public int getFallbackMode() {
    return fallbackMode;
  }

  public VirtualSource2 getServletContextSource() {
    return servletContextSource;
  }

  public boolean isServletFallback() {
    return servletFallback;
  }
}
