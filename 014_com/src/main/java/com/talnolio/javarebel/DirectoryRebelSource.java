/*
 * Serves resources from one directory on disk by joining a relative path onto the directory, which
 * is made canonical when possible. Lookups that report a miss as null (getResource2, exists,
 * readBytes2, findURL, getRealPath3) go through findFile, which applies the pattern filter, a
 * cache of known subdirectories and an existence check. The remaining accessors go through
 * resolveFile, which only builds the path. Most accessors first call refreshFromParent, so a
 * changed timestamp on the optional Monitored parent drops the subdirectory cache. That cache is
 * kept current by a recursive DirectoryWatchListener; without one it is used only while
 * RequestRateMeter reports a high rate and RebelConfig enables the resource cache.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * This {@link RebelSource} contains files from single physical directory.
 */
public class DirectoryRebelSource implements ExtendedResourceSource, VirtualSource, VirtualResourceLookup, RebelSource {

  static final CoreLogger log = CoreLogger.getInstance("Core-Virtual");

  /**
   * Caller's AccessControlContext at construction time, handed to most FileUtils2 calls below.
   */
  private final AccessControlContext accessContext;

  private final Monitored parent;
  /**
   * Last parent timestamp seen; refreshFromParent compares against it to notice parent changes.
   */
  private long parentTimestamp = 0;

  protected final File dir;
  private final PatternFilter filter;
  private boolean caseSensitive = false;

  /**
   * Directory paths relative to dir, with '/' separators and a trailing '/', e.g. "com/acme/".
   * Held softly so the GC may clear it; a null field means no cache was built or it was evicted.
   */
  private SoftReference<Set<String>> subdirCache;

  private FileEventListener listener;
  /**
   * Set by getSubdirCache and written by DirectoryWatchListener outside the synchronized cache
   * methods, hence volatile; listening cleared means the next cache lookup registers a listener
   * again.
   */
  volatile boolean listening;
  volatile boolean watcherFailed;

  public DirectoryRebelSource(File dir) {
    this(null, dir, null);
  }

  public DirectoryRebelSource(File dir, PatternFilter filter) {
    this(null, dir, filter);
  }

  public DirectoryRebelSource(Monitored parent, File dir) {
    this(parent, dir, null);
  }

  private DirectoryRebelSource(Monitored parent, File dir, PatternFilter filter) {
    try {
      // If canonicalization fails, the error is logged and the directory is used as given.
      dir = dir.getCanonicalFile();
    }
    catch (IOException e) {
      log.error(null, e);
    }
    this.parent = parent;
    if (parent != null) {
      this.parentTimestamp = parent.getLastModified();
    }
    this.dir = dir;
    // A null filter becomes IncludeAllFilter.INCLUDE_ALL, which hasPatterns treats as having no patterns.
    this.filter = filter != null ? filter : IncludeAllFilter.INCLUDE_ALL;
    this.accessContext = AccessController.getContext();
  }

  public File getDir() {
    refreshFromParent();
    return dir;
  }

  @Override
  public String toString() {
    return "Dir [" + getDir().getPath() + ", " + this.filter + "]";
  }

  /**
   * Force this directory to assume case sensitive files.
   */
  public void forceCaseSensitive() {
    caseSensitive = true;
    if (log.isInfoEnabled()) {
      log.info("Directory '" + dir + "' is forced case sensitive.");
    }
  }

  public boolean isDir() {
    return true;
  }

  public boolean isJar() {
    return false;
  }

  public File getFile() {
    refreshFromParent();
    return dir;
  }

  public boolean hasPatterns() {
    return !IncludeAllFilter.INCLUDE_ALL.equals(filter);
  }

  /**
   * Filter this DirectorySource using PatternMatcher
   * 
   * @param relativePath relative path to the resource
   * @return Returns true if our filter matches this path or our filter accepts all resources by default.
   */
  public boolean acceptPath(String relativePath) {
    // With no patterns every path is accepted without consulting the filter.
    return !hasPatterns() || filter.isIncluded(relativePath);
  }

  /**
   * Refreshes the parent, then evicts the cache only when its last-modified value moved; e.g. a
   * stored 100 and a new 250 evict once and store 250. Without a parent this does nothing.
   */
  protected void refreshFromParent() {
    if (parent != null) {
      parent.refresh();
      long lm = parent.getLastModified();
      if (parentTimestamp != lm) {
        parentTimestamp = lm;
        evictCache();
      }
    }
  }

  /**
   * Returns a single local resource
   */
  public Resource getLocalResource(String name) {
    return getResource2(name);
  }

  /**
   * Returns an array with local resources
   */
  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  public RebelSource[] getSources2() {
    return new RebelSource[] { this };
  }

  /**
   * Gets all the paths from current Source, including the root path "".
   */
  public Set<String> getAllPaths() {
    refreshFromParent();
    Set<String> list = FileUtils2.listPaths(dir, filter);
    list.add("");
    return list;
  }

  /**
   * Lists paths under the given subdirectory of this directory, using the filter.
   */
  public Set<String> listPaths(String dir) {
    refreshFromParent();
    return FileUtils2.listChildPaths(this.dir, dir, filter);
  }

  public Set<String> findPaths(String dir) {
    return listPaths(dir);
  }

  public VirtualResource getResource2(String path) {
    File f = findFile(path);
    if (f == null) {
      return null;
    }
    if (log.isInfoEnabled()) {
      log.info("File '" + f + "' found for resource '" + path + "'.");
    }
    return new VirtualResource(path, this);
  }

  private File findFile(String path) {
    PerfTimer t = PerfTimer.createStopWatch("Dir.getVirtualResourceFile");
    try {
      // The filter runs before refreshFromParent, so excluded paths cost no parent refresh or disk
      // access.
      if (!filter.isIncluded(path)) {
        return null; // not our resource
      }
      refreshFromParent();
      ResourceStats.incDirRequests();
      // A path whose directory is absent from the cache cannot exist, so the disk is skipped.
      if (isMissingFromCache(path)) {
        log.trace("Dir '{}' doesn't contain in cache resource '{}'.", dir, path);
        ResourceStats.incDirCachedRequests();
        return null;
      }
      File res = new File(dir, path);
      if (!FileUtils2.exists(res, accessContext)) {
        return null;
      }
      // dir is canonical, so an exact spelling equals the canonical path; a different letter case,
      // a '..' segment or a link yields another string and the lookup fails. If canonicalization
      // throws, the error is logged and the file is still returned.
      if (caseSensitive) {
        String path2 = res.getPath();
        try {
          // verify resource provided has the same case as the actual file
          if (!FileUtils2.getCanonicalPath(res, accessContext).equals(path2)) {
            return null;
          }
        }
        catch (IOException e) {
          log.error(null, e);
        }
      }
      return res;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  public boolean exists(String path) {
    File f = findFile(path);
    return f != null;
  }

  public byte[] readBytes2(String resource) {
    File f = findFile(resource);
    if (f == null) {
      return null;
    }
    return FileUtils2.readBytes(f, accessContext);
  }

  public URL findURL(String resource) {
    File f = findFile(resource);
    if (f == null) {
      return null;
    }
    return FileUtils2.toUrl(f, accessContext);
  }

  public String getRealPath3(String path) {
    File f = findFile(path);
    if (f == null) {
      return null;
    }
    return f.getPath();
  }

  /**
   * Only the filter is checked; the path is returned even when nothing exists there.
   */
  public String getLocalPath(String resource) {
    if (!filter.isIncluded(resource)) {
      return null;
    }
    File f = resolveFile(resource);
    return f.getPath();
  }

  public RebelSource[] getSources() {
    return getSources2();
  }

  /**
   * From here on paths are resolved without filter or cache, and missing files are left to
   * FileUtils2.
   */
  public long getLastModified(String res) {
    File file = resolveFile(res);
    return FileUtils2.lastModified(file, accessContext);
  }

  public long getContentLength(String res) {
    return FileUtils2.length(resolveFile(res), accessContext);
  }

  public URL getURL(String resource) {
    return FileUtils2.toUrl(resolveFile(resource), accessContext);
  }

  /**
   * Existence is checked first, so a file removed since it was found is reported as
   * ResourceRemovedException naming the resource.
   */
  public byte[] readBytes(String resource) throws ResourceRemovedException {
    File file = resolveFile(resource);
    if (!FileUtils2.exists(file, accessContext)) {
      if (log.isInfoEnabled()) {
        log.info("File '" + file + "' not found for resource '" + resource + "' any more.");
      }
      throw new ResourceRemovedException(resource);
    }
    return FileUtils2.readBytes(file, accessContext);
  }

  public InputStream openStream(String resource) throws ResourceRemovedException {
    File file = resolveFile(resource);
    if (!FileUtils2.exists(file, accessContext)) {
      if (log.isInfoEnabled()) {
        log.info("File '" + file + "' not found for resource '" + resource + "' any more.");
      }
      throw new ResourceRemovedException(resource);
    }
    return FileUtils2.openStream(file, accessContext);
  }

  public String getRealPath2(String res) {
    File f = resolveFile(res);
    return f.getPath();
  }

  public boolean isDirectory(String resource) {
    File f = resolveFile(resource);
    return FileUtils2.isDirectory(f, accessContext);
  }

  /**
   * Refreshes the parent and joins the path; no filter, cache or existence check.
   */
  private File resolveFile(String res) {
    refreshFromParent();
    return new File(dir, res);
  }

  protected boolean isMissingFromCache(String path) {
    Set<String> cache = getSubdirCache();
    if (cache == null) {
      // we do not have cache we cannot take decisions
      return false;
    }
    // Finds the directory part: for "a/b/c.txt" the last '/' is at 3, giving "a/b/"; a trailing
    // slash as in "a/b/" is skipped, giving "a/".
    int index = path.lastIndexOf('/');
    int lastIndex = path.length() - 1;
    if (index == lastIndex) {
      index = path.lastIndexOf('/', lastIndex - 1);
    }
    // Index 0 or -1, as in "/c.txt" or "c.txt", means the entry sits in dir itself, so the cache
    // decides nothing.
    if (index > 0) {
      String subdir = path.substring(0, index + 1); // include slash
      // Cache keys have no leading slash: "/a/b.txt" looks up "a/".
      if (subdir.startsWith("/")) {
        subdir = subdir.substring(1);
      }
      if (!cache.contains(subdir)) {
        return true;
      }
    }
    return false;
  }

  protected synchronized Set<String> getSubdirCache() {
    // With the integration enabled and no watcher failure, a listener is registered once and the
    // cache is trusted because file events evict it.
    if (ResourceIntegrationFactory.getInstance().isEnabled() && !watcherFailed) {
      if (!listening && dir.exists()) {
        listener = new DirectoryWatchListener(this);
        if (!ResourceIntegrationFactory.getInstance().addFileListener(dir, WeakUtil.weak(listener))) {
          listener = null;
          watcherFailed = true;
          // watcherFailed is now set, so the reentrant call falls into the no-watcher branch.
          return getSubdirCache();
        }
      }
      listening = true;
    }
    else if (!RequestRateMeter.isHighRate() || !RebelConfig.isResourceCache()) {
      evictCache();
      return null;
    }

    // A cache is built only while the request rate is high; otherwise lookups go straight to disk.
    if (subdirCache == null && !RequestRateMeter.isHighRate()) {
      return null; // don't build cache by default
    }

    Set<String> cache = null;
    if (subdirCache != null) {
      cache = subdirCache.get(); // we have a cache
    }
    // The soft reference may have been cleared; outside high rate null is returned and no rebuild
    // happens.
    if (cache == null && RequestRateMeter.isHighRate()) {
      // cache missing build it
      cache = buildSubdirCache(dir, true);
      subdirCache = new SoftReference<Set<String>>(cache);
    }
    return cache;
  }

  /*
   * Create a recursive set of all subdirs sub-paths (all relative to this dir).
   * 
   * @return A set of String with all subdir paths
   */
  protected Set<String> buildSubdirCache(File dir, boolean ignoreDot) {
    PerfTimer t = PerfTimer.createStopWatch("Dir.createResourceDirCache");
    log.info("Building cache for '{}'.", dir);
    try {
      Set<String> cache = new HashSet<String>();
      // All entries are taken regardless of this source's pattern filter; ignoreDot is passed
      // straight to FileUtils2.findFiles.
      File[] subs = FileUtils2.findFiles(dir, IncludeAllFilter.INCLUDE_ALL, ignoreDot, this.accessContext);
      String base = dir.getPath();
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      // Each entry loses the base prefix and gets '/' separators plus a trailing '/': with base
      // "/w/app/" the entry "/w/app/com/x" becomes "com/x/", the form isMissingFromCache looks up.
      int l = base.length();
      for (int i = 0; i < subs.length; i++) {
        String path = subs[i].getAbsolutePath().substring(l);
        cache.add(path.replace(File.separatorChar, '/') + '/');
      }
      log.trace("Dir '{}' has the following subdirs cached {}", dir, cache);
      return cache;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  /**
   * Synchronized with getSubdirCache, so an eviction from the listener waits for a rebuild in
   * progress; the next lookup decides afresh whether to rebuild.
   */
  protected synchronized void evictCache() {
    if (subdirCache != null) {
      log.info("Evict cache for '{}'.", dir);
    }
    subdirCache = null;
  }
}
