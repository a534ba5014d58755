/*
 * Answers reflection queries about methods of classes that may have been reloaded at runtime. It
 * chooses between the JVM-loaded methods and those of a versioned companion class by comparing the
 * first and latest recorded class file versions. Three weak-keyed maps hold soft references to
 * per-class results; the get*Cache methods build these lazily through the matching make*Cache
 * method and rebuild them once the garbage collector clears them. Public entry points look for an
 * active runtime, finalize pending reloads and then consult the caches. invoke routes a call
 * either to an overriding declared method or to a selector method that takes a symbol index.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

public final class ReloadableMethods {

  /**
   * Logger for missing-type failures, traces of the default-method search, failed caller detection
   * and unexpected parameter counts.
   */
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  // map of <Class, SoftReference <MethodCache> >
  private static final Map declaredMethodCache;
  static {
    // Static initialization runs in textual order, so this listener is registered before
    // publicMethodCache and publicDeclaredMethodCache are assigned.
    ReloaderFactory.getInstance().addClassReloadListener(new ProxyCacheCleaner());
    // WeakHashMap keys let an unloaded Class drop its entry, and the SoftReference values can be
    // cleared under memory pressure. Either way the next get*Cache call rebuilds the entry.
    // synchronizedMap serializes individual get and put calls.
    declaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
  }

  // map of <Class, SoftReference <MethodArray> >
  private static final Map publicMethodCache = Collections.synchronizedMap(new WeakHashMap());

  // map of <Class, SoftReference <MethodLookup> >
  private static final Map publicDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Resolved once during class initialization and null when the lookup fails.
   * getAccessorForDefaultMethod uses it to read stack frames one index at a time.
   */
  private static final Method getStackTraceElementMethod = findGetStackTraceElementMethod();

  /**
   * Filled lazily with Throwable's Class by findGetStackTraceElementMethod. objectClass is filled
   * the same way with Object's Class by getAccessorForDefaultMethod.
   */
  static Class throwableClass;
  static Class objectClass;

  /**
   * Looks up Throwable's private getStackTraceElement(int) and makes it accessible. Any Throwable
   * raised along the way, such as NoSuchMethodException when the runtime lacks that method or a
   * failure of setAccessible, is swallowed, and null is returned.
   */
  private static final Method findGetStackTraceElementMethod() {
    try {
      Class c = throwableClass;
      if (c == null) {
        // The component type of a Throwable[] is Throwable itself; the result is kept in
        // throwableClass for later calls.
        c = (throwableClass = (new Throwable[0]).getClass().getComponentType());
      }
      Method m = c.getDeclaredMethod("getStackTraceElement", new Class [] { int.class });
      m.setAccessible(true);
      return m;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Reuses the softly referenced MethodCache while it is alive. Otherwise it builds a new one with
   * makeDeclaredMethodCache and stores it under a fresh SoftReference.
   */
  private static MethodCache getDeclaredMethodCache(ClassFileEntry cfe, Class clazz)
  throws ClassNotFoundException {
    MethodCache r = null;
    // A missing entry and a cleared reference both leave r null, so either case leads to a
    // rebuild.
    SoftReference sr = (SoftReference) declaredMethodCache.get(clazz);
    if (sr != null) {
      r = (MethodCache) sr.get();
    }

    if (r == null) {
      r = makeDeclaredMethodCache(cfe, clazz);
      declaredMethodCache.put(clazz, new SoftReference(r));
    }

    return r;
  }

  /**
   * Same lookup-or-build pattern, backed by publicMethodCache and makePublicMethodCache.
   */
  private static MethodArray getPublicMethodCache(Class clazz)
  throws ClassNotFoundException {
    MethodArray r = null;
    SoftReference sr = (SoftReference) publicMethodCache.get(clazz);
    if (sr != null) {
      r =  (MethodArray)sr.get();
    }

    if (r == null) {
      r = makePublicMethodCache(clazz);
      publicMethodCache.put(clazz, new SoftReference(r));
    }

    return r;
  }

  /**
   * Same lookup-or-build pattern, backed by publicDeclaredMethodCache and
   * makePublicDeclaredMethodCache.
   */
  private static MethodLookup getPublicDeclaredMethodCache(Class clazz)
  throws ClassNotFoundException {
    MethodLookup r = null;
    SoftReference sr = (SoftReference) publicDeclaredMethodCache.get(clazz);
    if (sr != null) {
      r =  (MethodLookup) sr.get();
    }

    if (r == null) {
      r = makePublicDeclaredMethodCache(clazz);
      publicDeclaredMethodCache.put(clazz, new SoftReference(r));
    }

    return r;
  }

  /**
   * Builds the cache of the currently declared methods of the given class.
   */
  private static MethodCache makeDeclaredMethodCache(ClassFileEntry cfe, Class clazz)
  throws ClassNotFoundException {

    // The timer and the cached-method counter cover the whole build, whichever branch returns. The
    // finally block stops the timer only when createStopWatch gave one.
    PerfTimer pt = PerfTimer.createStopWatch("makeClassDeclaredMethodCache");
    ReflectionPerfReporter.countMethodCached();
    try {
      Method[] local_methods;
      // getDeclaredMethods runs inside both RebelState brackets. The finally block undoes both,
      // handing back the level that enterAccessCheck returned, so a reflection failure still
      // restores the state.
      RebelState.enter();
      int accLevel = RebelState.enterAccessCheck();
      try {
        local_methods = clazz.getDeclaredMethods();
      } finally {
        RebelState.exit();
        RebelState.exitAccessCheck(accLevel);
      }

      // Sorting with BridgeMethodComparator fixes the order in which methods enter the
      // LinkedHashMaps below, and through them the order of the cached result. Runtimes without
      // Java 5 keep the order that reflection gives.
      if (org.zeroturnaround.javarebel.integration.util.EnvironmentUtil.hasJava5()) {
        sortMethods(local_methods);
      }

      // For a class that was never reloaded, only methods whose name and descriptor appear in the
      // first recorded class file version are kept. The lookup map is left empty, so
      // findCachedMethod finds nothing for such classes.
      if (!cfe.isReloaded()) {
        // they are just normal methods

        Map methods = new LinkedHashMap();
        for (int i=0; i < local_methods.length; i++) {
          if (cfe.getFirstClass().findMethod(local_methods[i].getName(), TypeDescriptor.getMethodDescriptor(local_methods[i])) == null) {
            continue;
          }
          MethodIdKey key = new MethodIdKey(local_methods[i]);
          methods.put(key, local_methods[i]);
        }

        return new MethodCache(methods, new LinkedHashMap());
      }

      // A reloaded class has a versioned companion class, and its declared methods reflect the
      // latest version.
      Method[] local = cfe.loadVersionedClass().getDeclaredMethods();

      Map methods = new LinkedHashMap();
      Map versioned_methods = new LinkedHashMap();
      // Starts from the JVM-visible methods of clazz, keyed by MethodIdKey so that they can be
      // matched against the versioned ones.
      for (int i=0; i < local_methods.length; i++) {
        methods.put(new MethodIdKey(local_methods[i]), local_methods[i]);
      }

      for (int i=0; i < local.length; i++) {
        // Methods whose names are listed in JR_RESERVED_METHODS never surface as declared methods
        // or in the lookup map.
        if (!ReservedNames.JR_RESERVED_METHODS.contains(local[i].getName())) {
          // obtained versioned version of the method
          versioned_methods.put(new MethodIdKey(local[i]), local[i]);
        }
      }

      // The copy is taken before the filtering below. The lookup map passed to MethodCache
      // therefore keeps every non-reserved versioned method, including those represented in the
      // result by the original class's Method.
      LinkedHashMap lnVersionedMap = new LinkedHashMap(versioned_methods);
      // preserve the order
      methods.keySet().retainAll(versioned_methods.keySet());


      // retainAll through keySet drops original methods that have no versioned counterpart,
      // keeping the survivors in order. The loop then removes each versioned method that existed
      // in the first version with the same static, public and private flags, so the original
      // Method stands for it. New or re-flagged methods remain and are added or overwritten in
      // putAll. Example: original foo() and bar(), latest foo() and baz(); the result is the
      // original foo() followed by the versioned baz().
      Iterator iter = versioned_methods.values().iterator();
      while (iter.hasNext()) {
        Method versioned = (Method) iter.next();
        MethodInfo newInfo = cfe.getLatestClass().findMethod(versioned.getName(), TypeDescriptor.getMethodDescriptor(versioned));
        MethodInfo oldInfo = cfe.getFirstClass().findMethod(versioned.getName(), TypeDescriptor.getMethodDescriptor(versioned));
        if (oldInfo != null) {
          // Only the public check passes the latest flags through
          // BytecodeHelper2.normalizeAccessFlags; static and private are compared on the raw
          // access values.
          if (Modifier.isStatic(oldInfo.getAccess())
                == Modifier.isStatic(newInfo.getAccess())
              && Modifier.isPublic(oldInfo.getAccess())
                == Modifier.isPublic(BytecodeHelper2.normalizeAccessFlags(newInfo.getAccess(), false))
              && Modifier.isPrivate(oldInfo.getAccess())
                == Modifier.isPrivate(newInfo.getAccess())
            ) {
            iter.remove();
          }
        }
      }

      methods.putAll(versioned_methods);

      return new MethodCache(methods, lnVersionedMap);

    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * 0x40 is the ACC_BRIDGE access flag of the class file format.
   */
  public static boolean isBridge(Method m) {
    return (m.getModifiers() & 0x40) != 0;
  }

  /**
   * Sorts in place, so the caller's array itself is reordered.
   */
  private static void sortMethods(Method[] sortedArray) {
    Arrays.sort(sortedArray, new BridgeMethodComparator());
  }

  /**
   * Builds a MethodKey2-keyed map of the public methods declared by clazz itself, with access
   * checks suspended during reflection.
   */
  private static MethodLookup makePublicDeclaredMethodCache(Class clazz) {
    PerfTimer pt = PerfTimer.createStopWatch("makeClassPublicDeclaredMethodCache");
    ReflectionPerfReporter.countMethodCached();
    try {
      Map methods = new HashMap();

      Method[] declares;
      int oldLevel = RebelState.enterAccessCheck();
      try {
        declares = clazz.getDeclaredMethods();
      } finally {
        RebelState.exitAccessCheck(oldLevel);
      }
      for (int i=0; i < declares.length; i++) {
        Method m = declares[i];
        MethodKey2 mid = new MethodKey2(m);
        if (Modifier.isPublic(m.getModifiers())) {
          // prefer the method with the most specific return type
          Method existing = (Method) methods.get(mid);
          // When two declarations share a key, as a covariant override and its bridge do, the one
          // with the more specific return type wins in either order. With Object get() and String
          // get(), the String one is kept. With equal return types the later method replaces the
          // earlier one.
          if (existing == null || existing.getReturnType().isAssignableFrom(m.getReturnType())) {
            methods.put(mid, m);
          }
        }
      }

      return new MethodLookup(methods);

    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Returns the public methods declared directly by clazz; C is the originally queried class and
   * only feeds the error message. A NoClassDefFoundError caused by a missing parameter or return
   * type is logged with both classes and rethrown.
   */
  private static Collection collectPublicMethods(Class C, Class clazz)
  {
    List mlist = new LinkedList();

    Method[] declares;
    int oldLevel = RebelState.enterAccessCheck();
    try {
      declares = clazz.getDeclaredMethods();
    } catch (final NoClassDefFoundError e) {
      String msg = "Could not get methods for " + RebelJarUtil.identityToString(C)
        + ": Missing parameter or return type '"
        + ReflectionHelper3.getClassName(e) + "'"
        + (C == clazz ? ""
                      : " for " + RebelJarUtil.identityToString(clazz));
      log.error(msg, e);
      throw e;
    } finally {
      RebelState.exitAccessCheck(oldLevel);
    }

    for (int i = 0; i < declares.length; i++) {
      if (Modifier.isPublic(declares[i].getModifiers()))
        mlist.add(declares[i]);
    }

    return mlist;
  }

  /**
   * Appends each method whose MethodIdKey has not been seen yet. Abstract methods are marked seen
   * only when includeAbstract is true. An inherited abstract declaration therefore does not hide a
   * same-signature method met later, and both land in dest.
   */
  private static void addMethodsIfAbsent (Collection dest,
                                          Set seen,
                                          Collection methods,
                                          boolean includeAbstract) {
    for (Iterator i = methods.iterator(); i.hasNext(); ) {
      Method m = (Method) i.next();
      MethodIdKey mid = new MethodIdKey(m);
      if (!seen.contains(mid)) {
        dest.add(m);
        if (includeAbstract || !Modifier.isAbstract(m.getModifiers()))
          seen.add(mid);
      }
    }
  }

  /**
   * @return Method objects
   */
  private static Collection collectMethods(Class C, Class clazz) {

    // LinkedHashSet keeps the methods in the order they were collected
    LinkedHashSet result = new LinkedHashSet();

    Set seen = new HashSet();
    addMethodsIfAbsent(result, seen, collectPublicMethods(C, clazz), true);
    if (!clazz.isInterface()) {      // ordinary classes
      Class c = clazz.getSuperclass();
      if (c != null) {
        addMethodsIfAbsent(result, seen, collectMethods(C, c), false);
      }
    }

    // Each direct interface is collected recursively. The LinkedHashSet drops a Method that is
    // already present, which happens when one interface is reached both through the superclass and
    // directly.
    Class[] ifaces = clazz.getInterfaces();
    for (int i = 0; i < ifaces.length; i++) {
      addMethodsIfAbsent(result, seen, collectMethods(C, ifaces[i]), false);
    }

    return result;
  }

  /**
   * If any class in the hierarchy is managed, the list is assembled by walking declarations with
   * collectMethods. Otherwise the JVM's own Class.getMethods answer is used unchanged, inside a
   * RebelState bracket.
   */
  private static MethodArray makePublicMethodCache(Class clazz) {
    PerfTimer pt = PerfTimer.createStopWatch("makeClassPublicMethodCache");
    ReflectionPerfReporter.countMethodCached();
    try {
      Collection c = ClassHierarchies.getSuperFirstHierarchy(clazz);
      if (RebelClassUtil.anyManaged(c)) {
        Collection collected = collectMethods(clazz, clazz);
        return new MethodArray((Method[])collected.toArray(new Method[collected.size()]));
      }

      Method[] methods;

      RebelState.enter();
      try {
        methods = clazz.getMethods();
      } finally {
        RebelState.exit();
      }

      return new MethodArray(methods);
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Looks m up in the versioned lookup map of its declaring class's cache. The result is null when
   * that map is empty (class never reloaded) or holds no method with this key. cfe must describe
   * m's declaring class.
   */
  private static Method findCachedMethod(ClassFileEntry cfe, Method m)
  throws ClassNotFoundException
  {
    MethodCache mc = getDeclaredMethodCache(cfe, m.getDeclaringClass());
    return (Method)mc.getLookup().get(new MethodIdKey(m));
  }

  /**
   * Returns the annotation from the versioned counterpart when the declaring class was reloaded
   * and a counterpart exists. In every other case, such as no active runtime, no reload or no
   * cached method, it is read from m. finalizeReload runs first so the class info and cache
   * reflect any pending reload.
   */
  public static Annotation getAnnotation(Method m, Class clazz)
  throws ClassNotFoundException {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());

    // Not ClassToURLLoader ?
    if (runtime == null) {
      return getAnnotationDirect(m, clazz);
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    // Not managed (or initialized)
    if (!cfe.isReloaded()) {
      return getAnnotationDirect(m, clazz);
    }

    Method cm = findCachedMethod(cfe, m);
    if (cm == null) {
      // no cached method is found
      return getAnnotationDirect(m, clazz);
    }

    return getAnnotationDirect(cm, clazz);
  }

  /**
   * Brackets the plain reflective call with RebelState; the other *Direct helpers and
   * getExceptionTypesInMonitor use the same shape.
   */
  private static Annotation getAnnotationDirect(Method m, Class clazz)
  throws ClassNotFoundException
    {
      try {
        RebelState.enter();
        return m.getAnnotation(clazz);
      } finally {
        RebelState.exit();
      }
    }

  /**
   * Returns the parameter annotations of the method.
   */
  public static Annotation[][] getParameterAnnotations(Method m)
  throws ClassNotFoundException {

    // Follows the same fallback chain as getAnnotation, but the rows taken from a versioned method
    // must then be realigned with m's own parameters.
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());

    // Not ClassToURLLoader ?
    if (runtime == null) {
      return getParameterAnnotationsDirect(m);
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    // Not managed (or initialized)
    if (!cfe.isReloaded()) {
      return getParameterAnnotationsDirect(m);
    }

    Method cm = findCachedMethod(cfe, m);

    if (cm == null) {
      // no cached method is found
      return getParameterAnnotationsDirect(m);
    }

    Annotation[][] ret = getParameterAnnotationsDirect(cm);

    String name;
    RebelState.enter();
    try {
      name = cm.getName();
    } finally {
      RebelState.exit();
    }

    // The skip test uses the cached method's name but m's modifiers. Names for which hasRsSuffix
    // or isRebelClinit holds, and abstract or native methods, are returned unchanged. Otherwise
    // the first row is dropped: three rows for (extra, String, int) become the two rows for
    // (String, int).
    int mods = m.getModifiers();
    if (RebelNames.hasRsSuffix(name)
        || RebelNames.isRebelClinit(name)
        || Modifier.isAbstract(mods) || Modifier.isNative(mods)) {
      return ret;
    } else {
      // other versioned methods carry one extra parameter, drop its entry
      Annotation[][] ret2 = new Annotation[ret.length-1][];
      System.arraycopy(ret, 1, ret2, 0, ret2.length);
      return ret2;
    }
  }

  private static Annotation[][] getParameterAnnotationsDirect(Method m)
  throws ClassNotFoundException
    {
      try {
        RebelState.enter();
        return m.getParameterAnnotations();
      } finally {
        RebelState.exit();
      }
    }

  public static Annotation[] getDeclaredAnnotations(Method m) throws ClassNotFoundException {
    // Same fallback chain as getAnnotation, returning all declared annotations of whichever method
    // it settles on.
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());

    // Not ClassToURLLoader ?
    if (runtime == null) {
      return getDeclaredAnnotationsDirect(m);
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    // Not managed (or initialized)
    if (!cfe.isReloaded()) {
      return getDeclaredAnnotationsDirect(m);
    }

    Method cm = findCachedMethod(cfe, m);
    if (cm == null) {
      // no cached method is found
      return getDeclaredAnnotationsDirect(m);
    }

    return getDeclaredAnnotationsDirect(cm);
  }

  private static Annotation[] getDeclaredAnnotationsDirect(Method m) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return m.getDeclaredAnnotations();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Get all public methods of the class, including the inherited ones.
   * The result is cached using SoftReferences.
   */
  public static Method[] getMethods(Class clazz) throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("getMethods");
    ReflectionPerfReporter.countMethodCall();
    try {
      // The hierarchy is checked and reloaded where needed before the public-method cache is read.
      ReflectionHelper3.checkAndReloadClassHierarchy(clazz);
      return getPublicMethodCache(clazz).getMethods();
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Reads the declared-method cache without ever building it. It returns null when there is no
   * active runtime, no entry, or the soft reference was cleared.
   */
  public static Method[] getCachedDeclaredMethods(Class clazz) throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("getCachedDeclaredMethods");
    ReflectionPerfReporter.countMethodCall();
    try {
      ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
      // Not ClassToURLLoader ?
      if (runtime == null)
        return null;

      RebelClassUtil.finalizeReload(runtime, clazz);

      SoftReference sr = (SoftReference) declaredMethodCache.get(clazz);
      if (sr != null) {
        MethodCache mcache = (MethodCache) sr.get();
        if (mcache != null) {
          return mcache.getMethods();
        }
      }
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
    return null;
  }

  public static Method[] getDeclaredMethods(Method local_methods[], Class clazz)
  throws ClassNotFoundException
  {
    PerfTimer pt = PerfTimer.createStopWatch("getDeclaredMethods");
    try {
      // local_methods comes back unchanged when clazz has no runtime or class info. Otherwise the
      // version-aware cached array is returned, built on first use. Unlike getDeclaredMethod, no
      // finalizeReload precedes the cache read.
      ClassCatalog runtime = RebelClassUtil.getRuntimeFor(clazz);
      if (runtime == null) return local_methods;

      ClassFileEntry cfe = runtime.getClassInfo(clazz);
      if (cfe == null) return local_methods;

      return getDeclaredMethodCache(cfe, clazz).getMethods();
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }


  /**
   * Find method of given name and parameter types in the requested class or its super classes
   * throws NoSuchMethodException when method not found
   */
  public static Method getMethod(Class clazz, String name, Class[] parameterTypes)
  throws NoSuchMethodException, ClassNotFoundException
{

    PerfTimer pt = PerfTimer.createStopWatch("getMethod");
    ReflectionPerfReporter.countMethodCall();
    try {
      // Names that RebelNames treats as special bypass the version-aware search and use plain
      // Class.getMethod.
      if (RebelNames.isSpecialName(name)) {
        RebelState.enter();
        try {
          return clazz.getMethod(name, parameterTypes);
        } finally {
          RebelState.exit();
        }
      }

      // When the hierarchy has a managed class, each class is taken in the order
      // getSuperFirstHierarchy yields, reloaded if needed, and searched among its own public
      // declarations. The first match wins, and having none raises NoSuchMethodException naming
      // clazz.
      Collection c = ClassHierarchies.getSuperFirstHierarchy(clazz);
      if (RebelClassUtil.anyManaged(c)) {
        MethodKey2 mid = new MethodKey2(name, parameterTypes);
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
          Class cs = (Class) iter.next();

          RebelClassUtil.reloadClass(cs);

          MethodLookup mc;
          try {
            mc = getPublicDeclaredMethodCache(cs);
          } catch (final NoClassDefFoundError e) {
            String msg = "Could not get method " + name
              + TypeUtil.formatClassParams(parameterTypes)
              + " for " + RebelJarUtil.identityToString(clazz)
              + ": Missing parameter or return type '"
              + ReflectionHelper3.getClassName(e) + "'"
              + (clazz == cs ? "" : " for " + RebelJarUtil.identityToString(cs));
            log.error(msg, e);
            throw e;
          }
          Method m = mc.getMethod(mid);
          if (m != null) {
            return m;
          }
        }

        throw new NoSuchMethodException(clazz.getName() + "." + name + TypeUtil.formatClassParams(parameterTypes));

      } else {
        RebelState.enter();

        try {
          return clazz.getMethod(name, parameterTypes);
        } finally {
          RebelState.exit();
        }
      }
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }
  /**
   * Get declared method of the given name and parameter types
   * Note: The method is only looked up in the given class
   * @return Method, null if no such method was declared in this class
   */
  public static Method getDeclaredMethod(Class clazz, String name, Class[] parameterTypes)
    throws NoSuchMethodException, ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("getDeclaredMethod");
    ReflectionPerfReporter.countMethodCall();
    try {
      // A null result means clazz has no runtime or class info here, which is distinct from a
      // missing method, which throws. A missing method with a special name also yields null
      // instead of throwing.
      ClassCatalog runtime = RebelClassUtil.getRuntimeFor(clazz);
      if (runtime != null) {

        ClassFileEntry cfe = runtime.getClassInfo(clazz);
        if (cfe != null) {

          RebelClassUtil.finalizeReload(runtime, clazz);

          MethodCache cache = getDeclaredMethodCache(cfe, clazz);
          MethodKey2 mid = new MethodKey2(name, parameterTypes);
          Method decl = cache.getMethod(mid);
          if (decl == null) {
            if (RebelNames.isSpecialName(name)) {
              return null;
            }
            throw new NoSuchMethodException(clazz.getName() + "." + name + TypeUtil.formatClassParams(parameterTypes));
          }

          return decl;
        }
      }

      // Not a ClassToURLLoader or not managed class (or initialized)
      return null;
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }


  /**
   * Finds m's MethodInfo in the latest class file version when the class was reloaded, else in the
   * first. It returns null when there is no runtime or class info.
   */
  public static MethodInfo getDescriptor(Method m) throws ClassNotFoundException {
    PerfTimer pt = PerfTimer.createStopWatch("getMethodDescriptor");
    try {
      RebelState.enter();
      String name;
      String desc;
      ClassFileEntry cfe;
      try {

        boolean versioned = isVersioned(m);

        Class clazz = m.getDeclaringClass();
        String cnameStr;
        ClassCatalog runtime = RebelClassUtil.getRuntimeFor(clazz);
        if (runtime == null) {
          return null;
        }

        // For a versioned class the name is cut at "$$M$" to reach the versioned class: for
        // p.Foo$$M$ followed by any suffix, the lookup uses p/Foo.
        if (versioned) {
          int idx = clazz.getName().indexOf("$$M$");
          cnameStr = clazz.getName().substring(0, idx).replace('.', '/');
        } else {
          cnameStr = clazz.getName().replace('.', '/');
        }

        cfe = runtime.getClassInfo(cnameStr);
        if (cfe == null) {
          return null;
        }

        Class[] params = m.getParameterTypes();

        // versioned implementations carry an extra leading parameter
        boolean skip =
          versioned
          && !RebelNames.isRebelClinit(m.getName())
          && !RebelNames.hasRsSuffix(m.getName());

        // The descriptor is built from m's parameter and return types. Example: a versioned method
        // with parameters (X, int) returning String gives (I)Ljava/lang/String; because X is
        // skipped. For an ordinary method all parameters are kept.
        StringBuffer sb = new StringBuffer("(");
        for (int i = skip ? 1 : 0; i < params.length; i++) {
          sb.append(TypeDescriptor.getDescriptor(params[i]));
        }
        sb.append(')');
        sb.append(TypeDescriptor.getDescriptor(m.getReturnType()));

        desc = sb.toString();
        name = m.getName();
      } finally {
        RebelState.exit();
      }

      // cfe, name and desc are captured inside the RebelState bracket; the class file lookup
      // itself runs after exit.
      if (cfe.isReloaded()) {
        return cfe.getLatestClass().findMethod(name, desc);
      } else {
        return cfe.getFirstClass().findMethod(name, desc);
      }
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * A method counts as versioned when its declaring class's name carries the method marker that
   * RebelNames recognizes.
   */
  public static boolean isVersioned(Method m) {
    RebelState.enter();
    try {
      return RebelNames.hasMethodMarker(m.getDeclaringClass().getName());
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Method.invoke() skips __rebel_clinit on interfaces.
   */
  public static boolean skipMethodInvoke(final Method method) {
    // Only interface-declared methods named __rebel_clinit are reported; a class-declared one is
    // invoked normally.
    return method.getDeclaringClass().isInterface() && "__rebel_clinit".equals(method.getName());
  }

  public static boolean isAbstract(final Method method) {
    return Modifier.isAbstract(method.getModifiers());
  }

  /**
   * For managed declaring classes, applies the language's access rules on behalf of the reflective
   * caller, then marks m accessible. It returns early, leaving m unchanged, when m is already
   * accessible, the class is unmanaged, both method and class are public, or no caller is found. A
   * violation throws IllegalAccessException.
   */
  public static void checkAndSetAccessibility(Method m, Object instance)
  throws Throwable {
    // already done before
    if (m.isAccessible())
      return;

    final Class dclazz = m.getDeclaringClass();
    if (!RebelClassUtil.isManaged(dclazz)) {
      return;
    }

    int mods = m.getModifiers();
    int clazzMods = ReflectionHelper3.getModifiers(dclazz);
    // it is already managed and public and nothing to check
    if (Modifier.isPublic(mods) && Modifier.isPublic(clazzMods)) {
      return;
    }

    // the class calling the reflective method
    final Class clazz = ReflectionHelper3.getCaller(3, dclazz.getClassLoader(), true);
    if (clazz == null)
      return;

    // cannot even access the class
    if (!ReflectionHelper3.isAccessibleClass(clazz, dclazz)) {
      throw new IllegalAccessException(
          "Class<?> " + clazz.getName() + " can not access " + dclazz.getName() + "!");
    }

    if (!Modifier.isPublic(mods)) {
      // Private access is granted only when the caller is exactly the declaring class.
      if (Modifier.isPrivate(mods) && clazz != dclazz) {
        throw new IllegalAccessException("Class<?> " + clazz.getName()
            + " can not access the member '" + m.getName() + "' of class "
            + dclazz.getName() + " with modifiers \"private\"!");
      }

      // Protected members are left to the next check; a package-private member reached from
      // another package is rejected here.
      if (!Modifier.isProtected(mods) && !ReflectionMemberResolver.isSamePackage(clazz, dclazz)) {
        // package private member accessed from another package
        throw new IllegalAccessException("Class<?> " + clazz.getName()
            + " can not access the member '" + m.getName() + "' of class "
            + dclazz.getName() + " with modifiers \"package\"!");
      }

      // From another package, a protected member requires clazz to be a subclass of dclazz. For an
      // instance method the target must also be an instance of clazz, and a null instance fails.
      // Example: B in another package extends A; B may call A's protected instance method on a B
      // but not on a plain A.
      if (Modifier.isProtected(mods) && !ReflectionMemberResolver.isSamePackage(clazz, dclazz)) {
        if (!dclazz.isAssignableFrom(clazz)) {
          throw new IllegalAccessException("Class<?> " + clazz.getName()
              + " can not access the member '" + m.getName() + "' of class "
              + dclazz.getName() + " with modifiers \"protected\"!");
        }

        // still need to check the instance when (mods & Modifier.STATIC) == 0
        if (!Modifier.isStatic(mods) && (instance == null || !clazz.isInstance(instance))) {
          throw new IllegalAccessException("Class<?> " + clazz.getName()
              + " can not access the member '" + m.getName() + "' of class "
              + dclazz.getName() + " with modifiers \"protected\"!");
        }
      }
    }

    // After the checks pass, setAccessible(true) suppresses the language access checks for later
    // invocations of m.
    m.setAccessible(true);
  }

  /**
   * Use this code if invokedynamic call site cannot be resolved.
   *
   */
  public static NoSuchMethodError resolveSelectorError(String className, int methodNameSymbol) {
    final Integer sym = Integer.valueOf(methodNameSymbol);
    // The method name in the error is the symbol's first part, giving a message like Foo.bar for
    // class Foo.
    String name = SymbolTable.getFirstPart(sym);
    return new NoSuchMethodError(new StringBuffer().append(className).append('.').append(name).toString());
  }

  /**
   * Invokes method on receiver so that reloaded code is followed. Non-static, non-private methods
   * first look for an overriding declaration between the receiver's class and the original
   * declaring class, and call it directly. Otherwise the call goes to a selector method of the
   * original declaring class, which receives the symbol index and the argument array.
   */
  public static Object invoke(Method method, Object receiver, Object[] arguments)
  throws Throwable
  {
    PerfTimer pt = PerfTimer.createStopWatch("invoke");
    try {
      Class originalDeclaringClass = method.getDeclaringClass();
      Class[] originalParameterTypes = method.getParameterTypes();
      ClassCatalog catalog = RebelClassUtil.getRuntimeFor(method.getDeclaringClass());

      int accessModifiers = method.getModifiers();
      final boolean methodIsStatic = Modifier.isStatic(accessModifiers);
      final boolean methodIsPrivate = Modifier.isPrivate(accessModifiers);
      final boolean methodHasDefaultAccessModifier = isPackagePrivate(accessModifiers);

      final String methodName = method.getName();
      final String methodDescriptor = TypeDescriptor.getMethodDescriptor(method);

      // find the managed super class that implements the actual method
      if (!methodIsStatic && !methodIsPrivate) {

        // start from the runtime type and iterate up the class's super
        // hierarchy up to but not including the original declaring class
        for (Class superclass = receiver.getClass();
            (superclass != null)
            && (superclass != originalDeclaringClass)
            && originalDeclaringClass.isAssignableFrom(superclass);
            superclass = superclass.getSuperclass()) {

          // For a managed class, the first and latest class file versions decide whether it can
          // supply an override. Unmanaged classes go straight to the reflective lookup below.
          ClassFileEntry methodDeclaringEntry = RebelClassUtil.getRebelClass(superclass);
          if (methodDeclaringEntry != null) {

            MethodInfo newInfo  = methodDeclaringEntry.getLatestClass().findMethod(methodName, methodDescriptor);
            MethodInfo oldInfo  = methodDeclaringEntry.getFirstClass().findMethod(methodName, methodDescriptor);

            // was added in the latest version
            if (newInfo != null && oldInfo == null) {
              // A method added only in the latest version is absent from the first version and
              // cannot be found reflectively here. If it can override, break leaves the loop and
              // the selector dispatch below handles it. A static one, or a package-private one in
              // a different package from the original declaring class, cannot override, so the
              // walk moves up.
              if (Modifier.isStatic(newInfo.getAccess())
                  || (methodHasDefaultAccessModifier && isPackagePrivate(newInfo.getAccess())
                      && originalDeclaringClass.getPackage() != superclass.getPackage())) {
                // it cannot override the original method, try the next superclass
                continue;
              }
              break;
            }

            if (oldInfo == null || Modifier.isStatic(oldInfo.getAccess()) || Modifier.isPrivate(oldInfo.getAccess())
                || (methodHasDefaultAccessModifier && isPackagePrivate(oldInfo.getAccess())
                    && originalDeclaringClass.getPackage() != superclass.getPackage())) {
              // not declared here or not overriding, try the next superclass
              continue;
            }
          }

          try {
            RebelState.enter();
            Method declared;
            int declaredModifiers;
            try {
              // findDeclaredMethod throws NoSuchMethodException when superclass does not declare
              // the method; the catch below lets the walk continue.
              declared = ReflectionMemberResolver.findDeclaredMethod(superclass, methodName, methodDescriptor);
              declaredModifiers = declared.getModifiers();
            } finally {
              RebelState.exit();
            }
            // The override test is repeated on the JVM-visible modifiers. When it passes, the
            // declared method is called with access checks suppressed, and its failures arrive
            // wrapped as Method.invoke wraps them.
            if (!Modifier.isStatic(declaredModifiers) && !Modifier.isPrivate(declaredModifiers)
                && (!methodHasDefaultAccessModifier || !isPackagePrivate(declaredModifiers)
                    || originalDeclaringClass.getPackage() == superclass.getPackage())) {
              // found the declared method to invoke
              if (pt != null) {
                pt.stop();
              }
              declared.setAccessible(true);
              return declared.invoke(receiver, arguments);
            }
          } catch (NoSuchMethodException nsme) {
            // not declared in this class, try the next superclass
          }
        }
      }

      final String methodNameToInvoke;
      final String methodDescriptorToInvoke;

      // Each kind of method has its own entry point in the original declaring class. Every
      // selector takes (int symbolIndex, Object[] arguments) and returns Object, so only the name
      // differs. For private methods the name is built from the class's internal name.
      if (methodIsStatic) {
        methodNameToInvoke = "__jr_static_selector__";
        methodDescriptorToInvoke = "(I[Ljava/lang/Object;)Ljava/lang/Object;";
      } else if (methodIsPrivate) {
        final String internalClassName = originalDeclaringClass.getName().replace('.', '/');
        methodNameToInvoke = RebelNames.makePrivateSelector(internalClassName);
        methodDescriptorToInvoke = "(I[Ljava/lang/Object;)Ljava/lang/Object;";
      } else {
        if (methodHasDefaultAccessModifier) {
          methodNameToInvoke = "__jr_package_selector__";
        } else {
          methodNameToInvoke = "__jr_selector__";
        }
        methodDescriptorToInvoke = "(I[Ljava/lang/Object;)Ljava/lang/Object;";
      }

      Method site;
      RebelState.enter();
      try {
          // The descriptor's argument types resolve through the catalog's class loader to int and
          // Object[]. getDeclaredMethod finds the selector only on the original declaring class
          // itself.
          site = originalDeclaringClass.getDeclaredMethod(methodNameToInvoke, TypeUtil.loadClasses(TypeDescriptor.getArgumentTypes(methodDescriptorToInvoke), catalog.getClassLoader()));
      } finally {
        RebelState.exit();
      }

      // A null arguments array is accepted only for a method without parameters; otherwise the
      // counts must match exactly.
      if (((arguments != null) && (originalParameterTypes.length != arguments.length)) || ((arguments == null) && (originalParameterTypes.length > 0))) {
        throw new IllegalArgumentException("wrong number of arguments");
      }

      // The selector only sees an Object[], so arguments are checked and converted here. The first
      // converted value triggers a one-time copy of the array, so the caller's array is never
      // modified. A null value for a primitive parameter passes through unchanged; a null from
      // convertPrimitive is reported as a type mismatch.
      boolean copied = false;
      for (int i = 0; i < originalParameterTypes.length; i++) {
        if (arguments[i] != null && originalParameterTypes[i].isPrimitive()) {
          Object converted = TypeUtil.convertPrimitive(arguments[i], originalParameterTypes[i]);
          if (converted == null) {
            throw new IllegalArgumentException("argument type mismatch");
          }
          if (arguments[i] != converted) {
            if (!copied) {
              copied = true;
              Object[] newArguments = new Object[arguments.length];
              System.arraycopy(arguments, 0, newArguments, 0, arguments.length);
              arguments = newArguments;
            }
            arguments[i] = converted;
          }
        } else if (arguments[i]!=null && !originalParameterTypes[i].isInstance(arguments[i])) {
          throw new IllegalArgumentException("argument type mismatch");
        }
      }

      // The timer stops before the target runs, so the measured time excludes the invoked method's
      // own execution.
      if (pt != null) {
        pt.stop();
      }
      site.setAccessible(true);
      // getOrAddIndex registers the name and descriptor pair if needed and yields the index the
      // selector receives. For a static selector, Method.invoke ignores receiver.
      return site.invoke(receiver, new Object[] {SymbolTable.getOrAddIndex(methodName, methodDescriptor), arguments});
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * True when none of private, protected or public is set; other flags such as static do not
   * matter.
   */
  private static boolean isPackagePrivate(int accessModifiers) {
    return !Modifier.isPrivate(accessModifiers)
        && !Modifier.isProtected(accessModifiers)
        && !Modifier.isPublic(accessModifiers);
  }


  /**
   * Prefers the access flags recorded in the class file version that getDescriptor finds, so a
   * modifier changed by a reload is reported. It falls back to reflection when no MethodInfo is
   * found.
   */
  public static int getModifiers(Method method) throws ClassNotFoundException {
    MethodInfo mi = getDescriptor(method);
    if (mi == null) {
      try {
        RebelState.enter();
        return method.getModifiers();
      } finally {
        RebelState.exit();
      }
    } else {
      return mi.getAccess();
    }
  }

  public static boolean isSynthetic(Method method) {
    // 0x1000 is the ACC_SYNTHETIC access flag of the class file format.
    return (method.getModifiers() & 0x1000) != 0;
  }

  public static Class getDeclaringClass(Class originalDeclared, Method method) throws ClassNotFoundException {
    String name = originalDeclared.getName();
    // Maps a versioned class back to the class it versions by loading the name part before "$$M$"
    // through the same class loader; any other class is returned as is.
    int idx = name.indexOf("$$M$");
    if (idx == -1) {
      return originalDeclared;
    } else {
      return originalDeclared.getClassLoader().loadClass(name.substring(0, idx));
    }
  }

  public static String getName(String originalName, Method m) {
    // Strips a trailing __RS__, so "run__RS__" becomes "run". The result is interned so equal
    // names share one String instance.
    if (!originalName.endsWith("__RS__")) {
      return originalName;
    }
    return originalName.substring(0, originalName.length() - "__RS__".length()).intern();
  }

  public static Class[] getParameterTypes(Class[] original, Method m) throws ClassNotFoundException {
    RebelState.enter();
    String mName;
    try {
      mName = m.getName();
    } finally {
      RebelState.exit();
    }
    // Except for names with the RS suffix or of the rebel clinit, and for abstract or native
    // methods, the first element is removed, so (X, String) becomes (String).
    int acc = m.getModifiers();
    // no extra leading parameter is added to these methods
    if (RebelNames.hasRsSuffix(mName) || RebelNames.isRebelClinit(mName)
        || Modifier.isAbstract(acc) || Modifier.isNative(acc)) {
      return original;
    }

    // An empty array has no element to remove, so it is logged at debug level and returned instead
    // of building an array of length -1.
    if (original.length <= 0) {
      log.debug("unexpectedly received {} parameters for method name {}", new Object[]{Integer.valueOf(original.length), mName});
      return original;
    }

    // strip the extra leading parameter of versioned methods
    Class[] newParams = new Class[original.length-1];
    System.arraycopy(original, 1, newParams, 0, newParams.length);
    return newParams;
  }


  /**
   * Replaces the generic parameter types with those of the versioned counterpart of a reloaded
   * class. original is kept when there is no runtime, no reload, no counterpart, or the lookup
   * returns m itself.
   */
  public static Type[] getGenericParameterTypes(Type[] original, Method m) throws ClassNotFoundException {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());
    if (runtime == null) {
      return original;
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    if (!cfe.isReloaded()) {
      return original;
    }

    Method rm = findCachedMethod(cfe, m);
    if (rm == null || rm == m) {
      return original;
    }

    return rm.getGenericParameterTypes();

  }

  /**
   * Same decision chain as getGenericParameterTypes, applied to type parameters.
   */
  public static TypeVariable[] getTypeParameters(TypeVariable[] original, Method m) throws ClassNotFoundException {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());
    if (runtime == null) {
      return original;
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    if (!cfe.isReloaded()) {
      return original;
    }

    Method rm = findCachedMethod(cfe, m);
    if (rm == null || rm == m) {
      return original;
    }

    return rm.getTypeParameters();

  }

  /**
   * For a bootstrap class (null loader) the signature comes from ClassHandlerRegistry; when the
   * registry knows the class but not the method, null is returned rather than original. Elsewhere
   * the latest or first class file version supplies it, with original as the fallback. Versioned
   * methods and runtimes without tracking keep original.
   */
  public static String getGenericSignature(String original, Method m) {
    final Class clazz = m.getDeclaringClass();
    final ClassLoader c = clazz.getClassLoader();
    if (c == null) {
      final ClassDescriptor3 entry = ClassHandlerRegistry.find(clazz);
      if (entry == null) {
        return original;
      }

      final MethodInfo mi = entry.findMethod(m.getName(), TypeDescriptor.getMethodDescriptor(m));
      return mi != null ? mi.getSignature() : null;
    }

    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    // no class tracking enabled for this runtime, return the original value
    if (runtime == null) {
      return original;
    }

    // versioned methods keep the original generic signature
    if (isVersioned(m)) {
      return original;
    }

    ClassFileEntry cfe = runtime.getClassInfo(clazz);
    MethodInfo mi = (cfe.isReloaded() ? cfe.getLatestClass() : cfe.getFirstClass()).findMethod(m.getName(), TypeDescriptor.getMethodDescriptor(m));
    return mi != null ? mi.getSignature() : original;

  }

  public static Class[] getExceptionTypes(Method m)
  throws ClassNotFoundException {
    // Same fallback chain as getAnnotation, returning the declared exception types of whichever
    // method it settles on.
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(m.getDeclaringClass());

    // Not ClassToURLLoader ?
    if (runtime == null) {
      return getExceptionTypesInMonitor(m);
    }

    RebelClassUtil.finalizeReload(runtime, m.getDeclaringClass());

    ClassFileEntry cfe = runtime.getClassInfo(m.getDeclaringClass());
    // Not managed (or initialized)
    if (!cfe.isReloaded()) {
      return getExceptionTypesInMonitor(m);
    }

    Method cm = findCachedMethod(cfe, m);
    if (cm == null) {
      // no cached method is found
      return getExceptionTypesInMonitor(m);
    }

    return getExceptionTypesInMonitor(cm);
  }



  public static Class[] getExceptionTypesInMonitor(Method m) {
    try {
      RebelState.enter();
      return m.getExceptionTypes();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Renders m as modifiers (after masking with 0x53f), return type, declaring class, name,
   * comma-separated parameter types and an optional throws clause. Any Exception during rendering
   * yields the exception's text wrapped in angle brackets.
   */
  public static String toString(Method m) {
    try {
      StringBuffer sb = new StringBuffer();
      int mod = m.getModifiers() & 0x53f;
      if (mod != 0) {
        sb.append(Modifier.toString(mod)).append(" ");
      }
      sb.append(ReflectionHelper3.getTypeName(m.getReturnType())).append(" ");
      sb.append(ReflectionHelper3.getTypeName(m.getDeclaringClass())).append(".");
      sb.append(m.getName()).append("(");
      Class[] params = m.getParameterTypes();

      for (int j = 0; j < params.length; j++) {
        sb.append(ReflectionHelper3.getTypeName(params[j]));
        if (j < (params.length - 1))
          sb.append(",");
      }
      sb.append(")");
      Class[] exceptions = m.getExceptionTypes();
      if (exceptions.length > 0) {
        sb.append(" throws ");
        for (int k = 0; k < exceptions.length; k++) {
          sb.append(exceptions[k].getName());
          if (k < (exceptions.length - 1))
            sb.append(",");
        }
      }
      return sb.toString();
    } catch (Exception e) {
      return "<" + e + ">";
    }
  }

  public static int hashCode(Method m) {
    // Only the declaring class name and method name are combined, so overloads share a hash code.
    // This stays consistent with equals, which requires both to match.
    return m.getDeclaringClass().getName().hashCode() ^ m.getName().hashCode();
  }

  /**
   * Requires the same return type, name, declaring class by identity, and parameter types compared
   * element by element by identity. Unlike hashCode, it distinguishes overloads.
   */
  public static boolean equals(Method m, Object obj) {
    if (!(obj instanceof Method)) {
      return false;
    }

    Method other = (Method) obj;

    if (!m.getReturnType().equals(other.getReturnType())) {
      return false;
    }

    if (!m.getName().equals(other.getName())) {
      return false;
    }

    if (m.getDeclaringClass() != other.getDeclaringClass()) {
      return false;
    }

    // slow reflection check for the type lengths
    Class[] pps = m.getParameterTypes();
    Class[] ops = other.getParameterTypes();

    if (pps.length != ops.length) {
      return false;
    }

    for (int i = 0; i < pps.length; i++) {
      if (pps[i] != ops[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Picks the class from which getAccessorForDefaultMethod searches. When the instance's class
   * extends something other than Object, the stack is read frame by frame and a run of marked
   * frames named after the symbol's second part is tracked. At the first frame after that run, c
   * climbs the superclass chain until its name matches the last marked frame's class. Any
   * Exception is logged at info level, and the search goes on with c as it stands.
   */
  public static RebelSelectors getAccessorForDefaultMethod(Object instance, int methodNameSymbol, Object[] arguments) {

    PerfTimer pt = PerfTimer.createStopWatch("getAccessorForDefaultMethodSearch");
    try {
      Class c = instance.getClass();

      // objectClass is filled lazily with Object's Class, taken as the component type of an
      // Object[].
      if (c.getSuperclass() != (objectClass != null ? objectClass : (objectClass = (new Object[0]).getClass().getComponentType()))) {

        try {
          // walk the stack to find the class whose frames made the call;
          // those frames are marked with line number 65531
          Throwable t = new Throwable();
          // Frames returned as null are skipped; i keeps rising until a marked run has ended.
          String mName = SymbolTable.getSecondPart(Integer.valueOf(methodNameSymbol));
          StackTraceElement lastStrace = null;
          for (int i = 0; true; i++) {
            Object straceObj = getStackTraceElementMethod.invoke(t, new Object[] {Integer.valueOf(i)});
            if (straceObj == null) {
              continue;
            }

            StackTraceElement strace = (StackTraceElement) straceObj;
            if (mName.equals(strace.getMethodName()) && strace.getLineNumber() == 65531) {
              lastStrace = strace;
            } else if (lastStrace != null) {
              if (mName.equals(strace.getMethodName()) && strace.getLineNumber() == 65531) {
                lastStrace = strace;
              } else {
                if (lastStrace != null) {
                  while (true) {
                    if (c.getName().equals(lastStrace.getClassName())) {
                      break;
                    }

                    c = c.getSuperclass();
                  }
                }

                break;
              }
            }
          }
        } catch (Exception e) {
          log.info("Finding the right caller failed with: " + e.getMessage(), e);
        }

      }

      return getAccessorForDefaultMethod(c, instance, methodNameSymbol, arguments);
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Chooses the most specific interface in clazz's hierarchy that provides the default method for
   * the symbol. It returns a MethodHandleSelectors around the Method for an unmanaged interface,
   * or the class entry's instance for a managed one. Null means no candidate was found or the
   * instance could not be created.
   */
  public static RebelSelectors getAccessorForDefaultMethod(Class clazz, Object receiver, int methodNameSymbol, Object[] arguments) {
    PerfTimer pt = PerfTimer.createStopWatch("getAccessorForDefaultMethod");
    try {
      Collection c = ClassHierarchies.getSuperFirstHierarchy(clazz);

      Class lastClass = null;
      ClassManager selectedParent = null;
      Method selectedDefaultMethod = null;

      // lazy init
      String defMethodName = null;
      String defMethodDescr = null;

      if (log.isTraceEnabled()) {
        log.trace("Finding default {}{} for {} in {}",
            new Object[] { SymbolTable.getSecondPart(Integer.valueOf(methodNameSymbol)),
                            SymbolTable.getThirdPart(Integer.valueOf(methodNameSymbol)),
                            RebelJarUtil.identityToString(receiver), RebelJarUtil.identityToString(clazz) });
      }

      // go through the whole hierarchy of the class
      for (Iterator iterator = c.iterator(); iterator.hasNext();) {
        Class clazz2 = (Class) iterator.next();
        if (clazz2.isInterface()) {

          // skip parents of the already selected interface
          if (lastClass != null && clazz2.isAssignableFrom(lastClass)) {
            if (log.isTraceEnabled()) {
              log.trace("{} already selected, skip parent {}",
                          new Object[] { RebelJarUtil.identityToString(lastClass), RebelJarUtil.identityToString(clazz2)});
            }
            continue;
          }

          ClassCatalog runtime = RebelClassUtil.getRuntimeFor(clazz2);
          ClassManager cm = (runtime != null? runtime.getClassManager(clazz2.getName()) : null);
          if (cm != null) {
            // A managed interface qualifies when its first class file version is Java 8 or later.
            // Its class info, reloaded first if the file changed, must also have an indexed method
            // for the symbol.
            if (ClassVersionCheck.isJava8OrLater(cm.getClassInfo().getFirstClass().version)
                && cm.getClassInfo().reloadIfModified(cm).getIndexedMethod(methodNameSymbol) != null) {
              if (lastClass == null) {
                lastClass = clazz2;
                selectedParent = cm;
                selectedDefaultMethod = null;
              } else if (lastClass.isAssignableFrom(clazz2)) {
                lastClass = clazz2;

                selectedParent = cm;
                selectedDefaultMethod = null;
              } else if (log.isTraceEnabled()) {
                log.info("Default method in both {} and {}",
                            new Object[] {RebelJarUtil.identityToString(lastClass), RebelJarUtil.identityToString(clazz2)});
              }
            }
          } else {

            // not managed
            if (defMethodDescr == null) {
              // Name and descriptor are taken from the symbol only once, the first time an
              // unmanaged interface is met.
              defMethodName = SymbolTable.getSecondPart(Integer.valueOf(methodNameSymbol));
              defMethodDescr = SymbolTable.getThirdPart(Integer.valueOf(methodNameSymbol));
            }

            // The declared methods are searched for a non-abstract one with exactly that name and
            // descriptor.
            Method[] mm = clazz2.getDeclaredMethods();
            for (int i = 0; i < mm.length; i++) {
              Method defMethod = mm[i];
              if (Modifier.isAbstract(defMethod.getModifiers())) {
                continue;
              }
              if (!defMethodName.equals(defMethod.getName())) {
                continue;
              }

              String descriptor = TypeDescriptor.getMethodDescriptor(defMethod);
              if (!defMethodDescr.equals(descriptor)) {
                continue;
              }

              // a non-abstract method with the requested name and descriptor

              if (lastClass == null) {
                lastClass = clazz2;
                selectedParent = null;
                selectedDefaultMethod = defMethod;
              } else if (lastClass.isAssignableFrom(clazz2)) {
                lastClass = clazz2;

                selectedParent = null;
                selectedDefaultMethod = defMethod;
              } else if (log.isTraceEnabled()) {
                log.info("Default method in both {} and {}",
                            new Object[] {RebelJarUtil.identityToString(lastClass), RebelJarUtil.identityToString(clazz2)});
              }
            }
          }
        }
      }

      if (log.isTraceEnabled()) {
        log.trace("Default found in {}", new Object[] {RebelJarUtil.identityToString(lastClass)});
      }

      if (lastClass == null) {
        return null;
      }

      if (selectedDefaultMethod != null) {
        return new MethodHandleSelectors(selectedDefaultMethod);
      }

      ClassFileEntry cfe = selectedParent.getClassInfo();
      // The managed entry's instance is created on demand. A failure is echoed to the log, and
      // null is returned rather than thrown.
      if (cfe.getInstance() == null) {
        // the selectors might not been initialized yet
        try {
          cfe.createInstance();
        } catch (Throwable t) {
          log.errorEcho(t.getMessage(), t);
          return null;
        }
      }

      return (RebelSelectors) cfe.getInstance();
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * These three accessors hand out the live synchronized maps, not copies. Iterating one requires
   * a synchronized block on that map, as Collections.synchronizedMap requires.
   */
  static Map getDeclaredCacheMap() {
    return declaredMethodCache;
  }

  static Map getPublicCacheMap() {
    return publicMethodCache;
  }

  static Map getPublicDeclaredCacheMap() {
    return publicDeclaredMethodCache;
  }
}
