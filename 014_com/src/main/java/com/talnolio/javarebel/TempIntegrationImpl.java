/*
 * Sets up per-run and per-version temp directories under a shared base directory and removes stale
 * files left there by earlier JVMs. Processes coordinate through lock files. A main index lists
 * the suffixes of running or recent runs, each run holds an exclusive lock on its own index file
 * for its lifetime, and a per-run data index records the names of the temp directories it created.
 * The constructor reads and prunes the main index under its lock, then deletes base-directory
 * entries that no index preserves and that are older than eight days. A shutdown hook later
 * removes this run's own files.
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

public class TempIntegrationImpl implements TempIntegration {

	static final Logger log = LoggerFactory.getLogger("Core-SDK");

	private static final char SEPARATOR_CHAR = '_';
	private static final int MAX_PARENT_DEPTH = 3;

	private static final Random random = new Random();

	private static final File TEMP_BASE_DIR = TempDirectory.getTempDir();
	/**
	 * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, which fits in an int; files modified more recently
	 * than this count as new and are not deleted.
	 */
	private static final int MAX_LOCK_AGE_MILLIS = 8 * 24 * 60 * 60 * 1000; // locks are kept for 8 days

	public static final String INDEX_NAME = "index";
	public static final String LOCK_SUFFIX = ".jrl";
	public static final String DATA_SUFFIX = "_data";

  final AccessControlContext accessContext = AccessController.getContext();
  final List<Runnable> cleaners = new ArrayList<Runnable>();

  private final Collection<File> tempDirs = new HashSet<File>();
	/**
	 * Held from construction until the cleanup hook releases it; while it is held, another run's
	 * tryLock on this index fails and that run keeps our entry.
	 */
	final FileLock runLock;
	final RandomAccessFile runLockFile;
	final File ownIndexFile;
	final File dataIndexFile;

	final File runTemp;
  private final File rebelVersionTemp;

  /**
   * Create run and version temp directories and clean old files.
   *
   * @throws IOException failed to setup the directories
   */
	public TempIntegrationImpl() throws IOException {
		StopWatch w = log.createStopWatch("temp-integration");
		RandomAccessFile indexRaf = null;
		FileLock indexLock = null;
		try {
			File mainIndex = new File(TEMP_BASE_DIR, INDEX_NAME + LOCK_SUFFIX);
			indexRaf = new RandomAccessFile(mainIndex, "rw");
			// A blocking exclusive lock on the main index serializes setup across processes; it is
			// released in finally once setup ends.
			indexLock = indexRaf.getChannel().lock();

			// The JVM id plus a random hex int names this run's index, its data index and its run
			// temp directory.
			String suffix = JvmId.jvmId + "_" + Integer.toHexString(random.nextInt());
			ownIndexFile = new File(TEMP_BASE_DIR, INDEX_NAME + SEPARATOR_CHAR + suffix + LOCK_SUFFIX);
			ownIndexFile.createNewFile();
			runLockFile = new RandomAccessFile(ownIndexFile, "rw");
			runLock = runLockFile.getChannel().lock();
			// Must be assigned before getTempDir runs, because getTempDir appends each created
			// directory name to this file.
			dataIndexFile = new File(TEMP_BASE_DIR, INDEX_NAME + SEPARATOR_CHAR + suffix + DATA_SUFFIX + LOCK_SUFFIX);

			runTemp = getTempDir(suffix);

      rebelVersionTemp = getTempDir(versionDirName());

      // Pruning happens while the main-index lock is still held, so the rewritten index is
      // consistent across processes.
      List<String> locks = readAndPruneLocks(mainIndex, indexRaf, suffix);

			Set<String> preservedNames = collectPreservedNames(locks);

			// Preserved names come from the data indexes of every surviving run, so directories
			// they use are not deleted.
			cleanOldFiles(preservedNames);
		} catch (IOException e) {
			log.infoEcho("Setting up temp directories failed. Try adding JVM argument -Drebel.temp.dir=path_to_temp to a writable directory");
			log.errorEcho(e.getMessage(), e);
			throw e;
		} finally {
			// Always releasing and closing the main index
			releaseQuietly(indexLock);
			closeQuietly(indexRaf);
			if (w != null) w.stop();
		}
	}

  /**
   * Prune away old locks of deleted directories.
   *
   * List of locks is returned.
   * Do not remove the lock and let it live some time.
   *
   * @param suffix name of our index file to be added
   */
  private List<String> readAndPruneLocks(File mainIndexFile, RandomAccessFile indexRaf, String suffix) {
    List<String> locks = new ArrayList<String>();
    String ls;
    try {
      for (;;) {
        // Entries are read until EOFException marks the end; any other read error keeps the
        // entries read so far.
        ls = indexRaf.readUTF();
        locks.add(ls);
      }
    } catch (EOFException e) {

    } catch (Exception e) {
      log.error("Reading " + mainIndexFile + " failed with: " + e.getMessage(), e);
    }
    log.info("Found {} locks from {}", locks.size(), mainIndexFile);

    Iterator<String> iter = locks.iterator();
    while (iter.hasNext()) {
      String s = iter.next();
      File cand = new File(TEMP_BASE_DIR, INDEX_NAME + SEPARATOR_CHAR + s + LOCK_SUFFIX);
      // A missing own-index file means that run is gone, so its entry is dropped.
      if (FileUtils2.exists(cand, accessContext)) {
        if (FileUtils2.lastModified(cand, accessContext) > (System.currentTimeMillis() - MAX_LOCK_AGE_MILLIS)) {
          log.info("Lock {} is new, don't remove", cand);
        }
        else {
          RandomAccessFile raf = null;
          FileLock tmpLock = null;
          try {
            raf = new RandomAccessFile(cand, "rw");
            // If tryLock succeeds on an old file, no process holds it, so the entry is dropped;
            // the lock is released again in finally.
            tmpLock = raf.getChannel().tryLock();
            if (tmpLock != null) {
              // Got the lock. This means that the index file is not in use
              iter.remove();
              log.info("Lock {} will be removed, not locked and an old file", cand);
            }
            else {
              log.info("Lock {} in use, don't remove", cand);
            }
          }
          catch (Exception e) {
            log.error("Lock {} got a problem: {}", cand, e.getMessage());
          }
          finally {
            releaseQuietly(tmpLock);
            closeQuietly(raf);
          }
        }
      }
      else {
        iter.remove();
        log.info("Lock {} not found, remove", cand);
      }
    }
    // Our own suffix is added after pruning, so it is never pruned in this pass.
    locks.add(suffix);
    try {
      // Truncating and then rewriting replaces the index with the surviving entries plus ours.
      indexRaf.setLength(0);
      for (String s: locks) {
        indexRaf.writeUTF(s);
      }
    } catch (Exception e) {
      log.error("Updating the index " + mainIndexFile + " failed with: " + e.getMessage(), e);
    }
    return locks;
  }

  /**
   * Collect files that must be kept: indexes and temp files those indexes refer to.
   *
   * @param locks lock files that must be traversed for names to keep.
   */
	private Set<String> collectPreservedNames(List<String> locks) {
		Set<String> preserved = new HashSet<String>();
		// Names are matched by file name alone against top-level entries of the base directory.
		preserved.add(INDEX_NAME + LOCK_SUFFIX);
		for (String s: locks) {
			preserved.add(INDEX_NAME + SEPARATOR_CHAR + s + LOCK_SUFFIX);
			File cand = new File(TEMP_BASE_DIR, INDEX_NAME + SEPARATOR_CHAR + s + DATA_SUFFIX + LOCK_SUFFIX);
			preserved.add(cand.getName());
			RandomAccessFile raf = null;
			FileLock tmpLock = null;
			try {
				// Mode rw creates the data index if it is missing, and the blocking lock waits for
				// a run that is appending to it.
				raf = new RandomAccessFile(cand, "rw");
				tmpLock = raf.getChannel().lock();
				for (;;) {
					// Every directory name recorded by that run is preserved.
					String sub = raf.readUTF();
					preserved.add(sub);
				}
			} catch (EOFException e) {

			} catch (Exception e) {
				log.error("Reading " + cand + " failed with: " + e.getMessage(), e);
			} finally {
				releaseQuietly(tmpLock);
				closeQuietly(raf);
			}
		}
		return preserved;
	}

	private void cleanOldFiles(Set<String> preservedNames) {
		// The hook and the heartbeat thread are started before cleaning, on every successful
		// setup.
		Runtime.getRuntime().addShutdownHook(new TempCleanupShutdownHook(this, "RebelCacheCleanup"));
		Thread keepAlive = new HeartbeatThread(this, "RebelCacheKeepAlive");
		keepAlive.setDaemon(true);
		keepAlive.start();

		File[] files = FileUtils2.listFiles2(TEMP_BASE_DIR, accessContext);
		for (File f: files) {
			// An entry is deleted only when it is both unpreserved and unmodified for eight days,
			// e.g. a directory last touched nine days ago and named in no data index.
			if (preservedNames.contains(f.getName())) {
				log.info("File in preserve list: {}", f);
			}
			else if (FileUtils2.lastModified(f, accessContext) > (System.currentTimeMillis() - MAX_LOCK_AGE_MILLIS)) {
				log.info("File is new: {}", f);
			}
			else {
				log.info("File seems to be old: {}", f);
				FileCleaner.clean(f);
			}
		}
	}

	public File getRunTemp() {
		return runTemp;
	}

  /**
   * Temp directory for JRebel distinct to JRebel version.
   *
   * It is shared for all runs that use the same version of Core.
   */
  public File getRebelVersionTemp() {
    return rebelVersionTemp;
  }

  private String versionDirName() {
    // XOR of the hashes of the title, the spec version, the implementation version and a class
    // name, with null strings counting as 0. Equal inputs give the same directory, which is shared
    // across runs; e.g. a code of 255 yields "ver-ff".
    int code = hashOrZero(RebelConfig.getImplementationTitle2()) ^
               hashOrZero(RebelConfig.getSpecificationVersion2()) ^
               hashOrZero(RebelConfig.getImplementationVersion2()) ^
               hashOrZero(TempDirectory.class.getName());
    return "ver-" + Integer.toHexString(code);
  }

	public File getTempDir(String name) {
		File file = new File(TEMP_BASE_DIR, name);
		if (!FileUtils2.exists(file, accessContext)) {
			FileUtils2.mkdir(file, accessContext);
		} else {
			if (!FileUtils2.isDirectory(file, accessContext)) {
				throw new IllegalStateException("Creating temporary directory failed: " + file + " is not a directory");
			} else if (!FileUtils2.canWrite(file, accessContext)) {
				throw new IllegalStateException("Creating temporary directory failed: " + file + " is readonly");
			}
		}
		// Touching the directory marks it as new, so cleanup in other runs leaves it alone for
		// eight more days.
		FileUtils2.setLastModified(file, System.currentTimeMillis(), accessContext);
		if (log.isEnabled()) log.info("Using user temp directory : {}", file);
		tempDirs.add(file);

    RandomAccessFile dataRaf = null;
    FileLock dataLock = null;
    try {
      // Recording the name in this run's data index lets collectPreservedNames in other runs keep
      // it; a failure here is logged, not thrown, and the directory is still returned.
      dataRaf = new RandomAccessFile(dataIndexFile, "rw");
      dataLock = dataRaf.getChannel().lock();
      dataRaf.seek(dataRaf.length());
      dataRaf.writeUTF(name);
    } catch (Exception e) {
      log.info("Problem updating " + dataIndexFile + ": " + e.getMessage(), e);
    } finally {
      releaseQuietly(dataLock);
      closeQuietly(dataRaf);
    }

    return file;
	}

	public File getTempDir(File location) {
		// e.g. /home/u/proj/build gives "u_proj_build", then '_' and the hex hash of the full
		// path, keeping the name short but distinct per path.
		String name = shortPathName(location);
		int h = location.getPath().hashCode();
		String hash = Integer.toHexString(h);

    name += SEPARATOR_CHAR + hash;
    // With reuse on, the same location maps to the same directory across runs.
    if (!RebelConfig.isTempReuse()) {
      // pick a directory name that is not taken yet
      name = uniqueFileName(name);
    }

		return getTempDir(name);
	}

	public void addCleaner(Runnable cleaner) {
    cleaners.add(cleaner);
  }

  private String shortPathName(File location) {
		List<String> deque = new LinkedList<String>();
		File file = location;
		String name = null;
		// Takes up to the last three path components, leaf first, inserting each at the front so
		// the join keeps path order.
		for (int i = 0; i < MAX_PARENT_DEPTH && file != null; i++) {
			name = file.getName();
			deque.add(0, name);
			file = file.getParentFile();
		}
		return StringUtils.join(deque, String.valueOf(SEPARATOR_CHAR));
	}

	/**
	 * Return a file name that is not yet allocated. Append random numbers until a free directory is found.
	 *
	 * @param name suggested name
	 * @return a file_name_NN that is free
	 */
  private String uniqueFileName(String name) {
    name = FileNameSanitizer.sanitize(name);
    File ret = new File(TEMP_BASE_DIR, name);
    if (FileUtils2.exists(ret, accessContext)) {
      String baseName = name + SEPARATOR_CHAR;
      for (;;) {
        // The mask keeps values 0 to 65535, appended in decimal, e.g. "x_1a2b_40321"; the loop
        // repeats until a name that does not exist is found.
        int rnd = (random.nextInt() & 0xFFFF);//values between 0 and 0xFFFF
        ret = new File(TEMP_BASE_DIR, baseName + rnd);
        if (!FileUtils2.exists(ret, accessContext)) {
          break;
        }
      }
    }
    return ret.getName();
  }

	private static int hashOrZero(String s) {
		return (s != null ? s.hashCode() : 0);
	}

	/**
	 * Swallows close errors so cleanup in finally blocks and in the shutdown hook can continue.
	 */
	void closeQuietly(RandomAccessFile raf) {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) { // NOSONAR
		}
	}

	void releaseQuietly(FileLock lock) {
		try {
			if (lock != null) {
				lock.release();
			}
		} catch (Exception e) {
		}
	}
}
