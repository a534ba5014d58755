/*
 * Keeps one shared, revisioned snapshot of the files under a watched directory tree and hands it
 * to the DirWatcher instances registered on that tree. make reuses a master registered for the
 * path or any ancestor, or creates one, which registers a file listener and starts a background
 * scan. That scan publishes a Scan into currentScan and then initializes watchers. Later,
 * checkChanged rescans only when dirty or failed is set and CHECK_INTERVAL has passed; the rescan
 * bumps the revision and marks every watcher dirty. The watcher set and the initialization flags
 * are guarded by lock.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class MasterDirWatcher {

	static final Logger log = LoggerFactory.getLogger("MasterDirWatcher");
	/**
	 * Minimum number of milliseconds between the current scan's timestamp and a rescan started by
	 * checkChanged.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
	private static final String LOG_MASTERDIRWATCHER_EVENTS_KEY = "rebel.log.masterdirwatcher_events";
	/**
	 * When true, the master gets a logging listener instead of the plain one.
	 */
	private static final boolean logEvents = ConfigurationFactory.getInstance().getBoolean(LOG_MASTERDIRWATCHER_EVENTS_KEY);

	/**
	 * Snapshot published into currentScan: files keyed by path relative to root, the revision that
	 * produced it, and the time the initial scan started or the rescan finished.
	 */
	static class Scan {

		private final int revision;

		public int getRevision() {
			return revision;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public Map<String, MasterFileInfo> getFiles() {
			return files;
		}

		private final long timeStamp;
		private final Map<String, MasterFileInfo> files;

		public Scan(Map<String, MasterFileInfo> files, int revision, long startTime) {
			this.files = files;
			this.revision = revision;
			timeStamp = startTime;
		}

	}

	final File root;
	/**
	 * Null until the first background scan publishes; checkChanged reads it only after an
	 * initialized flag is set, and initialize sets those flags after publication under the same
	 * lock.
	 */
	volatile Scan currentScan;
	private final MasterDirWatcher$Listener listenerImpl;
	private final FileEventListener listener;
	volatile boolean dirty = false;
	/**
	 * Nothing in this class clears failed, so once set, every checkChanged past the interval
	 * rescans.
	 */
	volatile boolean failed = false;
	private volatile boolean nonClassFilesInitialized = false;
	private volatile boolean classFilesInitialized = false;
	/**
	 * Registry keyed by root directory, accessed only while synchronized on the class; the weak
	 * values let a master be collected once nothing else holds it.
	 */
	private static final Map<File, WeakReference<MasterDirWatcher>> masterWatchers = new WeakHashMap<File, WeakReference<MasterDirWatcher>>();

	volatile boolean watchClassFilesOnly;

	/**
	 * Weak set of the watchers fed by this master, read and changed only under lock.
	 */
	Set<DirWatcher> watchers = WeakUtil.createWeakHashSet();
	final Object lock = new Object();

	/**
	 * Example: with a master registered for /app/classes, make(/app/classes/com, w) returns that
	 * master rather than creating a nested one. The upgrade, addWatcher and checkChanged calls run
	 * outside the class lock.
	 */
	static MasterDirWatcher make(File path, DirWatcher w) {
		MasterDirWatcher result;
		synchronized (MasterDirWatcher.class) {
			result = getExistingMaster(path);
			if (result == null) {
				result = new MasterDirWatcher(path, w.watchesOnlyClassFiles());
				masterWatchers.put(path, new WeakReference<MasterDirWatcher>(result));
			}
		}
		// A watcher of more than class files needs the full scan of a class-only master.
		if (!w.watchesOnlyClassFiles()) {
			result.upgrade();
		}
		result.addWatcher(w);
		result.checkChanged();
		return result;
	}

	/**
	 * Walks from path upward through its parents. The first registered entry wins even if its
	 * master was collected; then null is returned and make registers a new master at path.
	 */
	private static MasterDirWatcher getExistingMaster(File path) {
		WeakReference<MasterDirWatcher> ref = null;
		while (ref == null && path != null) {
			ref = masterWatchers.get(path);
			path = path.getParentFile();
		}
		if (ref == null) {
			return null;
		}
		return ref.get();
	}

	/**
	 * addedPaths is shared by all paths, so a walk stops at the first directory an earlier walk
	 * already visited. Example: after /a/b/c walks up to the root, /a/b/d stops at /a/b, so a
	 * master at /a is not triggered twice.
	 */
	static void checkChangedAnyMaster(Collection<File> paths) {
		StopWatch stopWatch = log.createStopWatch("MasterDirWatcher#trigger");
		try {
			Collection<File> addedPaths = new HashSet<>();
			MasterDirWatcher master;
			for (File path : paths) {
				WeakReference<MasterDirWatcher> ref = null;
				synchronized (MasterDirWatcher.class) {
					while (ref == null && path != null) {
						if (!addedPaths.add(path)) break;
						ref = masterWatchers.get(path);
						path = path.getParentFile();
					}
				}
				master = ref != null ? ref.get() : null;
				if (master != null) {
					log.info("Triggering background check for {}", master);
					// The check runs on a separate thread, so the caller does not wait for a
					// rescan.
					master.doInBackground(master::checkChanged);
				}
			}
		} finally {
			stopWatch.stop();
		}
	}

	private MasterDirWatcher(File path, boolean classFilesOnly) {
		root = path;
		watchClassFilesOnly = classFilesOnly;
		listenerImpl = createListener(logEvents);
		// The resource integration receives the wrapper from WeakUtil.weak, while this object
		// keeps the strong reference in listenerImpl.
		listener = WeakUtil.weak(listenerImpl);

		if (!ResourceIntegrationFactory.getInstance().addFileListener(root, listener)) {
			this.failed = true;
		}
		log.info("Created '{}'[watchClassFilesOnly={}] for '{}'.", MiscUtil.identityToString(this), watchClassFilesOnly, path);
		doBackgroundScanAndInitialize();
	}
	
	public Scan getCurrentScan() {
		return currentScan;
	}

	private MasterDirWatcher$Listener createListener(boolean logEvents) {
		if (!logEvents) {
			return new MasterDirWatcher$Listener(this);
		}
		log.info("returning LoggingListener for MDW: {}", this.root);
		return new MasterDirWatcher$LoggingListener(this);
	}

	/**
	 * Runs for a new master and again after upgrade. When a scan already exists, it passes a copy
	 * of that scan as oldInfos, so known files keep their info under the new revision and only
	 * newly seen files are hashed.
	 */
	private void doBackgroundScanAndInitialize() {
		this.doInBackground(new Runnable() {
			@Override
			public void run() {
				SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Void>() {

					@Override
					public Void run() {
						long scanStart = System.currentTimeMillis();
						final Scan scan = currentScan;
						SortedMap<String, MasterFileInfo> previous = scan == null ? null : new TreeMap<String, MasterFileInfo>(scan.getFiles());

						// The first scan is revision 0; an upgrade scan continues at the current
						// revision plus one.
						final int newRevision = scan == null ? 0 : scan.getRevision() + 1;
						final boolean classOnly = watchClassFilesOnly;

						SortedMap<String, MasterFileInfo> map;
						try {
							map = scan(null, previous, classOnly ? ClassFilePathFilter.INSTANCE : null, newRevision);
						} catch (Throwable t) {
							log.error("Initial scan '{}' for '{}' failed with: {}", MiscUtil.identityToString(MasterDirWatcher.this), root,
									t.getMessage(), t);
							// A failed scan still publishes an empty snapshot and runs initialize,
							// so the initialization flags still get set.
							map = Collections.emptySortedMap();
						}
						synchronized (lock) {
							// A class-only scan superseded by an upgrade leaves publishing to the full scan.
							if (classOnly && !watchClassFilesOnly) {
								return null;
							}
							currentScan = new Scan(map, newRevision, scanStart);

							long timeSpent = System.currentTimeMillis() - scanStart;
							log.info("InitialScan '{}'[watchClassFilesOnly={}] for '{}' scanned in {} ms.",
									MiscUtil.identityToString(MasterDirWatcher.this), classOnly, root, timeSpent);

							// Runs under lock right after publishing, so no watcher sees an
							// initialized flag without a scan behind it.
							initialize();
						}
						return null;
					}
				});
			}
		});
	}

	/**
	 * Each call creates its own single-thread executor and shuts it down after submitting, so the
	 * thread ends when the task finishes. Tasks from separate calls are not ordered against each
	 * other.
	 */
	private void doInBackground(Runnable task) {
		SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Void>() {

			@Override
			public Void run() {
				// Do lengthy file scans only in a background thread.
				ExecutorService executor = Executors.newSingleThreadExecutor(new com.talnolio.javarebel.NamedThreadFactory("dirwatcher"));
				executor.execute(task);
				executor.shutdown();
				return null;
			}
		});
	}

	/**
	 * Sets class-file readiness always and non-class readiness only for a full master, then
	 * re-checks every watcher, including those added before the scan finished.
	 */
	final void initialize() {
		synchronized (lock) {
			classFilesInitialized = true;
			if (!watchClassFilesOnly) {
				nonClassFilesInitialized = true;
			}
			for (DirWatcher watcher : watchers) {
				initialize(watcher);
			}
		}
	}

	/**
	 * A watcher is initialized only once a scan covering the files it needs exists; dirty and
	 * failed are forwarded either way.
	 */
	final void initialize(DirWatcher watcher) {
		if (watcher.watchesOnlyClassFiles()) {
			if (classFilesInitialized) {
				watcher.initialize(this);
			}
		}
		else {
			if (nonClassFilesInitialized) {
				watcher.initialize(this);
			}
		}
		if (dirty) {
			watcher.makeDirty();
		}
		if (failed) {
			watcher.makeFailed();
		}
	}

	/**
	 * Switches a class-only master to full watching at most once. Flipping the flag under lock
	 * makes a class-only scan still running discard its result, and the new full scan reuses any
	 * class-file infos already found.
	 */
	final void upgrade() {
		synchronized (lock) {
			if (!watchClassFilesOnly) {
				return;
			}
			watchClassFilesOnly = false;
		}
		doBackgroundScanAndInitialize();
	}

	/**
	 * Registration happens on a background thread. If the scan has not finished,
	 * initialize(watcher) skips initializing it, and the later initialize() call covers it.
	 */
	void addWatcher(final DirWatcher watcher) {
		this.doInBackground(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					watchers.add(watcher);
					initialize(watcher);
				}
			}
		});
	}

	/**
	 * Walks the tree and keys entries by root-relative path, so root/com/a/B.class gives
	 * com/a/B.class. With previous (a rescan), each entry is rebuilt from the old info taken out
	 * of previous. With only oldInfos (an upgrade), known files are copied into the new revision.
	 * Otherwise every file is new. The filter tests the relative key, and previous is emptied as
	 * files are found.
	 */
	final SortedMap<String, MasterFileInfo> scan(final SortedMap<String, MasterFileInfo> previous,
												 final SortedMap<String, MasterFileInfo> oldInfos,
												 final PathFilter filter, final int newRevision
	) throws IOException
	{
		StopWatch stopWatch = log.createStopWatch("MasterDirWatcher#" + (previous != null ? "re" : "")  + (oldInfos != null ? "ug" : "") + "scan");
		try {
			final SortedMap<String, MasterFileInfo> map = new TreeMap<String, MasterFileInfo>();

			Path rootPath = root.toPath();
			Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

				// sb holds the relative path and start marks where the current directory's prefix
				// ends; deque saves each parent's start so postVisitDirectory can restore it.
				StringBuilder sb = new StringBuilder(500);
				int start = 0;
				ArrayDeque<Integer> deque = new ArrayDeque<>();
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					deque.addLast(start);
					// The root adds no segment, so files directly under it get bare names.
					if (rootPath != dir) {
						sb.setLength(start);
						sb.append(dir.getFileName());
						sb.append('/');
						start = sb.length();
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					start = deque.removeLast();
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// Unreadable entries are left out; in a rescan their old infos stay in
					// previous and are carried over below.
					log.info("Skipping unreadable path '{}' in scan of '{}': {}", file, root, exc);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					sb.setLength(start);
					sb.append(file.getFileName());
					String key = sb.toString();
					if (filter == null || filter.accept(key)) {
						if (previous != null) {
							// Taking the key out of previous leaves only unfound files there for
							// the putAll below.
							map.put(key, MasterFileInfo.create(file, attrs, previous.remove(key), newRevision));
						} else if (oldInfos != null) {
							MasterFileInfo oldInfo = oldInfos.get(key);
							if (oldInfo != null) {
								map.put(key, MasterFileInfo.createCopy(oldInfo, newRevision));
							} else {
								map.put(key, MasterFileInfo.createNew(file, attrs, newRevision));
							}
						} else {
							map.put(key, MasterFileInfo.createNew(file, attrs, newRevision));
						}
					}
					return FileVisitResult.CONTINUE;
				}

			});

			if (previous != null) {
				// Vanished files keep their old revisionLastSeen, so logChangedPaths can report
				// them as removed, and removeOldFileInfos drops them once every watcher has moved
				// past that revision.
				map.putAll(previous);
			}
			return map;
		} finally {
			stopWatch.stop();
		}
	}

	/**
	 * Synchronized on this, so rescans never overlap. Example: with CHECK_INTERVAL 1000 and a scan
	 * stamped at t, a dirty master rescans on the first call after t+1000.
	 */
	synchronized void checkChanged() {
		if ((watchClassFilesOnly && classFilesInitialized) || nonClassFilesInitialized) {
			if ((failed || dirty)
				&& (currentScan.getTimeStamp() + CHECK_INTERVAL < System.currentTimeMillis())) {
				rescan();
			}
		}
	}

	private void rescan() {
		log.trace("Starting rescan of: {}", root);
		// Cleared before the scan, so an event during it sets dirty again, and a failed rescan is
		// not retried until dirty is set again or failed is true.
		dirty = false;
		try {
			final Scan scan = currentScan;
			SortedMap<String, MasterFileInfo> previous = new TreeMap<String, MasterFileInfo>(scan.getFiles());

			int newRevision = scan.getRevision() + 1;

			SortedMap<String, MasterFileInfo> newFiles = scan(
					previous, null, watchClassFilesOnly ? ClassFilePathFilter.INSTANCE : null, newRevision);
			if (log.isInfoEnabled()) {
				logChangedPaths(newFiles, newRevision);
			}
			// Pruning runs before publishing, so the new snapshot holds only entries some watcher
			// may still need.
			removeOldFileInfos(newFiles);
			currentScan = new Scan(newFiles, newRevision, System.currentTimeMillis());

			synchronized (lock) {
				for (DirWatcher watcher : watchers) {
					// Every watcher is marked dirty after each rescan, even when nothing changed.
					watcher.makeDirty();
				}
			}
		}
		catch (IOException e) {
			log.error("Rescan '{}' for '{}' failed with: {}", MiscUtil.identityToString(this), root, e.getMessage(), e);
		}
	}

	/**
	 * Drops entries last seen before the oldest revision any watcher holds. Example: with watchers
	 * at 4 and 6, a file last seen at 4 stays and one last seen at 3 goes. With no watchers,
	 * oldestRevision stays Integer.MAX_VALUE and every entry goes.
	 */
	private void removeOldFileInfos(Map<String, MasterFileInfo> infos) {
		int oldestRevision = Integer.MAX_VALUE;
		synchronized (lock) {
			for (DirWatcher watcher : watchers) {
				oldestRevision = Math.min(oldestRevision, watcher.getCurrentRevision());
			}
		}
		Iterator<Map.Entry<String, MasterFileInfo>> iterator = infos.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MasterFileInfo> e = iterator.next();
			if (e.getValue().revisionLastSeen < oldestRevision) {
				iterator.remove();
			}
		}
	}

	/**
	 * Created in this revision means added and updated in it means changed. Last seen exactly one
	 * revision earlier means the file vanished in this rescan; older leftovers are not logged
	 * again.
	 */
	private void logChangedPaths(Map<String, MasterFileInfo> files, int newRevision) {
		for (MasterFileInfo info : files.values()) {
			if (info.revisionCreated == newRevision) {
				log.info("'{}' added file '{}'", MiscUtil.identityToString(this), info.file);
			}
			else if (info.revisionUpdated == newRevision) {
				log.info("'{}' changed file '{}'", MiscUtil.identityToString(this), info.file);
			}
			else if (info.revisionLastSeen == newRevision - 1) {
				log.info("'{}' removed file '{}'", MiscUtil.identityToString(this), info.file);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(MiscUtil.identityToString(this));
		sb.append(" for '").append(root).append("' ");
		sb.append("dirty = ").append(dirty).append(" ");
		sb.append("failed = ").append(failed).append(" ");
		sb.append("nonClassFilesInitialized = ").append(nonClassFilesInitialized).append(" ");
		sb.append("classFilesInitialized = ").append(classFilesInitialized);
		return sb.toString();
	}
}
