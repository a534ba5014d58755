/*
 * Resolves class names requested from a delegate class loader to reloadable classes, and
 * dispatches field access and method calls so they reach reloaded code. loadReloadableClass routes
 * each name by its suffix ("$$I", "$$A$", "$$M$", the generated locator name, or none) to a loader
 * that defines bytecode through ClassBytecodeHelper. getReloadableClassURL answers resource
 * lookups for the same name shapes. Each managed class gets a ResourceWatcher cached in
 * resourceMonitors, and names with no managed resource are remembered in unmanagedClasses so they
 * are looked up only once. The field and invoke helpers walk a class hierarchy, reload changed
 * classes through checkAndReload, and use either the class's ProxyRegistry or cached reflective
 * Invokers, always bracketing their work with LoadGuard start and stop calls.
 */
package com.talnolio.javarebel;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;

@SuppressWarnings({"unchecked"})
public class RebelRuntime implements ClassInfoSource {

  public static final NoSuchMethodHelper NO_SUCH_METHOD = new NoSuchMethodHelper();

  /*
   * Resource monitors of the managed classes, by class name.
   */
  private final Map resourceMonitors = new HashMap();
  // Names already found to have no managed resource. getResourceMonitor checks this set before
  // asking the resource sources, so a negative answer is computed once per name. The constructor
  // seeds one licensing class so it is never treated as managed.
  private final Set unmanagedClasses = new HashSet();
  private final ClassResourceSource resourceSource;
  // Registries keyed by slash-separated class name, for example "a/b/C", which is why every caller
  // converts the dotted name with replace('.', '/') before looking up.
  private final Map classRuntimes = new ClassRuntimeMap();
  private long startTime = System.currentTimeMillis();
  // Reflective invokers cached under the key class name + "." + method name + descriptor, for
  // example "a.B.foo(I)V". The map is synchronized so concurrent get and put calls from
  // getMethodWrapper stay consistent.
  private final Map methodWrappers = Collections.synchronizedMap(new HashMap());
  // The hash code makes the locator name differ per runtime. For example, a hash code of 12345
  // gives "com/talnolio/javarebel/RebelLocator$$12345", and runtimeClassName is the dotted
  // form.
  private final String runtimeName = new StringBuffer().append("com/talnolio/javarebel/RebelLocator$$").append(hashCode()).toString();
  private final String runtimeClassName = runtimeName.replace('/', '.');
  private final ClassLoader classLoader;
  // A single static monitor shared by every RebelRuntime, used only to serialize Logger2.init
  // across instances.
  private static final Long lock = new Long(1);
  private boolean initialized = false;
  // Class objects filled lazily by classForName on first use and then reused. classClass is the
  // following field.
  static Class reflectionClass;
  static Class classClass;

  public RebelRuntime(ClassLoader delegate, ClassResourceSource resourceSource) {
    // Seeded before any lookup can run, so getResourceMonitor returns null for this name from the
    // first call.
    unmanagedClasses.add("com.talnolio.licensing.UserLicense");
    this.classLoader = delegate;
    synchronized (lock) {
      Logger2.init();
    }
    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append("Rebel runtime under '").append(describeClassLoader()).append("' created.").toString());
    }
    this.resourceSource = resourceSource;
  }

  // True when the runtime owning clazz's loader has a ProxyRegistry for it. That runtime may be a
  // different RebelRuntime than this one.
  public boolean hasRebelClass(Class clazz) {
    return getRebelClassRuntime(clazz) != null;
  }

  // Resolves through the runtime registered for the class's loader, not through this instance. It
  // returns null when the loader has no runtime or the name has no registry, for example "a.b.C"
  // looked up as "a/b/C".
  public ProxyRegistry getRebelClassRuntime(Class clazz) {
    RebelRuntime runtime = RebelClassLoaders.getRebelRuntime(clazz);
    if (runtime == null) {
      return null;
    }
    return runtime.getClassRuntime(clazz.getName().replace('.', '/'));
  }

  public ProxyRegistry getClassRuntime(String name) {
    return (ProxyRegistry) classRuntimes.get(name);
  }

  public void putClassRuntime(String name, ProxyRegistry runtime) {
    classRuntimes.put(name, runtime);
  }

  // Produces a label such as "MyLoader@1234" for log messages. The identity hash separates loader
  // instances of the same class.
  private String describeClassLoader() {
    return new StringBuffer().append(classLoader.getClass().getName()).append("@").append(System.identityHashCode(classLoader)).toString();
  }

  public ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public String getRuntimeName() {
    return runtimeName;
  }

  /*
   * Find the resource for a managed class.
   */
  public ClassResource getClassResource2(String name) {

    // The watcher lookup caches both outcomes, so repeated calls for the same name do no further
    // resource searching.
    ResourceWatcher result = getResourceMonitor(name);
    if (result == null) {
      // not found, we assume it does not exist at all
      return null;
    }
    return result.getResource();
  }

  /*
   * Find the resource of a class if it is managed, preferring the monitored dir source.
   * @return null if it can not be found or is not managed.
   */
  private ClassResource findManagedResource(String name) {

    // The class must first exist in this runtime's own source. Only then is the monitored-dir copy
    // tried, and it wins when configuration accepts it as managed. Otherwise the original resource
    // is used if accepted, and null means the class is not managed.
    ClassResource resource = resourceSource.getClassResource(name);
    if (resource == null) return null;
    // try to find classresource from monitored dir source
    ClassResource moniteredResource = MonitoredDirClassResourceSource.getInstance().getClassResource(name);
    // check if managed by monitored dir source
    if (moniteredResource != null && ConfigurationFactory.getInstance().isManagedClass(getClassLoader(),
        name, moniteredResource)) {
      return moniteredResource;
    }

    // check if managed by classresource source
    if (ConfigurationFactory.getInstance().isManagedClass(getClassLoader(), name, resource)) {
      return resource;
    }
    return null;
  }

  public ResourceWatcher getResourceMonitor(String name) {

    // Profiler.start can yield null, which is why every stop call is null-checked.
    Profiler p = Profiler.start("getResourceMonitor");
    try {

      ResourceWatcher result;
      // Locking on the delegate loader makes the cache check, the resource search and the put or
      // unmanaged-add one step. reloadClass and newAccessor take the same lock.
      synchronized (getClassLoader()) {
        result = (ResourceWatcher) resourceMonitors.get(name);
        if (result == null) {
          // This return leaves from inside the try, so the finally block still stops the profiler.
          if (unmanagedClasses.contains(name)) {
            return null;
          } else {
            // On a first lookup the name ends in exactly one of two states: a cached watcher or an
            // entry in unmanagedClasses. A later call takes the fast path either way.
            ClassResource res = findManagedResource(name);
            if (res != null) {
              result = new ResourceWatcher(res);
              resourceMonitors.put(name, result);
            } else {
              // Remember the name as unmanaged
              unmanagedClasses.add(name);
            }
          }
        }
      }
      return result;
    } finally {
      if (p != null) p.stop();
    }
  }

  /*
   * Reloads the class if its resource was modified. Returns whether it was reloaded.
   */
  public boolean checkAndReload(Class rebelClass) throws ClassNotFoundException {
    // Delegates to the runtime that owns the class's loader, so a class from another runtime is
    // checked against that runtime's watchers.
    return RebelClassLoaders.getRebelRuntime(rebelClass).reloadIfModified(rebelClass.getName());
  }

  /*
   * Is modified? (and reloads if modified). Indicate true / false.
   */
  private boolean reloadIfModified(String className) throws ClassNotFoundException {
    // The check goes through getResourceMonitor, so it uses the cached watcher for this name.
    if (getResourceMonitor(className).isModified()) {
      reloadClass(className);
      return true;
    }
    return false;

  }

  /*
   * Reloads the given class and notifies the reload listeners.
   */
  public void reloadClass(String className) throws ClassNotFoundException {
    // Loading, the registry update and the listener calls all run under the loader lock, so they
    // do not interleave with getResourceMonitor on the same loader.
    synchronized (getClassLoader()) {
      Class clazz = getClassLoader().loadClass(className);
      ProxyRegistry rebelClass = getRebelClassRuntime(clazz);
      // Continues only when bit 0 of Logger2.flags is clear or the registry is frozen. Otherwise
      // it returns before any regeneration or listener call.
      if (((Logger2.flags & 1) == 0) || rebelClass.isFrozen()) {
        LogFacade.echo(new StringBuffer().append("JavaRebel: Reloading class '").append(className).append("'.").toString());
      } else {
        return;
      }
      // Names are regenerated before the Introspector caches are flushed, so bean info built
      // afterwards reflects the reloaded class. Reload listeners are told last.
      rebelClass.regenerateNames();
      Introspector.flushCaches();
      SDKReloaderImpl.fireReloadListeners(clazz);
    }
  }

  /*
   * Load a regular class, instrumented from the given resource.
   */
  private Class loadInstrumentedClass(String name, ClassResource resource) throws ClassNotFoundException {
    Profiler p = Profiler.start("loadProxy");
    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader())
          .append(" loading instrumented class '").append(name).append("' from ").append(" '").append(resource).append("'.").toString());
    }
    // The same name is passed as both source and defined name, unlike the managed and accessor
    // loaders, which define the bytes under a derived name.
    Class result = ClassBytecodeHelper.defineRebelClass2(
        getClassLoader(), name, name, resource,
        new SlashNameVisitorFactory(this, name));

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loaded instrumented class '").append(name).append("' from ")
          .append(" '").append(resource).append("'.").toString());
    }

    // The profiler is stopped before the load listeners run, so listener time is not counted under
    // "loadProxy".
    if (p != null) p.stop();

    SDKReloaderImpl.fireLoadListeners(result);
    return result;
  }

  /*
   * Load the managed class under its proxy class name.
   */
  private Class loadManagedClass(String name) throws ClassNotFoundException {
    Profiler p = Profiler.start("loadManaged");
    // The managed, accessor-interface and accessor loaders all require a ProxyRegistry for the
    // base class and return null without one. Plain instrumented loading needs only a managed
    // resource.
    if (getClassRuntime(name.replace('.', '/')) == null) {
      return null;
    }

    ClassResource resource = getClassResource2(name);
    if (resource == null) {
      return null;
    }

    String slashName = name.replace('.', '/');
    ProxyRegistry rebelClass = getClassRuntime(slashName);

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loading class '").append(rebelClass.getProxyClassName()).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }

    // The bytes come from the original class's resource but are defined under the proxy name held
    // by the registry.
    Class result = ClassBytecodeHelper.defineRebelClass2(
        getClassLoader(), name, rebelClass.getProxyClassName(), resource,
        new ProxyVisitorFactory(this, slashName));
    // The registry keeps the defined proxy class, so later calls can reach it through
    // getRebelClassRuntime.
    rebelClass.setProxyClass(result);

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loaded class '").append(rebelClass.getProxyClassName()).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }
    if (p != null) p.stop();
    return result;
  }

  /*
   * Load a methods accessor interface.
   */
  private Class loadAccessorInterface(String name) throws ClassNotFoundException {

    Profiler p = Profiler.start("loadAccessorInterface");

    if (getClassRuntime(name.replace('.', '/')) == null) {
      return null;
    }

    ClassResource resource = getClassResource2(name);

    if (resource == null) {
      return null;
    }

    /*
     * the name of the class, for which this accessor interface is for.
     */
    String slashName = name.replace('.', '/');
    // The interface name is derived from the base name, for example "a.b.C" becomes "a.b.C$$I".
    String interfaceName = new StringBuffer().append(name).append("$$I").toString();

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loading class '").append(interfaceName).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }

    Class result = ClassBytecodeHelper.defineRebelClass2(
        getClassLoader(), name, interfaceName, resource,
        new ClassResourceVisitorFactory(this, slashName));

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loaded class '").append(interfaceName).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }
    if (p != null) p.stop();
    return result;
  }

  /*
   * Load a methods accessor.
   */
  private Class loadAccessorClass(String name) throws ClassNotFoundException {
    Profiler p = Profiler.start("loadAccessor");

    if (getClassRuntime(name.replace('.', '/')) == null) {
      return null;
    }

    ClassResource resource = getClassResource2(name);
    if (resource == null) {
      return null;
    }

    /*
     * the name of the class, for which this accessor is for.
     */
    String slashName = name.replace('.', '/');
    ProxyRegistry rebelClass = getClassRuntime(slashName);

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loading class '").append(rebelClass.getAccessorName()).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }

    // The class is defined under the accessor name stored in the registry, using the base class's
    // resource.
    Class result = ClassBytecodeHelper.defineRebelClass2(
        getClassLoader(), name, rebelClass.getAccessorName(), resource,
        new ProxyMethodVisitorFactory(this, slashName));

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" loaded class '").append(rebelClass.getAccessorName()).append("'")
          .append(" from '").append(resource).append("'.").toString());
    }
    if (p != null) p.stop();
    return result;
  }

  // Dispatches on the requested name. For example, "a.b.C$$I" goes to
  // loadAccessorInterface("a.b.C"), "a.b.C$$A$1" to loadAccessorClass("a.b.C"), "a.b.C$$M$x" to
  // loadManagedClass("a.b.C"), and a plain "a.b.C" to loadInstrumentedClass when a managed
  // resource exists.
  public Class loadReloadableClass(String name) throws ClassNotFoundException {

    // The first call registers the delegate loader with Logger2. The flag is set before the call,
    // so the registration happens once per runtime.
    if (!initialized) {
      initialized = true;
      Logger2.register(classLoader);
    }
    // Paired with stopLoading in the finally block, so the guard is released on every return and
    // throw.
    LoadGuard.startLoading();
    try {

      if (LogFacade.isEnabled()) {
        LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" searching for class '").append(name).append("'.").toString());
      }

      // generate the locator class on the fly
      if (name.equals(runtimeClassName)) {
        // The locator class has no resource. Its bytes are generated from the slash-form runtime
        // name and defined through this loader's rebel class loader.
        byte[] bytes = RebelLocatorGenerator.buildLocatorClassBytes(getRuntimeName());
        return RebelClassLoaders.getRebelClassLoader(getClassLoader()).defineRebelClass(getRuntimeName().replace('/', '.'), bytes);
      }

      // The branches are exclusive and checked in this order. A name with a suffix returns
      // whatever its loader gives, even null, without reaching the "not found" log below.
      if (name.endsWith("$$I")) {
        return loadAccessorInterface(name.substring(0, name.length() - "$$I".length()));
      } else {
        int i = name.indexOf("$$A$");
        if (i != -1) {
          return loadAccessorClass(name.substring(0, i));
        } else {
          int j = name.indexOf("$$M$");
          if (j != -1) {
            return loadManagedClass(name.substring(0, j));
          } else {
            // A plain name is loaded only when it resolves to a managed resource. Otherwise
            // control falls through to the "not found" log and null.
            ClassResource resource = getClassResource2(name);

            if (resource != null) {
              return loadInstrumentedClass(name, resource);
            }
          }
        }
      }

    } catch (ClassNotFoundException e) {
      LogFacade.error(e);
      throw e;
    } catch (RebelWrapperException e) {
      // The cause is expected to be a ClassNotFoundException. It is unwrapped so callers see the
      // same exception type as the branch above.
      ClassNotFoundException ex = (ClassNotFoundException) e.getCause();
      LogFacade.error(ex);
      throw ex;
    } catch (Throwable e) {
      // Any other failure is rethrown through ReloadException.wrap after the finally block
      // releases the guard.
      throw ReloadException.wrap(e);
    } finally {
      LoadGuard.stopLoading();
    }

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" not found class '").append(name).append("'.").toString());
    }
    return null;
  }

  // The suffix checks here are not chained with else. A name that contains "$$I" but has no
  // managed base resource still goes on to the "$$A$", "$$M$" and "$$N$" checks.
  public URL getReloadableClassURL(String name) {

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" searching for URL for class '").append(name).append("'.").toString());
    }
    try {

      // URL for the generated locator class
      if (name.equals(runtimeClassName)) {
        if (LogFacade.isEnabled()) {
          LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" found URL for class '").append(name).append("'.").toString());
        }
        // The locator has no class file of its own, so its URL is taken from the loader's resource
        // for an existing class that is resolved lazily and kept in reflectionClass.
        return getClassLoader().getResource(
            (reflectionClass == null ? (reflectionClass = classForName("com.talnolio.javarebel.aH")) : reflectionClass)
                .getName().replace('.', '/') + ".class");
      }

      if (name.endsWith("$$I")) {
        String name1 = name.substring(0, name.length() - "$$I".length());
        if (getClassResource2(name1.replace('/', '.')) != null) {
          if (LogFacade.isEnabled()) {
            LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" found URL for class '").append(name).append("'.").toString());
          }
          // Answers with the URL of the base class file, for example "a/b/C.class" for "a/b/C$$I".
          // The name is used as given, so the path is only right for slash-form names.
          return getClassLoader().getResource(new StringBuffer().append(name1).append(".class").toString());
        }
      }

      int i = name.indexOf("$$A$");
      if (i != -1) {
        String name1 = name.substring(0, i);
        if (getClassResource2(name1.replace('/', '.')) != null) {
          if (LogFacade.isEnabled()) {
            LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" found URL for class '").append(name).append("'.").toString());
          }
          return getClassLoader().getResource(new StringBuffer().append(name1).append(".class").toString());
        }
      }
      int j = name.indexOf("$$M$");
      if (j != -1) {
        String name1 = name.substring(0, j);
        if (getClassResource2(name1.replace('/', '.')) != null) {
          if (LogFacade.isEnabled()) {
            LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" found URL for class '").append(name).append("'.").toString());
          }
          return getClassLoader().getResource(new StringBuffer().append(name1).append(".class").toString());
        }
      }
      // The "$$N$" suffix is recognized only for URL lookups. loadReloadableClass has no matching
      // branch.
      int k = name.indexOf("$$N$");
      if (k != -1) {
        String name1 = name.substring(0, k);
        if (getClassResource2(name1.replace('/', '.')) != null) {
          if (LogFacade.isEnabled()) {
            LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" found URL for class '").append(name).append("'.").toString());
          }
          return getClassLoader().getResource(new StringBuffer().append(name1).append(".class").toString());
        }
      }

    } catch (Throwable e) {
      // Every failure, including one from getClassResource2, reaches the caller wrapped by
      // ReloadException.
      throw ReloadException.wrap(e);
    }

    if (LogFacade.isEnabled()) {
      LogFacade.log(new StringBuffer().append(describeClassLoader()).append(" not found URL for class '").append(name).append("'.").toString());
    }
    return null;
  }

  // Reads a field by walking the owner's hierarchy. A class with a registry that lists desc +
  // fieldname, for example "I" + "count" = "Icount", is read from that class's per-instance
  // __REBEL_FIELDS__ map. Any other class is read through its declared field of that name. The
  // first match wins.
  public Object getFieldValue(Object dynamicTarget, String owner, String fieldname, String desc)
      throws Throwable {
    if (dynamicTarget == null) {
      throw new NullPointerException("Target is null!");
    }
    LoadGuard.startLoading();
    Profiler p = Profiler.start("getFieldValue");
    try {
      // getHierarchy's list is consumed from the front, so the order it returns decides which
      // class's field is found first.
      LinkedList classes = ClassResolver.getHierarchy(
          false,
          getClassLoader().loadClass(owner.replace('/', '.')));
      while (classes.size() > 0) {
        try {
          Class clazz = (Class) classes.removeFirst();
          if (hasRebelClass(clazz)) {
            ProxyRegistry classInfo = getRebelClassRuntime(clazz);
            {
              if (dynamicTarget != null && classInfo.getLoadedNames().contains(new StringBuffer().append(desc).append(fieldname).toString())) {
                Field field = clazz.getDeclaredField("__REBEL_FIELDS__");
                field.setAccessible(true);
                Map map = (Map) field.get(dynamicTarget);
                if (map != null) {
                  Object result = map.get(new StringBuffer().append(desc).append(fieldname).toString());
                  // A map entry is missing when the field was never assigned. A primitive type
                  // then yields its zero value, for example "I" gives Integer 0. For reference
                  // types the switch matches no case and null is returned.
                  if (result == null) {
                    // default value of the primitive field type
                    final TypeDescriptor type = TypeDescriptor.forDescriptor(desc);
                    switch (type.getSort()) {
                    case 1: // boolean
                      result = Boolean.FALSE;
                      break;
                    case 2: // char
                      result = new Character((char) 0);
                      break;
                    case 3: // byte
                      result = new Byte((byte) 0);
                      break;
                    case 4: // short
                      result = new Short((short) 0);
                      break;
                    case 5: // int
                      result = new Integer(0);
                      break;
                    case 6: // float
                      result = new Float((float) 0);
                      break;
                    case 7: // long
                      result = new Long(0);
                      break;
                    case 8: // double
                      result = new Double(0);
                      break;
                    }
                  }
                  return result;
                }
              }
            }
          }
          // Reached when the class has no registry, does not list the field, or has a null map.
          // Then the class's own declared field is tried.
          try {
            Field field = clazz.getDeclaredField(fieldname);
            field.setAccessible(true);
            return field.get(dynamicTarget);
          } catch (NoSuchFieldException e) {
            // Catch and ignore
          }
        } catch (Throwable e) {
          // NoSuchFieldException from the inner try is swallowed, so only other failures reach
          // this block, such as the __REBEL_FIELDS__ lookup or access errors. They are logged and
          // rethrown.
          LogFacade.log(new StringBuffer().append("Field '").append(fieldname).append("' not found in class '").append(owner.replace('/', '.'))
              .append("'!").toString());
          LogFacade.error(e);
          throw e;
        }
      }
      // Thrown only after every class in the hierarchy lacked the field.
      throw new NoSuchFieldException(new StringBuffer().append("Field '").append(fieldname).append("' not found in class '")
          .append(owner.replace('/', '.')).append("'!").toString());
    } finally {
      LoadGuard.stopLoading();
      if (p != null) p.stop();
    }
  }

  // Mirrors getFieldValue. A listed field is stored into the __REBEL_FIELDS__ map under desc +
  // fieldname, and otherwise the first declared field found in the hierarchy is set. The value is
  // stored as passed, so primitive values arrive boxed.
  public void setFieldValue(Object dynamicTarget, Object value, String owner, String fieldname, String desc)
      throws Throwable {
    if (dynamicTarget == null) {
      throw new NullPointerException("Target is null!");
    }
    LoadGuard.startLoading();
    Profiler p = Profiler.start("setFieldValue");
    try {
      LinkedList classes = ClassResolver.getHierarchy(
          false, getClassLoader().loadClass(owner.replace('/', '.')));
      while (classes.size() > 0) {
        try {
          Class clazz = (Class) classes.removeFirst();
          if (hasRebelClass(clazz)) {
            ProxyRegistry classInfo = getRebelClassRuntime(clazz);
            {
              if (dynamicTarget != null && classInfo.getLoadedNames().contains(new StringBuffer().append(desc).append(fieldname).toString())) {
                Field field = clazz.getDeclaredField("__REBEL_FIELDS__");
                field.setAccessible(true);
                Map map = (Map) field.get(dynamicTarget);
                if (map != null) {
                  map.put(new StringBuffer().append(desc).append(fieldname).toString(), value);
                  return;
                }
              }
            }
          }
          try {
            Field field = clazz.getDeclaredField(fieldname);
            field.setAccessible(true);
            field.set(dynamicTarget, value);
            return;
          } catch (NoSuchFieldException e) {
            // Catch and ignore
          }
        } catch (Throwable e) {
          LogFacade.log(new StringBuffer().append("Field '").append(fieldname).append("' not found in class '").append(owner.replace('/', '.'))
              .append("'!").toString());
          LogFacade.error(e);
          throw e;
        }
      }
      throw new NoSuchFieldException(new StringBuffer().append("Field '").append(fieldname).append("' not found in class '")
          .append(owner.replace('/', '.')).append("'!").toString());
    } finally {
      LoadGuard.stopLoading();
      if (p != null) p.stop();
    }
  }

  // The registry creates the accessor instance while the loader lock is held, serializing it with
  // reloads and monitor lookups.
  public Object newAccessor(Class clazz) throws Throwable {
    synchronized (getClassLoader()) {
      return getRebelClassRuntime(clazz).newInstance2(getClassLoader());
    }
  }

  // Returns a cached invoker for the key class + "." + name + desc, or finds and caches one
  // through ClassResolver. A null class or a missing method gives null. Misses are not cached, so
  // a missing method is searched again on each call.
  private Invoker getMethodWrapper(Class superClass, String name, String desc, Class[] classes, Class retClass) {
    if (superClass == null) return null;
    Invoker ret = (Invoker) methodWrappers.get(new StringBuffer().append(superClass.getName()).append(".").append(name).append(desc).toString());
    if (ret == null) {
      try {
        Method method2 = ClassResolver.findMethod(superClass, name, classes, retClass);
        method2.setAccessible(true);
        ret = new MethodInvoker(method2);
        methodWrappers.put(new StringBuffer().append(superClass.getName()).append(".").append(name).append(desc).toString(), ret);
      } catch (NoSuchMethodException e) {
        return null;
      }
    }
    return ret;
  }

  // Walks up from the owner class. A class with a registry is reloaded if changed, then asked for
  // methodName + "__RS__" (for example "foo__RS__") and then for the plain name. Any other class
  // is tried reflectively. A static call uses a null target.
  public MethodInvocation invokeStatic(Object[] args, String owner, String methodName, String desc)
      throws Throwable {
    LoadGuard.startLoading();
    Profiler p = Profiler.start("invokeStatic");
    try {
      // A null argument array is treated as no arguments, so later copies and invocations never
      // see null.
      if (args == null) args = new Object[0];
      Class superClass = getClassLoader().loadClass(owner.replace('/', '.'));
      Class[] classes = ClassResolver.toClasses(TypeDescriptor.getArgumentTypes(desc), getClassLoader());
      Class retClass = ClassResolver.toClass(TypeDescriptor.getReturnType(desc), getClassLoader());
      while (superClass != null) {
        if (hasRebelClass(superClass)) {
          checkAndReload(superClass);
          ProxyHolder wr = getRebelClassRuntime(superClass).getMethod(this, new StringBuffer().append(methodName).append("__RS__").toString(), desc);
          if (wr == null) {
            wr = getRebelClassRuntime(superClass).getMethod(this, methodName, desc);
          }
          if (wr != null) {
            return new MethodInvocation(wr.getInstance(RebelClassLoaders.getRebelClassLoader(getClassLoader())), null, args);
          }
        } else {
          Invoker wr2 = getMethodWrapper(superClass, methodName, desc, classes, retClass);
          if (wr2 != null) {
            return new MethodInvocation(wr2, null, args);
          }
        }
        superClass = superClass.getSuperclass();
      }
      throw new NoSuchMethodException(new StringBuffer().append("Method '").append(owner).append(".").append(methodName).append(desc)
          .append("' could not be found!").toString());
    } finally {
      LoadGuard.stopLoading();
      if (p != null) p.stop();
    }
  }

  // Walks up from superClass. stopClass tracks the nearest class that has a registry seen so far,
  // or the caller class when one is supplied. It decides whether a reflective hit is redirected to
  // a "___"-prefixed variant declared on that class.
  private MethodInvocation invokeRebelMethod(Object dynamicTarget, Object[] args, Class superClass, String methodName,
      String desc, Class[] classes, Class retClass, Class stopClass) throws ClassNotFoundException {
    while (superClass != null) {
      if (hasRebelClass(superClass)) {
        stopClass = superClass;
        checkAndReload(superClass);
        String n = superClass.getName().replace('.', '/');
        // The receiver's slash name is prepended to the descriptor, so an instance method is
        // looked up in the registry with the target as its first parameter.
        ProxyHolder wr3 = getRebelClassRuntime(superClass).getMethod(this, methodName, ClassResolver.prependReceiverType(n, desc));
        if (wr3 != null) {
          // The target is shifted in front of the arguments, for example [x, y] becomes [target,
          // x, y], to match the descriptor with the receiver prepended.
          Object a = new Object[args.length + 1];
          ((Object[]) a)[0] = dynamicTarget;
          System.arraycopy(args, 0, a, 1, args.length);
          return new MethodInvocation(wr3.getInstance(RebelClassLoaders.getRebelClassLoader(getClassLoader())), null, (Object[]) a);
        }
      } else {
        Invoker wr4 = getMethodWrapper(superClass, methodName, desc, classes, retClass);
        if (wr4 != null) {
          // With no registry class seen and no caller supplied, the reflective method is called
          // directly on the target.
          if (stopClass == null) {
            return new MethodInvocation(wr4, dynamicTarget, args);
          } else {
            // look for the "___" variant that takes the calling class as an extra argument
            Class[] target2 = new Class[classes.length + 1];
            System.arraycopy(classes, 0, target2, 0, classes.length);
            target2[classes.length] = classClass == null ? (classClass = classForName("java.lang.Class")) : classClass;
            Invoker method = getMethodWrapper(stopClass, new StringBuffer().append("___").append(methodName).toString(), desc, target2, retClass);
            if (method == null) {
              return new MethodInvocation(wr4, dynamicTarget, args);
            } else {
              // The stopClass is appended as the last argument, for example [x] becomes [x,
              // stopClass], matching the extra Class parameter looked up above.
              Object[] target3 = new Object[args.length + 1];
              target3[args.length] = stopClass;
              System.arraycopy(args, 0, target3, 0, args.length);
              return new MethodInvocation(method, dynamicTarget, target3);
            }
          }
        }
      }
      superClass = superClass.getSuperclass();
    }
    return null;
  }

  // Starts the walk at the target's runtime class with no stopClass, so the most derived method is
  // found first.
  public MethodInvocation invokeVirtual(Object dynamicTarget, Object[] args, String owner, String methodName, String desc)
      throws Throwable {
    LoadGuard.startLoading();
    Profiler p = Profiler.start("invokeVirtual");
    try {
      if (dynamicTarget == null) {
        throw new NullPointerException();
      }
      if (args == null) args = new Object[0];
      Class superClass = dynamicTarget.getClass();
      Class[] classes = ClassResolver.toClasses(TypeDescriptor.getArgumentTypes(desc), getClassLoader());
      Class retClass = ClassResolver.toClass(TypeDescriptor.getReturnType(desc), getClassLoader());
      MethodInvocation wr = invokeRebelMethod(dynamicTarget, args, superClass, methodName, desc, classes, retClass, null);
      if (wr != null) {
        return wr;
      }
      throw new NoSuchMethodException(new StringBuffer().append("Method '").append(owner).append(".").append(methodName).append(desc)
          .append("' could not be found!").toString());
    } finally {
      LoadGuard.stopLoading();
      if (p != null) p.stop();
    }
  }

  // Starts at the superclass of the calling class and passes the caller as stopClass. The "___"
  // lookup on the caller is therefore tried even before any class with a registry is met.
  public MethodInvocation invokeSuper(Object dynamicTarget, Object[] args, String callerOwner, String owner, String methodName, String desc)
      throws Throwable {
    LoadGuard.startLoading();
    Profiler p = Profiler.start("invokeSuper");
    try {
      if (dynamicTarget == null) {
        throw new NullPointerException();
      }
      if (args == null) args = new Object[0];
      Class stopClass = getClassLoader().loadClass(callerOwner.replace('/', '.'));
      Class superClass = stopClass.getSuperclass();
      Class[] classes = ClassResolver.toClasses(TypeDescriptor.getArgumentTypes(desc), getClassLoader());
      Class retClass = ClassResolver.toClass(TypeDescriptor.getReturnType(desc), getClassLoader());
      MethodInvocation wr = invokeRebelMethod(dynamicTarget, args, superClass, methodName, desc, classes, retClass, stopClass);
      if (wr != null) {
        return wr;
      }
      throw new NoSuchMethodException(new StringBuffer().append("Method '").append(owner).append(".").append(methodName).append(desc)
          .append("' could not be found!").toString());
    } finally {
      LoadGuard.stopLoading();
      if (p != null) p.stop();
    }
  }

  // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy initializers
  // of reflectionClass and classClass can call this inline.
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
