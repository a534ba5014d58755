/*
 * Builds reloading views of deployment archives from the class path sources that
 * RebelXmlIntegrationFactory maps to a file or directory. jrScanMapped feeds each mapped directory
 * to a module scanner and, while it does so, publishes the current source in a thread-local that
 * rejectPath and getCurrentChecker read. setChangedPaths installs a per-thread set that narrows
 * Checker further. createArchive and skipNonReloadableLibs wrap an archive object in a dynamic
 * proxy of the given archive interface. The first serves entries from mapped directories through
 * CompositeArchive and RebelArchive, and the second hides unmapped WEB-INF/lib jars from entries.
 */
package org.zeroturnaround.jrebel.core.glassfish.util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.util.IteratorEnumeration;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrModuleScanner;

public final class ArchiveUtil {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  private static final String WEB_INF_CLASSES = "WEB-INF/classes/";
  private static final String WEB_INF_LIB = "WEB-INF/lib";

  /**
   * Holds a value on this thread only inside the loop of jrScanMapped; the finally block resets it
   * to null, so later callers on the same thread see no source.
   */
  private static final ThreadLocal<RebelSource> currentlyScannedSource = new ThreadLocal<RebelSource>();
  /**
   * Nothing shown here ever clears this, so a set stays in force on that thread until
   * setChangedPaths is called again; null means no restriction.
   */
  private static final ThreadLocal<Set<String>> currentlyChangedPaths = new ThreadLocal<Set<String>>();

  /**
   * The root itself is only recorded, not added to the scanner; each mapped source directory is
   * added instead, and a null source array adds nothing.
   */
  public static void jrScanMapped(JrModuleScanner scanner, File root) {
    log.info("Scanning path: {}", root);
    GlassFishReloader.scannedFile(root);

    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
    if (sources != null) {
      try {
        for (int i = 0; i < sources.length; i++) {
          final RebelSource rs = sources[i];
          log.info("Found mapping to: {}", rs);
          if (rs.hasPatterns()) {
            // Only a source with patterns is exposed to rejectPath and getCurrentChecker; a source
            // without patterns clears the value.
            currentlyScannedSource.set(rs);
          } else {
            currentlyScannedSource.set(null);
          }
          GlassFishReloader.scannedFile(rs.getDir());
          scanner.jrAddScanDirectory(rs.getDir());
        }
      } finally {
        // Runs even if the scanner throws, so a failed scan cannot leave a stale source visible to
        // rejectPath on this thread.
        currentlyScannedSource.set(null);
      }
    }
  }

  public static void setChangedPaths(Set<String> paths) {
    currentlyChangedPaths.set(paths);
  }

  /**
   * Reads both thread-locals at the moment of the call, so a Checker keeps the source it was built
   * with even after the scan loop moves on or clears it.
   */
  public static Checker getCurrentChecker() {
    return new Checker(currentlyScannedSource.get(), currentlyChangedPaths.get());
  }

  public static class Checker {
    private final RebelSource rebelSource;
    private final Set<String> changedPaths;

    Checker(RebelSource rebelSource, Set<String> changedPaths) {
      this.rebelSource = rebelSource;
      this.changedPaths = changedPaths;
    }

    public boolean acceptPath(String path) {
      // Each filter counts only when its value is non-null. Example: with no source and changed
      // paths {"a/B.class"}, "a/B.class" passes and "a/C.class" fails.
      return (rebelSource == null || rebelSource.acceptPath(path)) && (changedPaths == null || isRescanPath(path));
    }

    private boolean isRescanPath(String path) {
      if (changedPaths.contains(path)) {
        log.info("Rescanning path: {}", path);
        return true;
      }
      return false;
    }
  }

  /**
   * Requires f to lie strictly below top. Example: top "/app" and f "/app/com/x/A.class" give
   * "com/x/A.class", which is then matched against the current source's patterns.
   */
  public static boolean rejectPath(File top, File f) {
    RebelSource rs = getCurrentRebelSource();
    if (rs != null) {
      String fileName = f.getPath();
      // The +1 drops the separator after top, and backslashes become slashes so Windows paths
      // match the patterns.
      fileName = fileName.substring(top.getPath().length() + 1).replace('\\', '/');
      return !rs.acceptPath(fileName);
    }
    return false; // false = does not reject
  }

  public static RebelSource getCurrentRebelSource() {
    return currentlyScannedSource.get();
  }

  /**
   * When the URI does not resolve to a file, the source lookup below still runs. Any exception is
   * logged and treated as not reloadable.
   */
  public static boolean isReloadable(URI archiveURI) {
    try {
      File file = ResourceUtil.getFileFromURL(archiveURI.toURL());
      if (file != null && file.isDirectory()) {
        // nothing to do with directory - always reloadable
        return true;
      }
      final RebelSource[] classPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveURI.toURL());
      // is reloadable if there are any class path sources specified
      return classPathSources != null && classPathSources.length > 0;
    } catch (Exception e) {
      log.error(archiveURI.toString(), e);
      return false;
    }
  }

  /**
   * Returns a proxy when the root has its own mapping, or when it is a directory with at least one
   * mapped module inside. Otherwise, or on any exception, it returns null.
   */
  public static Object createArchive(Class<?> readableArchive, Object target, URI rootUri) {
    log.info("createArchive: {} {} {}", readableArchive, target, rootUri);

    try {
      File root = ResourceUtil.getFileFromURL(rootUri.toURL());
      RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (rebelSources != null) {
        String prefix;
        // Decides where the mapped paths appear. If WEB-INF/classes exists, a source path
        // "com/A.class" is listed as the entry "WEB-INF/classes/com/A.class".
        if (new File(root, WEB_INF_CLASSES).exists()) {
          // WEB_INF/classes directory exists
          prefix = WEB_INF_CLASSES;
        } else {
          // WEB_INF/classes directory does not exist
          prefix = "";
        }
        RebelArchive archive = new RebelArchive(prefix, rebelSources);
        // CompositeArchive lists only mapped paths plus these names, so any library jar without
        // its own mapping drops out of entries.
        List<String> additionalEntries = new ArrayList<String>();
        File webInfLib = new File(root, WEB_INF_LIB);
        if (webInfLib.exists()) {
          for (File jar : webInfLib.listFiles()) {
            if (jar.getName().endsWith(".jar")) {
              RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar);
              if (jarSources != null) {
                additionalEntries.add(WEB_INF_LIB + "/" + jar.getName());
                log.info("extra: {}", jar.getName());
              }
            }
          }
        }
        return proxy(readableArchive, new CompositeArchive(target, rootUri, Collections.singletonList(archive), additionalEntries));
      }
      // With no mapping for the root itself, children are treated as modules: .jar files and
      // directories ending in _jar or _war.
      if (root.isDirectory()) {

        List<String> additionalEntries = new ArrayList<String>();

        // combine classes from *.jar files and from *_jar and *_war directories
        List<RebelArchive> archives = new ArrayList<RebelArchive>();
        for (File file : root.listFiles()) {
          String name = file.getName();
          if (file.isFile() && name.endsWith(".jar")) {
            RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (jarSources != null) {
              // Example: "ejb.jar" gives the prefix "ejb_jar/", so its mapped paths are listed as
              // "ejb_jar/com/A.class".
              String explodedName = name.substring(0, name.length() - ".jar".length()) + "_jar";
              archives.add(new RebelArchive(explodedName + "/", jarSources));
            }
          } else if (file.isDirectory() && name.endsWith("_war")) {
            RebelSource[] warSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (warSources != null) {
              // Example: a directory "web_war" gives the prefix "web_war/WEB-INF/classes/".
              archives.add(new RebelArchive(name + "/" + WEB_INF_CLASSES, warSources));
            }
            File webInfLib = new File(file, WEB_INF_LIB);
            if (webInfLib.exists()) {
              for (File jar : webInfLib.listFiles()) {
                if (jar.getName().endsWith(".jar")) {
                  RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar);
                  if (jarSources != null) {
                    additionalEntries.add(name + "/" + WEB_INF_LIB + "/" + jar.getName());
                    log.info("extra: {}", jar.getName());
                  }
                }
              }
            }
          } else if (file.isDirectory() && name.endsWith("_jar")) {
            RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (jarSources != null) {
              archives.add(new RebelArchive(name + "/", jarSources));
            }
          }
        }
        log.info("Will combine " + archives.size() + " rebel archives");
        // Entries collected from mapped jars inside _war directories are dropped if no archive was
        // found.
        if (!archives.isEmpty()) {
          return proxy(readableArchive, new CompositeArchive(target, rootUri, archives, additionalEntries));
        }
      }
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  /**
   * Wraps the archive so that its entries leave out the WEB-INF/lib jars that have no rebel.xml mapping.
   */
  public static Object skipNonReloadableLibs(Class<?> readableArchive, Object target, URI rootUri) {
    try {
      File root = ResourceUtil.getFileFromURL(rootUri.toURL());
      File webInfLib = root != null ? new File(root, WEB_INF_LIB) : null;
      if (webInfLib == null || !webInfLib.isDirectory()) {
        return null;
      }

      final Set<String> skipped = new HashSet<String>();
      File[] jars = webInfLib.listFiles();
      // A null listing becomes an empty array, so an unreadable directory skips nothing and leads
      // to the null return below.
      for (File jar : (jars != null ? jars : new File[0])) {
        if (jar.isFile() && jar.getName().endsWith(".jar")
          && RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar) == null) {
          skipped.add(WEB_INF_LIB + "/" + jar.getName());
        }
      }
      if (skipped.isEmpty()) {
        return null;
      }

      log.info("Rescan of {} skips {} non-reloadable library jars", rootUri, skipped.size());
      return Proxy.newProxyInstance(readableArchive.getClassLoader(), new Class<?>[] {readableArchive}, new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          // Only the no-argument entries call is filtered. The target's whole enumeration is
          // copied first, and the copy leaves out the skipped jar names.
          if ("entries".equals(method.getName()) && (args == null || args.length == 0)) {
            List<String> entries = new ArrayList<String>();
            Enumeration<?> e = (Enumeration<?>) method.invoke(target, args);
            while (e.hasMoreElements()) {
              String name = (String) e.nextElement();
              if (!skipped.contains(name)) {
                entries.add(name);
              }
            }
            return new IteratorEnumeration<String>(entries.iterator());
          }
          if ("toString".equals(method.getName())) {
            return "SkipLibs[" + target + "]";
          }
          // Every other call, including overloads of entries that take arguments, goes straight to
          // the target.
          return method.invoke(target, args);
        }
      });
    } catch (Exception e) {
      log.error(rootUri.toString(), e);
      return null;
    }
  }

  /**
   * Uses the interface's own class loader so that the proxy class can see the interface.
   */
  private static Object proxy(Class<?> archiveClass, CompositeArchive archive) {
    return Proxy.newProxyInstance(archiveClass.getClassLoader(), new Class<?>[] {archiveClass}, archive);
  }

  private static class RebelArchive {

    private final String prefix;
    private final RebelSource[] sources;

    public RebelArchive(String prefix, RebelSource[] sources) {
      log.info("RebelArchive[sources={}, prefix={}]", sources, prefix);
      this.prefix = prefix;
      this.sources = sources;
    }

    /**
     * Writing into a shared set merges duplicate paths across sources and archives.
     */
    public void addEntries(Set<String> entries) {
      for (RebelSource rebelSource : sources) {
        for (String path : rebelSource.getAllPaths()) {
          entries.add(prefix + path);
        }
      }
    }

    /**
     * Strips the prefix, then checks each source in array order. The first one whose directory
     * holds the file and whose patterns accept the path wins.
     */
    public File findEntry(String name) {
      if (!name.startsWith(prefix)) {
        return null;
      }
      name = name.substring(prefix.length());
      for (RebelSource rebelSource : sources) {
        File file = new File(rebelSource.getDir(), name);
        if (file.exists() && rebelSource.acceptPath(name)) {
          return file;
        }
      }
      return null;
    }
  }

  /**
   * Intercepts methods by name alone, without checking their parameter types.
   */
  private static class CompositeArchive implements InvocationHandler {

    private final URI uri;
    private final List<RebelArchive> archives;
    private final Object target;
    private final List<String> additionalEntries;

    public CompositeArchive(Object target, URI uri, List<RebelArchive> archives, List<String> additionalEntries) {
      this.uri = uri;
      this.archives = archives;
      this.target = target;
      this.additionalEntries = additionalEntries;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

      // Reports the URI passed in at creation rather than asking the target.
      if ("getURI".equals(method.getName())) {
        return uri;
      }

      // The target's own entries are never consulted. The result is built fresh on each call, and
      // its order follows the HashSet.
      if ("entries".equals(method.getName())) {
        Set<String> rebelEntries = new HashSet<String>(additionalEntries);
        for (RebelArchive archive : archives) {
          archive.addEntries(rebelEntries);
        }
        log.trace("rebel entries: {}", rebelEntries);
        return new IteratorEnumeration<String>(rebelEntries.iterator());
      }

      // When no mapped file matches, control falls past the remaining name checks to the
      // delegation at the end. The same holds for getEntry and exists, so unmapped names are
      // answered by the original archive.
      if ("getEntrySize".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          return entry.length();
        }
      }

      if ("getEntry".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          return new FileInputStream(entry);
        }
      }

      if ("exists".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          return Boolean.TRUE;
        }
      }

      // Wraps the real sub-archive recursively, using the method's return type as the proxy
      // interface. If createArchive finds nothing to map, the plain sub-archive is returned.
      if ("getSubArchive".equals(method.getName())) {
        Object subArchive = method.invoke(target, args);
        URI uri = (URI) ReflectionUtil.invoke(subArchive, "getURI");
        Object subProxy = createArchive(method.getReturnType(), subArchive, uri);
        return subProxy != null ? subProxy : subArchive;
      }

      if ("toString".equals(method.getName())) {
        // Answers with the handler's own string instead of forwarding the call to the target.
        return this.toString();
      }

      log.trace("Delegate call {}({})to {}", method.getName(), Arrays.toString(args), MiscUtil.identityToString(target));

      return method.invoke(target, args);
    }

    /**
     * Archives are tried in list order, so an earlier prefix match with an existing accepted file
     * hides later ones.
     */
    private File findEntry(String name) {
      for (RebelArchive archive : archives) {
        File file = archive.findEntry(name);
        if (file != null) {
          return file;
        }
      }
      return null;
    }
  }
}
