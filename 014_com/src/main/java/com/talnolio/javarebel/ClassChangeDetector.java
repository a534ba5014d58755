/*
 * Finds .class files that changed on disk and hands their classes to ReloadRegistry for reloading.
 * register gives each class loader one detector and files each file-URL resource under its slash
 * name. A resource is either watched, when its class root has a native file listener, or fallback,
 * when it is checked by polling its tracker. The listener only sets changedFlag or failedFlag. The
 * daemon thread from start runs pollLoop, which calls pollOnce about once a second, or sooner when
 * awaitPoll wakes it. pollOnce gathers modified names per loader, waits until each file looks
 * complete, resolves the classes through the loader's reload module and reloads them all in one
 * batch.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ClassChangeDetector {
  /**
   * Shared with ChangeDetectorFileListener, which logs through it directly.
   */
  static final Logger LOG = LoggerFactory.getLogger("ClassChangeDetector");

  /**
   * The parent of Rebel's run temp directory, with forward slashes. It is null if any step throws,
   * and then no root is excluded as temp.
   */
  private static final String runTempPath = computeRunTempPath();
  /**
   * Captured at class initialization and passed to the directory check for candidate roots.
   */
  private final static AccessControlContext accessContext = AccessController.getContext();

  /**
   * One detector per class loader. Callers hold its lock for get-then-put and while snapshotting
   * the keys.
   */
  private static final Map<ClassLoader, ClassChangeDetector> detectors = Collections.synchronizedMap(new WeakIdentityHashMap2<ClassLoader, ClassChangeDetector>());

  /**
   * Every registered resource by slash name, such as "com/a/B". A later registration of the same
   * name replaces the tracker here only.
   */
  private final ConcurrentHashMap<String, ResourceTracker> resourcesByName = new ConcurrentHashMap<String, ResourceTracker>();
  /**
   * Trackers checked on every poll pass.
   */
  private final ConcurrentHashMap<String, ResourceTracker> fallbackResources = new ConcurrentHashMap<String, ResourceTracker>();
  /**
   * Trackers under a root with a native listener. They are scanned only after a listener event or
   * failure, or while fallbackScan is on.
   */
  private final ConcurrentHashMap<String, ResourceTracker> watchedResources = new ConcurrentHashMap<String, ResourceTracker>();
  private final Set<String> watchedRoots = Collections.synchronizedSet(new HashSetBase<String>());
  /**
   * Roots where addFileListener returned false. Later resources under them go straight to fallback
   * without another try.
   */
  private final Set<String> failedRoots = Collections.synchronizedSet(new HashSetBase<String>());
  /**
   * One listener per detector, added for each root it watches.
   */
  private final FileEventListener fileListener = new ChangeDetectorFileListener(this);

  public static void start() {
    Thread changeDetectorThread = new ChangeDetectorThread("rebel-change-detector-thread");
    // A daemon thread, so the endless poll loop never keeps the JVM alive.
    changeDetectorThread.setDaemon(true);
    changeDetectorThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
    changeDetectorThread.start();
  }

  private static String computeRunTempPath() {
    try {
      return TempIntegrationFactory.getInstance().getRunTemp().getParentFile().getAbsolutePath().replace('\\', '/');
    }
    catch (Throwable e) {
      return null;
    }
  }

  /** Intentionally empty hook method. */
  public static void initHook() {
  }

  /**
   * Returns silently for a null loader or resource, for a loader with reload detection disabled,
   * or for a URL that ResourceUtils does not take as a file URL.
   */
  public static void register(ClassLoader cl, String name, Resource r) {
    if (cl == null || r == null || IntegrationFactory.getInstance().isReloadDetectionDisabled(cl)) {
      return;
    }
    if (!ResourceUtils.isFileURL(r.toURL()))
      return;
    ClassChangeDetector detector;
    // The lock makes two concurrent first registrations for one loader share a single detector.
    synchronized (detectors) {
      detector = detectors.get(cl);
      if (detector == null) {
        detector = new ClassChangeDetector();
        detectors.put(cl, detector);
      }
    }
    detector.registerResource(name, r);
  }

  private void registerResource(String name, Resource r) {
    ResourceTracker tracker = new ResourceTracker(r);
    // if already registered - don't add to watch roots
    if (resourcesByName.put(name, tracker) != null) {
      return;
    }

    // With native detection off, or the resource integration disabled, every resource is polled.
    if (!FeatureSettings.isNativeChangeDetection() || !ResourceIntegrationFactory.getInstance().isEnabled()) {
      fallbackResources.put(name, tracker);
      return;
    }

    String filePath = ResourceUtils.getFile(r.toURL()).getAbsolutePath().replace('\\', '/');
    // Strips "/" + name + ".class" from the end. For example, "/app/classes/com/a/B.class" (26
    // chars) minus 13 for "com/a/B.class" minus 1 gives "/app/classes". This needs name in slash
    // form, matching the file's path under its root.
    String rootPath = filePath.substring(0, filePath.length() - (name + ".class").length() - 1);
    boolean needsFallback = true;
    if (!failedRoots.contains(rootPath)) {
      if (watchedRoots.contains(rootPath)) {
        needsFallback = false;
        watchedResources.put(name, tracker);
      }
      else {
        File root = new File(rootPath);
        // Roots under the run temp path, roots containing "EJBCompilerCache" and non-directories
        // are never watched, so their resources are polled.
        if (!((runTempPath != null && rootPath.startsWith(runTempPath)) || rootPath.contains("EJBCompilerCache")) && FileUtils2.isDirectory(root, accessContext)) {
          // add is true only for the first registrant of a root. A thread that loses a concurrent
          // add keeps needsFallback true and polls the resource.
          if (watchedRoots.add(rootPath)) {
            if (LOG.isEnabled()) {
              LOG.log("root: '" + rootPath + "' for '" + MiscUtil.identityToString(this) + "'.");
            }
            needsFallback = !ResourceIntegrationFactory.getInstance().addFileListener(root, WeakUtil.weak(fileListener));
            // Recording the failure stops later resources in this root from retrying the listener.
            if (needsFallback) failedRoots.add(rootPath);
          }
          if (!needsFallback) {
            watchedResources.put(name, tracker);
          }
        }
      }
    }
    if (needsFallback) fallbackResources.put(name, tracker);
  }

  private ResourceTracker findResource(String name) {
    return resourcesByName.get(name);
  }

  /**
   * While false, pollOnce returns at once, but pollLoop still signals pollDone, so awaitPoll does
   * not hang.
   */
  private volatile static boolean detectionEnabled = true;

  public static void disableDetection() {
    detectionEnabled = false;
  }

  public static void enableDetection() {
    detectionEnabled = true;
  }

  /**
   * While true, every pass also scans watched resources, as if the native watcher had failed.
   */
  private volatile static boolean fallbackScan = false;

  public static void enableFallbackScan() {
    fallbackScan = true;
  }

  public static void disableFallbackScan() {
    fallbackScan = false;
  }

  /**
   * Alternates between a poll and a signal-and-wait step. pollRequested starts true, so the first
   * iteration polls. The next iteration sets the flag back to true, marks pollDone, wakes
   * awaitPoll callers, then waits up to 1000 ms or until notified, after which it polls again.
   */
  static void pollLoop() {
    for (;;) {
      try {
        if (pollRequested) {
          pollRequested = false;
          pollOnce();
        }
        else {
          pollRequested = true;
          synchronized (pollDone) {
            pollDone.set(true);
            pollDone.notifyAll();
          }
          synchronized (pollLock) {
            pollLock.wait(1000);
          }
        }
      }
      catch (Throwable e) {
        // Throwable is caught, so an error in one poll is logged and the thread keeps looping.
        LOG.errorEcho(e);
      }
    }
  }

  /**
   * Set to false by awaitPoll and to true by the loop after a poll. Its monitor is also where
   * awaitPoll callers wait.
   */
  private final static AtomicBoolean pollDone = new AtomicBoolean();
  private final static Object pollLock = new Object();
  /**
   * Whether the latest poll found changed classes. It is read only for awaitPoll's log line.
   */
  private volatile static boolean lastPollChanged = false;
  private volatile static boolean pollRequested = true;

  /**
   * Clears pollDone, wakes the loop from its wait and blocks until the loop reports a completed
   * poll. If the thread is already inside pollOnce, the notify finds nobody waiting, and the
   * caller is released when that running poll ends.
   */
  public static void awaitPoll() {
    synchronized (pollDone) {
      if (LOG.isEnabled()) LOG.log("wait for poll to complete");
      pollDone.set(false);
      synchronized (pollLock) {
        pollLock.notifyAll();
      }
      try {
        // The loop re-checks the flag, so a wakeup before the poll completes does not return
        // early. An interrupt ends the wait without a completed poll.
        while (!pollDone.get()) {
          pollDone.wait();
        }
      }
      catch (InterruptedException e) {
        //It was not supposed to be interrupted, but if somebody has interrupted it somehow, just do nothing
      }
      if (LOG.isEnabled()) LOG.log("poll completed " + lastPollChanged);
    }
  }

  /**
   * If set while pollOnce runs, the loop polls again straight after, without signaling pollDone or
   * waiting. It does not notify pollLock, so a loop already waiting sleeps out its timeout.
   */
  public static void requestPoll() {
    pollRequested = true;
  }

  private static final int POLL_WAIT_MS = 1000;
  /**
   * SLEEP_MS is the pause between retries, NONE is 0, and MAX_WAIT_MS caps the wait for unstable
   * files at 10 seconds.
   */
  private static final int SLEEP_MS = 100;
  private static final int NONE = 0;
  private static final int MAX_WAIT_MS = 10000;

  private static void pollOnce() throws InterruptedException {
    if (!detectionEnabled) {
      return;
    }

    Set<Class<?>> changedClasses = new HashSetBase<Class<?>>();
    Set<ClassReloadInfo> changes = new HashSetBase<ClassReloadInfo>();

    lastPollChanged = false;
    List<ClassLoader> loaders;
    synchronized (detectors) {
      // The keys are copied under the map's lock, as iterating a synchronized map's view requires.
      // The per-loader work then runs without holding it.
      loaders = new ArrayCollection<ClassLoader>(detectors.keySet());
    }
    for (ClassLoader cl : loaders) {
      ClassChangeDetector detector = detectors.get(cl);
      boolean forceRetry = false;
      ResourceRuntime runtime = ClassLoaderRuntimeRegistry.getRuntime(cl);
      // skip loaders without a live runtime or reload module
      if (runtime == null || runtime.isDestroyed() || ReloadRegistry.getLoaderModule(cl) == null) {
        continue;
      }
      // Repeats for one loader, after a 100 ms pause, whenever a changed file was not yet complete
      // during the previous pass.
      do {
        if (forceRetry) {
          Thread.sleep(SLEEP_MS);
        }
        // NONE is 0, so this resets the retry flag to false.
        forceRetry = NONE != 0;
        Collection<String> changedNames = collectChangedNames(detector);

        if (!changedNames.isEmpty()) {
          //prepare set of pending items
          Set<String> pendingresources = new HashSetBase<String>(changedNames);
          long start = System.currentTimeMillis();
          do {
            //iterate through pending items and remove items ready for reload from them
            Iterator<String> iter = pendingresources.iterator();
            while (iter.hasNext()) {
              String name = iter.next();
              ResourceTracker tracker = detector.findResource(name);
              //a resource is ready when it has a timestamp, more than 8 bytes and no further modification
              if (tracker.readLastModified() != 0 && tracker.readBytes().length > 8 && !tracker.isModified()) {
                iter.remove();
              }
              else {
                forceRetry = true;
                if (LOG.isEnabled()) LOG.log("Truncated class resource '" + tracker.resource + "'.");
              }
            }
            if (pendingresources.isEmpty()) {
              break;
            }
            //if pending items remain, wait for a period and retry
            if (MAX_WAIT_MS < System.currentTimeMillis() - start) {
              break;
            }
            Thread.sleep(SLEEP_MS);
          }
          while (true);
          // only now when everything in this resource is guaranteed to be stable, we can start reloading
          for (String name : changedNames) {
            // Null when the loader has no reload module or the module does not find the class.
            // Such names are skipped.
            Class<?> cls = loadChangedClass(cl, name);
            // if we have already identified that the class has been changed in the context of previous classloader, then do not add it to be reloaded
            if (!changedClasses.contains(cls) && cls != null) {
              ClassReloadInfo reload = new ClassReloadInfo();
              reload.setSlashClassName(name);
              reload.reloadedClass = cls;
              changedClasses.add(cls);
              ResourceTracker tracker = detector.findResource(name);
              if (tracker != null && tracker.resource != null) {
                reload.reloadedFromUrl = tracker.resource.toURL();
              }
              changes.add(reload);
              if (LOG.isEnabled()) LOG.log("Class changed '" + MiscUtil.identityToString(cls) + "'.");
            }
          }
        }
      }
      while (forceRetry);
    }
    boolean found = !changedClasses.isEmpty();
    lastPollChanged = found;
    // Classes from all loaders go to ReloadRegistry in one call. A poll that finds nothing makes
    // no call.
    if (found) {
      Thread.sleep(NONE);
      ReloadRegistry.reloadClasses(changedClasses, changes);
      changedClasses.clear();
      changes.clear();
    }
  }

  /**
   * Accumulates names across passes. Any pass that reports a modified resource causes a 100 ms
   * pause and another pass, so the loop ends only after a pass that finds none.
   */
  private static Collection<String> collectChangedNames(ClassChangeDetector detector) throws InterruptedException {
    boolean forceRetry = false;
    Set<String> changedNames = new HashSetBase<String>();
    do {
      if (forceRetry) {
        Thread.sleep(SLEEP_MS);
      }
      forceRetry = NONE != 0;

      boolean changedFlag = detector.changedFlag;
      // True when the watcher has failed, which never clears here, or when an event arrived since
      // the last call. On retry passes the event flag is already consumed, so watched resources
      // are rescanned only after a failure, a new event or with fallbackScan.
      boolean wasFailedAndChanged = detector.consumeChanged();
      if (isDebugEnabled()) LOG.info("getChangedNames " + MiscUtil.identityToString(detector) + " " + detector.failedFlag + " " + changedFlag + " " + wasFailedAndChanged);

      forceRetry = collectChanged(detector.fallbackResources, changedNames) | forceRetry;

      // when underlying failure was detected previously -> need to quantify unknown changes in all known resources
      if (wasFailedAndChanged || fallbackScan) {
        forceRetry = collectChanged(detector.watchedResources, changedNames) | forceRetry;
      }
    }
    while (forceRetry);
    return changedNames;
  }

  /**
   * Returns true if any tracker reports a modification. matched exists only for the per-resource
   * debug line.
   */
  private static boolean collectChanged(Map<String, ResourceTracker> resources, Set<String> changedNames) {
    boolean forceRetry = NONE != 0;
    boolean matched = false;
    for (Map.Entry<String, ResourceTracker> entry : resources.entrySet()) {
      matched = false;
      if (entry.getValue().isModified()) {
        forceRetry = true;
        matched = true;
        changedNames.add(entry.getKey());
        if (LOG.isEnabled()) LOG.log("Found changed class resource '" + entry.getValue().resource + "'.");
      }
      if (isDebugEnabled() && LOG.isEnabled()) LOG.log("Is changed class resource '" + entry.getValue().resource + "' " + matched + ".");
    }
    return forceRetry;
  }

  private static Class<?> loadChangedClass(ClassLoader cl, String slashClassName) {
    ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cl);
    if (module == null) return null;
    // "com/a/B" becomes "com.a.B" for the module lookup.
    return module.findClassByName(slashClassName.replace('/', '.'));
  }

  /**
   * changedFlag is written by the watcher thread and read and cleared by the poll thread, hence
   * volatile. failedFlag is never cleared here.
   */
  volatile boolean changedFlag = false;
  volatile boolean failedFlag = false;
  static boolean debugEnabled = false;

  /**
   * On a failed watcher, changedFlag is left as is and true is returned on every call.
   */
  private boolean consumeChanged() {
    if (failedFlag) {
      return true;
    }
    else {
      boolean old = changedFlag;
      changedFlag = false;
      return old;
    }
  }

  private static boolean isDebugEnabled() {
    return debugEnabled;
  }
}
