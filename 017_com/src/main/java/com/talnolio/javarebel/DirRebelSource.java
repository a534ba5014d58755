/*
 * Serves resources from one directory on disk, answering existence, byte, stream, URL and path
 * queries for paths relative to it. Most lookups first call refreshIfChanged, which refreshes the
 * optional parent and evicts the shared DirectoryCache when the parent's stamp has moved.
 * getVirtualResourceFile is the common gate for the lookups that may return null: pattern filter,
 * refresh, cached-folder check, existence check, then an optional case check. The fileFor-based
 * methods skip that gate and build the File directly.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class DirRebelSource implements ExtendedResourceSource, VirtualResourceSource, VirtualResourceLookup, RebelSource
{

  private static final RebelLogger log = RebelLogger.getInstance("Core-Virtual");

  // AccessControlContext when the DirRebelSource was created
  private final AccessControlContext accessControlContext;

  private final ParentSource parent;
  /**
   * Last parent stamp seen; stays 0 when there is no parent.
   */
  private long parentStamp = 0;
  protected final File dir;
  private final PatternFilter patterns;
  private boolean caseSensitive = false;

  private final DirectoryCache cache;

  public DirRebelSource(File directory)
  {
    this(null, directory, null);
  }

  public DirRebelSource(File directory, PatternFilter filter)
  {
    this(null, directory, filter);
  }

  public DirRebelSource(ParentSource parentSource, File directory)
  {
    this(parentSource, directory, null);
  }

  private DirRebelSource(ParentSource parentSource, File directory, PatternFilter filter)
  {
    // If canonicalization fails, the directory is kept as given.
    File canonicalDir = directory;
    try
    {
      canonicalDir = directory.getCanonicalFile();
    }
    catch (IOException e)
    {
      log.error(null, e);
    }

    parent = parentSource; // can be null
    if (parent != null) {
      parentStamp = parent.getStamp();
    }
    dir = canonicalDir;
    patterns = filter != null ? filter : IncludeAllFilter.INCLUDE_ALL;
    // Captured once and passed to most FileUtil calls below.
    accessControlContext = AccessController.getContext();

    // initialize the directory cache
    cache = DirectoryCache.getInstance(dir);
  }

  public File getDir()
  {
    refreshIfChanged();
    return dir;
  }

  public String toString()
  {
    return "Dir [" + getDir().getPath() + ", " + patterns + "]";
  }

  public void forceCaseSensitive()
  {
    caseSensitive = true;
    if (log.isInfoEnabled())
    {
      log.info("Directory '" + dir + "' is forced case sensitive.");
    }
  }

  public boolean isDir()
  {
    return true;
  }

  public boolean isJar()
  {
    return false;
  }

  public File getFile()
  {
    refreshIfChanged();
    return dir;
  }

  public boolean hasPatterns()
  {
    // Decided by equals against INCLUDE_ALL, so any other filter counts as having patterns.
    return !IncludeAllFilter.INCLUDE_ALL.equals(patterns);
  }

  public boolean acceptPath(String path)
  {
    return !hasPatterns() || patterns.isIncluded(path);
  }

  protected void refreshIfChanged()
  {
    if (parent != null)
    {
      parent.refresh();
      long stamp = parent.getStamp();
      // A changed stamp means the parent may have new contents, so the cached folder list is
      // dropped.
      if (parentStamp != stamp)
      {
        parentStamp = stamp;
        invalidateCache();
      }
    }
  }

  public Resource getLocalResource(String path)
  {

    return getResource2(path);
  }

  public Resource[] getLocalResources(String path)
  {
    return ResourceUtil.asArray(getLocalResource(path));
  }

  public RebelSource[] getSources2()
  {
    return new RebelSource[] { this };
  }

  public Set getAllPaths()
  {
    refreshIfChanged();
    Set paths = FileUtil.listRelativePaths(dir, patterns);
    // The empty path stands for the directory root itself.
    paths.add("");
    return paths;
  }

  public Set findPaths(String path)
  {
    refreshIfChanged();
    return FileUtil.listChildPaths(dir, path, patterns);
  }

  public VirtualResource getResource2(String path)
  {
    File file = getVirtualResourceFile(path);
    if (file == null)
    {
      return null;
    }

    if (log.isInfoEnabled()) {
      log.info("File '" + file + "' found for resource '" + path + "'.");
    }

    // Returns a VirtualResource bound to this source and path, not the File, so later reads go
    // back through this source.
    return new VirtualResource(path, this);
  }

  private File getVirtualResourceFile(String path)
  {
    PerfTimer perfTimer = PerfTimer.createStopWatch("Dir.getVirtualResourceFile");
    try
    {
      // Checked before refreshIfChanged, so excluded paths never trigger a parent refresh.
      if (!patterns.isIncluded(path))
      {
        return null;
      }

      refreshIfChanged();

      ResourcePerfReporter.countDirRequest();

      // A miss here answers null without touching the file system.
      if (isMissingFromCache(path))
      {
        // we're serving this request from cache
        log.trace("Dir '{}' doesn't contain in cache resource '{}'.", new Object[] { dir, path });
        ResourcePerfReporter.countDirCachedRequest();
        return null;
      }

      File file = new File(dir, path);
      if (!FileUtil.exists(file, accessControlContext))
      {
        return null;
      }

      if (caseSensitive) {
        String filePath = file.getPath();
        try {
          // On a case-insensitive file system "A/b.class" may exist while the canonical path reads
          // "a/b.class"; the mismatch rejects it.
          if (!FileUtil.canonicalPath(file, accessControlContext).equals(filePath)) {
            return null; // some of the dirs in the path are mixed cased
          }
        }
        catch (IOException e) {
          // On IOException the case check is skipped and the file is still returned.
          log.error(null, e);
        }
      }

      return file;
    }
    finally
    {
      // createStopWatch may return null, so stop is guarded.
      if (perfTimer != null)
      {
        perfTimer.stop();
      }
    }
  }

  public boolean exists(String path)
  {
    return getVirtualResourceFile(path) != null;
  }

  public byte[] getBytes(String path)
  {
    File file = getVirtualResourceFile(path);
    if (file == null)
    {
      return null;
    }

    return FileUtil.readBytes(file, accessControlContext);
  }

  public URL getUrl(String path)
  {
    File file = getVirtualResourceFile(path);
    if (file == null)
    {
      return null;
    }

    return FileUtil.toUrl(file, accessControlContext);
  }

  public String getRealPath2(String path)
  {
    File file = getVirtualResourceFile(path);
    if (file == null)
    {
      return null;
    }
    return file.getPath();
  }

  public String getLocalPath(String path)
  {
    if (!patterns.isIncluded(path))
    {
      return null;
    }
    // No existence or cache check here: the path is returned even for a file that is not there.
    return fileFor(path).getPath();
  }

  public RebelSource[] getSources()
  {
    return getSources2();
  }

  public long getLastModified(String path)
  {
    return FileUtil.lastModified(fileFor(path), accessControlContext);
  }

  public URL resolveUrl(String path)
  {
    return FileUtil.toUrl(fileFor(path), accessControlContext);
  }

  /**
   * Unlike getBytes, a missing file throws ResourceRemovedException instead of returning null, and
   * no pattern or cache check is made.
   */
  public byte[] readBytes(String name) throws ResourceRemovedException
  {
    File file = fileFor(name);
    if (!FileUtil.exists(file, accessControlContext))
    {
      if (log.isInfoEnabled()) {
        log.info("File '" + file + "' not found for resource '" + name + "' any more.");
      }
      throw new ResourceRemovedException(name);
    }
    return FileUtil.readBytes(file, accessControlContext);
  }

  public InputStream openStream(String name) throws ResourceRemovedException
  {
    File file = fileFor(name);
    if (!FileUtil.exists(file, accessControlContext))
    {
      if (log.isInfoEnabled()) {
        log.info("File '" + file + "' not found for resource '" + name + "' any more.");
      }
      throw new ResourceRemovedException(name);
    }
    return FileUtil.openInputStream(file, accessControlContext);
  }

  public boolean isDirectory2(String path)
  {
    return FileUtil.isDirectory(fileFor(path), accessControlContext);
  }

  private File fileFor(String path)
  {
    refreshIfChanged();
    return new File(dir, path);
  }

  /**
   * Only the parent folder part of the name is checked: "a/b/C.class" gives "a/b/", and true is
   * returned when the cached set lacks it. A null set means no answer from the cache, so false.
   */
  protected boolean isMissingFromCache(String resourceName)
  {
    Set cachedDirs = getCachedDirs();

    if (cachedDirs != null) {
      int idx = resourceName.lastIndexOf('/');

      // if the resource path ends with a slash, ignore it
      int len = resourceName.length();
      // For "a/b/" the last slash is at 3, the end, so the search restarts before it and finds 1,
      // giving segment "a/".
      if (idx == len - 1) {
        idx = resourceName.lastIndexOf('/', len - 2);
      }

      // Top-level names such as "C.class" (index -1) or "/C.class" (index 0) are never reported
      // missing.
      if (idx > 0) {
        String segment = resourceName.substring(0, idx + 1);

        // "/a/B.class" yields "/a/", trimmed to "a/" to match the cached form.
        if (segment.startsWith("/"))
        {
          segment = segment.substring(1);
        }

        if (!cachedDirs.contains(segment))
        {
          return true;
        }
      }
    }

    return false;
  }

  private Set getCachedDirs() {
    return cache.getSubdirs();
  }

  private void invalidateCache() {
    cache.evict();
  }

}
