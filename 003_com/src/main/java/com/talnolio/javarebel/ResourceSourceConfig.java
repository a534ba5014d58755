/*
 * Turns a ResourceConfig into the sources the agent watches. These are one combined ResourceSource
 * for class path lookups, a fallback mode number, and either a fixed servlet resource source or a
 * factory that builds one per servlet context. Instances are cached per configuration in a static
 * map, so forConfig returns the same object for equal configs. buildSource turns pattern sets,
 * recursively, into directory and JAR sources and merges them, while buildServletSource does the
 * same for web links but accepts only single directories and JARs. Each monitored directory and
 * JAR is echoed as it is set up.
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

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 *  Internal source config for class path and servlet context resources.
 */
public class ResourceSourceConfig {

  /**
   * Keyed by ResourceConfig, so hits depend on its equals and hashCode. Access happens inside the
   * synchronized forConfig, and entries are never removed.
   */
  private static Map cache = new HashMap();

  private final ResourceSource source;
  private final int fallback;

  private final ServletResourceSource defaultSource;
  private final ServletContextProvider servletProvider;

  /**
   * Returns source config corresponding to the supplied external configuration.
   */
  public static synchronized ResourceSourceConfig forConfig(ResourceConfig conf) {
    ResourceSourceConfig prev = (ResourceSourceConfig) cache.get(conf);
    if (prev == null) {
      prev = new ResourceSourceConfig(conf);
      cache.put(conf, prev);
    }
    return prev;
  }

  private ResourceSourceConfig(ResourceConfig conf) {
    if (conf == null) {
      throw new IllegalArgumentException("conf must be provided");
    }

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Processing resource configuration [" + conf + "]");
    }

    final WebRootSource generalResource;
    final ServletResourceSource result;

    ResourceSource classpathSource = buildSource(conf.getClasspath());

    // Fallback defaults to 1 when the config leaves it unset. Within this class only the value 2
    // changes behaviour, by setting forceClear on the war source.
    int fallback = 1;
    if (conf.getFallback() != null) {
      fallback = conf.getFallback().intValue();
    }

    File warFile = conf.getWar();
    // A war directory or archive is both merged into the class path source and kept as
    // generalResource for servlet context lookups.
    if (warFile != null) {
      boolean forceClear = fallback == 2;
      if (warFile.isDirectory()) {
        DirectorySource directorySource = new DirectorySource(warFile, forceClear);
        generalResource = directorySource;
        classpathSource = CompositeResourceSource.combine(classpathSource, directorySource);
        RebelLogger.echo("JRebel: Directory '" + directorySource.getDirectory() + "' will be monitored for changes.");
      } else {
        WarSource warSource = new WarSource(warFile, forceClear);
        generalResource = warSource;
        classpathSource = CompositeResourceSource.combine(classpathSource, warSource);
        RebelLogger.echo("JRebel: File '" + warSource.getWarFile() + "' will be monitored for changes.");
      }
    } else {
      generalResource = null;
    }

    ServletSourceFactory servletProvider = null;
    WebLink[] webLinks = conf.getWeb();
    if (webLinks != null) {
      Collection all = new ArrayList();
      // Each web link becomes a ContextSource that pairs its context path with a resolver built
      // from its entries.
      for (int i = 0; i < webLinks.length; i++) {
        WebLink link = webLinks[i];
        String context = link.getContext();
        PatternSet[] sets = link.getEntries();

        ResourceLookup servletSource = buildServletSource(sets);
        all.add(new ContextSource(context, servletSource));
      }

      ContextSource[] contextSources = (ContextSource[]) (ContextSource[]) all.toArray(new ContextSource[all.size()]);
      // Web links plus a war give one fixed servlet source over the contexts and the war. Web
      // links alone give a factory and a null result. A war alone gives a fixed source over the
      // war. With neither, both stay null, so getServletSource returns null.
      if (generalResource != null) {

        // Add the general resource to the composite as well
        all.add(generalResource);
        result = new ServletResourceSource(CompositeResolver.of(all));
      } else {
        ResourceLookup defaultSource = CompositeResolver.of(all);
        // The factory receives this before the final fields are assigned at the end of the
        // constructor.
        servletProvider = new ServletSourceFactory(this, defaultSource);
        result = null;
      }
    } else {
      if (generalResource != null) {
        result = new ServletResourceSource(generalResource);
      } else {
        result = null;
      }
    }

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Found source for the class path: " + classpathSource + " (fallback: " + fallback + ")");
      if (servletProvider != null) {
        RebelLogger.log("Found source factory for the servlet context.");
      } else {
        RebelLogger.log("Found source for the servlet context: " + result);
      }
    }

    this.source = classpathSource;
    this.fallback = fallback;
    this.defaultSource = result;
    this.servletProvider = servletProvider;
  }

  private ResourceSource buildSource(PatternSet[] sets) {
    return buildSource(sets, null);
  }

  /**
   * A non-null forcedFilter replaces each entry's own filter; AllClasspathEntry uses it to apply
   * its filter to all of its children. Null sets yield null, and entries that produce null are
   * dropped before the sources are combined.
   */
  private ResourceSource buildSource(PatternSet[] sets, ClassFilter2 forcedFilter) {
    if (sets == null) {
      return null;
    }

    List all = new ArrayList();
    for (int i = 0; i < sets.length; i++) {
      PatternSet set = sets[i];

      Object previous;

      if (set instanceof DirectoryEntry) {
        DirectoryEntry entry = (DirectoryEntry) set;
        ClassFilter2 filter = forcedFilter != null ? forcedFilter : entry.getFilter();
        previous = new DirectoryClassSource(entry.getDirectory(), filter);
        RebelLogger.echo("JRebel: Directory '" + entry.getDirectory() + "' will be monitored for changes.");
      } else if (set instanceof JarSet) {
        JarSet entry = (JarSet) set;
        ClassFilter2 filter = forcedFilter != null ? forcedFilter : entry.getOptions();
        previous = new JarClassSource(entry.getFile(), filter);
        RebelLogger.echo("JRebel: JAR '" + entry.getFile() + "' will be monitored for changes.");
      } else if (set instanceof DirSet) {
        DirSet entry = (DirSet) set;
        File[] files = entry.listFiles();
        // Every directory listed by a DirSet becomes its own DirectoryClassSource with the same
        // filter.
        ClassFilter2 filter = forcedFilter != null ? forcedFilter : AcceptAllFilter.INSTANCE;
        previous = buildFileSource(files, filter);
        if (files.length > 0) {
          for (int j = 0; j < files.length; j++) {
            File file = files[j];
            RebelLogger.echo("JRebel: Directory '" + file + "' will be monitored for changes.");
          }
        }
      } else if (set instanceof JarDirectorySet) {
        JarDirectorySet entry = (JarDirectorySet) set;
        // Copied into an ArrayList so that files which are not JARs can be removed while
        // iterating.
        Collection files = new ArrayList(Arrays.asList(entry.listJars()));
        if (!files.isEmpty()) {
          Iterator iterator = files.iterator();
          while (iterator.hasNext()) {
            File file = (File) iterator.next();
            if (TimestampUpdater.isJar(file)) {
              RebelLogger.echo("JRebel: JAR '" + file + "' will be monitored for changes.");
            } else {
              RebelLogger.echo("JRebel: Skipping '" + file + "' which is not a JAR.");
              iterator.remove();
            }
          }
        }
        ClassFilter2 filter = forcedFilter != null ? forcedFilter : AcceptAllFilter.INSTANCE;
        previous = buildJarSource(files, filter);
      } else if (set instanceof AllClasspathEntry) {
        AllClasspathEntry entry = (AllClasspathEntry) set;
        previous = buildSource(entry.getChildren(), entry.getFilter());
      } else {
        // Any other kind of PatternSet aborts the whole configuration.
        throw new IllegalStateException("Unexpected element: " + set);
      }
      if (previous != null) {
        all.add(previous);
      }
    }
    return CompositeResourceSource.combineCollection(all);
  }

  /**
   * sets must be non-null because it is dereferenced directly. Only DirectoryEntry and JarSet are
   * accepted, each with its own filter.
   */
  private ResourceLookup buildServletSource(PatternSet[] sets) {
    List resolvers = new ArrayList();
    for (int i = 0; i < sets.length; i++) {
      PatternSet set = sets[i];

      Object previous;

      if (set instanceof DirectoryEntry) {
        DirectoryEntry entry = (DirectoryEntry) set;
        previous = new DirectoryClassSource(entry.getDirectory(), entry.getFilter());
        RebelLogger.echo("JRebel: Directory '" + entry.getDirectory() + "' will be monitored for changes.");
      } else if (set instanceof JarSet) {
        JarSet entry = (JarSet) set;
        previous = new JarClassSource(entry.getFile(), entry.getOptions());
        RebelLogger.echo("JRebel: JAR '" + entry.getFile() + "' will be monitored for changes.");
      } else {
        throw new IllegalStateException("Unexpected element: " + set);
      }

      if (previous != null) {
        resolvers.add(previous);
      }
    }
    return CompositeResolver.of(resolvers);
  }

  public ResourceSource getSource() {
    return source;
  }

  public int getFallback() {
    return fallback;
  }

  /**
   * Returns the fixed source, which may be null, when no factory was built. Otherwise the factory
   * is asked for a source for the given context.
   */
  public ServletResourceSource getServletSource(RebelServletContext context) {
    if (servletProvider == null) {
      return defaultSource;
    } else {
      return servletProvider.provide(context);
    }
  }

  private static ResourceSource buildFileSource(File[] files, ClassFilter2 filter) {
    DirectoryClassSource[] sources = new DirectoryClassSource[files.length];
    for (int i = 0; i < files.length; i++) {
      sources[i] = new DirectoryClassSource(files[i], filter);
    }
    return CompositeResourceSource.combineArray(sources);
  }

  private static ResourceSource buildJarSource(Collection files, ClassFilter2 filter) {
    Collection sources = new ArrayList(files.size());
    for (Iterator iterator = files.iterator(); iterator.hasNext();) {
      File file = (File) iterator.next();
      sources.add(new JarClassSource(file, filter));
    }
    return CompositeResourceSource.combineCollection(sources);
  }
}
