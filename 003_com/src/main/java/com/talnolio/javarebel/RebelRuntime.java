/*
 * Per-class-loader runtime that finds class resources, keeps per-class managers and descriptors,
 * and produces the bytecode the loader defines. Requests come in through loadReloadableClass,
 * which dispatches on the class name to the locator, accessor, managed or instrumented loading
 * paths, or through processReloadableClass, which rewrites bytes the loader is already defining.
 * Managers and descriptors live in two maps keyed by HashUtil hashes of class names. The resource
 * handler is initialized lazily by the first loading or resource call, and reloading and accessor
 * creation synchronize on the wrapped class loader.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Contains the logic to control a class loader and manage a set of rebel classes.
 */
public class RebelRuntime implements ClassPath {

  // metadata
  public static final NoSuchMethodMarker NO_SUCH_METHOD = new NoSuchMethodMarker();
  /**
   * Managers are keyed by the hash of the class name as passed to getClassManager. Entries are
   * added lazily and never removed here, and refreshModifiedClasses recovers the names with
   * HashUtil.unhash.
   */
  private final Map classManagers = new EntryMap();
  private final RebelResourceHandler resources;
  /**
   * Descriptors are keyed by the hash of the slash-separated internal name, e.g. a/b/C.
   */
  private final Map classInfos = new EntryMap();

  // internal references
  private final String locatorClassName;
  /**
   * Dotted form, used to recognize a request for the locator class in loadReloadableClass.
   */
  private final String locatorClassDottedName;
  private final ClassLoader classLoader;
  private final String runtimeName;
  
  /**
   * Static, so bootstrap initialization is serialized across all runtimes.
   */
  private static final Long lock = new Long(1);
  /**
   * Set to true by the first loading or resource call, just before the resource handler is
   * initialized.
   */
  private boolean initialized = false;
  /**
   * Markers of generated class names; findReloadableResource maps a name holding one of them back
   * to the class file of its base class.
   */
  private static final String[] reloadableSuffixes = {"$$I", "$$A$", "$$M$"};
  /**
   * Cached across all runtimes after the first lookup of a locator resource.
   */
  static Class agentClass;

  public RebelRuntime(ClassLoader cl, ClassResourceSource source) {
    // Appending this object's hash code gives each runtime its own locator name, e.g. hash 12345
    // yields com/talnolio/javarebel/RebelLocator$$12345.
    this.locatorClassName = "com/talnolio/javarebel/RebelLocator$$" + hashCode();
    this.locatorClassDottedName = locatorClassName.replace('/', '.');
    this.classLoader = cl;
    this.runtimeName = RuntimeUtil.locateRuntimeName(cl);
    synchronized (lock) {
      RebelBootstrap.ensureInitialized();
    }
    if (RebelLogger.isEnabled()) RebelLogger.log("Rebel runtime under '" + getRuntimeName() + "' created.");
    // The handler is built last and receives this runtime.
    resources = new RebelResourceHandler(this, source);
  }

  public void initializeIfNeeded() {
    if (initialized) initializeSource();
  }

  public boolean isManaged(Class clazz) {
    return getClassInfo(clazz) != null;
  }

  /**
   * Converts the dotted Class name to internal form, so java.lang.String is looked up as
   * java/lang/String; null means the class is not managed.
   */
  public ClassDescriptor getClassInfo(Class clazz) {
    return findClassInfo(clazz.getName().replace('.', '/'));
  }
  
  public ClassDescriptor findClassInfo(String name) {
    return (ClassDescriptor) classInfos.get(HashUtil.hash(name));
  }

  public void putClassInfo(String name, ClassDescriptor info) {
    classInfos.put(HashUtil.hash(name), info);
  }

  public String getRuntimeName() {
    return runtimeName;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public String getLocatorClassName() {
    return locatorClassName;
  }

  public RebelResourceHandler getSourceResources() {
    return resources;
  }

  public Resource findResource(String className) {
    ClassManager classManager = getClassManager(className);
    if (classManager == null) return null;
    return classManager.getResource();
  }

  /**
   * A RewriteException during the lookup counts as no resource.
   */
  private boolean hasResource(String className) {
    try {
      return findResource(className) != null;
    } catch (RewriteException e) {
      return false;
    }
  }

  /**
   * Returns the cached manager, or creates one from the handler's class resource. When there is no
   * resource nothing is cached and null is returned, so the lookup is repeated next time. The
   * timer may be null, hence the check.
   */
  public ClassManager getClassManager(String className) {
    PerfTimer t = PerfTimer.startTimer("getClassManager");
    try {
      ClassManager classManager = (ClassManager) classManagers.get(HashUtil.hash(className));
      if (classManager == null) {
        Resource resource = resources.findClassResource(className);
        if (resource == null) return null;
        classManager = new ClassManager(this, className, resource);
        classManagers.put(HashUtil.hash(className), classManager);
      }
      return classManager;
    } finally {
      if (t != null) t.stop();
    }
  }

  public boolean isModified(Class c) throws ClassNotFoundException {
    return this.reloadIfModified(c.getName());
  }
  
  /**
   * Returns true only when the manager reports a change and the reload has run; an unchanged class
   * is left alone.
   */
  public boolean reloadIfModified(String className) throws ClassNotFoundException {
    ClassManager mgr = getClassManager(className);
    if (mgr.checkModified()) {
      reloadClass(className);
      return true;
    } else {
      return false;
    }
  }

  public void reloadClass(String className) throws ClassNotFoundException {
    // Holding the loader's monitor keeps reloads and newAccessor from interleaving; options are
    // refreshed before the class is fetched through the loader.
    synchronized (getClassLoader()) {
      RewriteOptions.refresh();
      Class cl = getClassLoader().loadClass(className);
      ClassDescriptor info = RebelRuntimes.getClassInfo(cl);
      // With bit 1 of the bootstrap flags set, a descriptor that declines reloading skips the
      // reload, the log line and the listeners.
      if (((RebelBootstrap.flags & 1) != 0) && !info.shouldReload()) {
        return;
      }
      RebelLogger.echo("JRebel: Reloading class '" + className + "'.");
      info.reload(cl);
      SDKReloaderImpl.fireReloadListeners(cl);
    }
  }

  /**
   * package-info classes only get forwarding. Other classes go through a chain in which
   * MemberMapAdapter sees events first, then SerialVersionUIDAdder, OwnerTrackingAdapter and
   * ReloadableClassAdapter, before the wrapped target visitor; the UID adder therefore sees each
   * event before the reloadable adapter does.
   */
  final ClassVisitor createVisitor(String className, Map fMap, Map mMap, ClassVisitor vi) {
    if (className.endsWith("package-info")) {
      return new ForwardingVisitor(this, vi);
    }
    ClassVisitor skel = new ReloadableClassAdapter(new ClassVisitorWrapper(vi), className.replace('.', '/'), this, fMap, mMap);
    return new MemberMapAdapter(fMap, mMap, new SerialVersionUIDAdder(new OwnerTrackingAdapter(skel)));
  }

  /**
   * The transformer fills the two maps while the class is defined; here they are only read for
   * trace output. Load listeners fire before the companion rebel class is defined, and
   * package-info gets no companion.
   */
  private Class loadInstrumentedClass(String name, Resource resource) throws ClassNotFoundException {
    PerfTimer t = PerfTimer.startTimer("loadProxy");
    try {
      Map fMap = new HashMap();
      Map mMap = new HashMap();
      byte[] bytes = resource.getBytes();
      PerfTimer.bytesProcessed += bytes.length;
      Class c = BytecodeHelpers.defineTransformedClass(getClassLoader(), name, name, bytes, new ProxyTransformer(this, name, fMap, mMap));
      if (RebelLogger.isEnabled()) {
        RebelLogger.log(getRuntimeName() + " loaded instrumented class '" + name + "' from " + " '" + resource + "'.");
        if (RebelLogger.isTraceEnabled()) 
          RebelLogger.trace(describeInstrumentation(name, fMap, mMap));
      }
      SDKReloaderImpl.fireLoadListeners(c);
      if (!name.endsWith("package-info")) {
        defineRebelClass2(name);
      }
      return c;
    } finally {
      if (t != null) t.stop();
    }
  }

  /**
   * Defines the rebel-named companion in the rebel class loader, using accessor bytes built from
   * this class's descriptor. The exit call sits in finally so the registry is left even when
   * definition fails.
   */
  private void defineRebelClass2(String name) {
    String rebelName = DescriptorUtils.toRebelName(name);
    InstrumentationRegistry.enterInstrument(rebelName.replace('.', '/'));
    try {
      RebelClassLoaderRegistry.getRebelClassLoader(getClassLoader()).defineRebelClass(rebelName, AccessorBuilder.build(findClassInfo(name.replace('.', '/'))));
    } finally {
      InstrumentationRegistry.exitInstrument(rebelName.replace('.', '/'));
    }
  }

  /**
   * Defines the managed form of a registered class. A missing descriptor or an unreadable
   * resource, including one that raises RewriteException, ends in ClassNotFoundException. The
   * class is defined under the descriptor's class name rather than the requested name and is then
   * marked loaded on the descriptor.
   */
  private Class loadManagedClass(String name) throws ClassNotFoundException {
    PerfTimer t = PerfTimer.startTimer("loadManaged");
    try {
      if (findClassInfo(name.replace('.', '/')) == null) throw new ClassNotFoundException(name);
      Resource resource = null;
      byte[] bytes = null;
      try {
        resource = findResource(name);
        if (resource != null) bytes = resource.getBytes();
      } catch (RewriteException e) {
        // ignore
      }
      if (bytes == null) throw new ClassNotFoundException(name);
      String internalName = name.replace('.', '/');
      ClassDescriptor classInfo = findClassInfo(internalName);
      // Only logs a warning with a stack trace; loading goes on.
      if (!classInfo.isBootstrapped() && RewriteOptions.isWarnOnBypass()) {
        RebelLogger.error(new Exception("Warning: Fast Boot Bypassed!"));
      }
      Map fMap = new HashMap();
      Map mMap = new HashMap();
      Class c = BytecodeHelpers.defineTransformedClass(getClassLoader(), name, classInfo.getClassName(), bytes, new ManagedTransformer(this, fMap, mMap, internalName));
      classInfo.markLoaded(c);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log(getRuntimeName() + " loaded class '" + classInfo.getClassName() + "' from '" + resource + "'.");
        if (RebelLogger.isTraceEnabled()) 
          RebelLogger.trace(describeInstrumentation(classInfo.getClassName(), fMap, mMap));
      }
      return c;
    } finally {
      if (t != null) t.stop();
    }
  }

  /**
   * Same steps as loadManagedClass, but defines the class under the descriptor's accessor name
   * through a ClassWrapperFactory and records it with markAccessorLoaded.
   */
  private Class loadAccessorClass(String name) throws ClassNotFoundException {
    PerfTimer t = PerfTimer.startTimer("loadAccessor");
    try {
      if (findClassInfo(name.replace('.', '/')) == null) throw new ClassNotFoundException(name);
      Resource resource = null;
      byte[] bytes = null;
      try {
        resource = findResource(name);
        if (resource != null) bytes = resource.getBytes();
      } catch (RewriteException e) {
        // ignore
      }
      if (bytes == null) throw new ClassNotFoundException(name);
      String internalName = name.replace('.', '/');
      ClassDescriptor classInfo = findClassInfo(internalName);
      if (!classInfo.isBootstrapped() && RewriteOptions.isWarnOnBypass()) {
        RebelLogger.error(new Exception("Warning: Fast Boot Bypassed!"));
      }
      Class c = BytecodeHelpers.defineTransformedClass(getClassLoader(), name, classInfo.getAccessorName(), bytes, new ClassWrapperFactory(this, internalName));
      classInfo.markAccessorLoaded(c);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log(getRuntimeName() + " loaded class '" + classInfo.getAccessorName() + "' from '" + resource + "'.");
      }
      return c;
    } finally {
      if (t != null) t.stop();
    }
  }

  /**
   * Tries, in this order: the locator class, built in memory; names holding $$A$, sent to accessor
   * loading with the part before the marker; names holding $$M$, sent to managed loading; a rebel
   * class resource, defined as is; and finally an instrumented load. Null means none of these
   * applied. E.g. a.B$$A$x loads the accessor for a.B.
   */
  public Class loadReloadableClass(String name) throws ClassNotFoundException {
    if (!initialized) {
      initialized = true;
      initializeSource();
    }
    PerfTimer t = PerfTimer.startTimer("loadReloadableClass");
    try {
      if (RebelLogger.isTraceEnabled()) {
        RebelLogger.trace(getRuntimeName() + " searching for class '" + name + "'.");
      }
      if (name.equals(locatorClassDottedName)) {
        byte[] bytes = LocatorBuilder.build(getLocatorClassName());
        return RebelClassLoaderRegistry.getRebelClassLoader(getClassLoader()).defineRebelClass(getLocatorClassName().replace('/', '.'), bytes);
      }
      int idx = name.indexOf("$$A$");
      if (idx != -1) return loadAccessorClass(name.substring(0, idx));
      idx = name.indexOf("$$M$");
      if (idx != -1) return loadManagedClass(name.substring(0, idx));
      Resource r = resources.getRebelClassResource(name);
      if (r != null) {
        return RebelClassLoaderRegistry.getRebelClassLoader(this.classLoader).defineRebelClass(name, r.getBytes());
      }
      // With strict lookup on, the instrumented path is tried only when the handler has a source.
      if (!RewriteOptions.isStrictLookup() || resources.hasSource()) {
        Resource resource = findResource(name);
        if (resource != null) return loadInstrumentedClass(name, resource);
      }
      if (RebelLogger.isTraceEnabled()) {
        RebelLogger.trace("Class '" + name + "' not found in classloader '" + getRuntimeName() + "'.");
      }
      return null;
    } catch (ClassNotFoundException e) {
      if (RebelLogger.isTraceEnabled()) {
        RebelLogger.trace("Class '" + name + "' not found in classloader '" + getRuntimeName() + "'.");
      }
      throw e;
    } catch (NoClassDefFoundError e) {
      throw e;
    } catch (RewriteException e) {
      // The RewriteException's cause is cast to ClassNotFoundException and rethrown after logging;
      // when there is no cause, a new one carries the message.
      ClassNotFoundException cause = (ClassNotFoundException) e.getCause();
      if (cause == null) throw new ClassNotFoundException(e.getMessage());
      RebelLogger.error(cause);
      throw cause;
    } catch (Throwable e) {
      // Any other failure is rethrown through RuntimeUtil.wrap.
      throw RuntimeUtil.wrap(e);
    } finally {
      if (t != null) t.stop();
    }
  }

  /**
   * Rewrites the bytes the loader is about to define and returns them. The input comes back
   * unchanged when the name starts with $, holds $$ without $$anonfun, or has no resource; e.g.
   * a.B$$M$1 is passed through, while a.C$$anonfun$1 is instrumented.
   */
  public byte[] processReloadableClass(String name, byte[] bytes) {
    PerfTimer t = PerfTimer.startTimer("processReloadableClass");
    try {
      if (name.startsWith("$")) return bytes;
      if (name.indexOf("$$") != -1 && name.indexOf("$$anonfun") == -1) return bytes;
      Resource resource = null;
      try {
        resource = findResource(name);
      } catch (RewriteException e) {}
      if (resource == null) return bytes;
      PerfTimer.bytesProcessed += bytes.length;
      Map fMap = new HashMap();
      Map mMap = new HashMap();
      
      byte[] result = BytecodeHelpers.transformBytecode(bytes, new NamedClassTransformer(this, name, fMap, mMap));
      if (RebelLogger.isEnabled()) {
        RebelLogger.log(getRuntimeName() + " instrumented class '" + name + "' from  '" + resource + "'.");
        if (RebelLogger.isTraceEnabled()) 
          RebelLogger.trace(describeInstrumentation(name, fMap, mMap));
      }
      if (!name.endsWith("package-info")) {
        defineRebelClass2(name);
      }
      return result;
    } finally {
      if (t != null) t.stop();
    }
  }

  private void initializeSource() {
    resources.initialize();
  }
  
  /**
   * Maps a generated class resource name to the class file that backs it, or returns null. The
   * locator name maps to the class file of the class named in the forName call. Other names are
   * checked against each suffix in turn, cutting before the marker, and the first base that has a
   * resource wins; e.g. a/B$$M$x.class gives a/B.class when a.B has a resource.
   */
  public String findReloadableResource(String name) {
    if (!name.endsWith(".class")) return null;
    String resName = name.substring(0, name.length() - ".class".length());
    String result = null;
    
    if (resName.equals(locatorClassName)) {
      if (agentClass == null) {
        try {
          agentClass = Class.forName("com.talnolio.javarebel.ag");
        } catch (ClassNotFoundException e) {
          // A missing class here becomes a NoClassDefFoundError.
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      result = agentClass.getName().replace('.', '/') + ".class";
    } else {
      for (int i = 0; i < reloadableSuffixes.length; i++) {
        int idx = resName.indexOf(reloadableSuffixes[i]);
        if (idx != -1) {
          String actual = resName.substring(0, idx);
          if (hasResource(actual.replace('/', '.'))) {
            result = actual + ".class";
            break;
          }
        }
      }
    }
    if (RebelLogger.isEnabled() && result != null) {
      RebelLogger.log(getRuntimeName() + " found reloadable class resource '" + result + "' for resource '" + name + "'.");
    }
    return result;
  }

  public Object newAccessor(Class accessorClass, boolean instance) throws Throwable {
    synchronized (getClassLoader()) {
      return RebelRuntimes.getClassInfo(accessorClass).createAccessor(getClassLoader(), instance);
    }
  }

  /**
   * Each resource method initializes the handler on first use and then delegates to it.
   */
  public URL getResourceURL(String resourceName) {
    if (!initialized) {
      initialized = true;
      initializeSource();
    }
    return resources.getResource2(resourceName);
  }

  public Enumeration getResourceEnumeration(String resourceName) {
    if (!initialized) {
      initialized = true;
      initializeSource();
    }
    return resources.getResources(resourceName);
  }

  public Enumeration listResources(String folderPath) {
    if (!initialized) {
      initialized = true;
      initializeSource();
    }
    return resources.getRebelResources(folderPath);
  }
  
  /**
   * Walks every cached manager and compares its resource with the handler's current external one.
   * A missing resource is only logged and the manager is kept; a strictly newer timestamp replaces
   * the resource; anything else is left as is.
   */
  public void refreshModifiedClasses() {
    Iterator i = classManagers.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      String className = HashUtil.unhash((Integer) entry.getKey());
      ClassManager cm = (ClassManager) entry.getValue();
      Resource oldRes = cm.getResource();
      Resource res = resources.getExternalClassResource(className);
      if (res == null) {
        RebelLogger.echo("JRebel: Class '" + className + "' was removed.");
      } else if (res.lastModified() > oldRes.lastModified()) {
        RebelLogger.echo("JRebel: Class '" + className + "' was updated.");
        cm.setClassResource(res);
      }
    }
  }

  /**
   * Builds trace text that lists the values of both maps, one per line, indented by two spaces.
   */
  private String describeInstrumentation(String name, Map fMap, Map mMap) {
    StringBuffer sb = new StringBuffer();

    sb.append("Class '" + name + "' has the following fields:\n");
    Iterator i = mMap.values().iterator();
    while (i.hasNext()) {
      MemberSignature key = (MemberSignature) i.next();
      sb.append("  ");
      sb.append(key.toString());
      sb.append("\n");
    }

    sb.append("and the following methods:\n");
    i = fMap.values().iterator();
    while (i.hasNext()) {
      MethodKey key = (MethodKey) i.next();
      sb.append("  ");
      sb.append(key.toString());
      sb.append("\n");
    }

    return sb.toString();
  }
}
