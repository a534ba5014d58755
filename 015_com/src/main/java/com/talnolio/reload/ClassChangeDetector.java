/*
 * Watches the class files registered for each class loader and hands changed classes to
 * ReloadController.reloadClassSet. Each loader gets one detector, whose entries are sorted into
 * listened (file events), polled (checked every pass) and passive (checked only after
 * requestPassivePoll). A single daemon thread holds runLock while it runs a pass over all loaders,
 * signals waiters, then waits on wakeCondition for up to a second, releasing the lock while it
 * waits. Listener events and waitForSingleRun wake it early, and changeCheckRequested makes it run
 * again at once instead of idling. The stamp kept by each ResourceEntry decides what counts as a
 * change, and scanning with isModified(true) moves that stamp forward, so each change is reported
 * once.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.Autotest;
import com.talnolio.javarebel.ChangeRecord;
import com.talnolio.javarebel.ClassHasher;
import com.talnolio.javarebel.FileRoots;
import com.talnolio.javarebel.JvmVersion;
import com.talnolio.javarebel.LinkedSet;
import com.talnolio.javarebel.LoaderMap;
import com.talnolio.javarebel.LoaderRegistry;
import com.talnolio.javarebel.LoaderState;
import com.talnolio.javarebel.NameFilter;
import com.talnolio.javarebel.NameSet;
import com.talnolio.javarebel.PathQueue;
import com.talnolio.javarebel.RebelSettings;
import com.talnolio.javarebel.ResizableList;
import com.talnolio.javarebel.ResourceWrapper;
import com.talnolio.javarebel.StringUtil;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.jrebelbase.jpms.ModuleInfoChangeHandler;

import java.io.File;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.util.BytecodeResource;
import org.zeroturnaround.javarebel.util.RefreshableResource;

/**
 * Detects changes of registered class resources, either through file listeners
 * or by polling, and hands the changed classes over to {@link ReloadController}.
 * <p/>
 * Exports {@link #registerFile(String, ClassLoader, File)} to register class names for
 * monitoring, {@link #disableChangeDetection()} to halt and {@link #waitForSingleRun()}
 * to run a detection pass on demand.
 */
public class ClassChangeDetector {

  static final Logger LOG = LoggerFactory.getLogger("ClassChangeDetector");

  /**
   * Longest idle wait between passes; a wake signal cuts it short.
   */
  private static final int IDLE_WAIT_MS = 1000;
  /**
   * Pause before rechecking once a change has been seen, and between truncation checks.
   */
  private static final int POLL_DELAY_MS = RebelSettings.getCcdRecheckInterval();
  private static final int NO_DELAY = 0;
  /**
   * Upper bound on waiting for changed class files to hold full bytes; after it the pass goes on
   * with what it has.
   */
  private static final int TRUNCATION_TIMEOUT_MS = 10 * 1000;

  /**
   * Uses forward slashes so it can be prefix-matched against normalized root paths; when null, no
   * root is excluded as temporary.
   */
  private static final String TEMP_ROOT = getTempRoot();

  private static final boolean NORMALIZED_HASH_ENABLED = RebelFlags.isUseNormalizedClassHash();
  static final boolean SIMPLE_HASH_ENABLED = JvmVersion.isSimpleHashEnabled();

  private final String identity = MiscUtil.identityToString(this);

  /**
   * One detector per class loader; iterating the key set needs the map's monitor, which
   * detectChanges takes.
   */
  private static final Map<ClassLoader, ClassChangeDetector> DETECTORS_BY_LOADER =
    Collections.synchronizedMap(new LoaderMap<ClassLoader, ClassChangeDetector>());

  /**
   * Queued paths are flushed after each idle wait of the loop.
   */
  private static final PathQueue refreshQueue = new PathQueue();

  /**
   * Every registered id, keyed by slash-separated class name; addEntry also puts each entry into
   * exactly one of the three maps below.
   */
  private final ConcurrentHashMap<String, ResourceEntry> allEntries = new ConcurrentHashMap<String, ResourceEntry>();

  /**
   * Entries checked on every pass.
   */
  private final ConcurrentHashMap<String, ResourceEntry> pollingEntries = new ConcurrentHashMap<String, ResourceEntry>();
  /**
   * Entries checked only after a file event, after a watcher failure, or while the listener is
   * forced.
   */
  private final ConcurrentHashMap<String, ResourceEntry> listenedEntries = new ConcurrentHashMap<String, ResourceEntry>();
  /**
   * Entries checked only in a pass that follows requestPassivePoll.
   */
  private final ConcurrentHashMap<String, ResourceEntry> passiveEntries = new ConcurrentHashMap<String, ResourceEntry>();

  /**
   * Cleared after all loaders are scanned, so one request covers one full detection run.
   */
  private static volatile boolean passivePollRequested = false;

  /**
   * Roots that already have a listener and roots whose registration failed; both are guarded by
   * the watchedRoots monitor, and failed roots are never retried.
   */
  private final Set<String> watchedRoots = new LinkedSet<String>();
  private final Set<String> failedRoots = new LinkedSet<String>();

  /**
   * The detector keeps this strong reference; only the weak wrapper below is given to the file
   * integration.
   */
  private final FileEventListener listener = new FileChangeListener(this);
  private final FileEventListener weakListener = WeakUtil.weak(listener);

  /**
   * Set by listeners, possibly during a pass, so the loop runs again at once instead of idling.
   */
  private static volatile boolean changeCheckRequested = false;
  private static volatile Thread detectorThread;

  /* Package */
  static final Lock runLock = new ReentrantLock();
  /**
   * Signalled after each pass that ends with no pending check; waitForSingleRun waits on it.
   */
  private static final Condition pollDoneCondition = runLock.newCondition();
  /* Package */
  static final Condition wakeCondition = runLock.newCondition();
  /**
   * Cleared by waitForSingleRun and set by the loop just before it signals pollDoneCondition.
   */
  private static volatile boolean pollCompleted = false;
  /**
   * While false, detectChanges returns at once but the loop keeps waking on schedule.
   */
  private static volatile boolean enabled = true;
  private static volatile boolean listenerForced = false;
  /**
   * Result of the latest pass, logged by waitForSingleRun.
   */
  private static volatile boolean changesFound;

  /* Package */
  final AtomicBoolean changesPending = new AtomicBoolean();
  /* Package */
  volatile boolean watcherFailed = false;
  /* Package */
  static boolean nativeWatcherFailed = false;

  /**
   * Starts the single detection thread; as a daemon it does not keep the JVM alive.
   */
  public static void startDetector() {
    DetectorThread th = new DetectorThread("rebel-change-detector-thread");
    th.setDaemon(true);
    th.setContextClassLoader(ClassLoader.getSystemClassLoader());
    th.start();

    //add IDE URL to watch queue
    if (RebelSettings.isUseBuildInfo()) {
      String ideUrl = RebelSettings.getIdeUrl();
      if (!StringUtil.isEmpty((CharSequence) ideUrl)) {
        // Queued only when build info is in use and the URL is non-empty.
        refreshQueue.add(ideUrl);
      }
    }

    // Set after start; until then waitForSingleRun cannot recognise the detector thread as its
    // caller.
    detectorThread = th;
  }

  private static String getTempRoot() {
    try {
      String tmp = TempIntegrationFactory.getInstance().getRunTemp().getParentFile().getAbsolutePath();
      tmp = tmp.replace('\\', '/');
      return tmp;
    } catch (Throwable t) {
      // Any failure gives null, which turns off the temp-root exclusion.
      return null;
    }
  }

  public static void initialize() {
    // does nothing at the moment
  }

  /**
   * Ignores a null loader or resource, loaders excluded from reload detection, and resources that
   * are bytecode or refreshable after unwrapping; the still-wrapped resource is what gets
   * registered.
   */
  public static void registerResource(ClassLoader loader, String id, Resource resource) {
    if (loader == null || resource == null) return;
    if (InternalFactory.getInstance().getExtendedIntegration().isReloadDetectionDisabled(loader)) {
      return;
    }
    Resource res = resource;
    if (res instanceof ResourceWrapper) {
      res = ((ResourceWrapper)res).unwrap();
    }
    if (res instanceof BytecodeResource || res instanceof RefreshableResource) {
      return;
    }
    forLoader(loader).register(id, resource);
  }

  /**
   * Unlike registerResource this does no filtering; the file must sit at root/id.class for the
   * root to be derived correctly.
   */
  public static void registerFile(String id, ClassLoader loader, File file) {
    Resource res = new FileResource(file);
    forLoader(loader).register(id, res);
  }

  /**
   * Synchronized so that two threads never create two detectors for the same loader.
   */
  private synchronized static ClassChangeDetector forLoader(ClassLoader cl) {
    ClassChangeDetector det = DETECTORS_BY_LOADER.get(cl);
    if (det == null) {
      det = new ClassChangeDetector();
      DETECTORS_BY_LOADER.put(cl, det);
    }
    return det;
  }

  private void register(String id, Resource res) {
    String rootUrl = null;
    if (ResourceUtils.isFileURL(res.toURL())) {
      File file = res instanceof FileResource ?
                  ((FileResource)res).getFile() :
                  ResourceUtils.getFile(res.toURL());
      rootUrl = file.getAbsolutePath().replace('\\', '/');
      // Strips "/" + id + ".class" from the path: id "com/foo/Bar" and path
      // "/app/classes/com/foo/Bar.class" (30 chars) keep 30 - 17 - 1 = 12 chars, "/app/classes".
      rootUrl = rootUrl.substring(0, rootUrl.length() - (id + ".class").length() - 1);
    }
    addEntry(id, res, rootUrl);
  }

  private void registerModuleInfo(String name, FileResource resource) {
    addEntry("module-info@" + name, resource, resource.getFile().getParent());
  }

  private void addEntry(String id, Resource res, String rootUrl) {
    // The first registration of an id wins; later ones are ignored.
    if (allEntries.containsKey(id)) return;

    ResourceEntry re = new ResourceEntry(res);
    allEntries.put(id, re);

    boolean fileListener = false;
    if (rootUrl != null) {
      // Roots with this marker get no listener and no regular polling, only passive polls.
      if (rootUrl.contains("EJBCompilerCache")) {
        passiveEntries.put(id, re);
        LOG.trace("Register {} (from {}) with {} using polling when needed", id, re.getResource(), identity);
        return;
      }
      if (isFileListeningEnabled()) {
        synchronized (watchedRoots) {
          // A root that is already watched reuses its listener.
          fileListener = watchedRoots.contains(rootUrl);
          if (!fileListener && !failedRoots.contains(rootUrl)) {
            File root = new File(rootUrl);
            // Roots under the run's temp directory, and roots the file integration cannot watch,
            // fall through to polling.
            if ((TEMP_ROOT == null || !rootUrl.startsWith(TEMP_ROOT))
              && FileRoots.isWatchableRoot(root)) {
              fileListener = true;
              if (watchedRoots.add(rootUrl)) {
                LOG.info("root: '{}' for '{}'.", rootUrl, identity);
                // A listener is added once per root; on failure the root is recorded as failed, so
                // later entries from it go straight to polling.
                fileListener = ResourceIntegrationFactory.getInstance().addFileListener(root, weakListener);
                if (!fileListener) {
                  failedRoots.add(rootUrl);
                  watchedRoots.remove(rootUrl);
                }
              }
            }
          }
        }
      }
    }
    // Entries without a file root (rootUrl null) also end up polled.
    if (fileListener) {
      listenedEntries.put(id, re);
      LOG.trace("Register {} (from {}) with {} using a file listener", id, re.getResource(), identity);
    } else {
      pollingEntries.put(id, re);
      LOG.trace("Register {} (from {}) with {} using polling", id, re.getResource(), identity);
    }
  }

  private static boolean isFileListeningEnabled() {
    return JvmVersion.isFileListeningAllowed()
           && ResourceIntegrationFactory.getInstance().isEnabled();
  }

  private ResourceEntry getEntry(String id) {
    return allEntries.get(id);
  }

  /**
   * In case of doing tricks, like hot swaps, we might want to disable the
   * change detection temporarily.
   */
  public static void disableChangeDetection() {
    enabled = false;
    LOG.info("change detection disabled");
  }

  /**
   * Opposite of {@link #disableChangeDetection()}. You don't need to call
   * this method in order to make the detector work. Only do so when you have
   * previously called the {@link #disableChangeDetection()} method and you
   * want to undo that change now.
   */
  public static void enableChangeDetection() {
    enabled = true;
    LOG.info("change detection enabled");
  }

  public static void forceListener() {
    listenerForced = true;
  }

  public static void stopForcingListener() {
    listenerForced = false;
  }

  private static void runDetectionLoop() {
    final Lock loopLock = runLock;
    // The lock is held for the whole loop except inside await, so passes never overlap a
    // waitForSingleRun handshake.
    loopLock.lock();
    for (; ; ) {
      try {
        // Cleared before the pass so that only requests arriving during it trigger an immediate
        // rerun.
        changeCheckRequested = false;
        detectChanges();
        if (!changeCheckRequested) {
          pollCompleted = true;
          pollDoneCondition.signalAll();
          // Await releases runLock, letting listeners and waiters in; an interrupt lands in the
          // catch below and the loop goes on.
          wakeCondition.await(IDLE_WAIT_MS, TimeUnit.MILLISECONDS);
          refreshQueue.flush();
        }
      } catch (Throwable t) {
        // Catching Throwable keeps one failing pass from ending the thread.
        LOG.errorEcho(t);
      }
    }
  }

  public static void requestPassivePoll() {
    passivePollRequested = true;
  }

  public static void waitForSingleRun() {
    // Only the detector thread signals pollDoneCondition, so waiting on it from that thread would
    // never end.
    if (Thread.currentThread() == detectorThread) {
      return; // no waits
    }
    LOG.info("wait for single run, enabled={}", enabled);
    runLock.lock();
    try {
      LOG.info("Change detector is idle, waking it up...");
      // The loop can only resume once await below releases the lock, so pollCompleted is cleared
      // before the loop can set it again.
      wakeCondition.signalAll();
      pollCompleted = false;
      // Guards against spurious wakeups; it exits only after a pass that ended without a pending
      // check.
      while (!pollCompleted) {
        pollDoneCondition.await();
      }
    }
    catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      LOG.warn("Wait for change detector interrupted", ie);
    }
    finally {
      runLock.unlock();
    }
    LOG.info("poll completed. changes={}", changesFound);
  }

  public static void requestChangeCheck() {
    changeCheckRequested = true;
  }

  public static boolean hasChangedClasses(Class<?>... classes) {
    boolean holdingLock = false;
    // A failed tryLock means a pass is running; lock then unlock blocks until the loop reaches its
    // idle wait, and the result becomes true whatever the classes show.
    if (!runLock.tryLock()) {
      LOG.info("already finding changed classes, wait");
      runLock.lock();
      runLock.unlock();
      holdingLock = true;
    } else {
      runLock.unlock();
    }
    for (Class<?> clazz : classes) {
      // The first outdated class triggers a full synchronous pass; the rest are not checked.
      if (isClassChanged(clazz)) {
        LOG.info("found changed class {}", clazz);
        holdingLock = true;
        waitForSingleRun();
        break;
      }
    }
    return holdingLock;
  }

  /**
   * Returns <code>true</code> if the given class has a pending change, that is, there is already a new version of this class available.
   * @param clazz class to check
   * @return <code>true</code> if the given class is outdated
   */
  private static boolean isClassChanged(Class<?> clazz) {
    final ClassLoader cl = clazz.getClassLoader();
    final ClassChangeDetector detector = DETECTORS_BY_LOADER.get(cl);
    if (detector == null) return false;
    LoaderState stateInfo = LoaderRegistry.lookup(cl);
    if (stateInfo == null || stateInfo.isClosed()) {
      return false;
    }
    final ReloadModuleGroup moduleGroup = ReloadController.getReloaderForLoader(cl);
    if (moduleGroup == null) return false;
    // Converted to slash form to match the keys used at registration.
    final String className = NameFilter.filter(clazz.getName().replace('.', '/'));
    final ResourceEntry entry = detector.allEntries.get(className);
    // isModified(false) leaves the stamp untouched, so the detector's own pass still reports this
    // change.
    return entry != null && entry.isModified(false);
  }

  /* Package */
  static void logHashChange(Stamp oldStat, Stamp newStat, ResourceEntry entry) {
    // oldStat is null when called from the ResourceEntry constructor; bytes are logged only for
    // resources whose string form contains the configured filter.
    String name = entry.getResource().toString();
    String filter = RebelFlags.getLogClassHash();
    if (filter != null && name.contains(filter)) {
      LOG.info("Resource hash change: {} changed, previous stamp: {}, new stamp: {}", entry.getResource(), oldStat, newStat);
      byte[] bs = entry.readBytes();
      if (bs != null) {
        LOG.info("Resource as bytes: '{}'", Base64.getEncoder().encodeToString(bs));
      }
    }
  }

  /**
   * Runs one full pass over every loader that has a detector, then reloads what was found in one
   * batch.
   */
  private static void detectChanges() throws InterruptedException {
    if (!enabled) return;
    Set<Class<?>> classes = new NameSet<Class<?>>();
    Set<ChangeRecord> changeRecords = new NameSet<ChangeRecord>();

    changesFound = false;

    List<ClassLoader> loaders;
    synchronized (DETECTORS_BY_LOADER) {
      // Copied under the map's monitor so the scan below is not disturbed by loaders registering
      // meanwhile.
      loaders = new ResizableList<ClassLoader>(DETECTORS_BY_LOADER.keySet());
    }
    long started = System.currentTimeMillis();

    //find the changed classes / types:
    int count = -1;
    // Repeats full rounds until one adds no new class: count starts at -1, so a first round
    // finding 3 classes runs a second, which stops if the set stays at 3.
    while (count != classes.size()) {
      count = classes.size();
      for (final ClassLoader loader : loaders) {
        ClassChangeDetector detector = DETECTORS_BY_LOADER.get(loader);
        LoaderState stateInfo = LoaderRegistry.lookup(loader);
        // Unknown or closed loaders are skipped, as are loaders with no reload group.
        if (stateInfo == null || stateInfo.isClosed()) {
          continue;
        }
        ReloadModuleGroup moduleGroup = ReloadController.getReloaderForLoader(loader);
        if (moduleGroup == null) continue;
        detector.collectChangedClasses(moduleGroup, classes, changeRecords);
      }
    }

    // reset the passive poll flag
    passivePollRequested = false;

    final boolean hasChanges = !classes.isEmpty();
    changesFound = hasChanges;
    if (hasChanges) {
      LOG.info("Proceed with {} classes found in {} ms", classes.size(), System.currentTimeMillis() - started);

      Thread.sleep(NO_DELAY);

      // Runs on the detector thread while runLock is held.
      ReloadController.reloadClassSet(classes, changeRecords);

      if (Autotest.autotestMode()) {
        Autotest.increaseChangeCounter();
      }
      classes.clear();
      changeRecords.clear();
    }
  }

  private static void notifyModuleInfoChanged(String moduleName) {
    try {
      // Failures are logged, not propagated, so the rest of the pass still runs.
      ModuleInfoChangeHandler.onModuleInfoChanged(moduleName);
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  /**
   * Module-info ids are passed to the module handler, not loaded; other names are loaded through
   * the reload group, unloadable ones are skipped, and a class already in the set gets no second
   * ChangeRecord.
   */
  private void collectChangedClasses(
    ReloadModuleGroup loader,
    Set<Class<?>> classes,
    Set<ChangeRecord> changeRecords
  ) throws InterruptedException {
    for (String name : collectChangedNames(this)) {
      if (name.startsWith("module-info@")) {
        notifyModuleInfoChanged(name.substring("module-info@".length()));
        continue;
      }
      Class<?> clazz = loader.loadClass(name.replace('/', '.'));
      if (clazz == null) continue;
      if (classes.add(clazz)) {
        ChangeRecord record = new ChangeRecord();
        record.setName(name);
        record.changedClass = clazz;
        ResourceEntry resourceEntry = getEntry(name);
        if (resourceEntry != null && resourceEntry.resource != null) {
          record.url = resourceEntry.resource.toURL();
        }
        changeRecords.add(record);
        LOG.info("Class changed '{}'", MiscUtil.identityToString(clazz));
      }
    }
  }

  private static Collection<String> collectChangedNames(ClassChangeDetector detector) throws InterruptedException {
    Set<String> changedNames = new NameSet<String>();
    // The first round always runs; each round that finds a change sleeps and scans again, so a
    // pass returns only after a round with no new modification, letting a burst of writes settle
    // into one batch.
    for (boolean anyChanges = false, first = true; anyChanges || first; first = false) {
      if (anyChanges) { // already found change, check again before proceeding
        Thread.sleep(POLL_DELAY_MS);
      }
      //see if any of the progress watchers have indicated changes or have been started:
      final boolean hasChanges = detector.changesPending.get();
      final boolean hasChangeEvents = detector.hasPendingChanges();
      if (isTraceEnabled()) {
        LOG.trace("getChangedNames: cd={}, failed={}, hasChanges={}, hasChangeEvents={}", MiscUtil.identityToString(detector), detector.watcherFailed, hasChanges, hasChangeEvents);
      }
      anyChanges = collectChangedResources(detector.pollingEntries, changedNames);
      if (passivePollRequested) {
        LOG.trace("Polling passive resources for {}", detector);
        anyChanges |= collectChangedResources(detector.passiveEntries, changedNames);
      }
      if (hasChangeEvents || listenerForced) {
        //if native watcher failed or there are some changes then recheck everything
        anyChanges |= collectChangedResources(detector.listenedEntries, changedNames);
      }
      //now check that all changed classes have class bytes
      if (!anyChanges) {
        final long started = System.currentTimeMillis();
        // Reached only after a quiet round: rechecks each changed name until its file holds more
        // than 8 bytes and is stable, retrying every POLL_DELAY_MS for up to
        // TRUNCATION_TIMEOUT_MS.
        for (Collection<String> names = new LinkedSet<String>(changedNames); ; ) { // exit by break
          for (Iterator<String> i = names.iterator(); i.hasNext();) {
            final String name = i.next();
            // Never null, since every name here came from one of the maps whose entries are all in
            // allEntries.
            ResourceEntry entry = detector.getEntry(name);
            // A missing file or one still being rewritten stays in the set and marks the round as
            // changed, forcing another outer round; isModified(true) moves its stamp forward.
            if (entry.getLastModified() == 0L || entry.isModified(true)) {
              anyChanges = true;
              LOG.info("Truncated class resource '{}'", entry.resource);
              continue;
            }
            final byte[] bytes = entry.readBytes();
            // Only names with more than 8 bytes leave the set; a null or shorter read is treated
            // as a file still being written.
            if (bytes != null && bytes.length > 8 /* possible header */) {
              i.remove();
            } else {
              anyChanges = true;
              LOG.info("Truncated class resource '{}'", entry.resource);
            }
          }
          if (names.isEmpty()) break;
          if (TRUNCATION_TIMEOUT_MS < System.currentTimeMillis() - started) {
            LOG.warn("Spent more than {} ms in testing for truncated class files", TRUNCATION_TIMEOUT_MS);
            break;
          }
          Thread.sleep(POLL_DELAY_MS);
        }
      }
      if (Autotest.autotestMode()) {
        // In autotest mode the outer loop always stops after one round.
        anyChanges = false; // do just one pass for test
      }
    } // note if we are still running, we're going for a round again.

    return changedNames;
  }

  /**
   * Adds each modified key to changeNames and returns whether any was found; stamps of modified
   * entries are updated, so the same change is not reported twice.
   */
  private static boolean collectChangedResources(Map<String, ResourceEntry> entryMap, Set<String> changeNames) {
    boolean any = false;
    for (Map.Entry<String, ResourceEntry> entry : entryMap.entrySet()) {
      boolean hasChanged = false;
      if (entry.getValue().isModified(true)) {
        any = true;
        hasChanged = true;
        changeNames.add(entry.getKey());
        LOG.info("Found changed class resource '{}'", entry.getValue().resource);
      }
      if (isTraceEnabled()) {
        LOG.trace("Is changed class resource '{}': {}", entry.getValue().resource, hasChanged);
      }
    }
    return any;
  }

  /* Package */
  static int computeNormalizedHash(byte[] bs) {
    StopWatch w = LOG.createStopWatch("ClassChangeDetector#computeNormalizedHash");
    try {
      return ClassHasher.normalizedHash(bs);
    }
    catch (Exception ex) {
      LOG.error("Failed to compute normalized class hash", ex);
      // don't fail because of such non-critical problem
      // just fall back to simple, byte-based comparison
    } finally {
      w.stop();
    }
    return 0;
  }

  private boolean hasPendingChanges() {
    // After a watcher failure this is always true, so listened entries are rescanned every pass;
    // otherwise it consumes the flag, so one burst of events causes one rescan.
    return watcherFailed ? true : changesPending.getAndSet(false);
  }

  private static boolean isTraceEnabled() {
    return nativeWatcherFailed;
  }

  static void runDetector() {
    runDetectionLoop();
  }

  static boolean isNormalizedHashEnabled() {
    return NORMALIZED_HASH_ENABLED;
  }
}
