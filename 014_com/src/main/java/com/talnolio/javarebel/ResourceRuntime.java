package com.talnolio.javarebel;

import java.net.URL;
import java.security.AllPermission;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Resource;

/**
 * Per-class-loader state: defines managed and unmanaged classes, caches bytecode by class name and
 * keeps reload listeners.
 */
public class ResourceRuntime implements RebelClassLoaderHost {

  static final Logger LOG = LoggerFactory.getInstance();

  static {
    RequestIntegration2.initialize();
  }

  private final ClassLoaderRebelSource classResources;

  private final ClassLoader classLoader;

  private final String name;

  private final PackageDefiner packageDefiner;

  /**
   * One shared AllPermission collection, given to every protection domain this class builds.
   */
  public static final java.security.PermissionCollection PERMISSIONS = createPermissionCollection();

  /**
   * Set only by the shutdown hook. It is volatile so that loading threads see the change.
   */
  static volatile boolean shuttingDown = false;

  private volatile boolean destroyed = false;

  /**
   * Holds bytecode given through cacheResource or defineReloadableClass; nothing here removes
   * entries.
   */
  private final Map<String, Resource> resourceCache = Collections.synchronizedMap(new HashMap<String, Resource>());

  /**
   * Maps classnames to reload listeners that should be notified about a reload.
   */
  private final Map<String, Collection<ReloadCheckListener>> reloadListeners = Collections.synchronizedMap(new HashMap<String, Collection<ReloadCheckListener>>());

  ResourceRuntime(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    this.classLoader = classLoader;
    this.name = RebelUtils.identityToString(classLoader);
    if (LOG.isEnabled()) {
      LOG.log("Rebel runtime under '" + name + "' created.");
    }
    // PackageDefiner reads the class loader from this runtime in its constructor, so classLoader
    // must be assigned before this line.
    this.classResources = new ClassLoaderRebelSource(this, classResourceSource);
    this.packageDefiner = new PackageDefiner(this);
  }

  @Override
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  @Override
  public String getName() {
    return name;
  }

  public ClassLoaderRebelSource getResourceSource() {
    return classResources;
  }

  public PackageDefiner getPackageDefiner() {
    return packageDefiner;
  }

  // optional methods disabled

  @Override
  public void initialize() {
  }

  @Override
  public URL findResource(String name) {
    return null;
  }

  @Override
  public Enumeration<URL> findResources(String name) {
    return null;
  }

  @Override
  public String mapClassName(String name) {
    ClassDefinitionSource definition = ClassSourceFinder.findLocalSource(this, name);
    if (definition != null) {
      return definition.getName();
    }
    else {
      return name;
    }
  }

  public void clearCache() {
  }

  /**
   * Destroys this runtime; unless the JVM is shutting down, the destruction listeners are run as well.
   */
  public void destroy() {
    // Later calls return at once.
    if (destroyed)
      return;
    destroyed = true;
    if (LOG.isEnabled()) {
      LOG.log("Rebel runtime '" + name + "' destroyed.");
    }
    classResources.disable();
    // During JVM shutdown only the resource source is disabled; destruction listeners and remoting
    // removal are skipped.
    if (shuttingDown) {
      return;
    }
    // destroys SDK
    SDKIntegrationImpl.getInstance().runDestructionListeners(getClassLoader());
    RemotingManagerHolder.get().unregisterClassLoader(name);
  }

  /** @return true iff this class loader was destroyed */
  public boolean isDestroyed() {
    // Also true for a null loader and once JVM shutdown has begun, even if destroy was never
    // called.
    return this.destroyed || getClassLoader() == null || shuttingDown;
  }

  private static PermissionCollection createPermissionCollection() {
    AllPermission perm = new AllPermission();
    PermissionCollection perms = perm.newPermissionCollection();
    perms.add(perm);
    return perms;
  }

  /**
   * Add shutdown hook that disables class reloading.
   */
  static {
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
  }

  /**
   * Will load unmanaged class defined by resource. If the class is already
   * loaded, the loaded class is returned.
   *
   * @param className class to define
   * @param resource location of class
   * @return loaded class
   */
  public Class<?> loadClass(String className, Resource resource) throws ClassNotFoundException {
    PackageDefiner pd = getPackageDefiner();
    // An already defined class is returned without reading the resource.
    Class<?> loaded = pd.findLoadedClass(className);
    if (loaded != null) {
      return loaded;
    }

    RecursionGuard.enter(className);
    try {
      // The code source is the resource URL with no certificates, and the domain grants all
      // permissions.
      java.security.ProtectionDomain pd1 = new java.security.ProtectionDomain(
          new java.security.CodeSource(resource.toURL(), (java.security.cert.Certificate[])null), PERMISSIONS);
      Class<?> c = pd.defineClassLocked(className, resource.getBytes(), pd1);
      return c;
    }
    finally {
      RecursionGuard.exit(className);
    }
  }

  /**
   * Will load unmanaged class defined by resource.
   *
   * @param className class to define
   * @param resource location of bytecode (e.g. class file)
   * @param domain     protection domain
   * @return loaded class
   */
  public Class<?> loadUnmanagedClass(String className, Resource resource, java.security.ProtectionDomain domain)
      throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("loadProxy");
    try {
      byte[] bb = resource.getBytes();
      // A null domain is replaced by one built from the resource location.
      java.security.ProtectionDomain pd = domain == null ? createProtectionDomain(className, resource) : domain;
      if (LOG.isEnabled()) {
        LOG.log(getName() + " loading class '" + className + "' from '" + resource + "'.");
      }
      Class<?> c = packageDefiner.defineClass(className, bb, pd);
      return c;
    }
    finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Per thread, the names of classes whose bytecode processors are running. It stops reentrant
   * loading of the same class.
   */
  private ThreadLocal<Set<String>> loadingNames = new LoadingNamesLocal(this);

  /**
   * Managed load a reloadable class defined by resource.
   *
   * @param jvmClassName name under which the class is defined
   * @param dottedClassName name of the class to load
   * @param resource location of bytecode (e.g. class file)
   * @return loaded class
   */

  public Class<?> loadManagedClass(String jvmClassName, String dottedClassName, Resource resource)
      throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("loadManaged");
    java.security.ProtectionDomain pd = null;
    try {
      byte[] bb = resource.getBytes();
      // Missing bytecode is reported as ClassNotFoundException.
      if (bb == null) {
        throw new ClassNotFoundException(dottedClassName);
      }

      // Check listeners run before the loaded-class test, so they fire even when the class is
      // already defined.
      SDKReloaderImpl.fireCheckListeners(getClassLoader(), dottedClassName);

      Class<?> loaded = packageDefiner.findLoadedClass(jvmClassName);
      if (loaded != null) {
        return loaded;
      }

      // Reentry for the same class on this thread, e.g. from a processor, fails with
      // ClassNotFoundException instead of recursing.
      if (loadingNames.get().contains(dottedClassName)){
        if (LOG.isEnabled()) {
          LOG.log(getName() + " skipping loading class '" + jvmClassName + "' from '" + resource + "' as it is already being loaded.");
        }
        throw new ClassNotFoundException(dottedClassName);
      }

      loadingNames.get().add(dottedClassName);

      try{
        String className = dottedClassName.replace('.', '/');
        bb = SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, getClassLoader(), className, bb, false);
        bb = SDKIntegrationImpl.processManagedClass(getClassLoader(), className, bb);
      }finally{
        // The name is removed even when a processor throws, so a failed load does not block later
        // attempts on this thread.
        loadingNames.get().remove(dottedClassName);
      }

      if (LOG.isEnabled()) {
        LOG.log(getName() + " loading class '" + jvmClassName + "' from '" + resource + "'.");
      }

      // If bytecode is already cached for the name, this records where the load came from, for the
      // duplicate report in defineReloadableClass.
      if (resourceCache.containsKey(dottedClassName)) {
        loadExceptions.put(jvmClassName, new Exception());
      }
      // pd is always null here, so no protection domain is passed.
      Class<?> c = packageDefiner.defineClassLocked(jvmClassName, bb, pd);

      return c;
    }
    finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Create a protection domain with all permissions for a class from this classloader.
   */
  private java.security.ProtectionDomain createProtectionDomain(String className, Resource resource) {
    URL location = resource.toURL();
    // Bogus URL pointing at the class file.
    if (location != null) {
      // Built from the location plus the class file path, e.g. "com/x/Foo.class" for "com.x.Foo".
      // An invalid result keeps the original location, and a null location stays null.
      String bogusURL = UrlUtil.concatPath(location.toExternalForm(), className.replace('.', '/') + ".class");
      try {
        location = new java.net.URL(bogusURL);
      }
      catch (java.net.MalformedURLException e) {
        // keep the original location
      }
    }

    return new java.security.ProtectionDomain(new java.security.CodeSource(location,
        (java.security.cert.Certificate[])null), PERMISSIONS);
  }

  /**
   * Per defined name, an Exception created at definition time, so its stack trace shows where that
   * definition happened.
   */
  private final Map<String, Exception> loadExceptions = Collections.synchronizedMap(new HashMap<String, Exception>());

  /**
   * Finds and loads a reloadable class of this runtime.
   *
   * @param className class name to look up
   * @return loaded class or null if not found
   */
  public Class<?> findReloadableClass(String className) throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("loadReloadableClass");
    try {
      if (LOG.isTraceEnabled()) {
        LOG.trace(getName() + " searching for class '" + className + "'.");
      }
      ClassDefinitionSource definition = ClassSourceFinder.findSource(this, className);
      if (definition != null) {
        return definition.loadClass(this);
      }
      else {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Class '" + className + "' not found in classloader '" + getName() + "'.");
        }
      }
    }
    catch (ClassNotFoundException e) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Class '" + className + "' not found in classloader '" + getName() + "'.");
      }
      throw e;
    }
    catch (NoClassDefFoundError e) {
      // just rethrow
      throw e;
    }
    catch (LinkageError e) {
      LOG.error(e);
      throw e;
    }
    catch (ClassLoadingException e) {
      // The cause is cast to ClassNotFoundException. With no cause, a new one carries the message.
      ClassNotFoundException cnfe = (ClassNotFoundException)e.getCause();
      if (cnfe == null) {
        throw new ClassNotFoundException(e.getMessage());
      }
      LOG.error(cnfe);
      throw cnfe;
    }
    catch (Throwable t) {
      throw RebelUtils.logAndRethrow(t);
    }
    finally {
      if (pt != null) {
        pt.stop();
      }
    }
    // Reached only when no source was found.
    return null;
  }

  /**
   * Lookup class or resource by name and return it.
   *
   * @param name resource name to lookup
   * @return lookup result or null if cannot be found
   */
  public Resource findResourceByPath(String name) {
    // The path form "a/b/C" becomes "a.b.C" before the lookup.
    String className = name.replace('/', '.');
    ClassDefinitionSource classResource = ClassSourceFinder.findSource(this, className);
    if (classResource != null) {
      return classResource.getResource();
    }
    else {
      // Falls back to the resource for the name with the magic suffix stripped.
      return getResourceByName(MethodNameUtil.stripMagicSuffix(className));
    }
  }

  public Resource getResourceByName(String name) {
    return getCachedResource(name);
  }

  public Resource getCachedResource(String name) {
    // Cached bytecode takes precedence over the resource source.
    Resource r = resourceCache.get(name);
    if (r != null)
      return r;

    return loadResource(name);
  }

  private Resource loadResource(String name) {
    return classResources.findClassResource(name);
  }

  public void cacheResource(String name, byte[] bytecode) {
    Resource res = classResources.addResource(name, bytecode);
    resourceCache.put(name, res);
  }

  /**
   * Define a reloadable class from bytecode.
   *
   * @param className class to define
   * @param bb bytecode of the class
   * @param domain protection domain
   */
  public Class<?> defineReloadableClass(String className, byte[] bb, java.security.ProtectionDomain domain) {
    // here we get name for class that will be loaded. check if newer version
    // available to avoid classcast.
    String newName = ReloadRegistry.translateClassName(getClassLoader(), className.replace('.', '/')).replace('/', '.');
    if (LOG.isInfoEnabled()) {
      LOG.info(getName() + " define reloadable class '" + className + "' as '" + newName + "'.");
    }

    // skip the definition if the class is loaded and its bytecode has not changed
    Class<?> loaded = packageDefiner.findLoadedClass(newName);
    Resource existing = classResources.getLocalClassResource(className);
    // Identical bytecode for a class already loaded under newName returns that class without
    // defining anything.
    if (loaded != null && existing != null && Arrays.equals(existing.getBytes(), bb)) {
      if (LOG.isInfoEnabled()) {
        LOG.log(getName() + " skipped define class for '" + className + "' as bytecode not changed.");
      }
      return loaded;
    }

    // create a resource so other classes will be able to find it
    Resource r = classResources.addResource(className, bb);
    // Cached before the definition, so lookups made while defining find the new bytecode.
    resourceCache.put(className, r);

    // notify of duplicate class
    if (loaded != null) {
      // Only an informational log showing the earlier definition's stack trace; nothing else
      // depends on it.
      Exception loadedLocation = loadExceptions.get(newName);
      if (loadedLocation != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info(getName() + " generated class already loaded '" + newName + "'.", loadedLocation);
        }
      }
    }

    // After the reload the name is translated again, so the bytecode can go under a different name
    // than the loaded class.
    if (loaded != null) {
      String oldClassName = newName;
      // reload the present class and define under a new name
      ReloadRegistry.reload(Collections.singleton(loaded));
      newName = ReloadRegistry.translateClassName(getClassLoader(), className.replace('.', '/')).replace('/', '.');
      if (LOG.isInfoEnabled()) {
        LOG.info(getName() + " define reloadable class '" + className + "' already present as '" + oldClassName
            + "' using '" + newName + "'.");
      }
    }

    // Re-read by the original name. When this is set, the caller gets that class rather than the
    // newly defined one.
    loaded = packageDefiner.findLoadedClass(className);

    Class<?> define;

    // The guard is keyed by the slash form and cleared in finally.
    ReentryGuard2.enter(newName.replace('.', '/'));
    try {
      define = packageDefiner.defineClass(newName, bb, domain);

      ReloadRegistry.onClassLoaded(define);
    }
    finally {
      ReentryGuard2.exit(newName.replace('.', '/'));
    }

    // Recorded for every definition, so a later duplicate can be logged with this stack trace.
    loadExceptions.put(newName, new Exception());

    // defined under a new name: initialize it unless it is a CGLIB class and notify reload listeners
    if (!newName.equals(className) && loaded != null) {
      // Classes whose name contains "ByCGLIB" are not initialized here; all others are initialized
      // eagerly.
      if (!className.contains("ByCGLIB")) {
        try {
          // ClassNotFoundException from initialization is ignored, while other errors propagate.
          Class.forName(define.getName(), true, define.getClassLoader());
        }
        catch (ClassNotFoundException e) {
          // ignoring
        }
      }

      SDKReloaderImpl.fireReloadListeners(define);
    }

    return (loaded != null) ? loaded : define;
  }

  public void addReloadListener(String className, ReloadCheckListener listener) {
    // Keys drop the magic suffix, so variants of one class share their listeners.
    String name = MethodNameUtil.stripMagicSuffix(className);
    // The lock makes get-or-create atomic, and CopyOnWriteArrayList lets readers iterate without
    // taking it.
    synchronized (reloadListeners) {
      Collection<ReloadCheckListener> listeners = reloadListeners.get(name);
      if (listeners == null) {
        listeners = new CopyOnWriteArrayList<ReloadCheckListener>();
        reloadListeners.put(name, listeners);
      }
      listeners.add(listener);
    }
  }

  public Collection<ReloadCheckListener> getReloadListeners(String className) {
    String name = MethodNameUtil.stripMagicSuffix(className);
    Collection<ReloadCheckListener> listeners = reloadListeners.get(name);
    // Never returns null.
    return listeners != null ? listeners : Collections.<ReloadCheckListener>emptyList();
  }
}
