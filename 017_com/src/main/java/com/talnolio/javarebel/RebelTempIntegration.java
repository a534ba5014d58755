/*
 * Manages a temp directory tree shared by concurrent JVMs. The constructor locks the shared
 * index.jrl, creates and locks this session's own index file, reads the session list, drops
 * sessions whose lock file is missing or is over eight days old and unlocked, writes the survivors
 * plus this session back, collects the names those sessions still use, and deletes other old
 * entries. Each directory handed out by getTempDir is appended to this session's data index so
 * other JVMs preserve it. Package-level static accessors expose private fields and helpers.
 */
package com.talnolio.javarebel;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegration;

public class RebelTempIntegration implements TempIntegration {

  /**
   * Logger named "Core-SDK", also returned by logger().
   */
  private static final Logger ignore = LoggerFactory.getLogger("Core-SDK");

  private static final Random random = new Random();

  /**
   * Every index file and directory name in this class is resolved against this root.
   */
  private static final File tempRoot = TempDirectory.getTempDir();

  /**
   * Captured at construction and passed to every FileUtil call.
   */
  private final AccessControlContext accessContext = AccessController.getContext();

  /**
   * Runnables registered through addCleaner, reachable from outside only through cleanersOf.
   */
  private final List cleaners = new ArrayList();

  /**
   * Every directory returned by getTempDir in this JVM.
   */
  private final Collection usedTempDirs = new HashSet();

  private final File runTemp;

  private final File rebelVersionTemp;

  /**
   * This session's own index file and lock stay open for the object's life, unlike the index.jrl
   * handles released at the end of the constructor.
   */
  private final RandomAccessFile indexFile;

  private final FileLock indexLock;

  /**
   * index_<session>.jrl; while it exists and is locked, other JVMs keep this session in the shared
   * list.
   */
  private final File sessionIndex;

  /**
   * index_<session>_data.jrl, holding the directory names this session uses.
   */
  private final File dataIndex;

  /**
   * Holding the index.jrl lock for the whole setup makes concurrent JVMs update the session list
   * one at a time; finally releases that lock and file even on failure.
   */
  public RebelTempIntegration() throws IOException {
    StopWatch stopWatch = ignore.createStopWatch("temp-integration");
    RandomAccessFile indexFile = null;
    FileLock indexLock = null;
    try {
      File index = new File(tempRoot, "index.jrl");
      indexFile = new RandomAccessFile(index, "rw");
      indexLock = indexFile.getChannel().lock();
      // The session id is JvmId.jvmId, '_' and a random int in hex; for example 439041101 gives
      // the suffix 1a2b3c4d.
      String sessionUUID = JvmId.jvmId + "_" + Integer.toHexString(random.nextInt());
      sessionIndex = new File(tempRoot, "index_" + sessionUUID + ".jrl");
      sessionIndex.createNewFile();
      this.indexFile = new RandomAccessFile(sessionIndex, "rw");
      // While this exclusive lock is held, tryLock from another JVM returns null, so that JVM
      // keeps this session.
      this.indexLock = this.indexFile.getChannel().lock(); // lock our session file

      dataIndex = new File(tempRoot, "index_" + sessionUUID + "_data" + ".jrl");
      // dataIndex must be assigned before the first getTempDir call, which appends the directory
      // name to it.
      runTemp = getTempDir(sessionUUID);

      rebelVersionTemp = getTempDir(computeVersionDirName());

      // check the index, return remaining sessionIDs
      List usedSessions = readIndex(index, indexFile, sessionUUID);

      // collect the names still in use by live sessions
      Set preserve = collectPreservedNames(usedSessions);

      // Runs after readIndex has added this session, so its own index and data names are
      // preserved.
      cleanStaleFiles(preserve);

    } catch (IOException e) {
      // The failure is logged and rethrown, so construction fails.
      ignore.infoEcho("Setting up temp directories failed. Try adding JVM argument -Drebel.temp.dir=path_to_temp to a writable directory");
      ignore.errorEcho(e.getMessage(), e);
      throw e;
    } finally {
      releaseLock(indexLock);
      closeFile(indexFile);

      if (stopWatch != null)
        stopWatch.stop();
    }
  }

  /**
   * Returns list of remaining sessions, updated index already
   * 
   * 1. read our sessiones 2. check whether each session is alive, remove unusable sessions 3.
   * return list of live sessions
   * 
   * @return list of live sessions
   */
  private List readIndex(File index, RandomAccessFile indexFile, String sessionUUID) {
    // Reads UTF strings until EOFException marks the end; any other error stops reading and keeps
    // the entries read so far.
    List usedSessions = new ArrayList();
    try {
      while (true) {
        usedSessions.add(indexFile.readUTF());
      }
    } catch (EOFException e) {
      // expected
    } catch (Exception e) {
      ignore.error("Reading " + index + " failed with: " + e.getMessage(), e);
    }

    // check lockFiles are in use, remove from list if not
    ignore.info("Found {} locks from {}", Integer.valueOf(usedSessions.size()), index);
    // A session is dropped when its lock file is missing, or when the file is older than 8 days
    // and tryLock succeeds; otherwise it stays.
    for (Iterator iterator = usedSessions.iterator(); iterator.hasNext();) {
      String anotherSession = (String) iterator.next();
      File lockFile = new File(tempRoot, "index_" + anotherSession + ".jrl");
      if (FileUtil.exists(lockFile, accessContext)) {
        // 1000L * 60 * 60 * 24 * 8 is 691,200,000 ms, that is 8 days.
        if (FileUtil.lastModified(lockFile, accessContext) > System.currentTimeMillis() - 1000L
            * 60 * 60 * 24 * 8) {
          // not older than 8 days
          ignore.info("Lock {} is new, don't remove", lockFile);
        } else {
          RandomAccessFile anotherSessionFile = null;
          FileLock anotherSessionLock = null;
          try {
            anotherSessionFile = new RandomAccessFile(lockFile, "rw");
            // tryLock returns null when another process holds the lock; if this JVM already holds
            // it, an OverlappingFileLockException is thrown and caught below, and the session is
            // kept.
            anotherSessionLock = anotherSessionFile.getChannel().tryLock();
            if (anotherSessionLock == null) {
              ignore.info("Lock {} in use, don't remove", lockFile);
            } else {
              iterator.remove();
              ignore.info("Lock {} will be removed, not locked and an old file", lockFile);
            }
          } catch (Exception e) {
            ignore.error("Lock {} got a problem: {}", lockFile, e.getMessage());
          } finally {
            releaseLock(anotherSessionLock);
            closeFile(anotherSessionFile);
          }
        }
      } else {
        iterator.remove();
        ignore.info("Lock {} not found, remove", lockFile);
      }
    }

    // add ourselves, update sessionUUIDs
    usedSessions.add(sessionUUID); // otherwise we will erase ourselves away
    try {
      // Truncating first rewrites the index with just the surviving sessions plus this one; a
      // write failure is logged and the in-memory list is still returned.
      indexFile.setLength(0);
      for (Iterator iter = usedSessions.iterator(); iter.hasNext();) {
        indexFile.writeUTF((String) iter.next());
      }
    } catch (Exception e) {
      ignore.error("Updating the index " + index + " failed with: " + e.getMessage(), e);
    }
    return usedSessions;
  }

  /**
   * @return set of file names that must not be deleted
   */
  private Set collectPreservedNames(List usedSessions) {
    // The shared index name is always preserved.
    Set preserve = new HashSet();
    preserve.add("index.jrl");

    for (Iterator iterator = usedSessions.iterator(); iterator.hasNext();) {
      String anotherSession = (String) iterator.next();

      preserve.add("index_" + anotherSession + ".jrl"); // add sessionIndexFileName

      File usedTempIndexFile = new File(tempRoot, "index_" + anotherSession + "_data" + ".jrl");
      preserve.add(usedTempIndexFile.getName());
      RandomAccessFile lockFile = null;
      FileLock lock = null;
      String tmpdirName;
      try {
        // Opening with "rw" creates a missing data index, and the exclusive lock waits for any
        // append in progress in another JVM.
        lockFile = new RandomAccessFile(usedTempIndexFile, "rw");
        lock = lockFile.getChannel().lock();

        while (true) {
          tmpdirName = lockFile.readUTF();
          preserve.add(tmpdirName);
        }
      } catch (EOFException e) {
        // pass
      } catch (Exception e) {
        ignore.error("Reading " + usedTempIndexFile + " failed with: " + e.getMessage(), e);
      } finally {
        releaseLock(lock);
        closeFile(lockFile);
      }
    }
    return preserve;
  }

  /**
   * Sets up the cleanup shutdown hook and the keep-alive thread, then deletes old files in the
   * temp root that are not in the preserve set.
   */
  private void cleanStaleFiles(final Set preserve) {
    // The hook and keep-alive thread are started before the scan and are given this object.
    Runtime.getRuntime().addShutdownHook(new CacheCleanupHook(this, "RebelCacheCleanup"));

    Thread keepAlive = new CacheKeepAliveThread(this, "RebelCacheKeepAlive");
    keepAlive.setDaemon(true);
    keepAlive.start();

    // Only top-level entries of the root are scanned; one is deleted when it is neither preserved
    // nor modified within 8 days, for example a directory last touched 10 days ago that no live
    // session lists.
    File[] files = FileUtil.listFiles2(tempRoot, accessContext);
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (preserve.contains(file.getName())) { // current tempdirs and index lock files
        ignore.info("File in preserve list: {}", file);
      } else if (FileUtil.lastModified(file, accessContext) > System.currentTimeMillis() - 1000L
          * 60 * 60 * 24 * 8) { // file is too new
        ignore.info("File is new: {}", file);
      } else {
        ignore.info("File seems to be old: {}", file);
        FileUtil2.delete(file);
      }
    }
  }

  /**
   * @see org.zeroturnaround.javarebel.TempIntegration#getRunTemp()
   */
  public File getRunTemp() {
    return runTemp;
  }

  /**
   * @see org.zeroturnaround.javarebel.TempIntegration#getRebelVersionTemp()
   */
  public File getRebelVersionTemp() {
    return rebelVersionTemp;
  }

  /**
   * XORs the hashes of the implementation title, specification version, implementation version and
   * the runtime name of TempDirectory, with null counting as 0; hashes 0x10, 0x03, 0x00 and 0x20
   * give "ver-33".
   */
  private String computeVersionDirName() {
    int relHash = hashOf(RebelFeatures.getImplementationTitle2());
    relHash ^= hashOf(RebelFeatures.getSpecificationVersion2());
    relHash ^= hashOf(RebelFeatures.getImplementationVersion2());

    int clHash = hashOf((new TempDirectory[0]).getClass().getComponentType().getName());
    return "ver-" + Integer.toHexString(relHash ^ clHash);
  }

  /**
   * @see org.zeroturnaround.javarebel.TempIntegration#getTempDir(java.lang.String)
   */
  public File getTempDir(String uniqueDirName) {
    // A missing directory is created; an existing entry that is not a directory or is read-only
    // throws IllegalStateException.
    File result = new File(tempRoot, uniqueDirName);
    if (!FileUtil.exists(result, accessContext)) {
      FileUtil.mkdir(result, accessContext);
    } else {
      if (!FileUtil.isDirectory(result, accessContext)) {
        throw new IllegalStateException("Creating temporary directory failed: " + result
            + " is not a directory");
      }
      if (!FileUtil.canWrite(result, accessContext)) {
        throw new IllegalStateException("Creating temporary directory failed: " + result
            + " is readonly");
      }
    }

    // touch the directory so that cleanup treats it as new
    FileUtil.setLastModified(result, System.currentTimeMillis(), accessContext);
    // The directory was just touched, so the 8-day age test during cleanup treats it as new.
    if (ignore.isEnabled())
      ignore.info("Using user temp directory : {}", result);

    // register the directory in this session's data index
    usedTempDirs.add(result);
    // Each call appends the name again, even if already listed; duplicates collapse into one entry
    // in the preserve set.
    RandomAccessFile dataFile = null;
    FileLock dataLock = null;
    try {
      dataFile = new RandomAccessFile(dataIndex, "rw");
      dataLock = dataFile.getChannel().lock();
      // Seeking to the end turns the write into an append.
      dataFile.seek(dataFile.length());
      dataFile.writeUTF(uniqueDirName);
    } catch (Exception e) {
      // A failure is only logged, and the directory is still returned.
      ignore.info("Problem updating " + dataIndex + ": " + e.getMessage(), e);
    } finally {
      releaseLock(dataLock);
      closeFile(dataFile);
    }

    return result;
  }

  /**
   * @see org.zeroturnaround.javarebel.TempIntegration#getTempDir(java.io.File)
   */
  public File getTempDir(File root) {
    // The name is up to three trailing path names joined by '_', then '_' and the hex hash of the
    // whole path; /a/b/c gives "a_b_c_" plus that hash.
    String uniqueDirName = dirPrefix(root) + '_' + Integer.toHexString(root.getPath().hashCode());

    // Without temp reuse the name is made safe and unique against existing entries, so each run
    // gets a new directory; with reuse the same root maps to the same directory across runs.
    if (!RebelEnvironment.isTempReuse())
      uniqueDirName = uniqueDirName(uniqueDirName);

    return getTempDir(uniqueDirName);
  }

  /**
   * @see org.zeroturnaround.javarebel.TempIntegration#addCleaner(java.lang.Runnable)
   */
  public void addCleaner(Runnable run) {
    cleaners.add(run);
  }

  /**
   * Joins the names of the given file and up to two of its parents with '_'.
   */
  private String dirPrefix(File root) {
    // Walks up to three levels, inserting each name at the front so the outermost comes first.
    int limit = 3;
    List parts = new LinkedList();
    for (int i = 0; i < limit && root != null; i++, root = root.getParentFile()) {
      String part = root.getName();
      parts.add(0, part);
    }
    return TextUtil.join(parts, '_');
  }

  /**
   * @return a directory name in tempRoot derived from base that does not exist yet
   */
  private String uniqueDirName(String base) {
    // If the safe name is taken, "_" and a random number from 0 to 65535 are appended until no
    // entry of that name exists, e.g. "a_b_c_5f3" becomes "a_b_c_5f3_4821".
    base = FileNameUtil.toSafeName(base); // clean base string
    File dir = new File(tempRoot, base);
    if (FileUtil.exists(dir, accessContext)) {
      base += "_";
      do {
        int i = 0xffff & random.nextInt();
        dir = new File(tempRoot, base + i);
      } while (FileUtil.exists(dir, accessContext));
    }
    return dir.getName();
  }

  /**
   * Null contributes 0 to the XOR.
   */
  private static int hashOf(String s) {
    return (s != null) ? s.hashCode() : 0;
  }

  /**
   * Close failures are ignored.
   */
  private void closeFile(RandomAccessFile file) {
    if (file != null) {
      try {
        file.close();
      } catch (Exception e2) {
        // ignore
      }
    }
  }

  /**
   * Release failures are ignored.
   */
  private void releaseLock(FileLock fileLock) {
    if (fileLock != null) {
      try {
        fileLock.release();
      } catch (Exception e2) {
        // ignore
      }
    }
  }

  /**
   * These static accessors give package code this object's private state and helpers.
   */
  static List cleanersOf(RebelTempIntegration integration) {
    return integration.cleaners;
  }

  static File runTempOf(RebelTempIntegration integration) {
    return integration.runTemp;
  }

  static FileLock sessionLockOf(RebelTempIntegration integration) {
    return integration.indexLock;
  }

  static void releaseLockOf(RebelTempIntegration integration, FileLock fileLock) {
    integration.releaseLock(fileLock);
  }

  static RandomAccessFile sessionFileOf(RebelTempIntegration integration) {
    return integration.indexFile;
  }

  static void closeFileOf(RebelTempIntegration integration, RandomAccessFile file) {
    integration.closeFile(file);
  }

  static File sessionIndexOf(RebelTempIntegration integration) {
    return integration.sessionIndex;
  }

  static File dataIndexOf(RebelTempIntegration integration) {
    return integration.dataIndex;
  }

  static Logger logger() {
    return ignore;
  }

  static AccessControlContext accessContextOf(RebelTempIntegration integration) {
    return integration.accessContext;
  }
}
