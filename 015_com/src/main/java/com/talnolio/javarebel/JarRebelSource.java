/*
 * Serves the entries of a JAR file as resources whose contents are read from files under a
 * temporary directory tied to that JAR. Nearly every query first calls refresh, which compares the
 * JAR's last-modified stamp with the cached one. When the stamp differs, refresh recollects
 * per-entry stamps through StampCollector, rebuilds the path index and, if resource integration is
 * enabled, fires add, change and remove events for the matching temp-directory files. Lookups then
 * check the filter, match the path against the entry map through findKey and map it onto a file
 * under the temp directory. Methods that read or replace the cached state synchronize on the
 * instance.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegration;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JarRebelSource implements ResourceAccess, RebelSourceGroup, ResourceInfo, RebelSource {
  private static final BootLogs LOG = BootLogs.getInstance("Core-Virtual");

  /**
   * Captured once at construction and passed to each FileUtils call that reads the JAR or the temp
   * files.
   */
  private final AccessControlContext accessContext = AccessController.getContext();
  private final Revisable parent;
  private final File file;
  private final PathFilter2 filter;

  /**
   * Starts at a value that a normal file timestamp does not equal, so the first refresh does the
   * full collection.
   */
  private long lastStamp = Long.MIN_VALUE;
  /**
   * Maps each entry path to its stamp; a null value makes getLastModified fall back to lastStamp.
   * refresh replaces the whole map rather than editing it.
   */
  private Map<String, Long> entryStamps = new LinkedHashMap<String, Long>();

  /**
   * Null until the first refresh, which is why getAllPaths and getSubPaths refresh before using
   * it.
   */
  protected PathTree2 pathIndex;
  protected final File tempDir;

  public JarRebelSource(File file) {
    this(null, file, null);
  }

  public JarRebelSource(File file, PathFilter2 filter) {
    this(null, file, filter);
  }

  public JarRebelSource(Revisable parent, File file) {
    this(parent, file, null);
  }

  private JarRebelSource(Revisable parent, File file, PathFilter2 filter) {
    this.parent = parent;
    this.file = file;
    // Defaulting to ACCEPT_ALL keeps the filter non-null and makes hasPatterns return false.
    this.filter = filter == null ? Filters.ACCEPT_ALL : filter;
    this.tempDir = TempIntegrationFactory.getInstance().getTempDir(file);

    // Leftover files from an earlier run are removed. A failed delete is ignored, so construction
    // does not fail on that.
    if (this.tempDir.exists()) {
      try {
        FileUtil2.deleteRecursively(this.tempDir);
      } catch (IOException ignored) {
      }
    }

    // refresh applies the same enabled check before firing events, so events only go to a
    // directory that was registered here.
    if (ResourceIntegrationFactory.getInstance().isEnabled()) {
      FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyRegisterPath(this.tempDir);
    }
  }

  public File getJarFile() {
    return this.file;
  }

  @Override
  public String toString() {
    return "JAR [" + this.file.getPath() + ", " + this.filter + "]";
  }

  @Override
  public boolean isDir() {
    return false;
  }

  @Override
  public boolean isJar() {
    return true;
  }

  @Override
  public File getFile() {
    return file;
  }

  /**
   * Refreshing first means the directory's contents match the JAR's current state before the
   * caller uses it.
   */
  @Override
  public synchronized File getDir() {
    refresh();
    return this.tempDir;
  }

  @Override
  public boolean hasPatterns() {
    return !Filters.ACCEPT_ALL.equals(this.filter);
  }

  @Override
  public boolean acceptPath(String path) {
    // With no patterns set, every path is accepted without consulting the filter.
    return !hasPatterns() || this.filter.accepts(path);
  }

  protected synchronized void refresh() {
    // The parent is refreshed first, so its state is current before this JAR's stamp is checked.
    if (this.parent != null) {
      this.parent.refresh();
    }

    long newLastStamp = FileUtils.lastModified(this.file, this.accessContext);

    // An unchanged stamp skips all work, which is the usual path on repeated queries.
    if (newLastStamp == this.lastStamp) {
      return;
    }

    // A stamp of 0 clears the entries and the path index but keeps lastStamp. The next call
    // therefore runs this check again.
    if (newLastStamp == 0) {
      this.entryStamps = Collections.emptyMap();
      this.pathIndex = new SetPathTree(this.entryStamps.keySet());

      return;
    }

    // The previous map is kept so it can be compared with the new one after the swap to decide
    // which events to fire.
    Map<String, Long> oldEntryStamps = this.entryStamps;

    Map<String, Long> newEntryStamps = StampCollector.collectStamps(file, this.entryStamps, tempDir);

    // This runs while entryStamps still holds the old map, so it receives both the old and the new
    // key sets.
    FileUtils.deleteUnmatched(this.tempDir, this.entryStamps.keySet(), newEntryStamps.keySet());

    // lastStamp is set only after collection succeeds. If collectStamps throws, the stamps still
    // differ on the next call and the collection is retried.
    this.lastStamp = newLastStamp;
    this.entryStamps = newEntryStamps;

    this.pathIndex = new SetPathTree(newEntryStamps.keySet());

    if (ResourceIntegrationFactory.getInstance().isEnabled()) {
      StopWatch stopWatch = PerfTimer.start("Jar.fsnotify");

      try {
        Set<String> paths = this.entryStamps.keySet();

        FileSystemMonitorIntegration integration = FileSystemMonitorIntegrationFactory.getInstance();

        // An old entry whose stamp changed fires a change event. An entry that has disappeared
        // fires a remove event, but only when FileUtils.startsWithAny finds no match among the
        // current paths.
        for (Map.Entry<String, Long> entry : oldEntryStamps.entrySet()) {
          Long stamp = this.entryStamps.get(entry.getKey());

          if (stamp != null) {
            if (!stamp.equals(entry.getValue())) {
              integration.virtualFSNotifyFireChange(new File(this.tempDir, entry.getKey()));
            }
          }
          else {
            if (!FileUtils.startsWithAny(entry.getKey(), paths)) {
              integration.virtualFSNotifyFireRemove(new File(this.tempDir, entry.getKey()));
            }
          }
        }

        // Keys new to this map fire add events. For example, an old map {a.class} and a new map
        // {a.class, b.class} give one add, for tempDir/b.class.
        for (Map.Entry<String, Long> entry : this.entryStamps.entrySet()) {
          if (!oldEntryStamps.containsKey(entry.getKey())) {
            integration.virtualFSNotifyFireAdd(new File(this.tempDir, entry.getKey()));
          }
        }

      } finally {
        // Stopping in finally ends the timing even when a notification call throws.
        stopWatch.stop();
      }
    }
  }

  @Override
  public Resource getLocalResource(String name) {
    return findResource(name);
  }

  @Override
  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  @Override
  public RebelSource[] getRebelSources() {
    return new RebelSource[] {this};
  }

  @Override
  public synchronized Set<String> getAllPaths() {
    refresh();

    return this.pathIndex.getAllPaths();
  }

  @Override
  public synchronized Set<String> getSubPaths(String path) {
    refresh();

    return this.pathIndex.getSubPaths(path);
  }

  @Override
  public SourceResource findResource(String path) {
    // Rejected paths are turned away before taking the lock or refreshing.
    if (!this.filter.accepts(path)) {
      return null;
    }

    synchronized (this) {
      refresh();
      if (!isKnown(path)) {
        return null;
      }
      return new SourceResource(path, this);
    }
  }

  @Override
  public boolean hasResource(String path) {
    if (!this.filter.accepts(path)) {
      return false;
    }

    synchronized (this) {
      refresh();
      return isKnown(path);
    }
  }

  /**
   * Returns null when the filter rejects the path, when the path is not in the entry map, or when
   * its temp file does not exist. The bytes, URL and path getters all share it.
   */
  private File resolveFile(String path) {
    if (!this.filter.accepts(path)) {
      return null;
    }

    synchronized (this) {
      refresh();
      if (!isKnown(path)) {
        return null;
      }
      File file = fileFor(path);
      if (!FileUtils.fileExists(file, this.accessContext)) {
        return null;
      }
      return file;
    }
  }

  @Override
  public byte[] getResourceBytes(String path) {
    // The file is read outside the lock once resolveFile has returned.
    File file = resolveFile(path);
    if (file == null) {
      return null;
    }
    return FileUtils.readBytes(file, this.accessContext);
  }

  @Override
  public URL getResourceUrl(String path) {
    File file = resolveFile(path);
    if (file == null) {
      return null;
    }
    return FileUtils.getUrl(file, this.accessContext);
  }

  @Override
  public String getResourcePath(String path) {
    File file = resolveFile(path);
    if (file == null) {
      return null;
    }
    return file.getPath();
  }

  /**
   * Unlike getResourcePath, this does not check that the entry is known or that the file exists.
   * Any accepted path yields a path under the temp directory.
   */
  @Override
  public String getResourceFilePath(String path) {
    if (!this.filter.accepts(path)) {
      return null;
    }

    synchronized (this) {
      refresh();
      return fileFor(path).getPath();
    }
  }

  @Override
  public RebelSource[] getSources() {
    return getRebelSources();
  }

  @Override
  public synchronized long getLastModified(String path) {
    refresh();

    // The entry may be stored with or without a trailing slash, so the stored form is looked up
    // before reading its stamp.
    String canonicalPath = findKey(path);
    if (canonicalPath == null) {
      // An unknown path reports 0.
      return 0;
    }

    Long stamp = this.entryStamps.get(canonicalPath);

    if (stamp == null) {
      return this.lastStamp; // entries without their own stamp use the JAR's stamp
    }

    return stamp;
  }

  @Override
  public synchronized long getSize(String path) {
    refresh();

    // An unknown path reports size 0. Otherwise the size is the length of the temp file.
    if (!isKnown(path)) {
      return 0;
    }

    return fileFor(path).length();
  }

  /**
   * getLocalUrl, getPath2 and isDirectory2 map the path onto the temp directory without checking
   * that the entry is known.
   */
  @Override
  public synchronized URL getLocalUrl(String path) {
    refresh();

    return FileUtils.getUrl(fileFor(path), this.accessContext);
  }

  @Override
  public synchronized String getPath2(String path) {
    refresh();

    return fileFor(path).getPath();
  }

  @Override
  public synchronized boolean isDirectory2(String path) {
    refresh();

    return fileFor(path).isDirectory();
  }

  @Override
  public synchronized byte[] readBytes(String path) throws ResourceRemovedException {
    refresh();

    // requireFile throws ResourceRemovedException rather than returning null, so a vanished entry
    // surfaces as an exception.
    return FileUtils.readBytes(requireFile(path), this.accessContext);
  }

  @Override
  public synchronized InputStream openStream(String path) throws ResourceRemovedException {
    refresh();

    return FileUtils.getInputStream(requireFile(path), this.accessContext);
  }

  private boolean isKnown(String path) {
    return findKey(path) != null;
  }

  /**
   * Tries the exact path first, then the same path with its trailing slash toggled. For example,
   * "META-INF/" finds a stored "META-INF", and "com/x" finds a stored "com/x/". The stored form is
   * returned.
   */
  private String findKey(String path) {
    if (path == null) {
      return null;
    }

    if (entryStamps.containsKey(path)) {
      return path;
    }

    String pathWithoutSlash;
    if (path.endsWith("/")) {
      pathWithoutSlash = path.substring(0, path.length() - 1);
    } else {
      pathWithoutSlash = path + "/";
    }

    if (entryStamps.containsKey(pathWithoutSlash)) {
      return pathWithoutSlash;
    }

    return null;
  }

  private File fileFor(String path) {
    return new File(this.tempDir, path);
  }

  /**
   * Checks the entry map first, then the file's existence on disk. Each failure is logged at info
   * level and throws ResourceRemovedException.
   */
  private File requireFile(String path) throws ResourceRemovedException {
    if (!isKnown(path)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("JAR '" + this.file + "' does not contain resource '" + path + "' any more.");
      }

      throw new ResourceRemovedException(path);
    }

    File file = new File(this.tempDir, path);

    if (!FileUtils.fileExists(file, this.accessContext)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("File '" + file + "' not found for resource '" + path + "' any more.");
      }

      throw new ResourceRemovedException(path);
    }
    return file;
  }
}
