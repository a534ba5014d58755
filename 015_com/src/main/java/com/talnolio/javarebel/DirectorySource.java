package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Resource source backed by a directory.
 */
public class DirectorySource implements ResourceExistence, ResourceProvider, FileSource, RebelSource {
  private static final CoreLogger LOG = CoreLogger.getLogger("Core-Virtual");
  private static final String CURRENT_DIR = ".";
  private static final String PARENT_DIR = "..";
  /**
   * With "/" as separator this is "/./", a current-dir segment inside a path.
   */
  private static final String SEPARATOR_PATTERN = File.separator + '.' + File.separator;
  /**
   * Both platforms usually have case-insensitive file systems, so exact-case matching must be
   * forced there.
   */
  private static final boolean needsCaseCheck = EnvironmentUtil.isWindows() || EnvironmentUtil.isMac();
  private final ModificationTracker modificationTracker;
  /**
   * Last stamp seen from the tracker; any change of it, forward or back, evicts the cache.
   */
  private long lastStamp = 0;
  /** Source location of this directory. */
  protected final File dir;
  /**
   * Allow to narrow down resources to handle.
   */
  final PathFilter filter;
  // case sensitivity forcing is needed on OS X and Windows
  private boolean forcedCaseSensitive = false;
  //used to speedup resource scanning. it has shared scope so we won't create 
  //different caches for the same directory.
  private volatile DirectoryCache cache;

  /**
   * Construct a new directory source.
   * 
   * @param dir
   *          Directory to wrap. No trailing slash is needed
   */
  public DirectorySource(final File dir) {
    this(null, dir, null, true);
  }

  /**
   * Construct a new directory source.
   * 
   * @param dir
   *          Directory to wrap.
   * @param filter
   *          Filter to allow only certain resources to pass through.
   * @param checkCase
   *          True to check the case otherwise false.
   */
  public DirectorySource(final File dir, final PathFilter filter, final boolean checkCase) {
    this(null, dir, filter, checkCase);
  }

  /**
   * Construct a new directory source.
   * 
   * @param dir
   *          Directory to wrap. No trailing slash is needed
   */
  public DirectorySource(final ModificationTracker modicationTracker, final File dir) {
    this(modicationTracker, dir, null, true);
  }

  /**
   * Construct a new directory source.
   * 
   * @param modicationTracker
   *          Tracks the modifications on resource location
   * @param rawDir
   *          Directory to wrap.
   * @param filter
   *          Filter to allow only certain resources to pass through.
   * @param checkCase
   *          True to check the case otherwise false.
   */
  private DirectorySource(final ModificationTracker modicationTracker, final File rawDir, final PathFilter filter,
      final boolean checkCase) {
    File dir = rawDir;
    // If canonicalization fails, the raw directory is kept and only an error is logged.
    try {
      dir = dir.getCanonicalFile();
    } catch (final IOException e) {
      LOG.error(null, e);
    }
    this.modificationTracker = modicationTracker;
    if (modicationTracker != null) {
      lastStamp = modicationTracker.getLastModified();
    }
    this.dir = dir;
    this.filter = filter == null ? PathFilters.ACCEPT_ALL : filter;
    // Forced mode takes the shared case-sensitive cache. Otherwise the cache is case-insensitive
    // on Windows and Mac, and case-sensitive elsewhere.
    if (checkCase && needsCaseCheck) {
      checkCaseSensitivity();
    } else {
      // Both branches leave cache non-null, which cachedPathStatus and evictCache rely on.
      cache = DirectoryCache.getInstance(dir, !needsCaseCheck);
    }
  }

  /**
   * Get directory location.
   * 
   * @return Returns directory location.
   */
  @Override
  public File getDir() {
    refreshIfChanged();
    return dir;
  }

  @Override
  public String toString() {
    return "Dir [" + getDir().getPath() + ", " + filter + "]";
  }

  /**
   * Check directory case sensivity.
   */
  public void checkCaseSensitivity() {
    // Does nothing off Windows and Mac, and nothing if the cache is already case-sensitive. It
    // switches to the shared case-sensitive cache for this directory.
    if (needsCaseCheck && (cache == null || !cache.isCaseSensitive())) {
      cache = DirectoryCache.getInstance(dir, true);
      forcedCaseSensitive = true;
      if (LOG.isDebugEnabled()) {
        LOG.debug("Directory '" + dir + "' is forced case sensitive.");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDir() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isJar() {
    return false;
  }

  /**
   * Get directory location.
   * 
   * @return Returns directory location.
   */
  @Override
  public File getFile() {
    refreshIfChanged();
    return dir;
  }

  /**
   * True if this directory has patterns.
   * 
   * @return Returns true if this directory has patterns otherwise false.
   */
  @Override
  public boolean hasPatterns() {
    return !PathFilters.ACCEPT_ALL.equals(filter);
  }

  /**
   * Test if the provided resource is accept in this directory.
   * 
   * @param name
   *          Name of the resource to check.
   * @return Returns true if resource is accept in this directory otherwise
   *         false.
   */
  @Override
  public boolean acceptPath(final String name) {
    return this.filter.accept(name);
  }

  /**
   * Refresh directory status if modifications are detected on resource location
   */
  protected void refreshIfChanged() {
    // The cache is shared by every source for the same directory, so an eviction here also clears
    // it for them.
    if (modificationTracker != null) {
      modificationTracker.refresh();
      final long stamp = modificationTracker.getLastModified();
      if (lastStamp != stamp) {
        lastStamp = stamp;
        evictCache();
      }
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Resource getLocalResource(final String name) {
    return findResource(name);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Resource[] getLocalResources(final String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public RebelSource[] getSources() {
    return new RebelSource[] {this};
  }
  /**
   * Returns all path in this directory.
   * 
   * @return Returns all paths in this directory.
   */
  @Override
  public Set<String> getAllPaths() {
    refreshIfChanged();
    final Set<String> result = new HashSet<String>(100);
    // The empty path stands for the directory itself; the collector never adds the root.
    result.add("");
    try {
      final String dirPath = dir.getPath();
      // Offset of the first character after "dir/". For "/a/b" it is 5, so "/a/b/c.txt" becomes
      // "c.txt". A path already ending in the separator, such as "/", adds no extra character.
      final int fileRelativePos = dirPath.length() + (dirPath.endsWith(File.separator) ? 0 : 1);
      Path directoryPath = dir.toPath();
      Files.walkFileTree(directoryPath, new DirectoryPathCollector(this, directoryPath, result, fileRelativePos));
    } catch (IOException e) {
      LOG.warn("Reading dir {} failed with: {}", dir, e.getMessage(), e);
    }
    return result;
  }

  /**
   * Returns sub paths in this directory.
   * 
   * @param basePath
   *          Base path to search from.
   * @return Returns sub paths in this directory.
   */
  @Override
  public Set<String> getSubPaths(final String basePath) {
    refreshIfChanged();
    return FileUtil.getSubPaths(dir, basePath, filter);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final VirtualResource findResource(final String name) {
    final File file = findFile(name);
    if (file == null) {
      return null;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("File '" + file + "' found for resource '" + name + "'.");
    }
    return new VirtualResource(name, this);
  }

  /**
   * Find file by name.
   * 
   * @param name
   *          Name to find a file.
   * @return Returns file by name.
   */
  private File findFile(final String name) {
    return findFileChecked(name, true);
  }

  /**
   * Finds a file with given name in directory.
   * 
   * @param name
   *          Name to find a file.
   * @param caseCheck
   *          Case check if true.
   * @return Returns File for provided name.
   */
  private File findFileChecked(final String name, final boolean caseCheck) {
    StopWatch timer = PerfTimer.start("Dir.getVirtualResourceFile");
    try {
      // The filter runs before refresh and cache lookup, so rejected names cost no I/O.
      if (!filter.accept(name)) {
        return null;
      }

      refreshIfChanged();

      ResourceStats.countLookup();
      // EXISTS and DOES_NOT_EXIST are answered without touching the disk; only UNKNOWN falls
      // through. An EXISTS hit is case-exact only if the cache is case-sensitive.
      final PathStatus pathExists = cachedPathStatus(name);
      if (pathExists == PathStatus.DOES_NOT_EXIST) {
        ResourceStats.countCacheHit();
        return null;
      }
      if (pathExists == PathStatus.EXISTS) {
        ResourceStats.countCacheHit();
        return new File(dir, name);
      }
      return resolveFile(name, caseCheck);
    } finally {
      timer.stop();
    }
  }

  /**
   * Resolves a file with given name in directory.
   * 
   * @param name
   *          Name to find a file.
   * @param caseCheck
   *          Case check flag.
   * @return Returns File for provided name.
   */
  private File resolveFile(final String name, boolean caseCheck) {
    StopWatch timer = PerfTimer.start("Dir.getFileForPath");
    try {

      File temporaryFile = new File(dir, name);
      if (!FileUtil.exists(temporaryFile)) {
        return null;
      }
      // case check does not necessarily do IO if we know we don't have to care
      // about case
      if (!caseCheck || !forcedCaseSensitive) {
        return temporaryFile;
      }

      final String nativePath = temporaryFile.getPath();
      try {
        final String canonicalPath = FileUtil.getCanonicalPath(temporaryFile);
        // The normalizePath form, with its leading separator restored, is also accepted, so "."
        // and ".." segments in the name are not taken for a case mismatch.
        final String normalizedPath = normalizePath(nativePath);
        if (canonicalPath.equals(nativePath) || canonicalPath.equals(normalizedPath)
            || (normalizedPath != null && nativePath.startsWith(File.separator)
                && canonicalPath.equals(File.separator + normalizedPath))) {
          return temporaryFile;
        }
        // Case sensitivity error
        return null;
      } catch (final IOException e) {
        // some kind of IO error, log that we still return the file...
        LOG.error(null, e);
      }
      return temporaryFile;
    } finally {
      timer.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasResource(final String name) {
    return exists(name, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists(final String name, final boolean caseCheck) {
    return findFileChecked(name, caseCheck) != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getResourceBytes(final String name) {
    final File file = findFile(name);
    if (file == null) {
      return null;
    }
    return FileUtil.readBytes(file);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getURL(final String name) {
    final File file = findFile(name);
    if (file == null) {
      return null;
    }
    return FileUtil.toURL(file);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResourcePath(final String name) {
    final File file = findFile(name);
    if (file == null) {
      return null;
    }
    return file.getPath();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAbsolutePath(final String name) {
    // Only the filter is applied here; the file may not exist.
    if (!filter.accept(name)) {
      return null;
    }
    final File file = getFileUnchecked(name);
    final String filePath = file.getPath();
    return filePath;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RebelSource[] getChildSources() {
    return getSources();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize(final String name) {
    return FileUtil.getSize(getFileUnchecked(name));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified(final String name) {
    return FileUtil.getLastModified(getFileUnchecked(name));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getFileURL(final String name) {
    return FileUtil.toURL(getFileUnchecked(name));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] readBytes(final String name) throws ResourceNotFoundException {
    final File file = getFileUnchecked(name);
    // The file can vanish after it was found; that is reported as ResourceNotFoundException, not
    // null.
    if (!FileUtil.exists(file)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("File '" + file + "' not found for resource '" + name + "' any more.");
      }
      throw new ResourceNotFoundException(name);
    }
    return FileUtil.readBytes(file);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream openStream(final String name) throws ResourceNotFoundException {
    final File file = getFileUnchecked(name);
    if (!FileUtil.exists(file)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("File '" + file + "' not found for resource '" + name + "' any more.");
      }
      throw new ResourceNotFoundException(name);
    }
    return FileUtil.openStream(file);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilePath(final String name) {
    return getFileUnchecked(name).getPath();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFile(final String name) {
    return FileUtil.isFile(getFileUnchecked(name));
  }

  /**
   * Rewrites only paths that start with ".", contain "..", or contain a separator-dot-separator.
   * Any other path is returned unchanged. It resolves "." and "..", drops empty segments and outer
   * separators: "a/./b/../c" becomes "a/c". It returns null when ".." climbs above the start, as
   * in "../x".
   */
  public static String normalizePath(String path) {
    if ((path.startsWith(CURRENT_DIR)) || (path.contains(PARENT_DIR)) || (path.contains(SEPARATOR_PATTERN))) {
      boolean result = true;
      List<String> parts = new ArrayList<String>();
      StringTokenizer tok = new StringTokenizer(path, File.separator);
      while (tok.hasMoreTokens()) {
        String part = tok.nextToken();
        if (PARENT_DIR.equals(part)) {
          // A ".." with no segment before it cannot be resolved.
          if (parts.isEmpty()) {
            result = false;
            break;
          }
          parts.remove(parts.size() -1);
        } else if (!CURRENT_DIR.equals(part)) {
          parts.add(part);
        }
      }
      String normalized;
      if (result) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = parts.iterator();
        while (iter.hasNext()) {
          sb.append(iter.next());
          if (iter.hasNext()) {
            sb.append(File.separator);
          }
        }
        normalized = sb.toString();
      } else {
        normalized = null;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting absolute path: " + path + " -> " + normalized);
      }
      path = normalized;
    }
    return path;
  }

  /**
   * Resolves a file with given name in directory without any checks.
   * 
   * @param name
   *          Name to find a file.
   * @return Returns File for provided name.
   */
  private File getFileUnchecked(final String name) {
    // Skips filter, existence and case checks; it only refreshes and joins the name to dir.
    refreshIfChanged();
    return new File(dir, name);
  }

  /**
   * Cache can eliminate non existent paths to extend performance.
   * 
   * @return Cache can cause that will return such results: 1. does not exists
   *         2. unknown 3. exists
   */
  private PathStatus cachedPathStatus(final String path) {
    StopWatch timer = PerfTimer.start("Dir.cachePathExists");
    try {
      return cache.checkPath(path);
    } finally {
      timer.stop();
    }
  }

  /**
   * Evicts the cached state.
   */
  private void evictCache() {
    // Clears the index shared by all sources on this directory and restarts the rebuild interval.
    cache.evict();
  }
}
