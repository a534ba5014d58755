/*
 * Unpacks a WAR file into a temporary directory when constructed. It serves that root and
 * WEB-INF/classes as DirectoryResource objects and, when watching, the jars in WEB-INF/lib as
 * JarResource roots. invalidate checks the WAR's modification time and, on a change, re-syncs the
 * extracted content through ContentArchiver.updateContent and updates file timestamps through
 * TimestampUpdater. After that it rescans the lib directory so the jar map matches the files
 * present. The method is synchronized, so one refresh runs at a time.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WarSource extends WarResourceSource implements Invalidatable {

  private final File warFile;
  private final DirectoryResource rootSource;
  private final DirectoryResource classesSource;
  /**
   * Keyed by jar file name; LinkedHashMap keeps insertion order, so getRoots returns the jars in
   * the order they were added.
   */
  private final Map libraries;
  private final File libDir; // is null if not watching
  /**
   * MIN_VALUE never equals a real timestamp, so the first invalidate call that sees a nonzero time
   * always refreshes.
   */
  private long lastModified = Long.MIN_VALUE;
  /**
   * The keys are the extracted entries; refreshFileMap compares the old key set with the new one.
   */
  private Map fileMap;

  public WarSource(File warFile) {
    this(warFile, LIVE);
  }

  public WarSource(File warFile, boolean watchForChanges) {
    this.warFile = warFile;

    File rootDir = TempFileFactory.createTempDir(warFile.getName());
    this.fileMap = ContentArchiver.extractContent(warFile, rootDir);

    rootSource = new DirectoryResource(this, rootDir);

    File webInfDir = new File(rootDir, "WEB-INF");
    File classesDir = new File(webInfDir, "classes");
    classesSource = new DirectoryResource(this, classesDir);

    libraries = new LinkedHashMap();

    // Jars are collected only when watching; otherwise libDir stays null and getRoots returns an
    // empty collection.
    if (watchForChanges) {
      libDir = new File(webInfDir, "lib");

      if (libDir.exists()) {
        File[] libraryFiles = libDir.listFiles(TimestampUpdater.JAR_FILTER);

        for (int i = 0; i < libraryFiles.length; i++) {
          File libraryFile = libraryFiles[i];
          libraries.put(libraryFile.getName(), new JarResource(this, libraryFile));
        }
      }
    } else {
      libDir = null;
    }
  }

  public synchronized void invalidate() {
    long newLastModified = warFile.lastModified();
    // File.lastModified returns 0 when the file is missing or unreadable, so that case and an
    // unchanged time both skip the refresh.
    if (newLastModified == lastModified || newLastModified == 0) {
      return;
    }
    lastModified = newLastModified;
    if (RebelLogger.isEnabled()) {
      RebelLogger.log(toString() + " update detected.");
    }
    refreshFileMap();
    if (libDir != null) {
      refreshLibraries();
    }
  }
  
  private void refreshFileMap() {
    File rootDir = rootSource.getPrimarySource();
    // The old fileMap is still needed here for its key set, so it is replaced only after
    // updateTimestamps has run.
    Map newFileMap = ContentArchiver.updateContent(warFile, fileMap, rootDir);
    TimestampUpdater.updateTimestamps(rootDir, fileMap.keySet(), newFileMap.keySet());
    fileMap = newFileMap;
  }
  
  private void refreshLibraries() {
    // If WEB-INF/lib has disappeared, every jar root is dropped.
    if (!libDir.exists()) {
      libraries.clear();
      return;
    }

    List knownLibraryNames = new ArrayList();
    File[] libraryFiles = libDir.listFiles(TimestampUpdater.JAR_FILTER);

    for (int i = 0; i < libraryFiles.length; i++) {
      File libraryFile = libraryFiles[i];
      String libraryName = libraryFile.getName();
      knownLibraryNames.add(libraryName);
      
      // An existing JarResource is kept for a name that is still present. For example, known
      // {a.jar, b.jar} and a listing {b.jar, c.jar} add c.jar here, and retainAll then removes
      // a.jar.
      if (!libraries.containsKey(libraryName)) {
        libraries.put(libraryName, new JarResource(this, libraryFile));
      }
    }

    // retainAll on the key set view removes the matching map entries, dropping jars whose files
    // are gone.
    libraries.keySet().retainAll(knownLibraryNames);
  }

  public File getWarFile() {
    return warFile;
  }

  protected DirectoryResource getPrimarySource() {
    return rootSource;
  }

  protected DirectoryResource getLocalSource() {
    return classesSource;
  }

  protected Collection getRoots() {
    return libraries.values();
  }

  public String toString() {
    return "WAR File [" + warFile.getPath() + "]";
  }
}
