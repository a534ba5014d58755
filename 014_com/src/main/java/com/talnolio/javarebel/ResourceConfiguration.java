/*
 * Turns one parsed Resources block into the sources used for class loading and for the servlet
 * context, and caches the result per Resources key. The constructor first chains the class-path
 * elements, then appends a monitored WAR directory or archive if one is configured. It then builds
 * the servlet-context composite from the web links plus the WAR source. While building, directory
 * sources are collected for syncAll and all directory and JAR sources for getRebelSources, and
 * monitored is set whenever something will be watched.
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

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Configuration container keeping in sync sources of a single <code>&lt;classpath&gt;</code> block
 * (includes resources + servlet context).
 * 
 *
 */
public class ResourceConfiguration {

  private static final CoreLogger LOG = CoreLogger.getInstance( "Core" );

  /**
   * On these platforms directory sources are touched eagerly through getLastModified to start
   * their change detection.
   */
  private static final boolean isWindowsOrMac;
  static {
    isWindowsOrMac = MiscUtil.isWindows() || MiscUtil.isMac();
  }

  /**
   * Shared caches of configured resources.
   */
  private static Map<Resources, ResourceConfiguration> cache = new HashMap<Resources, ResourceConfiguration>();

  /**
   * Directories that syncAll touches; filled only during construction.
   */
  private final Collection<DirectoryRebelSource> directorySources;

  /**
   * Directory and JAR sources from the class path and from the WAR's classes and lib folders;
   * getRebelSources returns this collection itself.
   */
  private final Collection<RebelSource> rebelSources;

  /**
   * Combined source of the class path entries and the monitored WAR file or directory.
   */
  private final ExtendedResourceSource classPathSource;

  /**
   * Taken from the config's fallback value, or 1 when none is set.
   */
  private final int fallbackMode;

  private final VirtualSource servletContextSource;

  /**
   * False when a WAR source is among the servlet-context sources, true otherwise.
   */
  private final boolean fallbackAll;

  /**
   * Set by any builder step that adds a watched source; forConfiguration reads it right after
   * construction.
   */
  private boolean monitored;

  /**
   * Returns configuration (create if not in cache) matching the specified resource conf.
   * 
   * @param conf
   *          configuration instance, non-<code>null</code>
   */
  public static synchronized ResourceConfiguration forConfiguration( Resources conf ) {
    // The class-level lock makes concurrent callers with an equal Resources key get the same
    // instance; the lookup relies on the key's equals and hashCode.
    ResourceConfiguration result = cache.get( conf );
    if (result == null) {
      result = new ResourceConfiguration( conf );
      cache.put( conf, result );

      // register the configured paths and whether they are monitored
      Messaging.registerMonitoredPaths( conf.getPaths(), result.monitored );
    }
    return result;
  }

  private ResourceConfiguration( Resources conf ) {
    this.directorySources = new ArrayList<DirectoryRebelSource>();
    this.rebelSources = new ArrayList<RebelSource>();
    if (conf == null) throw new IllegalArgumentException( "conf must be provided" );
    if (LOG.isInfoEnabled()) {
      LOG.info( "Processing resource configuration ["+conf+"]" );
    }

    AbstractWarSource w = null;
    // buildClassPathSource adds to directorySources and rebelSources, which is why both lists are
    // created first. A null class path gives a null source, which the WAR may still be combined
    // with.
    ExtendedResourceSource source = buildClassPathSource( conf.getClassPath() );
    int fallback = 1;
    if (conf.getFallback() != null) {
      fallback = conf.getFallback().intValue();
    }
    File monitored = conf.getWarFile();
    if (monitored != null) {
      // Fallback mode 2 also makes WAR lookups case-sensitive; with the default of 1 they are not.
      boolean caseSensitive = fallback == 2;
      // war file/directory monitoring
      if (monitored.isDirectory()) {
        WarDirSource w2 = SourceCache.forWarDir( monitored, caseSensitive );
        // Reading the last-modified times of the WAR directory and its classes directory starts
        // change detection right away.
        if (isWindowsOrMac) {
          // Trigger the detection of changes on directory sources.
          w2.getWarDirSource().getLastModified();
          w2.getClassesSource().getLastModified();
        }
        w = w2;
        // The WAR source is placed in the chain after the class-path entries.
        source = UrlResourceSourceChain.combine( source, w2 );
        directorySources.add( w2.getClassesSource() );
        rebelSources.add( w2.getClassesSource() );
        rebelSources.addAll( w2.getLibSources() );
        LOG.infoEcho( "Directory '"+monitored+"' will be monitored for changes." );
        this.monitored = true;
      } else {
        WarFileSource w2 = null;
        try {
          w2 = SourceCache.forWarArchive( monitored, caseSensitive );
        } catch (Exception e) {
          LOG.errorEcho( "Could not monitor file '"+monitored+"' for changes.", e );
        }
        if (w2 != null) {
          if (isWindowsOrMac) {
            // Trigger the detection of changes on directory sources.
            w2.getWarDirSource().getLastModified();
            w2.getClassesSource().getLastModified();
          }
          w = w2;
          source = UrlResourceSourceChain.combine( source, w2 );
          directorySources.add( w2.getClassesSource() );
          rebelSources.add( w2.getClassesSource() );
          rebelSources.addAll( w2.getLibSources() );
          LOG.infoEcho( "File '"+monitored+"' will be monitored for changes." );
          this.monitored = true;
        }
      }
    }

    List<ExtendedResourceSource> sources = new ArrayList<ExtendedResourceSource>();
    boolean fallbackAll = true;
    ResourceLink[] links = conf.getWebLinks();
    if (links != null) {
      List<ExtendedResourceSource> webSources = new ArrayList<ExtendedResourceSource>();
      for (int i = 0;i < links.length;i++) {
        ResourceLink link = links[i];
        String path = link.getTarget();
        VirtualSource extra = buildServletContextSource( link.getSources() );
        // Each link's own sources become one composite, wrapped as exclusive or plain according to
        // the link.
        if (!link.isExclusive()) {
          webSources.add( new LinkedResource( path, extra ) );
        } else {
          webSources.add( new ExclusiveLinkedResource( path, extra ) );
        }
      }
      // The WAR source goes last, after every link.
      if (w!=null) {
        webSources.add( w );
        fallbackAll = false;
      }
      sources.addAll( webSources );
    } else if (w!=null) {
      sources.add( w );
      fallbackAll = false;
    }

    // Finalize values
    this.classPathSource = source;
    this.fallbackMode = fallback;
    // The null check in the logging below covers the case where no composite is produced.
    this.servletContextSource = CompositeSource.create( sources );
    this.fallbackAll = fallbackAll;
    if (LOG.isInfoEnabled()) {
      LOG.info( "Found source for the class path: "+classPathSource+" (fallback: "+Resources.fallbackToString( fallback )+")" );
      if (servletContextSource!=null) {
        LOG.info( "Found source for the servlet context: "+servletContextSource+" (fallback: "+fallbackAll+")" );
      }
    }
  }

  private ExtendedResourceSource buildClassPathSource( PathSource[] elements ) {
    if (elements == null) return null;
    List<ExtendedResourceSource> sources = new ArrayList<ExtendedResourceSource>();
    for (int i = 0;i < elements.length;i++) {
      PathSource element = elements[i];
      ExtendedResourceSource s;
      if (element instanceof DirSource) {
        DirSource dirSource = (DirSource) element;
        DirectoryRebelSource dir = SourceCache.forDir( dirSource.getDirectory(), dirSource.getFilter() );
        directorySources.add( dir );
        rebelSources.add( dir );
        s = dir;
        LOG.infoEcho( "Directory '"+dirSource.getDirectory()+"' will be monitored for changes." );
        monitored = true;
      } else if (element instanceof JarSource) {
        JarSource jarSource = (JarSource) element;
        JarFileResource jarDir = SourceCache.forJar( jarSource.getJarFile(), jarSource.getFilter() );
        rebelSources.add( jarDir );
        s = jarDir;
        LOG.infoEcho( "File '"+jarSource.getJarFile()+"' will be monitored for changes." );
        monitored = true;
      } else if (element instanceof DirSetSource) {
        DirSetSource dirSetSource = (DirSetSource) element;
        File[] dirs = dirSetSource.getDirectories();
        // Every directory in the set uses IncludeAllFilter; the loop below only logs and sets
        // monitored, and does nothing for an empty set.
        s = buildFileArraySource( dirs, IncludeAllFilter.INCLUDE_ALL );
        if (dirs.length>0) {
          for( int j=0;j<dirs.length;j++) {
            File dir = dirs[j];
            LOG.infoEcho( "Directory '"+dir+"' will be monitored for changes." );
            monitored = true;
          }
        }
      } else if (element instanceof JarSetSource) {
        JarSetSource jarSetSource = (JarSetSource) element;
        // Copied into an ArrayList because the loop removes entries that are not valid JARs, and a
        // list from Arrays.asList does not support remove.
        Collection<File> jars = new ArrayList<File>(Arrays.asList( jarSetSource.getJarFiles() ));
        if (!jars.isEmpty()) {
          for (Iterator<File> j = jars.iterator();j.hasNext();) {
            File jar = (File) j.next();
            if (FileUtils2.isValidJar( jar )) {
              LOG.infoEcho( "File '"+jar+"' will be monitored for changes." );
              monitored = true;
            } else {
              LOG.infoEcho( "Skipping '"+jar+"' which is not a JAR." );
              j.remove();
            }
          }
        }
        s = buildFileCollectionSource( jars, IncludeAllFilter.INCLUDE_ALL );
      } else {
        throw new IllegalStateException( "Unexpected element: "+element );
      }
      // A null combined source, for example from an empty set, is left out of the chain.
      if (s!=null) {
        sources.add( s );
      }
    }
    return UrlResourceSourceChain.combine( sources );
  }

  private VirtualSource buildServletContextSource( PathSource[] elements ) {
    List<VirtualSource> sources = new ArrayList<VirtualSource>();
    // Unlike the class-path builder, this accepts only single directories and JARs. These sources
    // are not added to directorySources or rebelSources, so syncAll never touches them.
    for (int i = 0;i < elements.length;i++) {
      PathSource element = elements[i];

      VirtualSource s;
      if (element instanceof DirSource) {
        DirSource dirSource = (DirSource) element;
        DirectoryRebelSource dir = SourceCache.forDir( dirSource.getDirectory(), dirSource.getFilter() );
        if (isWindowsOrMac) {
          dir.getLastModified(); // trigger change detection
        }
        s = dir;
        LOG.infoEcho( "Directory '"+dirSource.getDirectory()+"' will be monitored for changes." );
        monitored = true;
      } else if (element instanceof JarSource) {
        JarSource jarSource = (JarSource) element;
        JarFileResource jarDir = SourceCache.forJar( jarSource.getJarFile(), jarSource.getFilter() );
        s = jarDir;
        LOG.infoEcho( "File '"+jarSource.getJarFile()+"' will be monitored for changes." );
        monitored = true;
      } else {
        throw new IllegalStateException( "Unexpected element: "+element );
      }
      if (s != null) {
        sources.add( s );
      }
    }
    return CompositeSource.create( sources );
  }
  
  private ExtendedResourceSource buildFileArraySource(File[] files, PatternFilter filter) {
    DirectoryRebelSource[] dirs = new DirectoryRebelSource[files.length];
    for( int j=0;j<files.length;j++) {
      File file = files[j];
      DirectoryRebelSource dir = SourceCache.forDir(file,filter);
      directorySources.add( dir );
      rebelSources.add( dir );
      dirs[j] = dir;
    }
    return UrlResourceSourceChain.combine(dirs);
  }

  private ExtendedResourceSource buildFileCollectionSource(Collection<File> files, PatternFilter filter) {
    Collection<ExtendedResourceSource> sources = new ArrayList<ExtendedResourceSource>(files.size());
    for (Iterator<File> i = files.iterator();i.hasNext();) {
      File file = (File) i.next();
      JarFileResource jarDir = SourceCache.forJar(file,filter);
      rebelSources.add( jarDir );
      sources.add(jarDir);
    }
    return UrlResourceSourceChain.combine( sources );
  }

  /**
   * Does work only on Windows or Mac, where it reads each collected directory's last-modified
   * time; elsewhere it does nothing.
   */
  public void syncAll() {
    if (isWindowsOrMac) {
      for( DirectoryRebelSource source:directorySources) {
        // trigger change detection
        source.getLastModified();
      }
    }
  }

  public ExtendedResourceSource getClassPathSource() {
    return classPathSource;
  }

  public Collection<RebelSource> getRebelSources() {
    return rebelSources;
  }

  public int getFallbackMode() {
    return fallbackMode;
  }

  public VirtualSource getServletContextSource() {
    return servletContextSource;
  }

  public boolean isFallbackAll() {
    return fallbackAll;
  }

}
