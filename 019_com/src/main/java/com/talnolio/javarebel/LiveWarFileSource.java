/*
 * Live resource source for a packed WAR file. The constructor extracts the archive into a
 * directory, or reuses an earlier extraction when temp reuse is on, then builds root, classes and
 * per-jar sources over it. invalidate compares the WAR's current time with lastModified; on a
 * change it re-extracts only entries whose timestamps differ and refreshes the jar map. In
 * reserved mode a file listener supplies changedTime and triggers invalidate; otherwise the file's
 * time is read directly.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class LiveWarFileSource extends AbstractWarSource implements ChangeListener {
  
  private static final RebelLogger log = RebelLogger.getInstance("Core-Virtual");
  /**
   * Captured at construction, so extractions triggered later through invalidate run under the same
   * access context.
   */
  private final AccessControlContext accessContext = AccessController.getContext();

  final File rootFile;
  private final DirRebelSource rootSource;
  private final DirRebelSource classesSource;
  /**
   * Keyed by jar file name. The LinkedHashMap keeps jars in insertion order, which sets their
   * search order in getLocalResource.
   */
  private final Map<String, JarSource> libSources;
  
  private final File libDir;
  
  private long lastModified;
  /**
   * Maps each entry path to its timestamp from the last extraction. reextract passes it as the
   * cache and then replaces it with the new map.
   */
  private Map<String, Long> extractedTimes;

  /**
   * Written by WarFileChangeListener before it calls invalidate. It is volatile because that write
   * happens outside the synchronized method.
   */
  volatile long changedTime;
  private FileEventListener fileListener;
  
  public LiveWarFileSource(File warFile) {
    this(warFile, enabled);
  }
  
  public LiveWarFileSource(File warFile, boolean loadJars) {
    this.rootFile = warFile;
    File rootDir;
    boolean unzip;
    // With temp reuse, the directory from ArchiveFiles.archiveFile may already exist. In that case
    // its file times seed extractedTimes, and its own modification time stands for the WAR time it
    // was extracted from.
    if (RebelEnvironment.isTempReuse()) {
      rootDir = ArchiveFiles.archiveFile(warFile, loadJars);
      if (FileUtil.exists(rootDir, accessContext)) {
        extractedTimes = FileUtil.lastModifiedMap(rootDir);
        lastModified = rootDir.lastModified();
        unzip = true;
        if (log.isInfoEnabled()) log.info("Using extracted '" + warFile + "' in directory '" + rootDir + "'");
      } else {
        if (!rootDir.mkdir()) {
          throw new IllegalStateException("Could not make temporary directory '" + rootDir + "'");
        }
        extractedTimes = ZipExtractor.extract(warFile, rootDir);
        lastModified = warFile.lastModified();
        // Stamping the directory with the WAR's time lets a later run read rootDir.lastModified()
        // as lastModified.
        rootDir.setLastModified(lastModified); 
        unzip = false;
      }
    } else {
      rootDir = ArchiveFiles.cacheFileFor(warFile);
      extractedTimes = ZipExtractor.extract(warFile, rootDir);
      lastModified = warFile.lastModified();
      unzip = false;
    }
    rootSource = new DirRebelSource(this, rootDir);
    File webinfDir = new File(rootDir, "WEB-INF");
    File classesDir = new File(webinfDir, "classes");
    classesSource = new DirRebelSource(this, classesDir);
    libSources = new LinkedHashMap<String, JarSource>();
    // Jar sources are built only when loadJars is set. Otherwise libDir stays null, which makes
    // invalidate skip updateLibs.
    if (loadJars) {
      libDir = new File(webinfDir, "lib");
      if (FileUtil.exists(libDir, accessContext)) {
        File[] jars = libDir.listFiles(FileUtil.JAR_FILTER);
        for (int i = 0; i < jars.length; i++) {
          File jarFile = jars[i];
          libSources.put(jarFile.getName(), new JarSource(this, jarFile));
        }
      }
    } else {
      libDir = null;
    }
    // unzip is true only for a reused directory. invalidate then re-extracts if the WAR's time
    // differs from the directory stamp.
    if (unzip) {
      invalidate();
    }
    if (RebelEnvironment.isReservedMode()) {
      registerFileListener();
    }
  }

  private void registerFileListener() {
    fileListener = new WarFileChangeListener(this);
    ResourceIntegrationFactory.getInstance().addFileListener(rootFile, WeakUtil.weak(fileListener));
  }
  
  public synchronized void invalidate() {
    final long lm;
    if (fileListener != null) {
      lm = changedTime;
    } else {
      lm = FileUtil.lastModified(rootFile, accessContext);
    }
    // An equal time means nothing changed. An lm of 0 is also ignored, for example changedTime
    // before any event. Example: lastModified 1000 and lm 2000 lead to unpack.
    if (lm == lastModified || lm == 0) return;
    if (log.isInfoEnabled()) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
      log.info(this.toString() + " update detected. Timestamp changed from " + dateFormat.format(new Date(lastModified)) + " to " + dateFormat.format(new Date(lm)));
    }
    try {
      unpack();
    } catch (Throwable t) {
      log.errorEcho("Failed to unpack WAR file '" + rootFile + "'");
      log.error(null, t);
      // On failure lastModified is not advanced, so the next invalidate with the same time tries
      // again.
      return;
    }
    lastModified = lm;
    if (RebelEnvironment.isTempReuse()) {
      // Keeps the directory stamp in step with the WAR so a later run can reuse the extraction.
      FileUtil.setLastModified(rootSource.getDir(), lastModified, accessContext);
    }
    if (libDir != null) {
      updateLibs();
    }
  }

  private void unpack() {
    // Without an access context the extraction runs directly; otherwise it runs inside
    // doPrivileged with the captured context.
    if (accessContext == null) {
      reextract();
    } else {
      PrivilegedAction<Object> action = new PrivilegedExtractAction(this);
      AccessController.doPrivileged(action, accessContext);
    }
  }

  final void reextract() {
    File rootDir = rootSource.getDir();
    // extractWithCache writes only entries whose time differs from extractedTimes and returns a
    // fresh path-to-time map. deleteUnlisted receives both the previous and the new path sets
    // before extractedTimes is replaced.
    Map map = ZipExtractor.extractWithCache(rootFile, extractedTimes, rootDir);
    FileUtil.deleteUnlisted(rootDir, extractedTimes.keySet(), map.keySet());
    extractedTimes = map;
  }

  /**
   * Adds a JarSource for each newly appeared jar and keeps the existing instance for each jar
   * still present. Names no longer listed are dropped, and the map is emptied if the lib directory
   * is gone.
   */
  private void updateLibs() {
    if (!FileUtil.exists(libDir, accessContext)) {
      libSources.clear();
      return;
    }
    List list = new ArrayList();
    File[] jars = libDir.listFiles(FileUtil.JAR_FILTER);
    for (int i = 0; i < jars.length; i++) {
      File jarFile = jars[i];
      String fileName = jarFile.getName();
      list.add(fileName);
      if (!libSources.containsKey(fileName)) {
        libSources.put(fileName, new JarSource(this, jarFile));
      }
    }
    libSources.keySet().retainAll(list);
  }

  /**
   * Returns the WAR file itself, not the extraction directory.
   */
  public File getRootDir() {
    return rootFile;
  }
  
  @Override
  public DirRebelSource getRootSource() {
    return rootSource;
  }

  @Override
  public DirRebelSource getWebinfClassesSource() {
    return classesSource;
  }
  
  @Override
  public Collection<JarSource> getJarSources() {
    return libSources.values();
  }

  @Override
  public String toString() {
    return "WAR File [" + rootFile.getPath() + "]";
  }
}
