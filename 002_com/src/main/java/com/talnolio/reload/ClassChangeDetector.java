/*
 * Detects modified class files and module-info files and hands the changed classes to
 * ReloadSupport for reloading. register and registerFile attach one detector per class loader,
 * kept in the loader's store. Each detector holds one ResourceEntry per resource name, and the
 * entry is either watched through a native file listener on its root directory, polled on every
 * scan, or polled only when a full scan is requested. runDetectionLoop, the main loop of the
 * detector thread, scans every registered loader under the shared lock and reloads what changed.
 * It then waits for a wakeUp signal from ChangeListener or waitForSingleRun, or for a one-second
 * timeout. Class files that are still being written are rechecked for a bounded time before they
 * are reported.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Autotest;
import com.talnolio.javarebel.BuildInfoClient;
import com.talnolio.javarebel.CachedResource;
import com.talnolio.javarebel.ClassHashCalculator;
import com.talnolio.javarebel.ClassLoaderRegistration;
import com.talnolio.javarebel.ClassLoaderStoreImpl;
import com.talnolio.javarebel.ClassReloadDto;
import com.talnolio.javarebel.FileHelper;
import com.talnolio.javarebel.HashSetBase;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.jrebelbase.jpms.JpmsModuleReloader;

import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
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

public class ClassChangeDetector {

  static final Logger LOG = LoggerFactory.getLogger("ClassChangeDetector");

  private static final int waitMillis = 1000;
  /**
   * Pause between the repeated checks inside getChangedNames, used both after a round that found
   * changes and between rounds of the truncated-file check.
   */
  private static final int sleepMillis = PluginConfig.getCcdRecheckInterval();
  private static final int ZERO = 0;
  /**
   * Longest time one class file may stay unsettled before it is dropped from the result, and
   * longest time one round of truncated checks may run.
   */
  private static final int truncatedTimeoutMillis = 10000;

  /**
   * Parent of the run temp directory, with forward slashes, or null if it cannot be resolved.
   * Roots below it never get a file listener and fall back to polling.
   */
  private static final String runTempPath = getRunTempPath();

  private final static boolean normalizedHashEnabled = RebelFlags.isUseNormalizedClassHash();

  private static final boolean simpleHashEnabled = RebelFlags.isCheckClassHash();

  private final String identityName = MiscUtil.identityToString(this);

  /**
   * All class loaders that have change detectors.
   */
  private static final Collection<ClassLoader> weakLoaders = WeakUtil.createWeakIdentityHashSet();

  private static final BuildInfoClient reloadQueue = new BuildInfoClient();

  /**
   * Keyed by the slash-separated class name without '.class', or by 'module-info@' plus a file
   * name. addEntry keeps the first entry registered under a name.
   */
  private final ConcurrentHashMap<String, ResourceEntry> entries = new ConcurrentHashMap<String, ResourceEntry>();
  /**
   * Set by requestFullScan and cleared after each scan of all loaders. While it is set, entries
   * marked pollWhenNeeded are compared as well.
   */
  private static volatile boolean fullScanRequested = false;
  /**
   * Roots that already carry the file listener, guarded by synchronizing on this map, so each root
   * gets the listener once.
   */
  private final Map<String, File> watchedRoots = new HashMap<String, File>();
  /**
   * Roots where adding the listener failed, so the watcher is not asked again for them.
   */
  private final Set<String> unwatchableRoots = new HashSetBase<String>();
  private final FileEventListener listener = new ChangeListener(this);
  private final FileEventListener weakListener = WeakUtil.weak(listener);
  /**
   * Cleared before each scan and set by signalChange. If it is set again by the time a scan that
   * found changes ends, the loop scans again at once.
   */
  private static volatile boolean changePending = false;
  /**
   * Lets waitForSingleRun return at once when called on the loop's own thread, which would
   * otherwise await a condition that only it can signal.
   */
  private static volatile Thread detectorThread;

  /**
   * The thread is a daemon, so it does not keep the JVM alive. Until it runs, waitForSingleRun
   * cannot return, because only that thread sets singleRunDone.
   */
  public static void startDetector() {
    Thread thread = new ChangeDetectorThread("rebel-change-detector-thread");
    thread.setDaemon(true);
    thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
    thread.start();
    if (PluginConfig.isUseBuildInfo()) {
      String url = PluginConfig.getIdeHttpUrl();
      if (!StringUtils.isEmpty(url)) {
        reloadQueue.start(url);
      }
    }
    detectorThread = thread;
  }

  /**
   * Any failure, including a missing temp integration, yields null, and null switches off the run
   * temp exclusion in addEntry.
   */
  private static String getRunTempPath() {
    try {
      return TempIntegrationFactory.getInstance().getRunTemp().getParentFile().getAbsolutePath().replace('\\', '/');
    } catch (Throwable e) {
      return null;
    }
  }

  public static void initialize() {
  }

  /**
   * Initiates class loader for reload changes
   * Idempotent operation, so can be called many times.
   *
   * @param cl      classloader for changeDetector creation
   * @param name    resource name without '.class'
   * @param resource any resource created from resource name
   */
  public static void register(ClassLoader cl, String name, Resource resource) {
    if (cl == null || resource == null) {
      return;
    }
    if (SDKIntegrationImpl.getInstance().isReloadDetectionDisabled(cl)) {
      return;
    }
    // Only the unwrapped resource is used for the type check. The original, possibly cached
    // resource is still passed on, and ResourceEntry unwraps it again.
    Resource unwrapped = resource;
    if (resource instanceof CachedResource) {
      unwrapped = ((CachedResource)resource).getDelegate();
    }
    // Bytecode and refreshable resources return here, so this detector never watches them.
    if (unwrapped instanceof BytecodeResource || unwrapped instanceof RefreshableResource) {
      return;
    }
    getDetector(cl).registerResource(name, resource);
  }

  /**
   * Registers a module-info file under 'module-info@' plus filename, with the file's parent
   * directory as its root. None of register's filters are applied.
   */
  public static void registerFile(String filename, ClassLoader cl, File file) {
    getDetector(cl).registerModuleInfo(filename, new FileResource(file));
  }

  /**
   * Double-checked creation. The unsynchronized read serves the common case, and the second read
   * under the weakLoaders monitor keeps two threads from creating two detectors for one loader.
   * The same monitor guards weakLoaders, so each loader is added once, and only after its detector
   * is stored.
   */
  private static ClassChangeDetector getDetector(ClassLoader cl) {
    ClassLoaderStoreImpl store = ClassLoaderStoreImpl.forLoader(cl);
    ClassChangeDetector cd = (ClassChangeDetector)store.get(ClassChangeDetector.class.getName());
    if (cd != null) {
      return cd;
    }
    synchronized (weakLoaders) {
      cd = (ClassChangeDetector)store.get(ClassChangeDetector.class.getName());
      if (cd == null) {
        cd = new ClassChangeDetector();
        store.put(ClassChangeDetector.class.getName(), cd);
        weakLoaders.add(cl);
      }
    }

    return cd;
  }

  /**
   * Only file URLs get a root path: the absolute path with forward slashes, minus the class name
   * and '.class'. For example, name com/foo/Bar and path /out/classes/com/foo/Bar.class give
   * /out/classes/. Other resources get a null root and are polled.
   */
  private void registerResource(String name, Resource resource) {
    String rootPath = null;
    URL url = resource.toURL();
    if (ResourceUtils.isFileURL(url)) {
      File resourceFile = (resource instanceof FileResource) ?
          ((FileResource)resource).getFile() :
          ResourceUtils.getFile(url);
      String path = resourceFile.getAbsolutePath().replace('\\', '/');
      rootPath = path.substring(0, path.length() - name.length() - 6); // ".class"
    }
    addEntry(name, resource, rootPath);
  }

  private void registerModuleInfo(String filename, FileResource resource) {
    File moduleInfoFile = resource.getFile();
    FileResource moduleInfoResource = resource;
    // collectChangedClasses recognises this prefix and strips it to get back the file name.
    String name = "module-info@" + filename;
    String rootPath = moduleInfoFile.getParent();

    addEntry(name, moduleInfoResource, rootPath);
  }

  /**
   * Chooses one check mode per entry: pollWhenNeeded for roots containing EJBCompilerCache, a file
   * listener when native detection is on and the root directory accepts one, and polling
   * otherwise. The containsKey check makes registering the same name again a no-op.
   */
  private void addEntry(String name, Resource resource, String rootPath) {
    if (entries.containsKey(name)) {
      return;
    }
    // Creating the entry captures the resource's current stamp, so later checks compare against
    // its state at registration.
    ResourceEntry entry = new ResourceEntry(resource);
    entries.put(name, entry);

    if (rootPath != null) {
      if (rootPath.contains("EJBCompilerCache")) {
        // poll only when a full scan is requested
        entry.pollWhenNeeded = true;
        LOG.trace("Register {} (from {}) with {} using polling when needed", name, entry.getResource(), identityName);
        return;
      }
      if (RebelFlags.isNativeChangeDetection()) {
        // All entries under a root share it, so only the first entry of a root asks the watcher.
        // Later ones reuse the File stored in watchedRoots.
        synchronized (watchedRoots) {
          entry.rootDir = watchedRoots.get(rootPath);
          if (entry.rootDir == null && !unwatchableRoots.contains(rootPath)) {
            File rootFile = new File(rootPath);
            if (runTempPath != null && rootPath.startsWith(runTempPath)) {
              // ignore contents of runtemp directory
            } else if (FileHelper.isDirectory(rootFile)) {
              LOG.info("root: '{}' for '{}'.", rootPath, identityName);
              boolean ok = ResourceIntegrationFactory.getInstance().addFileListener(rootFile, weakListener);
              if (!ok) {
                unwatchableRoots.add(rootPath);
              } else {
                watchedRoots.put(rootPath, rootFile);
                entry.rootDir = rootFile;
              }
            }
          }
        }
      }
    }

    // Any entry left without a rootDir is polled on every scan: native detection off, root under
    // run temp, root not a directory, refused root or null root.
    if (entry.rootDir != null) {
      entry.useFileListener = true;
      LOG.trace("Register {} (from {}) with {} using a file listener", name, entry.getResource(), identityName);
    } else {
      entry.usePolling = true;
      LOG.trace("Register {} (from {}) with {} using polling", name, entry.getResource(), identityName);

    }
  }

  private ResourceEntry getEntry(String name) {
    return entries.get(name);
  }

  /* Enable and disable reload checking for all class loaders */
  private static volatile boolean changeDetectionEnabled = true;

  /**
   * scanChanges then returns at once, but the loop still signals runFinished, so waitForSingleRun
   * still returns.
   */
  public static void disableChangeDetection() {
    changeDetectionEnabled = false;
    LOG.info("change detection disabled");
  }

  public static void enableChangeDetection() {
    changeDetectionEnabled = true;
    LOG.info("change detection enabled");
  }

  /**
   * Forces change detector to also poll file listener resources on every check.
   */
  private static volatile boolean forceCheck = false;

  public static void enableForceCheck() {
    forceCheck = true;
  }

  public static void disableForceCheck() {
    forceCheck = false;
  }

  /**
   * Main loop of the change detector thread.
   */
  static void runDetectionLoop() {
    // The lock is taken once and released only inside the awaits, so other threads can take it
    // only while the loop is waiting. hasChangedClasses and ChangeListener rely on this to tell
    // whether a scan is running.
    lock.lock();
    while (true) {
      try {
        while (true) {
          changePending = false;
          scanChanges();
          // rescan immediately if new changes arrived while reloading
          if (changePending && changesFound) {
            continue;
          }
          // Together with runFinished, this tells waitForSingleRun that a scan started after its
          // wake-up has finished.
          singleRunDone = true;
          runFinished.signalAll();
          // The waitMillis timeout keeps polled entries checked about once a second even when
          // nobody signals wakeUp.
          wakeUp.await(waitMillis, TimeUnit.MILLISECONDS);
          reloadQueue.awaitBuild();
        }
      } catch (Throwable e) {
        LOG.errorEcho(e);
      }
    }
  }

  public static void requestFullScan() {
    fullScanRequested = true;
  }

  private static volatile boolean singleRunDone = false;
  static final Lock lock = new ReentrantLock();
  private static final Condition runFinished = lock.newCondition();
  static final Condition wakeUp = lock.newCondition();
  private static volatile boolean changesFound;

  /**
   * Waits for the next change detector check to finish.
   */
  public static void waitForSingleRun() {
    // the detector thread must not wait for itself
    if (Thread.currentThread() == detectorThread) {
      return;
    }

    LOG.info("wait for single run, enabled={}", changeDetectionEnabled);

    // The loop can only be waiting while this thread holds the lock. The run that sets
    // singleRunDone after this reset therefore began after the wake-up signal.
    lock.lock();
    try {
      LOG.info("Change detector is idle, waking it up...");
      wakeUp.signalAll();
      singleRunDone = false;
      // Looping guards against spurious returns from await.
      while (!singleRunDone) {
        runFinished.await();
      }
    } catch (InterruptedException e) {
      // Interruption ends the wait early and restores the interrupt flag. The caller then has no
      // guarantee that a scan ran.
      Thread.currentThread().interrupt();
      LOG.warn("Wait for change detector interrupted", e);
    } finally {
      lock.unlock();
    }
    LOG.info("poll completed. changes={}", changesFound);
  }

  public static void signalChange() {
    changePending = true;
  }

  /**
   * Returns true if a scan was running when called or if any given class is modified on disk. On
   * the first modified class it waits for a full detector run before returning.
   */
  public static boolean hasChangedClasses(Class<?>... classes) {
    boolean result = false;
    // A failed tryLock means the loop is mid-scan. Taking and dropping the lock blocks until the
    // loop next waits, and the result is then true whatever the classes are.
    if (!lock.tryLock()) {
      LOG.info("already finding changed classes, wait");
      lock.lock();
      lock.unlock();
      result = true;
    } else {
      lock.unlock();
    }
    for (Class<?> cl : classes) {
      // isModified(false) leaves the stored stamp alone, so the detector's next scan still sees
      // this change and reloads it.
      if (isClassChanged(cl)) {
        LOG.info("found changed class {}", cl);
        result = true;
        waitForSingleRun();
        break;
      }
    }
    return result;
  }

  /**
   * Returns false unless the class's loader has a detector, a live registration and a reloader,
   * the same conditions scanChanges uses to skip a loader.
   */
  public static boolean isClassChanged(Class<?> cl) {
    ClassLoaderStoreImpl store = ClassLoaderStoreImpl.forLoader(cl.getClassLoader());
    ClassChangeDetector cd = (ClassChangeDetector) store.get(ClassChangeDetector.class.getName());
    if (cd == null) {
      return false;
    }
    ClassLoaderRegistration cr = store.getInterceptor();
    if (cr == null || cr.isDestroyed()) {
      return false;
    }
    if (store.getReloader() == null) {
      return false;
    }
    // Entries are keyed by slash names, so com.foo.Bar becomes com/foo/Bar before stripMarker is
    // applied.
    String name = ReloadSupport.stripMarker(cl.getName().replace('.', '/'));
    ResourceEntry re = cd.entries.get(name);
    return re != null && re.isModified(false);
  }

  /**
   * Logs only for resources whose string form contains the configured class-hash filter, and then
   * also logs the full bytes in Base64. previous is null when called at registration.
   */
  static void logHashChange(FileStamp previous, FileStamp current, ResourceEntry entry) {
    String resource = entry.getResource().toString();
    String resourceHashToLog = RebelFlags.getLogClassHash();
    if (resourceHashToLog != null && resource.contains(resourceHashToLog)) {
      LOG.info("Resource hash change: {} changed, previous stamp: {}, new stamp: {}", entry.getResource(), previous, current);
      byte[] bytes = entry.readBytes();
      if (bytes != null) {
        LOG.info("Resource as bytes: '{}'", Base64.getEncoder().encodeToString(bytes));
      }
    }
  }

  private static void scanChanges() throws InterruptedException {
    if (!changeDetectionEnabled) {
      return;
    }
    // Linked sets keep discovery order and ignore a class found twice, so each class is reloaded
    // once per scan.
    Set<Class<?>> changedClasses = new LinkedHashSet<Class<?>>();
    Set<ClassReloadDto> changedNames = new LinkedHashSet<ClassReloadDto>();
    changesFound = false;

    ClassLoader[] loaders;
    // The copy is taken under the monitor that getDetector uses when adding loaders. Loaders
    // registered after this point are picked up by the next scan.
    synchronized (weakLoaders) {
      loaders = weakLoaders.toArray(new ClassLoader[0]);
    }
    long then = System.currentTimeMillis();

    // Loaders are rescanned until a full pass adds no new class, and prevSize starts at -1 so the
    // first pass always runs. For example, a first pass that finds 3 classes and a second that
    // finds none end the loop after two passes.
    int prevSize = -1;
    while (true) {
      if (prevSize == changedClasses.size()) {
        break;
      }
      prevSize = changedClasses.size();
      for (ClassLoader cl : loaders) {
        ClassLoaderStoreImpl store = ClassLoaderStoreImpl.forLoader(cl);
        ClassLoaderRegistration cr = store.getInterceptor();
        if (cr == null || cr.isDestroyed()) {
          continue;
        }
        ReloadModuleGroup mrg = store.getReloader();
        if (mrg == null) {
          continue;
        }
        // Every loader here came from weakLoaders, and getDetector adds a loader only after
        // storing its detector.
        ClassChangeDetector cd = (ClassChangeDetector) store.get(ClassChangeDetector.class.getName());
        cd.collectChangedClasses(mrg, changedClasses, changedNames);
      }
    }


    // Cleared only after every loader has been scanned, so all pollWhenNeeded entries are compared
    // in this scan.
    fullScanRequested = false;

    changesFound = !changedClasses.isEmpty();
    if (changesFound) {
      LOG.info("Proceed with {} classes found in {} ms", changedClasses.size(), (System.currentTimeMillis() - then));
      Thread.sleep(ZERO);
      ReloadSupport.reloadClasses(changedClasses, changedNames);
      if (Autotest.autotestMode()) {
        Autotest.increaseChangeCounter();
      }
      changedClasses.clear();
      changedNames.clear();
    }
  }

  /**
   * Errors from the module reloader are logged and swallowed, so the rest of the scan goes on.
   */
  private static void notifyModuleInfoChanged(String moduleInfoClassEntry) {
    try {
      String moduleName = moduleInfoClassEntry;
      JpmsModuleReloader.onModuleInfoChanged(moduleName);
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  /**
   * Turns changed entry names into classes loaded through the loader's reloader group. Module-info
   * entries go to the JPMS reloader instead, with the 12-character 'module-info@' prefix removed.
   * Names for which the group returns no class are dropped, and a class already added by an
   * earlier pass or loader is not added again.
   */
  private void collectChangedClasses(ReloadModuleGroup mrg, Set<Class<?>> changedClasses, Set<ClassReloadDto> changedClassResources) throws InterruptedException {
    Collection<String> changedNames = getChangedNames(this);
    for (String slashName : changedNames) {
      if (slashName.startsWith("module-info@")) {
        notifyModuleInfoChanged(slashName.substring(12));
      } else {
        Class<?> cl = mrg.loadClass(slashName.replace('/', '.'));
        if (cl != null) {
          if (changedClasses.add(cl)) {
            ClassReloadDto classReloadDto = new ClassReloadDto();
            classReloadDto.setSlashClassName(slashName);
            classReloadDto.reloadedClass = cl;
            ResourceEntry re = getEntry(slashName);
            // The entry's URL and root directory are attached when an entry exists. For polled
            // entries rootDir is null.
            if (re != null && re.resource != null ) {
              classReloadDto.reloadedFromUrl = re.resource.toURL();
              classReloadDto.classFile = re.rootDir;
            }
            changedClassResources.add(classReloadDto);
            LOG.info("Class changed '{}'", MiscUtil.identityToString(cl));
          }
        }
      }
    }
  }

  /**
   * Repeats checks of cd's entries, pausing sleepMillis between rounds, until a round finds
   * nothing new and no found class file is still unsettled. Names gathered over all rounds are
   * returned together, so files written during one build come back as one batch.
   */
  private static Collection<String> getChangedNames(ClassChangeDetector cd) throws InterruptedException {
    boolean changed = false;
    Map<String, Long> segmentedClasses = new HashMap<String, Long>();
    Set<String> changedNames = new LinkedHashSet<String>();
    do {
      if (changed) {
        Thread.sleep(sleepMillis);
      }

      // Drive-level events trigger a check of all listener entries only after at least two events
      // with different times, and only once driveEventDelayMillis has passed since the first. For
      // example, with a 500 ms interval, events at 0 and 200 ms trigger it on the first round at
      // or after 500 ms.
      if ((cd.lastDirtyTime != cd.firstDirtyTime)
        && (System.currentTimeMillis() - cd.firstDirtyTime) >= driveEventDelayMillis) {
        LOG.info("Drive-level dirty events during the last {} ms, checking all classes of '{}'",
          driveEventDelayMillis, cd.identityName);
        // Setting both times to the same instant keeps this branch from firing again until new
        // dirty events arrive.
        cd.firstDirtyTime = cd.lastDirtyTime = System.currentTimeMillis();
        cd.pendingChanges.set(true);
      }
      boolean driveChanges = cd.pendingChanges.get();
      // hasPendingChanges consumes the flag, so each batch of listener events causes one
      // comparison of listener-watched entries. After a watcher failure it stays true.
      boolean hasChangeEvents = cd.hasPendingChanges();
      if (isNativeWatcherFailed()) {
        LOG.trace("getChangedNames: cd={}, failed={}, hasChanges={}, hasChangeEvents={}",
          MiscUtil.identityToString(cd), cd.watcherFailed, driveChanges, hasChangeEvents);
      }
      // Listener-watched entries are compared only when events arrived or forceCheck is set.
      // Polled entries are compared in every round.
      changed = collectChangedResources(cd, changedNames, hasChangeEvents || forceCheck);
      // Only reset change flag when we have really detected some changes
      if (changed) {
        cd.lastDirtyTime = 0;
        cd.firstDirtyTime = 0;
      }
      // In a quiet round, every name found so far is rechecked until its file is settled: a
      // nonzero timestamp, no further change and more than 8 bytes.
      if (!changed) {
        Set<String> truncatedClasses = new HashSetBase<String>(changedNames);
        long truncatedCheckStart = System.currentTimeMillis();
        while (true) {
          for (Iterator<String> iterator = truncatedClasses.iterator(); iterator.hasNext();) {
            String truncatedClass = iterator.next();
            ResourceEntry resourceEntry = cd.getEntry(truncatedClass);
            // isModified(true) also moves the stored stamp forward, so a file still being written
            // keeps showing as modified until it stops changing.
            if (resourceEntry.lastModified() != 0L && !resourceEntry.isModified(true)) {
              byte[] bytes = resourceEntry.readBytes();
              if (bytes != null && bytes.length > 8) {
                iterator.remove();
                segmentedClasses.remove(truncatedClass);
                continue;
              }
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The time a name was first seen unsettled is kept across rounds in segmentedClasses.
            // With the 10000 ms limit, a file still unsettled 10001 ms after that is removed from
            // the result instead of being reloaded.
            if (!segmentedClasses.containsKey(truncatedClass)) {
              segmentedClasses.put(truncatedClass, currentTimeMillis);
            } else {
              long firstTimeDetected = segmentedClasses.get(truncatedClass);
              if (currentTimeMillis - firstTimeDetected > truncatedTimeoutMillis) {
                LOG.warn("Removing truncated class file '{}' because it has been truncated for too long", resourceEntry.resource);
                iterator.remove();
                changedNames.remove(truncatedClass);
                continue;
              }
            }
            // An unsettled file makes the round count as changed, so another full round of checks
            // follows this one.
            changed = true;
            LOG.info("Truncated class resource '{}'", resourceEntry.resource);
          }
          if (truncatedClasses.isEmpty()) {
            break;
          }
          // Bounds one round of these checks. Names still unsettled stay in the result, and
          // changed stays true.
          if (truncatedTimeoutMillis < System.currentTimeMillis() - truncatedCheckStart) {
            LOG.warn("Spent more than {} ms in testing for truncated class files", truncatedTimeoutMillis);
            break;
          }
          Thread.sleep(sleepMillis);
        }
      }
      // we will exit this cycle no matter what happens in autotest mode!
      if (Autotest.autotestMode()) {
        changed = false;
      }
    } while (changed);
    return changedNames;
  }

  /**
   * Compares an entry only when its mode calls for it: listener entries when pollAll is set,
   * polled entries always, and pollWhenNeeded entries while a full scan is requested.
   * isModified(true) stores the new stamp, so each change is reported in one round only.
   */
  private static boolean collectChangedResources(ClassChangeDetector cd, Set<String> changedNames, boolean pollAll) {
    if (fullScanRequested) {
      LOG.trace("Polling passive resources for {}", cd);
    }
    boolean changed = false;
    for (Map.Entry<String, ResourceEntry> re : cd.entries.entrySet()) {
      boolean r = false;
      ResourceEntry resourceEntry = re.getValue();
      if (((pollAll && resourceEntry.useFileListener) || resourceEntry.usePolling || (fullScanRequested && resourceEntry.pollWhenNeeded)) && resourceEntry.isModified(true)) {
        changed = true;
        r = true;
        changedNames.add(re.getKey());
        LOG.info("Found changed class resource '{}'", resourceEntry.resource);
      }

      if (isNativeWatcherFailed()) {
        LOG.trace("Is changed class resource '{}': {}", resourceEntry.resource, r);
      }
    }
    return changed;
  }

  /**
   * Returns 0 when ClassHashCalculator throws. Two stamps whose hashing both failed therefore have
   * equal normalized hashes.
   */
  static int computeNormalizedHash(byte[] bytes) {
    StopWatch sw = LOG.createStopWatch("ClassChangeDetector#computeNormalizedHash");
    try {
      return ClassHashCalculator.computeClassHash(bytes);
    } catch (Exception e) {
      LOG.error("Failed to compute normalized class hash", e);
      return 0;
    } finally {
      sw.stop();
    }
  }

  /**
   * Set by ChangeListener events and by the drive-level delay check, and consumed by
   * hasPendingChanges once per round of getChangedNames.
   */
  final AtomicBoolean pendingChanges = new AtomicBoolean();
  /**
   * Minimum time from the first drive-level dirty event until getChangedNames checks all of the
   * detector's listener-watched entries.
   */
  private final static int driveEventDelayMillis = PluginConfig.getReloadCheckInterval();
  /**
   * Both are 0 when no drive-level events are pending. ChangeListener sets them, and
   * getChangedNames resets them after a round that found changes.
   */
  volatile long firstDirtyTime;
  volatile long lastDirtyTime;

  /**
   * Set by ChangeListener.onFailure and never cleared here. From then on hasPendingChanges always
   * returns true, so this detector's listener entries are compared in every round.
   */
  volatile boolean watcherFailed = false;

  private boolean hasPendingChanges() {
    if (watcherFailed) {
      return true;
    }
    return pendingChanges.getAndSet(false);
  }

  /**
   * Shared by all detectors. Once any watcher has failed, per-entry trace logging is on for every
   * scan.
   */
  static boolean nativeWatcherFailed = false;

  private static boolean isNativeWatcherFailed() {
    return nativeWatcherFailed;
  }

  static boolean isSimpleHashEnabled() {
    return simpleHashEnabled;
  }

  static boolean isNormalizedHashEnabled() {
    return normalizedHashEnabled;
  }
}
