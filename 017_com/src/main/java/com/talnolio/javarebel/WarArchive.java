/*
 * Presents a WAR file as resource sources backed by an unpacked copy in a temp directory: the
 * root, WEB-INF/classes and, if requested, one JarSource2 per jar in WEB-INF/lib. refresh compares
 * the file's modification time with lastTimestamp. On a change it unpacks through ZipExtractor
 * using the previous classMap, deletes unlisted files and updates the jar sources. Unpacking runs
 * under doPrivileged with the context captured at construction. refresh and getTimestamp share the
 * object lock, and a WarFileListener triggers refresh when RebelSettings.isDefaultDisabled is
 * true.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class WarArchive
extends AbstractWarSource
implements ParentSource {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core-Virtual");
  /**
   * Captured from the creating caller, so unpack later runs privileged but limited to this
   * context.
   */
  private final AccessControlContext accessControlContext = AccessController.getContext();
  private final File warFile;
  private final DirRebelSource rootResources;
  private final DirRebelSource classesResources;
  private final Map libJars;
  private final File libDir;
  private long lastTimestamp;
  private Map classMap = new LinkedHashMap();
  private FileEventListener fileListener;
  
  public WarArchive(File warFile, boolean includeLibraries) {
    this.warFile = warFile;
    File rootDir = TempIntegrationFactory.getInstance().getTempDir(warFile);
    this.rootResources = new DirRebelSource(this, rootDir);
    // refresh runs before libDir is assigned, so this first pass reads null and skips updateLibs,
    // and the jar sources are built directly below instead.
    refresh();
    File warInf = new File(rootDir, "WEB-INF");
    File classesDir = new File(warInf, "classes");
    this.classesResources = new DirRebelSource(this, classesDir);
    this.libJars = new LinkedHashMap();
    if (includeLibraries) {
      this.libDir = new File(warInf, "lib");
      if (FileUtil.exists(this.libDir, this.accessControlContext)) {
        File[] jarFiles = this.libDir.listFiles(FileUtil.jarFilter);
        for (int i = 0; i < jarFiles.length; i++) {
          File jar = jarFiles[i];
          this.libJars.put(jar.getName(), new JarSource2(this, jar));
        }
      }
    } else {
      this.libDir = null;
    }
    if (RebelSettings.isDefaultDisabled()) {
      registerListener();
    }
  }
  
  private void registerListener() {
    this.fileListener = new WarFileListener(this);
    ResourceIntegrationFactory.getInstance().addFileListener(this.warFile, WeakUtil.weak(this.fileListener));
  }
  
  public synchronized void refresh() {
    long now = FileUtil.lastModified(this.warFile, this.accessControlContext);
    // An unchanged timestamp returns early, including a 0 timestamp seen while the stored value is
    // still 0.
    if (now == this.lastTimestamp) {
      return;
    }
    long old = this.lastTimestamp;
    this.lastTimestamp = now;
    // A 0 timestamp empties the entry list without unpacking or deleting anything. Because it is
    // stored first, a later nonzero timestamp counts as a change.
    if (now == 0L) {
      this.classMap = Collections.EMPTY_MAP;
      return;
    }
    // Only updates are logged; the first unpack, with old still 0, is not.
    if ((LOG.isInfoEnabled()) && (old != 0L)) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
      LOG.info(toString() + " update detected. Timestamp changed from " + 
        dateFormat.format(new Date(old)) + " to " + 
        dateFormat.format(new Date(now)));
    }
    try {
      unpack();
    } catch (Throwable e) {
      // Only a RetryableException with rebel.enable_test_hacks set gets one retry, after sleeping
      // 1000 ms. Any other failure, or a second one, is logged and returns before updateLibs, and
      // lastTimestamp has already advanced, so that timestamp is not retried.
      if (((e instanceof RetryableException)) && (PropertyReader.getBooleanProperty("rebel.enable_test_hacks", false))) {
        try {
          long timeout = 1000L;
          LOG.info("Failed to unpack WAR file '" + this.warFile + "' retry in " + timeout + "sec", e);
          Thread.sleep(timeout);
          unpack();
        } catch (Throwable e1) {
          LOG.errorEcho("Failed to unpack WAR file on try 2 '" + this.warFile + "'", e1);
          return;
        }
      } else {
        LOG.errorEcho("Failed to unpack WAR file '" + this.warFile + "'", e);
        return;
      }
    }
    if (this.libDir != null) {
      updateLibs();
    }
  }
  
  public synchronized long getTimestamp() {
    return this.lastTimestamp;
  }
  
  private void unpack() {
    if (this.accessControlContext == null) {
      unpackClasses();
    } else {
      AccessController.doPrivileged(new WarUnpackAction(this), this.accessControlContext);
    }
  }
  
  private void unpackClasses() {
    File rootDir = this.rootResources.getDir();
    Map npClassMap = ZipExtractor.extract(this.warFile, this.classMap, rootDir);
    // classMap is replaced only after deleteUnlisted, which gets both the previous and the new key
    // sets.
    FileUtil.deleteUnlisted(rootDir, this.classMap.keySet(), npClassMap
      .keySet());
    this.classMap = npClassMap;
  }
  
  /**
   * JarSource2 objects are kept for names still present, new jars are added and vanished ones
   * dropped. A missing lib directory clears all of them.
   */
  private void updateLibs() {
    if (!FileUtil.exists(this.libDir, this.accessControlContext)) {
      this.libJars.clear();
      return;
    }
    List jarNames = new ArrayList();
    File[] actuals = this.libDir.listFiles(FileUtil.jarFilter);
    for (int i = 0; i < actuals.length; i++) {
      File jar = actuals[i];
      String jarName = jar.getName();
      jarNames.add(jarName);
      if (!this.libJars.containsKey(jarName)) {
        this.libJars.put(jarName, new JarSource2(this, jar));
      }
    }
    // retainAll on the key-set view removes map entries. With a.jar and b.jar known and b.jar and
    // c.jar on disk, c.jar is added, b.jar keeps its source and a.jar is dropped.
    this.libJars.keySet().retainAll(jarNames);
  }
  
  public DirRebelSource getPrimary() {
    return this.rootResources;
  }
  
  public DirRebelSource getClassesSource() {
    return this.classesResources;
  }
  
  /**
   * Returns the live values view, so later updateLibs changes show through.
   */
  public Collection getLibSources() {
    return this.libJars.values();
  }
  
  public String toString() {
    return "WAR File [" + this.warFile.getPath() + "]";
  }
  
  /**
   * Static bridge that lets WarUnpackAction call the private unpackClasses.
   */
  static void unpackClassesOf(WarArchive target) {
    target.unpackClasses();
  }
}
