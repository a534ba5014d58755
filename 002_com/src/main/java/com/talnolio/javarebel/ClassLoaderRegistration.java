/*
 * Holds the reload state for one class loader and defines its classes through a ClassDefiner
 * backed by a ClassLoaderRebelSource registry; both are built around this object.
 * loadReloadableClass resolves a ClassLocator, and the locator loads the class through this
 * object. loadManagedClass runs bytecode processors first. defineProxyClass records the original
 * bytes and uses a cached protection domain. defineReloadableClass maps the name to a versioned
 * name and then skips, defines or reloads. Resource lookups check the local map first, then the
 * original bytes kept by ReloadSupport, then the registry.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.reload.ReloadSupport;

import java.lang.invoke.MethodHandle;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.util.BytecodeResource;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * JRebel runtime for a single class loader instance.
 */
public class ClassLoaderRegistration implements RebelClassLoaderHost, ClassLoaderProvider {

  private static final Logger LOG = LoggerFactory.getLogger("Core");
  /**
   * Name fragment from plugin config. When a BytecodeResource's class name contains it,
   * defineReloadableClass logs a stack trace with its define message; null turns this off.
   */
  private static final String MARKER = PluginConfig.getResourceTrace();

  private final ClassLoaderRebelSource resourceRegistry;
  private final ClassLoader loader;
  private final String identity;

  private final ClassDefiner classDefiner;

  /**
   * Single AllPermission collection built in the static block. It serves domains in
   * defineFromResource and is the fallback when the loader's permissions can't be read.
   */
  public final static PermissionCollection ALL_PERMISSIONS;

  /**
   * Volatile so that a destroy on one thread is seen by isDestroyed on others; it also makes
   * destroy run only once.
   */
  private volatile boolean destroyed = false;

  /**
   * Resources stored by storeResource and registerBytes, keyed by resource name. An entry marks a
   * class as redefined, which enables definition traces and reload listeners in loadManagedClass.
   */
  private final Map<String, Resource> resources = Collections.synchronizedMap(new HashMap<String, Resource>());
  /**
   * Per class name, an Exception captured when the class was defined, kept only to log the stack
   * of an earlier definition.
   */
  private final Map<String, Exception> definitionTraces = Collections.synchronizedMap(new HashMap<String, Exception>());
  /**
   * Maps a class URL built from a resource URL to the URL the loader itself reports for that class
   * file.
   */
  private final Map<String, URL> urlCache = Collections.synchronizedMap(new HashMap<String, URL>());
  /**
   * Protection domains keyed by code source location string, so classes from the same location
   * share one domain.
   */
  private final Map<String, ProtectionDomain> domainCache = Collections.synchronizedMap(new HashMap<String, ProtectionDomain>());

  /**
   * The registry is built before the definer because ClassDefiner takes it as an argument; both
   * receive this object while it is still being constructed.
   */
  ClassLoaderRegistration(ClassLoader loader, ClassResourceSource source) {
    this.loader = loader;
    this.identity = MiscUtil.identityToString(loader);
    if (LOG.isEnabled()) {
      LOG.log("Rebel runtime under '" + identity + "' created.");
    }

    resourceRegistry = new ClassLoaderRebelSource(this, source);
    classDefiner = new ClassDefiner(this, resourceRegistry);
  }

  @Override
  public ClassLoader getClassLoader() {
    return loader;
  }

  @Override
  public String getName() {
    return identity;
  }

  public ClassLoaderRebelSource getResourceRegistry() {
    return resourceRegistry;
  }

  public ClassDefiner getClassDefiner() {
    return classDefiner;
  }

  @Override
  public void initialize() {}

  @Override
  public URL findResource(String s) {
    return null;
  }

  @Override
  public Enumeration<URL> findResources(String s) {
    return null;
  }

  /**
   * Maps the given class name through its class locator. Before the first reload, or when no
   * locator is found, the name is returned unchanged.
   */
  @Override
  public String mapClassName(String name) {
    if (com.talnolio.jrebelbase.facade.ReloadState.beforeReload()) {
      return name;
    }
    ClassLocator locator = ClassLocators.resolveLegacy(this, name);
    if (locator != null) {
      return locator.getName();
    }
    return name;
  }

  /**
   * Tears down once: marks the registration destroyed and disables the registry. Unless the VM is
   * shutting down, it also runs the SDK destruction listeners and removes the loader from the
   * remoting registry.
   */
  public void destroy() {
    if (destroyed) {
      return;
    }

    destroyed = true;
    if (LOG.isEnabled()) {
      LOG.log("Rebel runtime '" + identity + "' destroyed.");
    }

    resourceRegistry.disable();

    // During shutdown only local state is cleared; listener and remoting cleanup is skipped.
    if (VmBooted.shutdownInProgress) {
      return;
    }

    SDKIntegrationImpl.getInstance().runDestructionListeners(getClassLoader());
    RemotingRegistry remotingRegistry = RemotingRegistry.getInstance();
    remotingRegistry.removeClassLoader(getClassLoader());
  }

  public boolean isDestroyed() {
    // Also reports true when the loader is null or the VM is shutting down, even if destroy never
    // ran.
    return destroyed || getClassLoader() == null || VmBooted.shutdownInProgress;
  }

  /**
   * Returns an already loaded class if there is one. Otherwise it defines the resource's bytes
   * with an all-permissions domain whose code source is the resource URL, and ActiveTracker marks
   * the name while this runs.
   */
  public Class<?> defineFromResource(String name, Resource resource) throws ClassNotFoundException {
    ClassDefiner definer = getClassDefiner();

    Class<?> clazz = definer.findLoadedClass(name);
    if (clazz != null) {
      return clazz;
    }

    ActiveTracker.enter(name);
    try {
      return definer.defineClassGuarded(name, resource.getBytes(), new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[]) null), ALL_PERMISSIONS), false);
    } finally {
      // Exit is in finally so that the tracker is cleared even when definition throws.
      ActiveTracker.exit(name);
    }
  }

  /**
   * Defines a class from the resource's bytes after recording them as original bytes. A null
   * domain is replaced by the cached domain for the class's code source.
   */
  public Class<?> defineProxyClass(String name, Resource resource, ProtectionDomain domain) throws ClassNotFoundException {
    StopWatch watch = PerfTimer.start("loadProxy");
    try {
      byte[] bytes = resource.getBytes();
      // Recorded before definition so that lookupResource can find these bytes through
      // ReloadSupport.
      ReloadSupport.forLoader(this.loader).addOriginalBytes(name, bytes, resource);
      if (domain == null) {
        domain = getProtectionDomain(name, resource);
      }

      if (LOG.isEnabled()) {
        LOG.log(getName() + " loading class '" + name + "' from '" + resource + "'.");
      }

      return classDefiner.defineClass(name, bytes, domain);
    } finally {

      watch.stop();
    }
  }

  /**
   * Per-thread set of resource names whose bytecode processors are running. loadManagedClass uses
   * it to stop a re-entrant load of the same class on one thread.
   */
  private ThreadLocal<Set<String>> loadingClasses = new LoadingClassesThreadLocal(this);
  
  static {
    // Static setup: initializes the registry class and reload hooks, builds the shared
    // AllPermission collection, and looks up SecureClassLoader.getPermissions as a method handle,
    // which is null when not found.
    ClassLoaderRebelSource.initialize();
    
    ReloadHooks.init();
    AllPermission allPermission = new AllPermission();
    // AllPermission's own collection type is used so that the permission can be added to it.
    ALL_PERMISSIONS = allPermission.newPermissionCollection();
    ALL_PERMISSIONS.add(allPermission);
    
    getPermissionsHandle = 
        MethodHandleBuilder.findVirtualOrNull(SecureClassLoader.class, "getPermissions", PermissionCollection.class, CodeSource.class);
  }

  /**
   * Null bytes raise ClassNotFoundException, and an already loaded name is returned as is.
   * Otherwise the bytes are registered, run through the bytecode processors and defined. When a
   * class named by resourceName is already loaded, its protection domain is reused.
   */
  public Class<?> loadManagedClass(String name, String resourceName, Resource resource) throws ClassNotFoundException {
    StopWatch watch = PerfTimer.start("loadManaged");
    try {
      ProtectionDomain domain = null;
      byte[] bytes = resource.getBytes();
      if (bytes == null) {
        throw new ClassNotFoundException(resourceName);
      }

      Class<?> possible = classDefiner.findLoadedClass(name);
      if (possible != null) {
        return possible;
      }

      // Registered before processing, so the raw bytes can be found in the registry while the
      // processors run.
      resourceRegistry.addResource(resourceName, bytes);    
      
      Class<?> oldClass = classDefiner.findLoadedClass(resourceName);
      if (oldClass != null) {
        // Read with the security manager bypassed, since getProtectionDomain can be
        // permission-checked.
        domain = SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<ProtectionDomain>) () -> {
          return oldClass.getProtectionDomain();
        });
      }
      // Processors take the slash form of the name; for example, a.b.C becomes a/b/C.
      String className = resourceName.replace('.', '/');
      // If a processor triggers a load of the same resource on this thread, it gets
      // ClassNotFoundException instead of recursing.
      if (loadingClasses.get().contains(resourceName)) {
        if (LOG.isEnabled()) {
          LOG.log(getName() + " skipping loading class '" + name + "' from '" + resource
              + "' as it is already being loaded.");
        }
        throw new ClassNotFoundException(resourceName);
      }
      
      loadingClasses.get().add(resourceName);
      
      try {
        bytes = SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, getClassLoader(), className, bytes, true);
      } finally {
        // Removed in finally so that a failing processor does not leave the name blocked for this
        // thread.
        loadingClasses.get().remove(resourceName);
      }

      if (LOG.isEnabled()) {
        LOG.log(getName() + " loading class '" + name + "' from '" + resource + "'.");
      }

      if (resources.containsKey(resourceName)) {
        // A trace is kept only for classes redefined through storeResource or registerBytes.
        definitionTraces.put(name, new Exception());
      }

      Class<?> result = classDefiner.defineClassGuarded(name, bytes, domain);
      
      // Listeners fire only for redefined, tracked names, and not when the resource's class is
      // exactly BytecodeResource; subclasses still pass.
      if (resources.containsKey(resourceName) && NameUtil.isTrackedName(name) && resource.getClass() != BytecodeResource.class) {
        SDKReloaderImpl.fireReloadListeners(result);
      }

      return result;
    } finally {
      watch.stop();
    }
  }

  private static final MethodHandle getPermissionsHandle;

  /**
   * Asks a SecureClassLoader for its permissions through the method handle. ALL_PERMISSIONS is
   * used when the handle is missing, the loader is another kind, or the call throws, in which case
   * the error is logged.
   */
  private PermissionCollection getPermissionsFor(CodeSource codeSource) {

    final ClassLoader cl = getClassLoader();
    PermissionCollection ret = null;

    if (getPermissionsHandle != null && cl instanceof SecureClassLoader) {
      try {
        return (PermissionCollection) getPermissionsHandle.invoke(cl, codeSource);
      } catch (Throwable e) {
        LOG.error(e);
      }
    }
    if (ret == null) {
      ret = ALL_PERMISSIONS;
    }
    return ret;
  }

  /**
   * Domains are cached per code source location, so a second class from the same jar reuses the
   * first class's domain.
   */
  private ProtectionDomain getProtectionDomain(String name, Resource resource) {
    CodeSource codeSource = getCodeSource(name, resource);
    String key = codeSource.getLocation().toString();

    ProtectionDomain domain = domainCache.get(key);
    if (domain != null) {
      return domain;
    }

    // check-then-put is racy, so several domain objects per location may be created
    PermissionCollection permissions = getPermissionsFor(codeSource);
    domain = new ProtectionDomain(codeSource, permissions, getClassLoader(), null);
    domainCache.put(key, domain);
    return domain;

  }

  /**
   * Picks the code source URL in this order: the URL the loader reports for the class file (the
   * jar file URL for a jar entry), then the resource URL joined with the class path, then the bare
   * resource URL.
   */
  private CodeSource getCodeSource(String name, Resource resource) {

    // For a.b.C this is a/b/C.class.
    String expect = name.replace('.', '/') + ".class";
    URL url = resolveUrl(resource.toURL(), expect);

    if (url != null) {
      String key = url.toString();
      URL cr = urlCache.get(key);
      if (cr == null) {
        cr = findClassUrl(expect);
        urlCache.put(key, cr);
      }
      if (cr != null) {
        return new CodeSource(cr, (Certificate[]) null);
      }

      return new CodeSource(url, (Certificate[]) null);
    } else {
      return new CodeSource(resource.toURL(), (Certificate[]) null);
    }
  }

  /**
   * Appends the class file path to the resource URL. Returns null when there is no resource URL or
   * the result is malformed.
   */
  private URL resolveUrl(URL resourceURL, String expect) {
    if (resourceURL == null) {
      return null;
    }
    try {
      return new URL(UrlUtil.concatPath(resourceURL.toExternalForm(), expect));
    } catch (MalformedURLException e) {
      // no URL can be built
    }
    return null;
  }

  /**
   * Asks the loader for the class file between GuardFacade enter and exit, with exit in finally. A
   * jar entry maps to its jar file URL, other URLs have the path appended, and malformed URLs or
   * runtime failures yield null.
   */
  private URL findClassUrl(String expect) {
    GuardFacade.enter();
    try {
      URL test = loader.getResource(expect);
      if (ResourceUtils.isJarURL(test)) {
        return ResourceUtils.extractJarFileURL(test);
      }
      if (test == null) {
        return null;
      }
      return new URL(UrlUtil.concatPath(test.toExternalForm(), expect));
    } catch (MalformedURLException e) {
      // no URL can be built
    } catch (RuntimeException e) {
      // runtime failures while resolving the resource are ignored
    } finally {
      GuardFacade.exit();
    }
    return null;
  }

  /**
   * If ensureInitialized reports true and the class is already loaded, that class is returned.
   * Otherwise a ClassLocator is resolved and loads the class through this object; a null return
   * means the class was not found here.
   */
  public Class<?> loadReloadableClass(String name) throws ClassNotFoundException {
    if (getResourceRegistry().ensureInitialized()) {
      Class<?> result = classDefiner.findLoadedClass(name);
      if (result != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info(getName() + " initialized by '" + name + "'.");
        }

        return result;
      }
    }

    StopWatch watch = PerfTimer.start("loadReloadableClass");
    try {
      try {
        ClassLocator locator = ClassLocators.resolve(this, name);
        if (locator != null) {
          if (NameUtil.isTrackedName(name)) {
            // For tracked names, the loading thread is registered with the slash form of the name
            // before the locator loads.
            LoaderRegistry.registerCurrentThread(loader, name.replace('.', '/'));
          }
          return locator.loadClass(this);
        } else {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Class '" + name + "' not found in classloader '" + getName() + "'.");
          }
        }
        return null;
      } catch (ClassNotFoundException e) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Class '" + name + "' not found in classloader '" + getName() + "'.");
        }
        throw e;
      } catch (NoClassDefFoundError e) {
        throw e;
      } catch (LinkageError ee) {
        // Duplicate-definition errors are rethrown silently; other linkage errors are logged
        // first.
        if (!ClassDefiner.isDuplicateDefinitionError(getClassLoader(), ee)) {
          LOG.error(ee);
        }
        throw ee;
      } catch (StacklessRuntimeException se) {
        // The cause is cast to ClassNotFoundException. When there is no cause, a new exception is
        // built from the message.
        ClassNotFoundException ee = (ClassNotFoundException) se.getCause();
        if (ee == null) {
          throw new ClassNotFoundException(se.getMessage());
        }
        LOG.error(ee);
        throw ee;
      } catch (Throwable t) {
        throw RebelJarUtil.logAndRethrow(t);
      }
    } finally {
      watch.stop();
    }
  }

  /**
   * Maps the name to its versioned form for this loader, normalizes it, then looks it up.
   */
  public Resource findResourceFor(String name) {
    String groupId = ReloadSupport.resolveVersionedName(name, getClassLoader());
    return lookupResource(NameUtil.normalize(groupId));
  }

  public Resource getCachedResource(String groupId) {
    // Throws NullPointerException on a null groupId before the map is touched.
    groupId.hashCode();
    return resources.get(groupId);
  }

  /**
   * Lookup order: redefined resources, then original bytes recorded by ReloadSupport, then the
   * registry.
   */
  public Resource lookupResource(String groupId) {
    Resource existing = getCachedResource(groupId);
    if (existing != null) {
      return existing;
    }

    existing = ReloadSupport.forLoader(loader).getOriginalBytes(groupId);
    if (existing != null) {
      return existing;
    }

    return getRegisteredResource(groupId);
  }

  private Resource getRegisteredResource(String groupId) {
    return resourceRegistry.findClassResource(groupId);
  }

  /**
   * Keeps the registry and the local map in step; an entry in resources marks the class as
   * redefined.
   */
  private void storeResource(String groupId, byte[] bytes, Resource resource) {
    resourceRegistry.addResource(groupId, bytes);
    resources.put(groupId, resource);
  }

  /**
   * Stores the resource returned by the registry under the same name, so lookups through resources
   * and the registry agree.
   */
  public void registerBytes(String resourceName, byte[] bytes) {
    Resource result = resourceRegistry.addResource(resourceName, bytes);
    resources.put(resourceName, result);
  }

  /**
   * Defines or redefines a class under its versioned name. Unchanged bytes return the loaded
   * class, and an existing class is reloaded with its origin returned. A new class is defined
   * directly, or, when the versioned name differs, resolved from the already loaded plain-named
   * class.
   */
  public Class<?> defineReloadableClass(String name, Resource resource, ProtectionDomain protectionDomain, boolean preloaded) {
    String versionedName = ReloadSupport.toVersionedName(getClassLoader(), name.replace('.', '/')).replace('/', '.');

    if (MARKER != null && name.contains(MARKER) && resource instanceof BytecodeResource) {
      LOG.info("{} define reloadable class '{}' as '{}'.", getName(), name, versionedName, new Throwable());
    } else {
      LOG.info("{} define reloadable class '{}' as '{}'.", getName(), name, versionedName);
    }

    Class<?> current = classDefiner.findLoadedClass(versionedName);

    // Stored bytes are compared only when a class under the versioned name already exists.
    Resource currentResource = current != null ? resourceRegistry.getLocalClassResource(name) : null;

    byte[] bytes = resource.getBytes();

    if (currentResource != null && Arrays.equals(currentResource.getBytes(), bytes)) {
      LOG.info("{} skipped define class for '{}' as bytecode not changed.", getName(), name);
      return current;
    }

    // Stored before defining, so resource lookups made during definition see the new bytes.
    storeResource(name, bytes, resource);

    // Preloaded classes skip the processor monitor; the same flag gates the exit in finally.
    if (!preloaded) {
      ClassLoaderBytecodeProcessorMonitor.enter(getClassLoader(), name);
    }
    try {
      // Handle for this loader and versioned name from LoaderRegistry, closed by
      // try-with-resources on every return and throw.
      try (LoaderHandle handle = LoaderRegistry.acquire(this.loader, versionedName)) {
        if (current != null) {
          Exception definitionTrace = definitionTraces.get(versionedName);
          if (definitionTrace != null) {
            LOG.info("{} generated class already loaded '{}'.", getName(), versionedName, definitionTrace);
            LOG.info("For comparison now we are at", new Exception());
          }
          // A class without a module from ReloadSupport is treated as system-level and returned
          // unchanged.
          if (ReloadSupport.getModule(current) == null) {
            LOG.info("{} generated class '{}' already present as system class.", getName(), name);
            // system-level classes are returned without reloading
            return current;
          } else if (ReloadState.beforeReload()) {
            LOG.info("{} generated class '{}' already defined concurrently before first reload, rejecting this definition.", getName(), name);
            throw new LinkageError("loader '" + getName() + "' attempted duplicate class definition for " + name);
          }
          ReloadSupport.reloadClasses(Collections.singleton(current));
          Class<?> currentClass = VersionFacade.getCurrentClass(current);

          LOG.info("{} define reloadable class '{}' already present as '{}' using '{}'.", getName(), name, versionedName, currentClass.getName());

          return VersionFacade.getOriginClass(current);

        } else {
          if (versionedName.equals(name)) {
            // just load the first version
            Class<?> initial = classDefiner.defineClass(versionedName, bytes, protectionDomain);
            return VersionFacade.getOriginClass(initial);

          } else {
            // Because the versioned name differs, the plain name must already be loaded; its
            // current version is resolved from it.
            Class<?> created = classDefiner.findLoadedClass(name);

            if (created == null) {
              IllegalStateException ee = new IllegalStateException("expected '" + name + "' to be loaded");
              LOG.error(ee);
              throw ee;
            }

            Class<?> resolved = VersionFacade.getCurrentClass(created);
            String expected = resolved.getName();
            // When the handle is not active, the origin is reloaded and the current class is read
            // again before listeners fire.
            if (!handle.isActive()) {

              ReloadSupport.reloadOrigin(resolved);
              resolved = VersionFacade.getCurrentClass(created);
              LOG.info("{} define reloadable class race '{}' already present as '{}' using '{}'.", getName(), name, expected, resolved.getName());

            }


            SDKReloaderImpl.fireReloadListeners(resolved);

            return VersionFacade.getOriginClass(resolved);

          }
        }

      }
    } finally {
      if (!preloaded) {
        ClassLoaderBytecodeProcessorMonitor.exit(getClassLoader(), name);
      }
      // Recorded on every path that enters the try, including throws, so that later definitions
      // can log this one's stack.
      definitionTraces.put(versionedName, new Exception());
    }
  }

}
