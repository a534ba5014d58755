/*
 * Tracks one managed class's bytecode resource and drives its reload cycle: detecting changes,
 * transforming bytes, defining instrumented and accessor classes, and redefining the loaded class.
 * checkModified filters on reloadChecksEnabled, a pending partial reload and ForceCheckCounter
 * before shouldReload looks at the resource, the compile-error marker and an optional Adler-32
 * hash. checkReload and initClass then call reloadClass. Processed and redefined bytes are kept in
 * HashCodes under the ids cachedBytesId and redefinedBytesId, and reloadClass resets cachedBytesId
 * to -1 so the next getProcessedBytes rereads the resource. Reload work runs under the owner's
 * class loader monitor, with reload events queued around class definition and redefinition.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import com.talnolio.javarebel.java5.LastModifiedTracker;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * One instance per managed class name in a ClassCatalog; ownerOf and classInfoOf give package code
 * access to its owner and entry.
 */
public final class ClassManager {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  private final ClassCatalog owner;
  private final String className;
  private final ResourceWatcher classResource;
  private final ClassFileEntry classInfo;
  /**
   * HashCodes id of the last normalized redefinition bytes; getRedefinedBytes passes them as the
   * original and stores a new id when fresh normalized bytes differ.
   */
  private volatile int redefinedBytesId;
  /**
   * -1 means no cached processed bytes, so getProcessedBytes rereads and reprocesses the resource.
   */
  private volatile int cachedBytesId;

  /**
   * Lazily created weak set of managers registered through addReference, guarded by this monitor
   * and read only through snapshotReferences; setReloadChecks propagates to them.
   */
  private Collection referencingManagers; 

  /**
   * Starts at the current counter, so checkModified does no real check until ForceCheckCounter.counter
   * moves on.
   */
  private volatile int lastCheckCount = ForceCheckCounter.counter;
  /**
   * Poll flag handed to redefineClassBytes; redefineProxy copies the flag it is given into
   * reloadChecksEnabled once the redefinition succeeds.
   */
  private volatile boolean pollChanges;
  private volatile boolean reloadChecksEnabled;
  /**
   * Set when reloadClass ran while a RebelState redefine was active; the next check or reload
   * after the redefine ends finishes the pending work.
   */
  private volatile boolean partiallyReloaded;
  private volatile ReloadCheckListener reloadCheckListener;
  /**
   * Starts true and is cleared once reloadClass redefines the class, after which initClass skips
   * its own redefinition.
   */
  private volatile boolean needsProxyRedefine = true;
  /**
   * Adler-32 of the last resource bytes seen, kept only when isCheckClassHash is on; shouldReload
   * reads and writes it under this monitor.
   */
  private long lastHash;

  /**
   * Searched for in the raw resource bytes when compilation errors are ignored; getBytes uses the
   * platform default charset.
   */
  private static final byte[] compileErrorMarker = "Unresolved compilation problem".getBytes();

  /**
   * Per-thread stack of Exception markers that loadManaged uses to spot a nested load of this same
   * class on one thread.
   */
  private ThreadLocal loadStack = new LoadStackHolder(this);

  /**
   * Reload checks start enabled exactly when polling defaults to on; with hash checking on, the
   * construction-time checksum becomes the baseline for the first change.
   */
  ClassManager(ClassCatalog owner, String className, Resource r, ClassFileEntry classInfo, int redefinedBytesId, int cachedBytesId) {
    this.owner = owner;
    this.className = className;
    this.classResource = new ResourceWatcher(r);
    this.classInfo = classInfo;

    // Must come after classResource is set, because setDefaultPollChanges calls getResource.
    setDefaultPollChanges();
    this.reloadChecksEnabled = this.pollChanges;

    this.redefinedBytesId = redefinedBytesId;
    this.cachedBytesId = cachedBytesId;

    if (FeatureFlags.isCheckClassHash()) {
      lastHash = computeChecksum();
    }
  }

  public void destroy() {
    classResource.releaseWatch();
  }

  public Resource getResource() {
    return classResource.getResource();
  }

  public void setClassResource(Resource r) {
    classResource.setResource(r);
  }

  public void setReloadCheckListener(ReloadCheckListener l) {
    if (LOG.isInfoEnabled()) {
      LOG.info(owner.getRuntimeId() + " set reload check for '" + className + "' " + RebelJarUtil.identityToString(l) + ".");
    }
    this.reloadCheckListener = l;
  }

  public ClassFileEntry getClassInfo() {
    return this.classInfo;
  }

  /**
   * Self-references are ignored so setReloadChecks never recurses straight into itself; adding the
   * same manager twice leaves one entry in the set.
   */
  public synchronized void addReference(ClassManager m) {
    if (m == this) {
      return;
    }
    if (referencingManagers == null) {
      referencingManagers = WeakUtil.createWeakHashSet();
    }

    referencingManagers.add(m);

    LOG.info("Added reference to '{}': '{}'.", new Object[] { className, m.className });
  }

  /**
   * Copies under the lock so callers iterate without holding it; returns null when no reference
   * was ever added.
   */
  private synchronized Collection snapshotReferences() {
    return referencingManagers == null ? null : new ArrayList(referencingManagers);
  }

  /**
   * Writes a debug block: name, resource URL, referencing managers, the reload check listener and
   * reload listeners registered for the original class.
   */
  public void dump(PrintWriter out) {
    out.println();
    out.print("Name: ");
    out.println(this.className);
    out.print("URL: ");
    out.println(getResource().toURL());

    Collection refs = snapshotReferences();
    if (refs != null) {
      out.print("Referenced by: ");
      for (Iterator i = refs.iterator(); i.hasNext();) {
        ClassManager ref = (ClassManager) i.next();
        out.print(ref.className);
        if (i.hasNext()) {
          out.print(", ");
        }
      }
      out.println();
    }

    if (reloadCheckListener != null) {
      out.print("ReloadCheckListener: ");
      out.println(reloadCheckListener);
    }

    Collection reloadListeners = SDKReloaderImpl.getReloadListenersForDebug(classInfo.loadOriginalClass());
    if (reloadListeners != null) {
      out.print("ReloadListeners: ");
      for (Iterator i = reloadListeners.iterator(); i.hasNext();) {
        out.print(RebelJarUtil.dumpToString(i.next()));
        if (i.hasNext()) {
          out.print(", ");
        }
      }
      out.println();
    }
  }

  /**
   * @return <code>true</code> if class is modified
   */
  private boolean shouldReload() {
    // The listener runs first so whatever it does happens before the resource's modification state
    // is read.
    if (reloadCheckListener != null) {
      runReloadCheckListener();
    }

    // With renaming allowed, asks the owner to reload the enclosing class first: for non-legacy
    // versions the name up to the last '$' (e.g. "a.B$1" gives "a.B"), for legacy versions the
    // sourceFile with '/' turned into '.'.
    if (FeatureFlags.isAllowClassRename()) {
      if (!AccessFlags.isLegacyVersion(classInfo.getFirstClass().version)) {
        int i = classInfo.getFirstClass().className.lastIndexOf('$');
        if (i != -1) {
          owner.reloadIfModified(classInfo.getFirstClass().getClassName().substring(0, i));
        }
      } else if (classInfo.getClassInfo().sourceFile != null) {
        owner.reloadIfModified(classInfo.getClassInfo().sourceFile.replace('/', '.'));
      }
    }
    
    if (!classResource.isModified()) {
      return false;
    }
    
    // A changed class file containing the marker is skipped, so the change is not reported.
    if (FeatureFlags.isIgnoreCompilationErrors()) {
      if (ByteArrays.contains(classResource.readBytes(), compileErrorMarker)) {
        ReloadLog
          .infoEcho("Skipped reloading class '" + classInfo.getFirstClass().getClassName()
              + "', class contains compilation errors.");
        return false;
      }
    }

    // Reports a change only when the checksum differs, and stores the new one so the same change
    // is not reported twice; unreadable bytes give lastHash back and so count as unchanged.
    if (FeatureFlags.isCheckClassHash()) {
      synchronized (this) {
        long currentHash = computeChecksum();
        if (lastHash != currentHash) {
          lastHash = currentHash;
          return true;
        }
        if (LOG.isInfoEnabled()) {
          LOG.info("Skipped reloading class '" + classInfo.getFirstClass().getClassName() + "' hash not changed.");
        }
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Null bytes return lastHash, so a missing resource never looks like a change.
   */
  private long computeChecksum() {
    byte[] currentBytes = classResource.readBytes();
    if (currentBytes == null) {
      return lastHash;
    }
    Checksum checksum = new Adler32();
    checksum.update(currentBytes, 0, currentBytes.length);
    return checksum.getValue();
  }

  /**
   * Set while a listener call is in progress; since it is a shared field, any call arriving
   * meanwhile from any thread skips the listener.
   */
  private volatile boolean inReloadCheck;

  private void runReloadCheckListener() {
    if (inReloadCheck) {
      return;
    }

    try {
      inReloadCheck = true;
      // Listener failures are logged and swallowed so the reload check continues.
      reloadCheckListener.beforeCheck(owner.getClassLoader(), className);
    } catch (Throwable e) {
      LOG.errorEcho("Failed to run ReloadCheckListener on '" + className + "'", e);
    } finally {
      inReloadCheck = false;
    }
  }

  /**
   * Returns false while checks are disabled. A pending partial reload reports true once redefine
   * is no longer active, without touching the counter. Otherwise at most one real check runs per
   * ForceCheckCounter value: with counter 5 and lastCheckCount 5 the result is false; after the
   * counter moves to 6, one call records 6 and runs shouldReload.
   */
  public boolean checkModified() {
    if (!reloadChecksEnabled) {
      return false;
    }

    if (partiallyReloaded) {
      return !RebelState.isRedefineActive();
    }

    if (lastCheckCount == ForceCheckCounter.counter) {
      return false;
    }
    lastCheckCount = ForceCheckCounter.counter;

    return shouldReload();
  }

  /**
   * Unlike checkModified, ignores reloadChecksEnabled and the counter; a pending partial reload
   * skips shouldReload and goes straight to reloadClass.
   */
  public void checkReload() {
    if (!(partiallyReloaded && !RebelState.isRedefineActive())) {
      if (!shouldReload()) {
        return;
      }
    }
    reloadClass();
  }

  /**
   * Builds and defines the accessor interface under the indexed name only when the rebel loader
   * for the owner's loader has not loaded that name yet.
   */
  public void defineAccessorInterfaceClass() {
    String versionedClassName = RebelNames.markIndexed(classInfo.getFirstClass().getClassName());
    // define only if not loaded yet
    if (RebelClassLoaders.getRebelClassLoader(owner.getClassLoader()).findLoaded(versionedClassName) == null) {
      byte[] bytes = AccessorInterfaceBuilder.buildAccessorInterface(classInfo);
      RebelClassLoaders.getRebelClassLoader(owner.getClassLoader()).defineInternalClass(
        versionedClassName,
        bytes,
        null
      );
    }
  }

  /**
   * Pushes a marker on entry and pops it in finally; a stack deeper than one logs each marker's
   * stack trace as a circularity but loading goes on. Throws ClassNotFoundException when the
   * resource has no bytes. Under isolation a class already loaded under the runtime name is
   * returned as is; otherwise the instrumented class is defined with a recording visitor that
   * fills resultClassInfo, which is built only for trace logging.
   */
  public Class loadManaged() throws ClassNotFoundException {
    PerfTimer timer = PerfTimer.createStopWatch("loadManaged");

    Stack s = (Stack) loadStack.get();
    s.push(new Exception());
    if (s.size() > 1) {
      LOG.error("Circularity in loading '" + classInfo.getRuntimeName() + "'");
      for (Iterator ii = s.iterator(); ii.hasNext();) {
        Throwable t = (Throwable) ii.next();
        LOG.error(null, t);
      }
    }

    try {
      byte[] bytes = getProcessedBytes();
      if (bytes == null) {
        throw new ClassNotFoundException(classInfo.getFirstClass().getClassName());
      }

      // Logs a warning with a stack trace when the entry is not reset and redefinition is allowed
      // without full capability; loading still proceeds.
      if (!classInfo.getReset() && JvmCapabilities.isRedefinitionAllowed() && !JvmCapabilities.isFullCapabilityAvailable()) {
        LOG.error(null, new Exception("Warning: Fast Boot Bypassed!"));
      }

      ClassLoader cl = classInfo.getClassLoader();
      
      if (JvmCapabilities.isIsolationAvailable()) {
        // Under isolation the entry's loader must be a RebelClassLoader3, or this cast throws
        // ClassCastException.
        Class existing = ((RebelClassLoader3) cl).findLoaded(classInfo.getRuntimeName());
        if (existing != null) {
          return existing;
        }
      }
      
      ClassDescriptorBuilder resultClassInfo = new ClassDescriptorBuilder();
      ClassVisitorBuilder accessor = VisitorFactory.createRecordingVisitor(
        classInfo.getFirstClass().className,
        new RebelContextDelegate(this),
        owner,
        classInfo,
        resultClassInfo);

      // reload events are queued while the class is being defined
      RebelState.enterQueueReloadEvents();
      Class result;
      try {
        result = BytecodeHelper2.defineInstrumentedClass(owner.getClassLoader(), cl, 
            classInfo.getFirstClass().getClassName(), classInfo.getRuntimeName(), bytes, accessor);
      } catch (BytecodeException e) {
        LOG.errorEcho("Failed to load class '" + classInfo.getRuntimeName() + "' in " + owner.getRuntimeId() + " (bytecode processing failed: "
            + e.getMessage() + ")");
        LOG.error(null, e);
        throw e;
      } finally {
        RebelState.exitQueueReloadEvents();
      }

      if (LOG.isInfoEnabled()) {
        LOG.info(owner.getRuntimeId() + " loaded class '" + classInfo.getRuntimeName() + "' from '" + getResource() + "'.");
        if (LOG.isTraceEnabled()) {
          LOG.trace(resultClassInfo.build().toString());
        }
      }
      return result;
    } finally {
      if (timer != null) {
        timer.stop();
      }
      ((Stack) loadStack.get()).pop();
    }
  }

  /**
   * Same reuse check as loadManaged but keyed by the versioned name; otherwise generates the
   * selector class bytes and defines them under that name. No circularity tracking is done here.
   */
  public Class loadAccessor() throws ClassNotFoundException {
    PerfTimer timer = PerfTimer.createStopWatch("loadAccessor");
    try {
      
      if (!classInfo.getReset() && JvmCapabilities.isRedefinitionAllowed() && !JvmCapabilities.isFullCapabilityAvailable()) {
        LOG.error(null, new Exception("Warning: Fast Boot Bypassed!"));
      }
      
      ClassLoader cl = classInfo.getClassLoader();
      
      if (JvmCapabilities.isIsolationAvailable()) {
        Class existing = ((RebelClassLoader3) cl).findLoaded(classInfo.getVersionedName());
        if (existing != null) {
          return existing;
        }
      }
      
      String versionedName = classInfo.getVersionedName();
      
      Class result = RebelClassLoaders.getRebelClassLoader(cl).defineInternalClass(versionedName,
          SelectorClassGenerator.generate(classInfo.getFirstClass().className, classInfo), null);

      if (LOG.isInfoEnabled()) {
        LOG.info(owner.getRuntimeId() + " loaded class '" + versionedName + "' from '" + getResource() + "'.");
      }
      
      return result;
      
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }
  
  /**
   * Reprocesses the current bytes and replaces the entry's descriptor, discarding the previous
   * one.
   */
  void refreshClassInfo() {
    updateClassInfo(getProcessedBytes());
  }

  /**
   * Scans the bytes with a delegating visitor into a builder, using transformWithoutLoader for
   * pre-Java-8 class versions when old anonymous inner classes are on and a frameless rewrite
   * otherwise. MethodRefPatcher then patches the collected methods from the same bytes before the
   * result replaces the entry's class; the replaced descriptor is returned.
   */
  private ClassDescriptor3 updateClassInfo(byte[] bytes) {
    PerfTimer timer = PerfTimer.createStopWatch("updateClassInfo");
    try {
      ClassDescriptorBuilder info = new ClassDescriptorBuilder();
      if (FeatureFlags.isOldAnonymousInnerClasses() && !ClassVersionCheck.isJava8OrLater(classInfo.getFirstClass().version)) {
        BytecodeHelper2.transformWithoutLoader(bytes, VisitorFactory.createDelegatingVisitor(owner, owner, info));
      } else {
        BytecodeHelper2.rewriteClassNoFrames(bytes, VisitorFactory.createDelegatingVisitor(owner, owner, info));
      }
      new MethodRefPatcher(bytes).patchAllMethods(info);
      
      ClassDescriptor3 nextClass = info.build();
      ClassDescriptor3 previousClass = classInfo.replaceClass(nextClass);

      if (LOG.isInfoEnabled()) {
        LOG.info(owner.getRuntimeId() + " update class info '" + className + "' from '" + getResource() + "'.");
        if (LOG.isTraceEnabled()) {
          LOG.trace(nextClass.toString());
        }
      }
      
      return previousClass;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }
  
  /**
   * For each static-field dependency type of the latest descriptor, reloads in place those whose
   * superclass and interfaces are unchanged and collects the rest as incompatible. If any are
   * incompatible, force-loads dependency types that lack a manager, pairs entries of the same
   * shape, swaps their resources, records renames through the owner and reloads the paired
   * entries.
   */
  private void reloadDependents(ClassDescriptor3 latest) {
    Map originalNames = new HashMap();
    Collection dependents = new LinkedHashSet();
    
    for (Iterator i = latest.getStaticFields().iterator(); i.hasNext();) {
      ClassDependency d = (ClassDependency) i.next();
      String typeName = d.name.replace('/', '.');
      ClassManager m = owner.getClassManager(typeName);
      // Dependencies flagged hasOuter are left alone here.
      if (m != null && !d.hasOuter) {
        ClassFileEntry info = m.getClassInfo();

        // legacy class versions: skip classes compiled from another source file
        if (AccessFlags.isLegacyVersion(info.getFirstClass().version)) {
          // For legacy versions, skips classes whose sourceFile is set and differs from this
          // class's name.
          if (info.getFirstClass().sourceFile != null
            && !classInfo.getFirstClass().className.equals(info.getFirstClass().sourceFile)) {
            continue;
          }
        }

        // This consumes the dependency manager's ForceCheckCounter check as well.
        if (m.checkModified()) {
          m.refreshClassInfo();
          ClassDescriptor3 prevInfo = m.getClassInfo().getClassInfo();
          ClassDescriptor3 currentInfo = m.getClassInfo().getLatestClass();

          // Interfaces are compared as sets, so only membership matters, not declaration order.
          HashSet prevInterfaces = new HashSet(Arrays.asList(prevInfo.interfaces));
          HashSet currentInterfaces = new HashSet(Arrays.asList(currentInfo.interfaces));
          
          if (!prevInfo.superClassName.equals(currentInfo.superClassName) || !prevInterfaces.equals(currentInterfaces)) {
            if (LOG.isInfoEnabled()) {
              LOG.info("Found incompatible inner class '" + prevInfo.getClassName() + "'.");
            }
            dependents.add(m.getClassInfo());
          } else {
            m.reloadClass();
          }
        }
        originalNames.put(m.getClassInfo(), owner.getOriginalName(m.classInfo.getClassInfo().className));
      }
    }

    if (dependents.isEmpty()) {
      return;
    }
    
    Collection newInnerClasses = new ArrayList();
    for (Iterator i = latest.getStaticFields().iterator(); i.hasNext();) {
      ClassDependency d = (ClassDependency) i.next();
      String typeName = d.name.replace('/', '.');
      ClassManager m = owner.getClassManager(typeName);
      if (m == null) {
        // force class load
        try {
          // Loading by name may register a manager with the owner; failures are only logged and
          // the type is simply absent below.
          owner.getClassLoader().loadClass(typeName);
        } catch (Throwable e) {
          LOG.error(null, e);
        }
        m = owner.getClassManager(typeName);
        if (m != null && !d.hasOuter && !m.classInfo.isReloaded()) {
          newInnerClasses.add(m.getClassInfo());
        }
      }
      if (m != null) {
        originalNames.put(m.getClassInfo(), owner.getOriginalName(m.classInfo.getClassInfo().className));
      }
    }
    
    // collect all inner classes into a single collection
    dependents.addAll(newInnerClasses);
    
    // match each changed inner class with a previous one of the same shape
    
    Map crossMatches = new HashMap();
    
    // A list copy allows the nested pass below; the LinkedHashSet keeps insertion order, which
    // also fixes the order resources are handed out later.
    List dependentsList = new ArrayList();
    dependentsList.addAll(dependents);
    
    // For each entry, the first other entry not yet matched whose current descriptor has the same
    // superclass and interface set as this entry's latest one is recorded as key with this entry
    // as value. Example: if A's latest shape equals B's current shape, B maps to A and later takes
    // A's resource. Each entry becomes a key at most once.
    for (Iterator i = dependentsList.iterator(); i.hasNext();) {
      ClassFileEntry d = (ClassFileEntry) i.next();
      ClassDescriptor3 latestInfo = d.getLatestClass();
      HashSet prevInterfaces = new HashSet(Arrays.asList(latestInfo.interfaces));
      for (Iterator ii = dependentsList.iterator(); ii.hasNext();) {
        ClassFileEntry d2 = (ClassFileEntry) ii.next();
        if (d == d2 || crossMatches.containsKey(d2)) {
          continue;
        }
        ClassDescriptor3 otherInfo = d2.getClassInfo();
        HashSet currentInterfaces = new HashSet(Arrays.asList(otherInfo.interfaces));
        if (!latestInfo.superClassName.equals(otherInfo.superClassName) || !prevInterfaces.equals(currentInterfaces)) {
          continue;
        }
        if (LOG.isInfoEnabled()) {
          LOG.info("Found inner class match '" + d.getClassInfo().getClassName() + "' with '" + d2.getClassInfo().getClassName() + "'");
        }
        crossMatches.put(d2, d);
        break;
      }
    }
    
    // attach to fresh or re-used classes
    
    Map dependentToNewResource = new LinkedHashMap();
    // Both maps start with every entry's current resource; dependentToNewClasses stays complete
    // for lookups while dependentToNewResource loses each resource once assigned.
    Map dependentToNewClasses = new LinkedHashMap();

    for (Iterator i = dependentsList.iterator(); i.hasNext();) {
      ClassFileEntry info = (ClassFileEntry) i.next();
      ClassManager m = owner.getClassManager(info.getClassInfo().getClassName());

      dependentToNewClasses.put(info, m.getResource());
      dependentToNewResource.put(info, m.getResource());
    }    
    
    // Each matched key is attached to its value's resource, that resource leaves the pool, and a
    // rename from the value's original name to the key's name is recorded.
    for (Iterator i = crossMatches.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      ClassFileEntry cross1 = (ClassFileEntry) entry.getKey();
      ClassFileEntry cross2 = (ClassFileEntry) entry.getValue();

      ClassManager m = owner.getClassManager(cross1.getClassInfo().getClassName());
      
      // replace
      
      Resource r = (Resource) dependentToNewClasses.get(cross2);
      
      m.setClassResource(r);
      dependentToNewResource.remove(cross2);
      
      LOG.info("Attached class '{}' to '{}'.", new Object[] { cross1.getClassInfo().getClassName(), r });
      
      owner.recordClassRename((String) originalNames.get(cross2), cross1.getClassInfo().className);
    }    

    // attach the remaining unmatched classes to the remaining resources
    
    for (Iterator i = dependents.iterator(); i.hasNext();) {
      ClassFileEntry info = (ClassFileEntry) i.next();
      if (!crossMatches.containsKey(info)) {
        ClassManager m = owner.getClassManager(info.getClassInfo().getClassName());
        Map.Entry entry = (Map.Entry) dependentToNewResource.entrySet().iterator().next();

        ClassFileEntry e = (ClassFileEntry) entry.getKey();
        Resource r = (Resource) entry.getValue();
        
        m.setClassResource(r);
        dependentToNewResource.remove(e);
        info.markReloaded();
        
        LOG.info("Attached class '{}' to '{}'.", new Object[] { info.getReloadName(), r });
        
        owner.recordClassRename((String) originalNames.get(e), info.getReloadInternalName());
        
        i.remove();
      }
    }

    // reload
    
    for (Iterator i = dependents.iterator(); i.hasNext();) {
      ClassFileEntry info = (ClassFileEntry) i.next();
      ClassManager m = owner.getClassManager(info.getClassInfo().getClassName());
      m.reloadClass();
    }
  }

  /**
   * Returns early when the owner is disabled or the session disallows reload, throwing only under
   * fatal licensing. Under the owner's loader lock it reprocesses bytes and updates the descriptor
   * unless finishing a partial reload, then either defers as a partial reload while redefine is
   * active or redefines, recreates the accessor and reinitializes. Listeners, __rebelReload, the
   * registry flush and the refresh request run outside the lock.
   */
  public void reloadClass() {
    if (owner.isDisabled()) {
      return;
    }

    if (!RebelSessions.allowReload(classInfo.getFirstClass().getClassName(), classInfo.getSkipReload(), IntegrationFactory.getInstance().isPartnerPlatform(), getResource().toURL())) {
      if (LicensingSettings.isFatalLicensing()) {
        throw new RuntimeException("Class reloading should be enabled");
      }
      return;
    }
        
    // Dropping the cached id makes getProcessedBytes read the changed resource instead of
    // returning stale bytes.
    cachedBytesId = -1;
    FeatureFlags.requestReload();
    byte[] redefinedBytes = null;

    Class clazz;
    synchronized (owner.getClassLoader()) {
      clazz = classInfo.loadOriginalClass();
      if (partiallyReloaded && !RebelState.isRedefineActive()) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Finishing reload '" + classInfo.getFirstClass().getClassName() + "'.");
        }
      } else {
        if (!Proxy.isProxyClass(clazz)) {
          // Names containing "$$" are logged only at info level and do not update the
          // last-modified tracker.
          if (classInfo.getFirstClass().getClassName().indexOf("$$") == -1) {
            ReloadLog.infoEcho("Reloading class '" + classInfo.getFirstClass().getClassName() + "'.");
            LastModifiedTracker.updateLastModified(classInfo.getFirstClass().getClassName());
          } else if (LOG.isInfoEnabled()) {
            ReloadLog.info("Reloading class '" + classInfo.getFirstClass().getClassName() + "'.");
          }
        } else if (LOG.isInfoEnabled()) {
          ReloadLog.info("Reloading JDK proxy '" + classInfo.getFirstClass().getClassName() + "' "
              + Arrays.asList(clazz.getInterfaces()));
        }

        ClassDescriptor3 previousClass;
        // Marking reset, reprocessing and replacing the descriptor happen under the entry's lock
        // so they act as one step for other code locking the entry.
        synchronized (classInfo) {
          classInfo.markReset();
          redefinedBytes = getProcessedBytes();
          previousClass = updateClassInfo(redefinedBytes);
        }

        if (FeatureFlags.isAllowClassRename()) {
          RebelState.enterQueueReloadEvents();
          try {
            if (FeatureFlags.isOldAnonymousInnerClasses()) {
              reloadDependents(classInfo.getLatestClass());
            } else {
              InnerClassRenamer.renameInnerClasses(owner, previousClass, classInfo.getLatestClass());
            }
          } finally {
            RebelState.exitQueueReloadEvents();
          }
        }
      }

      // Returns before listeners fire; checkModified and checkReload report the pending reload
      // once redefine is no longer active, and the next reloadClass finishes it.
      if (RebelState.isRedefineActive()) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Hotswapping class '" + classInfo.getFirstClass().getClassName() + "'.");
        }
        partiallyReloaded = true;
        return;
      }

      boolean wasPartiallyReloaded = partiallyReloaded;
      partiallyReloaded = false;

      // Interfaces from class versions before Java 8 skip redefinition and accessor creation.
      if (!clazz.isInterface() || ClassVersionCheck.isJava8OrLater(classInfo.getFirstClass().version)) {
        RebelState.enterQueueReloadEvents();
        try {
          if (!wasPartiallyReloaded && JvmCapabilities.isFullCapabilityAvailable() && !classInfo.isReloaded()) {
            if (redefinedBytes == null) {
              redefinedBytes = getProcessedBytes();
            }
      
            redefineClassBytes(clazz, redefinedBytes);
     
            // Tells initClass the class was already redefined here.
            needsProxyRedefine = false;
          }

          if (classInfo.getInstrumented()) {
            try {
              newAccessor(false);
            } catch (Throwable e) {
              throw RebelJarUtil.logAndRethrow(e);
            }
          }
        } finally {
          RebelState.exitQueueReloadEvents();
        }
      }

      // Static initialization is re-run only for instrumented classes whose class initializer
      // changed.
      if (classInfo.getInstrumented() && classInfo.getClinitChanged()) {
        ReloaderFactory.getInstance().reinitClass(clazz);
      }
    }

    SDKReloaderImpl.fireReloadListeners(clazz);
    invokeRebelReload(clazz);
    ReloadRegistry.getInstance().flush();
    ReloadHooks.requestRefresh();
  }

  /**
   * Runs only when the latest descriptor indexes a no-argument void __rebelReload, and only if the
   * declared method is static; every failure is logged, never propagated.
   */
  private void invokeRebelReload(Class clazz) {
    if (classInfo.getLatestClass().getIndexedMethodByKey("__rebelReload", "()V") != null) {
      try {
        Method m = clazz.getDeclaredMethod("__rebelReload");
        if (Modifier.isStatic(m.getModifiers())) {
          m.setAccessible(true);
          try {
            m.invoke(null);
          } catch (IllegalArgumentException e) {
            LOG.error(null, e);
          } catch (IllegalAccessException e) {
            LOG.error(null, e);
          } catch (InvocationTargetException e) {
            LOG.error(null, e);
          }
        }
      } catch (NoSuchMethodException e) {
        LOG.error(null, e);
      } catch (Throwable e) {
        LOG.errorEcho("Failed to run __rebelReload on '" + className + "'.");
      }
    }
  }

  /**
   * No-op when the owner is disabled or the flag already matches. Interfaces just flip the flag;
   * classes are redefined with polling equal to the new value, and redefineProxy sets the flag
   * after success. Propagation to referencing managers stops at any manager that already holds the
   * value, which ends mutual reference chains.
   */
  public void setReloadChecks(boolean enabled) {
    if (owner.isDisabled()) {
      return;
    }
    if (reloadChecksEnabled == enabled) {
      return;
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("{} reload checks for {}@{}", new Object[] { (enabled ? "Enabling" : "Disabling"), className, owner.getRuntimeId() });
    }
    if (Modifier.isInterface(classInfo.getFirstClass().modifiers)) {
      reloadChecksEnabled = enabled;
    } else {
      redefineProxy(classInfo.loadOriginalClass(), getProcessedBytes(), enabled);
    }

    Collection refs = snapshotReferences();
    if (refs != null) {
      for (Iterator i = refs.iterator(); i.hasNext();) {
        ClassManager m = (ClassManager) i.next();
        m.setReloadChecks(enabled);
      }
    }
  }

  public void enablePollChanges() {
    this.pollChanges = true;
  }

  /**
   * Virtual resources are not polled unless JvmCapabilities.isAlwaysSupported().
   */
  public void setDefaultPollChanges() {
    // Example: a VirtualResource is polled only when isAlwaysSupported is true; any other resource
    // is always polled.
    this.pollChanges = JvmCapabilities.isAlwaysSupported() || !(getResource() instanceof VirtualResource);
  }

  private void redefineClassBytes(Class clazz, byte[] bytes) {
    // Uses the manager's current poll setting, unlike setReloadChecks, which passes its own.
    redefineProxy(clazz, bytes, pollChanges);
  }

  private void redefineProxy(Class clazz, byte[] bytes, boolean pollChanges) {
    PerfTimer timer = PerfTimer.createStopWatch("redefineProxy");
    try {
      ClassRedefiner.redefine(clazz, getRedefinedBytes(bytes, pollChanges));
      // Reached only if redefine did not throw, so a failed redefinition leaves the flag
      // unchanged.
      reloadChecksEnabled = pollChanges;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Returns the cached bytes when an id is set. Otherwise reads the resource (null means no class)
   * and runs the bytecode processors, then managed-class processing. The result is cached only
   * when trigger reload is on and processing changed the bytes; in every other case each call
   * reprocesses.
   */
  private byte[] getProcessedBytes() {
    if (cachedBytesId != -1) {
      return HashCodes.get(cachedBytesId);
    }
    String cn = classInfo.getFirstClass().className;
    ClassLoader cl = owner.getClassLoader();
    byte[] originalBytes = classResource.readBytes();
    if (originalBytes == null) return null; // non-existent class

    byte[] result = SDKIntegrationImpl.processManagedClass(cl, cn,
      SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, cl, cn, originalBytes, false));

    if (FeatureFlags.isTriggerReload() && !Arrays.equals(result, originalBytes)) {
      cachedBytesId = HashCodes.put(result);
    }

    return result;
  }

  /**
   * Returns null when the owner is disabled; otherwise builds redefinition bytes with polling on
   * and enables reload checks, queuing reload events meanwhile.
   */
  public byte[] getHotSwapBytes() {
    if (owner.isDisabled()) {
      return null;
    }
    RebelState.enterQueueReloadEvents();
    try {
      byte[] bytes = getRedefinedBytes(getProcessedBytes(), true);
      reloadChecksEnabled = true;
      return bytes;
    } finally {
      RebelState.exitQueueReloadEvents();
    }
  }

  /**
   * Returns null once the entry is marked reloaded. Transforms the bytes against the last stored
   * redefinition bytes with a caching visitor carrying the poll flag; when an original exists and
   * rewriting is safe, trimmed bytes that differ from it are stored under a new redefinedBytesId.
   * Failures are logged and rethrown.
   */
  private byte[] getRedefinedBytes(byte[] bytes, boolean poll) {
    PerfTimer timer = PerfTimer.createStopWatch("getRedefinedProxyBytes");
    try {
      if (classInfo.isReloaded()) {
        return null;
      }
      String cn = classInfo.getFirstClass().className;
      try {
        byte[] original = HashCodes.get(redefinedBytesId);
        bytes = BytecodeHelper2.transformClassWithOriginal(bytes, original,
            VisitorFactory.createCachingVisitor(cn, new RebelContextDelegate(this), owner, classInfo, poll),
            className, owner.getClassLoader());
        
        if (original != null && BytecodeHelper2.isSafeToRewrite(classInfo.getClassInfo().version, bytes)) {
          byte[] normalizedBytes = BytecodeHelper2.trimClassBytes(bytes);
          if (!Arrays.equals(original, normalizedBytes)) {
            redefinedBytesId = HashCodes.put(normalizedBytes);
          }
        }
      } catch (Throwable t) {
        LOG.errorEcho("Could not redefine class '" + className + "':", t);
        RebelJarUtil.rethrow(t);
      }

      if (LOG.isInfoEnabled()) {
        LOG.info(owner.getRuntimeId() + " redefine class '" + className + "'.");
      }
      LOG.dump(className.replace('.', '/'), bytes);
      return bytes;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Skips creation only when asked not to instantiate and redefinition is allowed; reloadClass
   * passes false, so it always creates a new instance.
   */
  public void newAccessor(final boolean dontReallyInstantiate) throws Throwable {
    if (dontReallyInstantiate && JvmCapabilities.isRedefinitionAllowed()) {
      return;
    }
    classInfo.createInstance();
  }

  private boolean shouldRedefineBytes(byte[] latestBytes) {
    RebelContextDelegate callback = new RebelContextDelegate(this);
    return ReloadDependencyChecker.isDependencyReloaded(className, latestBytes, callback);
  }

  /**
   * Reloads first if a change is pending, then loads the selector or indexed class for
   * non-interfaces. With full capability and trigger reload, redefines once unless reloadClass
   * already did, when redefine-on-init is set or a dependency was reloaded; with a debugger
   * attached it also initializes the versioned class, ignoring failures. Interfaces with a changed
   * initializer are reinitialized last.
   */
  public void initClass() {
    if (checkModified()) {
      reloadClass();
    }

    if (!classInfo.isInterface()) {
      forceStaticInit();
    }

    if (JvmCapabilities.isFullCapabilityAvailable() && FeatureFlags.isTriggerReload()) {
      if (needsProxyRedefine) {
        byte[] currentBytes = getProcessedBytes();
        if (FeatureFlags.isRedefineOnInit() || shouldRedefineBytes(currentBytes)) {
          redefineClassBytes(classInfo.loadOriginalClass(), currentBytes);
          if (DebuggerIntegrationFactory.isAttached()) {
            try {
              Class r = classInfo.loadVersionedClass();
              Class.forName(r.getName(), true, r.getClassLoader());
            } catch (Exception e) {
            }
          }
        }
      }
    }

    classInfo.markInstrumented();
    if (classInfo.getClinitChanged() && classInfo.isInterface()) {
      ReloaderFactory.getInstance().reinitClass(classInfo.loadOriginalClass());
    }
  }

  /**
   * Shared by all managers without synchronization; racing threads just store the same Class.
   */
  static Class cachedComponentType;

  /**
   * Loads the class by name through the owner's loader with initialize set to false, ignoring any
   * exception: the RebelSelectors class under full capability, otherwise this class's indexed
   * name.
   */
  private void forceStaticInit() {
    String className;
    if (JvmCapabilities.isFullCapabilityAvailable()) {
      Class componentType = cachedComponentType;
      if (componentType == null) {
        componentType = new RebelSelectors[0].getClass().getComponentType();
        cachedComponentType = componentType;
      }
      className = componentType.getName();
    } else {
      className = RebelNames.markIndexed(this.className);
    }

    try {
      Class.forName(className, false, owner.getClassLoader());
    } catch (Exception e) {
      // ignore
    }
  }

  public boolean isPartiallyReloaded() {
    return partiallyReloaded;
  }

  static ClassCatalog ownerOf(ClassManager classManager) {
    return classManager.owner;
  }

  static ClassFileEntry classInfoOf(ClassManager classManager) {
    return classManager.classInfo;
  }
}
