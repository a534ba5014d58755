/*
 * Serves the entries of a JAR file as resources by extracting them into a temp directory and
 * answering lookups from the extracted files. Most lookups first call refresh under the instance
 * lock. refresh re-extracts only when the JAR's timestamp differs from the one last seen, then
 * rebuilds the map of entry names to dates and the path index. Entry-name checks accept a name
 * with or without a trailing slash. An optional pattern filter limits which names resolve to
 * files, and an optional parent is refreshed first.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LiveJarSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class JarSource2 implements ArchiveResourceSource, VirtualSource2, VirtualFileAccess, RebelSource, LiveJarSource {

  private static final Logger2 LOG = Logger2.getLogger("Core-Virtual");

  private final AccessControlContext accessContext;

  /**
   * When set, it is refreshed before this source on every refresh.
   */
  private final Refreshable parent;

  private final File file;

  private final PatternFilter patterns;

  /**
   * Long.MIN_VALUE until the first refresh, so that first call never takes the unchanged-timestamp
   * return.
   */
  private long lastModified;

  /**
   * Entry name to Long date, as read by getLastModified; replaced as a whole by refresh and
   * setCache.
   */
  private Map entries;

  /**
   * Null until the first refresh; readers call refresh before using it.
   */
  protected PathIndex index;

  protected final File tempDir;

  private FileEventListener listener;

  public JarSource2(File file) {
    this(null, file, null);
  }

  public JarSource2(File file, PatternFilter patterns) {
    this(null, file, patterns);
  }

  public JarSource2(Refreshable parent, File file) {
    this(parent, file, null);
  }

  /**
   * A live source: the entries are extracted into the given directory.
   */
  public JarSource2(File file, File tempDir) {
    this(null, file, null, tempDir);
  }

  private JarSource2(Refreshable parent, File file, PatternFilter patterns) {
    // Without an explicit tempDir, the temp integration picks one for the JAR file.
    this(parent, file, patterns, TempIntegrationFactory.getInstance().getTempDir(file));
  }

  private JarSource2(Refreshable parent, File file, PatternFilter patterns, File tempDir) {
    this.accessContext = AccessController.getContext();
    this.lastModified = Long.MIN_VALUE;
    this.entries = new LinkedHashMap();
    this.parent = parent;
    this.file = file;
    this.patterns = patterns != null ? patterns : IncludeAllFilter.INCLUDE_ALL;
    this.tempDir = tempDir;
    // The file listener is attached only when RebelEnvironment.isDefaultDisabled() is true;
    // otherwise changes show up only when a read calls refresh.
    if (RebelEnvironment.isDefaultDisabled())
      registerListener();
  }

  public String toString() {
    return "JAR [" + file.getPath() + "]";
  }

  private void registerListener() {
    // The listener is kept in a field; only the WeakUtil.weak wrapper is handed to the factory.
    listener = new JarFileListener(this);
    ResourceIntegrationFactory.getInstance().addFileListener(file, WeakUtil.weak(listener));
  }

  public boolean isDir() {
    return false;
  }

  public boolean isJar() {
    return true;
  }

  public File getFile() {
    return file;
  }

  public synchronized File getDir() {
    // Refreshing first brings the extracted files in line with the JAR's current timestamp before
    // the directory is handed out.
    refresh();
    return tempDir;
  }

  public File getJar() {
    return file;
  }

  /**
   * The extracted entries, name to date, that refresh compares and deletes against.
   */
  public synchronized Object getCache() {
    return entries;
  }

  public synchronized void setCache(Object cache) {
    this.entries = (Map) cache;
  }

  /**
   * Extracts the JAR into dir and gives its entries, name to date, in the form getCache gives.
   */
  public Object createCache(File dir) {
    return ZipExtractor.extract(file, dir);
  }

  public boolean hasPatterns() {
    // Patterns given as null were swapped for INCLUDE_ALL in the constructor, so this is false for
    // them.
    return !IncludeAllFilter.INCLUDE_ALL.equals(this.patterns);
  }

  public boolean acceptPath(String path) {
    return !hasPatterns() || patterns.isIncluded(path);
  }

  protected synchronized void refresh() {
    // The parent is refreshed even when this JAR turns out unchanged.
    if (this.parent != null)
      this.parent.refresh();
    long currentModified = FileUtil.lastModified(this.file, accessContext);
    if (currentModified == this.lastModified)
      return;
    this.lastModified = currentModified;
    // A zero timestamp is treated as a missing JAR. Entries and index become empty, but the
    // extracted files are left as they were.
    if (currentModified == 0L) {
      this.entries = Collections.EMPTY_MAP;
      index = new DirectoryPathIndex(Collections.EMPTY_SET);
      return;
    }
    // extractWithCache receives the previous entries, and deleteUnlisted is given both the old and
    // the new entry names for tempDir. Both read the old map, so entries is replaced only after
    // them.
    Map newEntries = ZipExtractor.extractWithCache(file, entries, tempDir);
    FileUtil.deleteUnlisted(tempDir, entries.keySet(), newEntries.keySet());
    this.entries = newEntries;
    // The index is rebuilt from the new names. For example, META-INF/ and META-INF/MANIFEST.MF
    // give META-INF/ under the root and the manifest under parent META-INF.
    index = new DirectoryPathIndex(newEntries.keySet());
  }

  public Resource getLocalResource(String resourceName) {
    return getVirtualResource(resourceName);
  }

  public Resource[] getLocalResources(String resourceName) {
    return ResourceUtil.asArray(getLocalResource(resourceName));
  }

  public RebelSource[] getSources2() {
    return new RebelSource[] { this };
  }

  public synchronized Set getAllPaths() {
    refresh();
    return index.getAllPaths();
  }

  public synchronized Set findPaths(String prefix) {
    refresh();
    return index.findPaths(prefix);
  }

  public synchronized Set getSubPaths(String path) {
    refresh();
    return index.findPaths(path);
  }

  public synchronized VirtualResource2 getVirtualResource(String resourceName) {
    refresh();
    if (!hasEntry(resourceName))
      return null;
    return new VirtualResource2(resourceName, this);
  }

  public boolean containsPath(String resourceName) {
    return exists(resourceName);
  }

  public String getVirtualPath(String resourceName) {
    return getLocalPath(resourceName);
  }

  public synchronized boolean exists(String resourceName) {
    refresh();
    return hasEntry(resourceName);
  }

  private File resolveFile(String resourceName) {
    // The pattern check takes no lock; only the entry and file checks run under it, against a
    // freshly refreshed map.
    if (!patterns.isIncluded(resourceName))
      return null;
    synchronized (this) {
      refresh();
      if (!hasEntry(resourceName))
        return null;
      File factFile = entryFile(resourceName);
      // An entry listed in the map whose extracted file is missing also yields null.
      if (!FileUtil.exists(factFile, accessContext))
        return null;
      return factFile;
    }
  }

  public byte[] getBytes(String resourceName) {
    File factFile = resolveFile(resourceName);
    if (factFile == null)
      return null;
    return FileUtil.readBytes(factFile, accessContext);
  }

  public URL getUrl(String resourceName) {
    File factFile = resolveFile(resourceName);
    if (factFile == null)
      return null;
    return FileUtil.toUrl(factFile, accessContext);
  }

  public String getRealPath2(String resourceName) {
    File factFile = resolveFile(resourceName);
    if (factFile == null)
      return null;
    return factFile.getPath();
  }

  public String getLocalPath(String resourceName) {
    // Once the pattern matches, this gives the path under tempDir without checking that the entry
    // or its file exists.
    if (!patterns.isIncluded(resourceName))
      return null;
    synchronized (this) {
      refresh();
      return entryFile(resourceName).getPath();
    }
  }

  public RebelSource[] getSources() {
    return getSources2();
  }

  public synchronized long getLastModified(String resourceName) {
    refresh();
    String entryName = findEntryName(resourceName);
    // An unknown entry gives 0; a listed entry without a date falls back to the JAR's own
    // timestamp.
    if (entryName == null)
      return 0L;
    Long entryDate = (Long) entries.get(entryName);
    return entryDate == null ? lastModified : entryDate.longValue();
  }

  public synchronized URL getURL(String entryName) {
    refresh();
    // This and the next two methods build the path under tempDir directly, without the entry
    // lookup.
    return FileUtil.toUrl(entryFile(entryName), accessContext);
  }

  public synchronized long getLength(String entryName) {
    refresh();
    return FileUtil.length(entryFile(entryName), accessContext);
  }

  public String getHash(String entryName) {
    return getLocalPath(entryName);
  }

  public synchronized boolean isDirectory2(String entryName) {
    refresh();
    return entryFile(entryName).isDirectory();
  }

  public synchronized byte[] readBytes(String entryName) throws ResourceRemovedException {
    refresh();
    // requireFile turns a vanished entry or a missing extracted file into ResourceRemovedException
    // rather than a null.
    return FileUtil.readBytes(requireFile(entryName), accessContext);
  }

  public synchronized InputStream openStream(String entryName) throws ResourceRemovedException {
    refresh();
    return FileUtil.openStream(requireFile(entryName), accessContext);
  }

  private boolean hasEntry(String entryName) {
    return findEntryName(entryName) != null;
  }

  private String findEntryName(String entryName) {
    if (entryName == null)
      return null;
    // Exact match first, then the name with its trailing slash toggled: lib finds lib/, and lib/
    // finds lib.
    if (entries.containsKey(entryName))
      return entryName;
    String transformedName;
    if (entryName.endsWith("/")) {
      transformedName = entryName.substring(0, entryName.length() - 1);
    } else {
      transformedName = entryName + "/";
    }
    if (entries.containsKey(transformedName))
      return transformedName;
    return null;
  }

  private File entryFile(String entryName) {
    return new File(tempDir, entryName);
  }

  private File requireFile(String entryName) throws ResourceRemovedException {
    // Two separate checks: the name must still be an entry, and its extracted file must still
    // exist.
    if (!hasEntry(entryName)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("JAR '" + file + "' does not contain resource '" + entryName + "' any more.");
      }
      throw new ResourceRemovedException(entryName);
    }
    File factFile = new File(tempDir, entryName);
    if (!FileUtil.exists(factFile, accessContext)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("File '" + factFile + "' not found for resource '" + entryName + "' any more.");
      }
      throw new ResourceRemovedException(entryName);
    }
    return factFile;
  }
}
