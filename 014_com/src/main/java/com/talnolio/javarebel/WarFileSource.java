/*
 * Serves a WAR archive by extracting it into a temporary directory and extracting it again when
 * the archive's modification time changes. refresh compares that time with the stored timestamp,
 * then extracts entries through ResourceExtractor under the access context captured at
 * construction. It deletes files whose entries have disappeared and, when libraries are included,
 * resyncs the JARs in WEB-INF/lib. It runs in the constructor and from WarFileChangeListener. The
 * extracted classes directory and the lib JARs are exposed as sources.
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

/**
 * Resource source backed by a WAR archive that is unpacked into a temporary directory
 * and re-unpacked when the archive changes.
 */
@SuppressWarnings( "synthetic-access" )
public class WarFileSource extends AbstractWarSource implements Monitored {

  private final static CoreLogger LOG = CoreLogger.getInstance( "Core-Virtual" );

  /**
   * Captured at construction so that later extraction, including extraction started by file
   * events, runs through doPrivileged with the creator's permissions.
   */
  private final AccessControlContext accessContext;

  private final File warFile;

  private final DirectoryRebelSource tempDirSource;

  private final DirectoryRebelSource classesSource;

  private final Map<String, JarFileResource> libJars;

  private final File libDir;

  /**
   * Last modification time seen for the WAR; 0 until a refresh finds the file.
   */
  private long timestamp;

  /**
   * Entry names mapped to timestamps from the last extraction; given to the extractor as the
   * previous state and replaced by its result.
   */
  private Map<String, Long> classFileTimestamps = new LinkedHashMap<String, Long>();

  /** Strong reference to file listener. */
  private FileEventListener fileListener;

  public WarFileSource( File file ) {
    this(file, false);
  }

  public WarFileSource( File file, boolean includeLibs ) {
    this.accessContext = AccessController.getContext();
    this.warFile = file;

    // Temp
    File tempDirFile = TempIntegrationFactory.getInstance().getTempDir(warFile);
    // The temp directory source must exist before refresh, because unpackClasses reads its
    // directory.
    this.tempDirSource = new DirectoryRebelSource(this, tempDirFile);
    // unpack the WAR before the classes source is created
    refresh();

    // Classes
    File warSources = new File( tempDirFile, "WEB-INF" );
    File classes = new File( warSources, "classes" );
    this.classesSource = new DirectoryRebelSource(this, classes);

    libJars = new LinkedHashMap<String, JarFileResource>();

    if (includeLibs) {
      libDir = new File(warSources, "lib");
      // The constructor's refresh ran while libDir was still unassigned, so it skipped
      // updateLibJars; the first listing is done here instead.
      if ( FileUtils2.exists( libDir, accessContext ) ) {
        File[] libFiles = libDir.listFiles(FileUtils2.jarFilter);
        for ( int i = 0; i < libFiles.length; i++ ) {
          File jarLibFile = libFiles[i];
          libJars.put( jarLibFile.getName(), new JarFileResource( this, jarLibFile ) );
        }
      }
    } else {
      this.libDir = null;
    }

    // on-disk WAR file monitoring
    if (RebelConfig.isNotEnabled()) {
      registerFileListener();
    }
  }

  /**
   * Register {@link #fileListener} to specified file (directory or file).
   */
  private void registerFileListener() {
    this.fileListener = new WarFileChangeListener( this );
    // Only a weak wrapper goes to the integration, so the fileListener field keeps the listener
    // alive as long as this source lives.
    ResourceIntegrationFactory.getInstance().addFileListener( warFile, WeakUtil.weak( fileListener ) );
  }

  public synchronized void refresh() {
    // zip file changes (repackaged or recompiled) -> sync changes
    long lastModified = FileUtils2.lastModified( warFile, accessContext );
    // An unchanged time means there is nothing to do; the first call on an existing file moves
    // timestamp from 0 to the file's time and extracts.
    if ( lastModified == timestamp) return;

    long oldTimestamp = timestamp;
    timestamp = lastModified;

    // A missing WAR gives 0. The entry map is emptied, but extracted files stay on disk.
    if (lastModified == 0) {
      classFileTimestamps = Collections.emptyMap();
      return;
    }

    // Not logged for the first extraction, when the old timestamp is still 0.
    if (LOG.isInfoEnabled() && oldTimestamp != 0) {
      SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH );
      LOG.info( toString() + " update detected. Timestamp changed from " + sdf.format( new Date( oldTimestamp ) ) + " to "
          + sdf.format( new Date( lastModified ) ) );
    }

    try {
      unpack();
    } catch (Throwable e) {
      // A failure is normally logged and refresh ends, with timestamp already updated so the same
      // archive time is not tried again. Only an UnpackException with rebel.enable_test_hacks set
      // gets one retry after a one-second sleep.
      if (!(e instanceof UnpackException)
          || !ConfigProperties.getBoolean( "rebel.enable_test_hacks", false )) {
        LOG.errorEcho("Failed to unpack WAR file '" + warFile + "'", e);
        return;
      }
      try {
        int delay = 1000;
        LOG.info( "Failed to unpack WAR file '" + warFile + "' retry in " + delay + "sec", e );
        Thread.sleep(1000);
        unpack();
      } catch (Throwable e2) {
        LOG.errorEcho("Failed to unpack WAR file on try 2 '" + warFile + "'", e2);
        return;
      }
    }

    if (libDir != null) {
      updateLibJars();
    }
  }

  public synchronized long getLastModified() {
    return timestamp;
  }

  private void unpack() {
    if (accessContext == null) {
      unpackClasses();
    } else {
      AccessController.doPrivileged( new PrivilegedUnpackAction( this ), accessContext );
    }
  }

  @SuppressWarnings( "synthetic-access" )
  final void unpackClasses() {
    File dir = tempDirSource.getDir();
    // The old map is replaced only after deleteExcept, so during the delete it still lists the
    // previous extraction's entries next to the new ones.
    Map<String, Long> cache = ResourceExtractor.extractCached( warFile, classFileTimestamps, dir );
    // delete entries removed from zip
    FileUtils2.deleteExcept( dir, classFileTimestamps.keySet(), cache.keySet() );
    classFileTimestamps = cache;
  }

  private void updateLibJars() {
    if ( !FileUtils2.exists( libDir, accessContext ) ) {
      libJars.clear();
      return;
    }

    List<String> found = new ArrayList<String>();
    File[] libFiles = libDir.listFiles(FileUtils2.jarFilter);
    for ( int i = 0; i < libFiles.length; i++ ) {
      File libFile = libFiles[i];
      String jarName = libFile.getName();
      found.add(jarName);
      if (!libJars.containsKey(jarName)) {
        libJars.put( jarName, new JarFileResource( this, libFile ) );
      }
    }
    // JARs found for the first time get a new resource and known names keep theirs; names no
    // longer on disk are then dropped. A missing lib directory clears the map.
    libJars.keySet().retainAll(found);
  }

  public File getWarFile() {
    return warFile;
  }

  @Override
  public DirectoryRebelSource getWarDirSource() {
    return tempDirSource;
  }

  @Override
  public DirectoryRebelSource getClassesSource() {
    return classesSource;
  }

  @Override
  public Collection<JarFileResource> getLibSources() {
    // A live view of the map values, so it reflects later updateLibJars changes.
    return libJars.values();
  }

  @Override
  public String toString() {
    return "WAR File [" + warFile.getPath() + "]";
  }

}
