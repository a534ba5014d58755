/*
 * Keeps one ClassManager per instrumented class for a single class loader and drives how
 * reloadable classes are instrumented, defined and reloaded. processReloadableClass transforms
 * incoming bytecode and stores a ClassManager keyed by the StringCache index of the class name.
 * Later lookups such as getClassInfo, getResource, reloadIfModified and defineClass read that same
 * map. Renames recorded by recordClassRename feed map and getOriginalName, and they make the first
 * load of a renamed class read its bytes from the old name's resource. The per-instance destroyed
 * flag and the static flag set by the shutdown hook make isDisabled true, which short-circuits
 * reload, listener and define calls.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

public final class ClassCatalog implements NameMapper, LoaderContext {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  public static final RebelException2 NO_SUCH_METHOD = new RebelException2();

  /**
   * Shared by every instance and keyed by slash name plus class loader. It detects a class being
   * processed again in the same loader while its own processing is still under way.
   */
  private static final InstrumentTracker circularityChecker = new InstrumentTracker();

  /**
   * Keys are StringCache.getIndex of the dotted class name, so every lookup must use the dotted
   * form; getClassInfo(String) turns slashes into dots for this reason.
   */
  private final Map classManagers = new java.util.concurrent.ConcurrentHashMap(16, 0.75f, 4);

  /**
   * Both maps hold slash names and are written together by recordClassRename: old to new here, and
   * new to old in remappedSources.
   */
  private final Map renamedClasses = Collections.synchronizedMap(new HashMap<String, String>(1));
  private final Map remappedSources = Collections.synchronizedMap(new HashMap<String, String>(1));

  private final RebelSourceRuntime resourceLoader;
  private final String locatorClassName;
  private final ClassLoader classLoader;
  private final String runtimeId;

  public static final PermissionCollection allPermissions;
  static {
    AllPermission permission = new AllPermission();

    allPermissions = permission.newPermissionCollection();
    allPermissions.add(permission);

    // Registered once when this class is initialised, not once per instance; the hook only sets
    // the static reloadingDisabled flag, which affects all catalogs.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
  }

  public ClassCatalog(ClassLoader classLoader, ClassResourceSource resourceSource) {
    this.classLoader = classLoader;
    this.runtimeId = RebelJarUtil.identityToString(classLoader);
    // Returned by getName and matched by OwnClassResourceSource. It is a fixed prefix plus the
    // loader's identity hash in hex, so different loaders normally get different names.
    this.locatorClassName = "com/talnolio/javarebel/gen/RebelLocator$$"+Integer.toHexString(System.identityHashCode(classLoader));

    if (log.isInfoEnabled()) {
      log.info("Rebel runtime under '" + this.runtimeId + "' created.");
    }

    // Combines the caller's source with an OwnClassResourceSource that answers only for this
    // catalog's locator class name.
    this.resourceLoader = new RebelSourceRuntime(new OwnClassResourceSource(this), resourceSource);
  }

  public boolean isInstrumented(Class instrumentedClass) {
    return getClassInfo(instrumentedClass) != null;
  }

  public boolean isInstrumented(String className) {
    return getClassInfo(className) != null;
  }

  public ClassFileEntry getClassInfo(Class instrumentedClass) {
    ClassManager manager = getClassManager(instrumentedClass.getName());

    return manager == null ? null : manager.getClassInfo();
  }

  public ClassFileEntry getClassInfo(String className) {
    ClassManager manager = getClassManager(className.replace('/', '.'));

    return manager == null ? null : manager.getClassInfo();
  }

  public String getRuntimeId() {
    return runtimeId;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public RebelSourceRuntime getResourceLoader() {
    return resourceLoader;
  }

  /**
   * A resource held by an existing manager wins, because defineClass may have replaced it;
   * otherwise the resource loader is searched.
   */
  public Resource getResource(String className) {
    ClassManager manager = getClassManager(className);

    if (manager != null) {
      return manager.getResource();
    } else {
      return findResource(className);
    }
  }

  private Resource findResource(String className) {
    return resourceLoader.findClassResource(className);
  }

  public ClassManager getClassManager(String className) {
    // The code allows createStopWatch to return null, so every timer in this class is null-checked
    // before stop.
    PerfTimer sw = PerfTimer.createStopWatch("RebelRuntime#getClassManager");

    try {
      return (ClassManager)classManagers.get(StringCache.getIndex(className));
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Unlike getClassManager, a miss here is logged together with a fresh exception for its stack
   * trace, and null is returned.
   */
  public ClassManager initClassManager(String className) {
    ClassManager manager = (ClassManager)classManagers.get(StringCache.getIndex(className));

    if (manager != null) {
      manager.initClass();
    } else {
      log.info(getRuntimeId() + " was asked for '" + className + "' but it was not there, this should not happen.", new RuntimeException());
    }

    return manager;
  }

  public boolean reloadIfModified(Class reloadableClass) {
    return reloadIfModified(reloadableClass.getName());
  }

  /**
   * A reload happens only when a manager exists and checkModified reports a change; true means
   * reloadClass ran.
   */
  public boolean reloadIfModified(String className) {
    if (isDisabled()) {
      return false;
    }

    ClassManager manager = getClassManager(className);

    if (manager != null && manager.checkModified()) {
      manager.reloadClass();

      return true;
    }

    return false;
  }

  public void setReloadCheckListener(Class reloadableClass, ReloadCheckListener listener) {
    setReloadCheckListener(reloadableClass.getName(), listener);
  }

  public void setReloadCheckListener(String className, ReloadCheckListener listener) {
    if (isDisabled()) {
      return;
    }

    ClassManager manager = getClassManager(className);

    if (manager != null) {
      manager.setReloadCheckListener(listener);
    }
  }

  /**
   * The caller's protection domain is used if one is given. Otherwise a domain pointing at the
   * class file under the resource URL is built. Load listeners fire only after the class is
   * defined.
   */
  public Class defineProxyClass(String proxyName, Resource proxyClassBytes, ProtectionDomain protectionDomain) throws ClassNotFoundException {
    PerfTimer sw = PerfTimer.createStopWatch("loadProxy");

    try {
      byte[] bytecode = proxyClassBytes.getBytes();

      if (protectionDomain == null) {
        protectionDomain = createProtectionDomain(proxyName, proxyClassBytes);
      }

      Class proxyClass = BytecodeHelper2.defineClassInRebelLoader(getClassLoader(), proxyName, bytecode, protectionDomain);

      SDKReloaderImpl.fireLoadListeners(proxyClass);

      return proxyClass;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Reads the old class's bytes and rewrites them through ClassRenamer for newName. It then
   * defines the result under newName, with a protection domain located at the old name's class
   * file.
   */
  public Class loadRenamedClass(String newName, String oldName, Resource resource) throws ClassNotFoundException {
    PerfTimer sw = PerfTimer.createStopWatch("loadRenamed");

    try {
      byte[] bytecode = resource.getBytes();
      ProtectionDomain protectionDomain = createProtectionDomain(oldName, resource);
      byte[] newBytecode = BytecodeHelper2.transformWithoutLoader(bytecode, new ClassRenamer(this, newName));

      return BytecodeHelper2.defineClassInRebelLoader(getClassLoader(), newName, newBytecode, protectionDomain);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * For class a.B the path a/B.class is joined to the resource URL through UrlUtil.concatPath. If
   * the joined string is not a valid URL, the plain resource URL is kept, and a null URL gives a
   * code source with no location.
   */
  private ProtectionDomain createProtectionDomain(String className, Resource resource) {
    URL jarURL = resource.toURL();

    if (jarURL != null) {
      String classURLName = UrlUtil.concatPath(jarURL.toExternalForm(), className.replace('.', '/') + ".class");
      try {
        jarURL = new URL(classURLName);
      } catch (MalformedURLException e) { // NOPMD
        //ignore
      }
    }
    return new ProtectionDomain(new CodeSource(jarURL, (Certificate[])null), allPermissions);
  }

  public Class loadReloadableClass(String className) throws ClassNotFoundException {
    // The resource loader is initialised before any resolver lookup.
    getResourceLoader().initialize();

    PerfTimer sw = PerfTimer.createStopWatch("loadReloadableClass");
    boolean foundClass = false;

    try {
      if (log.isTraceEnabled()) {
        log.trace(getRuntimeId() + " searching for class '" + className + "'.");
      }

      // No matching resolver makes this method return null rather than throw.
      ClassResolver resolver = ClassResolverFactory.findResolver(this, className);

      if (resolver != null) {
        foundClass = true;

        return resolver.resolveClass(this);
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Class '" + className + "' not found in classloader '" + getRuntimeId() + "'.");
        }

        return null;
      }
    } catch (ClassNotFoundException e) {
      if (log.isTraceEnabled()) {
        log.trace("Class '" + className + "' not found in classloader '" + getRuntimeId() + "'.");
      }

      throw e;
    } catch (RebelClassDefNotFoundError e) {
      throw e;
    } catch (NoClassDefFoundError e) {
      throw e;
    }
    catch (LinkageError e) {
      log.error(null, e);

      throw e;
    } catch (RebelClassNotFoundException e) {
      // Unwraps the cause so callers get a plain ClassNotFoundException. When there is no cause,
      // the wrapper's message is carried into a new one.
      ClassNotFoundException nf = (ClassNotFoundException)e.getCause();

      if (nf != null) {
        log.error(null, nf);
        throw nf;
      } else {
        throw new ClassNotFoundException(e.getMessage());
      }
    } catch (Throwable t) {
      throw RebelJarUtil.logAndRethrow(t);
    } finally {
      if (sw != null) {
        sw.stop();
      }

      // Fire pending reload listeners once a resolver was found for the class.
      if (foundClass && RebelNames.hasMethodMarker(className) && !SDKReloaderImpl.isRunningReloadListeners()) {
        // The isRunningReloadListeners guard keeps this from firing again while listeners are
        // already running.
        SDKReloaderImpl.firePendingReloadListeners();
      }
    }
  }

  /**
   * Chooses the resource for a class being loaded and delegates to the private overload. If a
   * RebelClassNotFoundException occurs while looking up the resource, the resource stays null and
   * the overload returns the bytecode unchanged.
   */
  public byte[] processReloadableClass(String className, byte[] bytecode) {
    Resource classResource = null;

    try {
      // remappedSources is keyed by slash names, hence the conversion.
      String remappedName = (String)remappedSources.get(className.replace('.', '/'));

      if (remappedName != null) {
        log.info("Source has been re-mapped for '{}' to '{}'", new Object[] { className, remappedName });

        // Only a load with no manager yet uses the old name's bytes in place of the given
        // bytecode; once a manager exists, the incoming bytecode is processed as usual.
        if (getClassManager(className) == null) {
          classResource = findResource(remappedName);

          return processReloadableClass(className, classResource.getBytes(), classResource);
        }
      }

      classResource = getResource(className);
    } catch (RebelClassNotFoundException e) {
      // proceed without a resource
    }

    return processReloadableClass(className, bytecode, classResource);
  }

  private byte[] processReloadableClass(String className, byte[] bytecode, final Resource classResource) {
    PerfTimer sw = PerfTimer.createStopWatch("processReloadableClass");

    String classSlashName = className.replace('.', '/');

    // A second entry for the same class and loader throws here instead of recursing. It happens
    // before enter, so no matching exit runs for it.
    if (circularityChecker.isInstrumenting(classSlashName, getClassLoader())) {
      if (log.isTraceEnabled()) {
        log.trace("Circularity in class processing for '" + classSlashName + "' in " + RebelJarUtil.identityToString(getClassLoader()) + ".");
      }

      throw new RebelClassDefNotFoundError(classSlashName);
    }

    // Paired with exit in the outer finally, so the marker is cleared on every return or exception
    // after this point.
    circularityChecker.enter(classSlashName, getClassLoader());

    try {
      // A missing resource and package-info classes pass through untouched and get no manager.
      if (classResource == null) {
        return bytecode;
      }

      if (className.endsWith("package-info")) {
        return bytecode;
      }

      bytecode = SDKIntegrationImpl.processManagedClass(getClassLoader(), classSlashName, bytecode);

      // Stays -1 unless trigger-reload is on, the name lacks the return marker, and the processed
      // bytes differ from the resource's bytes. In that case the processed bytes are stored in
      // HashCodes and the id goes to the ClassManager.
      int bytecodeId = -1;
      if (FeatureFlags.isTriggerReload() && !RebelNames.hasReturnMarker(className) && !Arrays.equals(bytecode, classResource.getBytes())) {
        bytecodeId = HashCodes.put(bytecode);
      }

      MemoryPerfReporter.updateableClassOriginalUse += bytecode.length;

      byte[] newBytecode;

      // context.classInfo is filled through onClassChange during the transform and read afterwards
      // for the ClassManager and the trace log.
      ClassProcessingContext context = new ClassProcessingContext(this);

      PerfTimer swT = PerfTimer.createStopWatch("transformProxyClass");
      try {
        ClassVisitorBuilder visitor = VisitorFactory.createBasicVisitor(classSlashName, context, this);

        newBytecode = BytecodeHelper2.transformClass(bytecode, visitor, className, this.getClassLoader());
        // Stays -1 unless stack-trace transformation is on and the class version allows the
        // rewrite; then the trimmed transformed bytes are stored in HashCodes.
        int sunscr = -1;

        if (FeatureFlags.isTransformStackTrace() && BytecodeHelper2.isSafeToRewrite(context.classInfo.getFirstClass().version, newBytecode)) {
          sunscr = HashCodes.put(BytecodeHelper2.trimClassBytes(newBytecode));
        }

        ClassManager manager = new ClassManager(this, className, classResource, context.classInfo, sunscr, bytecodeId);
        // A manager is registered only after a successful transform. The skip paths below return
        // the original bytecode with no manager, while a plain RuntimeException is logged and
        // rethrown.
        this.classManagers.put(StringCache.getIndex(className), manager);

        // The accessor interface is defined at this point only when stack-trace transformation is
        // off.
        if (!FeatureFlags.isTransformStackTrace()) {
          manager.defineAccessorInterfaceClass();
        }
      } catch (ClassNameMismatchException e) {
        log.info(getRuntimeId() + " skipped instrumenting class '" + className + "' (wrong name: " + e.getActualName() + ")");

        return bytecode;
      } catch (RebelClassNotFoundException e) {
        ClassNotFoundException nf = (ClassNotFoundException)e.getCause();
        String msg = getRuntimeId() + " skipped instrumenting class '" + className + "' (class not found: " + (nf != null ? nf.getMessage() : "") + ")";

        log.error(msg, e);

        return bytecode;
      } catch (RebelNoClassDefException e) {
        NoClassDefFoundError nc = (NoClassDefFoundError)e.getCause();
        String msg = getRuntimeId() + " skipped instrumenting class '" + className + "' (no class def found: " + (nc != null ? nc.getMessage() : "") + ")";

        log.error(msg, e);

        return bytecode;
      } catch (BytecodeException e) {
        log.errorEcho("Skipped instrumenting class '" + className + "' in " + getRuntimeId() + " (bytecode processing failed: " + e.getMessage() + ")");
        log.error(null, e);

        return bytecode;
      } catch (RuntimeException e) {
        log.error("Error with instrumenting class '" + className + "' in " + getRuntimeId() + " (bytecode processing failed: " + e.getMessage() + ")", e);

        throw e;
      } finally {
        if (swT != null) {
          swT.stop();
        }
      }

      if (log.isInfoEnabled()) {
        log.info(getRuntimeId() + " instrumented class '" + className + "' from '" + classResource + "'.");

        if (log.isTraceEnabled() && context.classInfo != null) {
          log.trace(context.classInfo.getFirstClass().toString());
        }
      }

      return newBytecode;
    } finally {
      circularityChecker.exit(classSlashName, getClassLoader());

      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Handles a class defined at runtime from raw bytes, which are first added to the resource
   * loader. With no manager, the bytes run through the bytecode processors and
   * processReloadableClass and are defined directly. With an existing manager, its resource is
   * replaced unless it is already a BytecodeResource. A reload check is then forced, and the
   * manager's original class is returned.
   */
  public Class defineClass(String className, byte[] bytecode, ProtectionDomain protectionDomain) {
    if (isDisabled()) {
      return null;
    }

    ClassManager manager = getClassManager(className);

    Resource resource = this.resourceLoader.addResource(className, bytecode);

    if (log.isInfoEnabled()) {
      log.info(getRuntimeId() + " defined class '" + className + "'");
    }

    if (RebelState.isActive()) {
      // Only logged; definition still goes ahead.
      log.error(null, new IllegalStateException("Reflection monitor is active"));
    }

    if (manager == null) {
      String classSlashName = className.replace('.', '/');
      bytecode = SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, getClassLoader(), classSlashName, bytecode, false);

      bytecode = processReloadableClass(className, bytecode, resource);

      if (protectionDomain == null) {
        protectionDomain = createProtectionDomain(className, resource);
      }

      return BytecodeHelper2.defineInternalClassInRebelLoader(getClassLoader(), className, bytecode, protectionDomain);
    } else if (!(manager.getResource() instanceof BytecodeResource)) {
      manager.setClassResource(resource);

      if (log.isInfoEnabled()) {
        log.info(getRuntimeId() + " changed class resource for class '" + className + "'");
      }
    }

    ReloaderFactory.getInstance().forceCheck();

    return manager.getClassInfo().loadOriginalClass();
  }

  /**
   * destroyed belongs to one catalog, while reloadingDisabled is static and shared by all of them.
   */
  private volatile boolean destroyed = false;
  private static volatile boolean reloadingDisabled = false;

  /**
   * A second call returns at once. The resource loader's init is disabled in every case, but once
   * the shutdown hook has disabled reloading, destruction listeners, manager teardown and remoting
   * unregistration are skipped.
   */
  public void destroy() {
    if (destroyed) {
      return;
    }
    destroyed = true;

    if (log.isInfoEnabled()) {
      log.info("Rebel runtime '" + runtimeId + "' destroyed.");
    }

    resourceLoader.disableInit();

    if (reloadingDisabled) {
      return;
    }

    SDKIntegrationImpl.getInstance().runDestructionListeners(getClassLoader());
    destroyClassManagers();
    RemotingManagers.getManager().unregisterClassLoader(this.runtimeId);
  }

  private void destroyClassManagers() {
    for (Iterator iter = this.classManagers.values().iterator(); iter.hasNext();) {
      ClassManager manager = (ClassManager)iter.next();

      manager.destroy();
    }
  }

  public boolean isDisabled() {
    // A null class loader also counts as disabled.
    return destroyed || getClassLoader() == null || reloadingDisabled;
  }

  /**
   * Returns the value just assigned.
   */
  static boolean setReloadingDisabled(boolean reloadingDisabled) {
    return ClassCatalog.reloadingDisabled = reloadingDisabled;
  }

  public String getName() {
    return locatorClassName;
  }

  /**
   * Takes slash names and converts them to dots only for the log. Example: recording a/B to a/B2
   * makes map("a/B") return a/B2 and getOriginalName("a/B2") return a/B.
   */
  public void recordClassRename(String oldName, String newName) {
    if (log.isInfoEnabled()) {
      log.info("Renamed class '" + oldName.replace('/', '.') + "' to '" + newName.replace('/', '.') + "' because super class or implemented interfaces were changed.");
    }

    renamedClasses.put(oldName, newName);
    remappedSources.put(newName, oldName);
  }

  public String getOriginalName(String remapped) {
    String origin = (String)remappedSources.get(remapped);

    return origin != null ? origin : remapped;
  }

  /**
   * Names that were never renamed come back unchanged.
   */
  public String map(String classSlashName) {
    String newName = (String)renamedClasses.get(classSlashName);

    return newName != null ? newName : classSlashName;
  }

  static RebelLogger getLogger() {
    return log;
  }
}
