/*
 * Links GlassFish module scanning and archive reading to rebel.xml classpath mappings.
 * jrScanMapped hands each mapped directory to a JrModuleScanner and, while doing so, keeps that
 * directory's RebelSource in a thread-local; rejectPath and getCurrentChecker read it to filter
 * paths during the scan. setChangedPaths stores a second thread-local that limits accepted paths
 * to a given set, so it must be called on the same thread that later builds a Checker.
 * createArchive wraps a GlassFish archive object in a dynamic proxy whose CompositeArchive handler
 * answers entry lookups from mapped directories and delegates every other call to the real
 * archive.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.util.IteratorEnumeration;
import org.zeroturnaround.jrebel.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.glassfish.deployment.JrModuleScanner;

public final class ArchiveUtil {

  /**
   * Shared by the nested RebelArchive and CompositeArchive classes as well as the static helpers.
   */
  static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Ends with a slash so it can be concatenated directly as an entry prefix, whereas WEB_INF_LIB
   * has no trailing slash and is joined with "/" explicitly.
   */
  private static final String WEB_INF_CLASSES = "WEB-INF/classes/";
  private static final String WEB_INF_LIB = "WEB-INF/lib";
  
  /**
   * Holds a value only while jrScanMapped is running on this thread; null means no pattern
   * filtering applies.
   */
  private static final ThreadLocal<RebelSource> currentlyScannedSource = new ThreadLocal<RebelSource>();
  /**
   * Changed only through setChangedPaths, so it stays in effect on this thread until that method
   * is called again, for example with null.
   */
  private static final ThreadLocal<Set<String>> currentlyChangedPaths = new ThreadLocal<Set<String>>();

  /**
   * Registers the root with GlassFishReloader before looking up mappings; if rebel.xml yields no
   * sources (null), nothing is passed to the scanner. Otherwise each mapped directory is
   * registered and then scanned in the order the sources are returned.
   */
  public static void jrScanMapped(JrModuleScanner scanner, File root) {
    log.info("Scanning path: {}", root);
    GlassFishReloader.scannedFile(root);
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
    if (sources != null) {
      try {
        for (int i = 0; i < sources.length; i++) {
          RebelSource rs = sources[i];
          log.info("Found mapping to: {}", rs);
          // A source without patterns stores null, so the previous source's patterns do not carry
          // over to this directory and every path in it is accepted.
          if (rs.hasPatterns()) {
            currentlyScannedSource.set(rs);
          } else {
            currentlyScannedSource.set(null);
          }
          GlassFishReloader.scannedFile(rs.getDir());
          // The thread-local is set before this call, so code running inside it on the same thread
          // sees this source through getCurrentRebelSource or getCurrentChecker.
          scanner.jrAddScanDirectory(rs.getDir());
        }
      } finally {
        // Cleared in finally so an exception from the scanner does not leave a stale source for
        // later work on this thread.
        currentlyScannedSource.set(null);
      }
    }
  }

  /**
   * Passing null turns off changed-path filtering in later Checkers.
   */
  public static void setChangedPaths(Set<String> paths) {
    currentlyChangedPaths.set(paths);
  }

  /**
   * Captures both thread-locals at creation time, so later changes on the thread do not affect an
   * existing Checker.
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

    /**
     * Both filters must pass, and a null filter passes everything: with no source and changed
     * paths {"a/B.class"}, "a/B.class" is accepted and "a/C.class" is rejected; with both null,
     * every path is accepted.
     */
    public boolean acceptPath(String path) {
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
   * f must lie under top: the top path plus one separator is cut off and backslashes become
   * slashes, so top "/app" and f "/app/com/x/A.class" give "com/x/A.class". Returns false,
   * rejecting nothing, when no source is being scanned.
   */
  public static boolean rejectPath(File top, File f) {
    RebelSource rs = getCurrentRebelSource();
    if (rs != null) {
      String fileName = f.getPath();
      fileName = fileName.substring(top.getPath().length() + 1).replace('\\', '/');
      return !rs.acceptPath(fileName);
    }
    return false;
  }

  public static RebelSource getCurrentRebelSource() {
    return currentlyScannedSource.get();
  }

  /**
   * A directory is reloadable as it is; anything else, including a URI that does not resolve to a
   * file, is reloadable only if rebel.xml yields at least one source. Exceptions are logged and
   * give false.
   */
  public static boolean isReloadable(URI archiveURI) {
    try {
      File file = ResourceUtil.getFileFromURL(archiveURI.toURL());
      if (file != null && file.isDirectory()) {
        return true;
      } else {
        RebelSource[] classPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveURI.toURL());
        return classPathSources != null && classPathSources.length > 0;
      }
    } catch (Exception e) {
      log.error(archiveURI.toString(), e);
    }
    return false;
  }

  /**
   * Returns a proxy implementing readableArchive, or null when nothing under rootUri is mapped, so
   * callers can keep the original target. A mapped root becomes one RebelArchive; an unmapped
   * directory root is searched one level deep for "*.jar" files and "*_war" or "*_jar"
   * directories.
   */
  public static Object createArchive(Class<?> readableArchive, Object target, URI rootUri) {
    log.info("createArchive: {} {} {}", readableArchive, target, rootUri);
    try {
      File root = ResourceUtil.getFileFromURL(rootUri.toURL());
      RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (rebelSources != null) {
        final String prefix;
        // An exploded web application keeps classes under WEB-INF/classes/, so mapped files are
        // exposed with that prefix there and at the archive top level otherwise.
        if (new File(root, WEB_INF_CLASSES).exists()) {
          prefix = WEB_INF_CLASSES;
        } else {
          prefix = "";
        }
        RebelArchive archive = new RebelArchive(prefix, rebelSources);
        return proxy(readableArchive,
            new CompositeArchive(target, rootUri, Collections.singletonList(archive), Collections.<String>emptyList()));
      } else {
        // A plain file without a mapping cannot be listed, so it is left unwrapped.
        if (!root.isDirectory()) {
          return null;
        }
        List<String> additionalEntries = new ArrayList<String>();
        List<RebelArchive> archives = new ArrayList<RebelArchive>();
        for (File file : root.listFiles()) {
          String name = file.getName();
          if (file.isFile() && name.endsWith(".jar")) {
            final RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (jarSources != null) {
              // A mapped "lib.jar" is exposed under the prefix "lib_jar/", the same shape as an
              // expanded jar directory.
              final String explodedName = name.substring(0, name.length() - ".jar".length()) + "_jar";
              archives.add(new RebelArchive(explodedName + "/", jarSources));
            }
          } else if (file.isDirectory() && name.endsWith("_war")) {
            final RebelSource[] warSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (warSources != null) {
              archives.add(new RebelArchive(name + "/" + WEB_INF_CLASSES, warSources));
            }
            // add jars from /WEB-INF/lib/*.jar assuming that they are reloadable
            File webInfLib = new File(file, WEB_INF_LIB);
            if (webInfLib.exists()) {
              for (File jar : webInfLib.listFiles()) {
                if (jar.getName().endsWith(".jar")) {
                  final RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar);
                  if (jarSources != null) {
                    // Only listed by entries(); findEntry does not resolve these names, so reads
                    // of them are delegated to the target archive.
                    additionalEntries.add(name + "/" + WEB_INF_LIB + "/" + jar.getName());
                  }
                }
              }
            }
          } else if (file.isDirectory() && name.endsWith("_jar")) {
            final RebelSource[] jarSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
            if (jarSources != null) {
              archives.add(new RebelArchive(name + "/", jarSources));
            }
          }
        }
        // No child had a mapping, so there is nothing to overlay.
        if (archives.isEmpty()) {
          return null;
        }
        return proxy(readableArchive, new CompositeArchive(target, rootUri, archives, additionalEntries));
      }
    } catch (Exception e) {
      // Any failure falls back to null, leaving the target archive unwrapped.
      log.error(e);
    }
    return null;
  }

  /**
   * Emulates the archive.
   */
  private static Object proxy(Class<?> archiveClass, CompositeArchive archive) {
    // Proxy requires archiveClass to be an interface; it is loaded through that interface's own
    // class loader so GlassFish code can cast the result to it.
    return Proxy.newProxyInstance(archiveClass.getClassLoader(), new Class[]{archiveClass}, archive);
  }

  /**
   * Represents alternative location for archive's contents.
   */
  private static class RebelArchive {

    /**
     * The path prefix used inside this archive.
     */
    private final String prefix;
    /**
     * The alternative locations for the prefix.
     */
    private final RebelSource[] sources;

    public RebelArchive(String prefix, RebelSource[] sources) {
      super();
      log.info("RebelArchive[sources={}, prefix={}]", sources, prefix);
      this.prefix = prefix;
      this.sources = sources;
    }

    /**
     * Each path of every source gets the prefix; because entries is a Set, paths mapped by several
     * sources are reported once.
     */
    public void addEntries(Set<String> entries) {
      for (RebelSource rebelSource : sources) {
        for (String path : rebelSource.getAllPaths()) {
          entries.add(prefix + path);
        }
      }
    }

    /**
     * @param name the name of the entry used inside the composite archive.
     * @return the element given {@code name} or {@code null} if not found in this archive.
     */
    public File findEntry(String name) {
      // An empty prefix matches every name. With prefix "WEB-INF/classes/", the name
      // "WEB-INF/classes/a/B.class" is looked up as "a/B.class" in each source directory, and the
      // first source where the file exists and its patterns accept the path wins.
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
   * Dispatches on the method name alone, ignoring parameter types, and forwards unmatched calls to
   * target.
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
      // For getEntrySize, getEntry and exists, a name not found in the mapped directories falls
      // through to the target, so mapped files shadow the archive's own contents.
      if ("getURI".equals(method.getName())) {
        return uri;
      } else if ("entries".equals(method.getName())) {
        // Lists only mapped and additional entries, starting from a copy so additionalEntries
        // itself is not modified; the target's own entries are not included.
        Set<String> rebelEntries = new HashSet<String>(additionalEntries);
        for (RebelArchive archive : archives) {
          archive.addEntries(rebelEntries);
        }
        log.trace("rebel entries: {}", rebelEntries);
        return new IteratorEnumeration<String>(rebelEntries.iterator());
      } else if ("getEntrySize".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          // The file length is returned as a boxed Long.
          return entry.length();
        }
      } else if ("getEntry".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          // The caller owns this stream and is responsible for closing it.
          return new FileInputStream(entry);
        }
      } else if ("exists".equals(method.getName())) {
        File entry = findEntry((String) args[0]);
        if (entry != null) {
          return Boolean.TRUE;
        }
      } else if ("getSubArchive".equals(method.getName())) {
        // Obtains the real sub-archive first, then wraps it recursively with the same interface;
        // if nothing inside it is mapped, the plain sub-archive is returned.
        Object subArchive = method.invoke(target, args);
        URI uri = (URI) ReflectionUtil.invoke(subArchive, "getURI");
        Object subProxy = createArchive(method.getReturnType(), subArchive, uri);
        return subProxy != null ? subProxy : subArchive;
      } else if ("toString".equals(method.getName())) {
        // Returns the handler's own string, not the target's.
        return toString();
      }
      // otherwise perform the regular method invocation
      log.trace("Delegate call {}({})to {}", method.getName(), Arrays.toString(args), target);
      return method.invoke(target, args);
    }

    // returns the file entry for a name
    private File findEntry(String name) {
      // Archives are searched in list order, so the first one that resolves the name wins.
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
