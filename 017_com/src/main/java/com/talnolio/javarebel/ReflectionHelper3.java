/*
 * Answers reflection queries on reloadable classes. Most public methods take the value the JVM
 * already produced plus the class, and they answer from the latest runtime class only when the
 * class has an active runtime entry that has been reset. It also finds the calling class, either
 * through a private reflective method or by walking the stack. It caches class modifiers read from
 * the tracked class descriptors, copies enum ordinals, and filters security-manager class
 * contexts. The static initializer registers reload listeners that invalidate these caches. Java
 * runs static initializers in textual order, so fields declared below the static block are still
 * null while that block registers listeners.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public final class ReflectionHelper3
{
  private static final RebelLogger log = RebelLogger.getInstance("Core");
  /**
   * Object.clone is looked up and made accessible once, so invokeObjectClone can call it on any
   * object.
   */
  private static final Method cloneMethod = findCloneMethod();
  /**
   * This is null when the class or both candidate methods are absent; getCaller then falls back to
   * walking the stack trace.
   */
  private static final Method getCallerMethod = findGetCallerMethod();
  /**
   * Set to true by initializeAfterRedefinition; getCaller then adds extra frames to the depth it
   * asks for.
   */
  public static boolean REDEFINITION_BREAKS_GET_CALLER = false;
  
  static
  {
    // The modifier-cache listener is registered only when the same flag that makes getModifiers
    // use the cache is on, so cached entries always have an invalidator.
    if (FeatureFlags.isChangeClassModifiers())
    {
      registerModifierListener();
    }
    registerObjectStreamListener();
    registerRepositoryIdListener();
    ReloaderFactory.getInstance().addClassReloadListener(new ConditionalReloadListener());
  }
  
  public static boolean classReloadTriggered()
  {
    return FeatureFlags.isTriggerReload();
  }
  
  public static boolean isVersionedClass(Class c)
  {
    String className = c.getName();
    return RebelNames.hasMethodMarker(className);
  }
  
  /**
   * Strips everything from the "$$M$" marker onward and loads the remaining name through the
   * class's own loader, for example "com.x.Foo$$M$1" becomes "com.x.Foo". With no marker, or when
   * that class cannot be found, c itself is returned.
   */
  public static Class getManagedClassFromVersioned(Class c)
  {
    String cls = c.getName();
    int inx = cls.indexOf("$$M$");
    if (inx == -1) {
      return c;
    }
    try
    {
      return c.getClassLoader().loadClass(cls.substring(0, inx));
    }
    catch (ClassNotFoundException e) {}
    return c;
  }
  
  /**
   * Only fields, methods and constructors are judged, by their declaring class; any other
   * AccessibleObject yields false.
   */
  public static boolean isManagedClassMember(AccessibleObject ao)
  {
    if ((ao instanceof Member)) {
      return RebelClassUtil.isManaged(((Member)ao).getDeclaringClass());
    }
    return false;
  }
  
  /**
   * The class itself, or a public or protected type, counts as accessible; anything else needs the
   * same package. Modifiers come from getModifiers, so changed access flags of reloaded types are
   * seen when the feature flag is on.
   */
  public static boolean isAccessibleClass(Class clazz, Class type)
  {
    if (clazz == type) {
      return true;
    }
    int access = getModifiers(type);
    if (Modifier.isPublic(access)) {
      return true;
    }
    if (Modifier.isProtected(access)) {
      return true;
    }
    return ReflectionMemberResolver.isSamePackage(clazz, type);
  }
  
  private static Method findCloneMethod()
  {
    try
    {
      Method method = Object.class.getDeclaredMethod("clone", (Class[]) null);
      method.setAccessible(true);
      return method;
    }
    catch (NoSuchMethodException e)
    {
      // The return of null below is reached only if logAndRethrow returns instead of throwing.
      RebelJarUtil.logAndRethrow(e);
    }
    return null;
  }
  
  /**
   * The reflective wrapper is unwrapped so callers see the exception clone itself threw, such as
   * CloneNotSupportedException, just as with a direct call.
   */
  public static Object invokeObjectClone(Object obj)
    throws Throwable
  {
    try
    {
      return cloneMethod.invoke(obj, (Object[]) null);
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }
  }
  
  public static Annotation getClassAnnotation(Annotation origValue, Class annotation, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    Annotation newValue = cl.getAnnotation(annotation);
    if (newValue != null) {
      return newValue;
    }
    if ((clazz.getSuperclass() != null) && (JvmCapabilities.isMagicAccessorAvailable()))
    {
      Annotation newSuper = clazz.getSuperclass().getAnnotation(annotation);
      if ((newSuper != null) && 
        (newSuper.annotationType().isAnnotationPresent(Inherited.class))) {
        return newSuper;
      }
    }
    return null;
  }
  
  public static Annotation[] getClassAnnotations(Annotation[] origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    Annotation[] newValue = cl.getAnnotations();
    if ((clazz.getSuperclass() != null) && (JvmCapabilities.isMagicAccessorAvailable()))
    {
      // A LinkedHashSet keeps the new class's annotations first and in their order, and drops
      // duplicates.
      Collection inheritedAnnotations = new LinkedHashSet();
      inheritedAnnotations.addAll(Arrays.asList(newValue));
      Annotation[] sup = clazz.getSuperclass().getAnnotations();
      for (int i = 0; i < sup.length; i++) {
        // A superclass annotation is added only when it is @Inherited and the new class has none
        // of that type. For example, with @A on the class and inherited @A and @B on the
        // superclass, the result is the class's @A followed by @B.
        if (sup[i].annotationType().isAnnotationPresent(Inherited.class) && cl.getAnnotation(sup[i].annotationType()) == null) {
          inheritedAnnotations.add(sup[i]);
        }
      }
      return (Annotation[])inheritedAnnotations.toArray(new Annotation[inheritedAnnotations.size()]);
    }
    return newValue;
  }
  
  /**
   * Declared annotations never consult the superclass. PerfTimer.createStopWatch may return null,
   * hence the guarded stop.
   */
  public static Annotation[] getClassDeclaredAnnotations(Annotation[] declaredAnnotations, Class clazz)
    throws ClassNotFoundException
  {
    PerfTimer pt = PerfTimer.createStopWatch("ClassReflectionUtil.getDeclaredAnnotations");
    try
    {
      ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
      if (runtime == null) {
        return declaredAnnotations;
      }
      RebelClassUtil.finalizeReload(runtime, clazz);
      ClassFileEntry ce = runtime.getClassInfo(clazz);
      if (!ce.getReset()) {
        return declaredAnnotations;
      }
      Class cl = ce.loadRuntimeClass();
      return cl.getDeclaredAnnotations();
    }
    finally
    {
      if (pt != null) {
        pt.stop();
      }
    }
  }
  
  public static Annotation[] getAnnotationsByType(Annotation[] origValue, Class clazz, Class annotationClass)
    throws ClassNotFoundException
  {
    PerfTimer pt = PerfTimer.createStopWatch("ClassReflectionUtil.getAnnotationsByType");
    try
    {
      ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
      if (runtime == null) {
        return origValue;
      }
      RebelClassUtil.finalizeReload(runtime, clazz);
      ClassFileEntry ce = runtime.getClassInfo(clazz);
      if (!ce.getReset()) {
        return origValue;
      }
      Class cl = ce.loadRuntimeClass();
      Annotation[] newValue = cl.getAnnotationsByType(annotationClass);
      // Superclass values are consulted only when the new class yields none, so the set below ends
      // up holding only inherited superclass entries.
      if ((newValue.length > 0) || (clazz.getSuperclass() == null) || 
        (!JvmCapabilities.isMagicAccessorAvailable())) {
        return newValue;
      }
      Collection inheritedAnnotations = new LinkedHashSet();
      inheritedAnnotations.addAll(Arrays.asList(newValue));
      Annotation[] sup = clazz.getSuperclass().getAnnotationsByType(annotationClass);
      for (int i = 0; i < sup.length; i++) {
        if (sup[i].annotationType().isAnnotationPresent(Inherited.class)) {
          inheritedAnnotations.add(sup[i]);
        }
      }
      // The array is created with annotationClass as its component type, so callers get an array
      // of that specific annotation type rather than a plain Annotation[].
      return (Annotation[]) inheritedAnnotations.toArray((Annotation[])Array.newInstance(annotationClass, inheritedAnnotations.size()));
    }
    finally
    {
      if (pt != null) {
        pt.stop();
      }
    }
  }
  
  /**
   * Like getClassDeclaredAnnotations, this stays on the class itself with no superclass merge; the
   * result can be an empty array.
   */
  public static Annotation[] getDeclaredAnnotationsByType(Annotation[] origValue, Class clazz, Class annotationClass)
    throws ClassNotFoundException
  {
    PerfTimer pt = PerfTimer.createStopWatch("ClassReflectionUtil.getDeclaredAnnotationsByType");
    try
    {
      ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
      if (runtime == null) {
        return origValue;
      }
      RebelClassUtil.finalizeReload(runtime, clazz);
      ClassFileEntry ce = runtime.getClassInfo(clazz);
      if (!ce.getReset()) {
        return origValue;
      }
      Class cl = ce.loadRuntimeClass();
      Annotation[] newValue = cl.getDeclaredAnnotationsByType(annotationClass);
      return newValue;
    }
    finally
    {
      if (pt != null) {
        pt.stop();
      }
    }
  }
  
  public static Annotation getDeclaredAnnotation(Annotation origValue, Class clazz, Class annotationClass)
    throws ClassNotFoundException
  {
    PerfTimer pt = PerfTimer.createStopWatch("ClassReflectionUtil.getDeclaredAnnotation");
    try
    {
      ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
      if (runtime == null) {
        return origValue;
      }
      RebelClassUtil.finalizeReload(runtime, clazz);
      ClassFileEntry ce = runtime.getClassInfo(clazz);
      if (!ce.getReset()) {
        return origValue;
      }
      Class cl = ce.loadRuntimeClass();
      return cl.getDeclaredAnnotation(annotationClass);
    }
    finally
    {
      if (pt != null) {
        pt.stop();
      }
    }
  }
  
  /**
   * Same runtime and reset checks as the annotation methods; the annotated superclass is read from
   * the latest runtime class.
   */
  public static AnnotatedType getAnnotatedSuperclass(AnnotatedType origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    return cl.getAnnotatedSuperclass();
  }
  
  public static AnnotatedType[] getAnnotatedInterfaces(AnnotatedType[] origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    return cl.getAnnotatedInterfaces();
  }
  
  /**
   * Type parameters come from the latest runtime class, so parameters added or removed by a reload
   * are visible.
   */
  public static TypeVariable[] getTypeParameters(TypeVariable[] origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    return cl.getTypeParameters();
  }
  
  public static Type getGenericSuperclass(Type origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    Type superclass = cl.getGenericSuperclass();
    // Only a parameterized supertype is taken from the runtime class. Otherwise the raw superclass
    // of the loaded clazz is returned; the cast lets a null from Object or an interface pass
    // through.
    if ((superclass instanceof ParameterizedType)) {
      return superclass;
    }
    return (Type) Type.class.cast(clazz.getSuperclass());
  }
  
  public static Type[] getGenericInterfaces(Type[] origValue, Class clazz)
    throws ClassNotFoundException
  {
    ClassCatalog runtime = RebelClassUtil.getActiveRuntime(clazz);
    if (runtime == null) {
      return origValue;
    }
    RebelClassUtil.finalizeReload(runtime, clazz);
    ClassFileEntry ce = runtime.getClassInfo(clazz);
    if (!ce.getReset()) {
      return origValue;
    }
    Class cl = ce.loadRuntimeClass();
    return cl.getGenericInterfaces();
  }
  
  /**
   * Tries getCallerClass0(int) first, then getCallerClass(int). RebelState.exit runs in finally,
   * so the enter/exit bracket stays balanced on every path. Any failure leaves the result null.
   */
  private static Method findGetCallerMethod()
  {
    RebelState.enter();
    try
    {
      Class<?> reflectionClass = Class.forName("sun.reflect.Reflection");
      try
      {
        Method m = reflectionClass.getDeclaredMethod("getCallerClass0", new Class[] { Integer.TYPE });
        m.setAccessible(true);
        return m;
      }
      catch (SecurityException e) {}catch (NoSuchMethodException e) {}
      try
      {
        Method m = reflectionClass.getDeclaredMethod("getCallerClass", new Class[] { Integer.TYPE });
        m.setAccessible(true);
        return m;
      }
      catch (SecurityException e1) {}catch (NoSuchMethodException e1) {}
    }
    catch (ClassNotFoundException e1) {}finally
    {
      RebelState.exit();
    }
    return null;
  }
  
  public static void initializeAfterRedefinition()
  {
    // Nothing can be probed without the reflective caller method.
    if (getCallerMethod == null) {
      return;
    }
    try
    {
      Class receiverType = (Class)getCallerMethod.invoke(null, new Object[] { Integer.valueOf(1) });
      // Seeing Method at depth 1 means the reflective invoke frame itself is counted, so later
      // lookups must skip one more frame.
      if (receiverType == Method.class) {
        REDEFINITION_BREAKS_GET_CALLER = true;
      }
    }
    catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
  }
  
  /**
   * The depth starts at instrumentedDifference, plus one when REDEFINITION_BREAKS_GET_CALLER is
   * set and one more for constructors; for example, 3 becomes 5 for a constructor. Callers from
   * packages whose names start with java, sun, com.sun or com.talnolio yield null. The java prefix
   * also covers javax. A versioned name is mapped back to its managed class, and a versioned class
   * on the bootstrap loader yields null.
   */
  public static Class getCaller(int instrumentedDifference, ClassLoader classLoader, boolean isConstructor)
  {
    if (getCallerMethod != null)
    {
      try
      {
        int index = instrumentedDifference;
        if (REDEFINITION_BREAKS_GET_CALLER)
        {
          index += 1;
          if (isConstructor) {
            index++;
          }
        }
        Class c = (Class)getCallerMethod.invoke(null, new Object[] { Integer.valueOf(index) });
        String name = c.getName();
        if (name.startsWith("java")) {
          return null;
        }
        if (name.startsWith("sun")) {
          return null;
        }
        if (name.startsWith("com.sun")) {
          return null;
        }
        if (name.startsWith("com.talnolio")) {
          return null;
        }
        int inx = name.indexOf("$$M$");
        if (inx != -1)
        {
          if (c.getClassLoader() == null) {
            return null;
          }
          return c.getClassLoader().loadClass(name.substring(0, inx));
        }
        return c;
      }
      catch (IllegalArgumentException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
      catch (ClassNotFoundException e)
      {
        return null;
      }
      catch (Throwable e)
      {
        log.error(null, e);
        return null;
      }
    }
    // Fall back to walking the stack trace
    try
    {
      PerfTimer pt = PerfTimer.createStopWatch("ClassReflectionUtil.getCaller");
      StackTraceElement[] stack;
      try
      {
        // Frame 0 of this trace is getCaller itself, so instrumentedDifference counts frames up
        // from this method.
        stack = new Throwable().getStackTrace();
      }
      finally
      {
        if (pt != null) {
          pt.stop();
        }
      }
      // A very deep stack only triggers a log line; the lookup still proceeds.
      if (stack.length > 500) {
        ReloadLog.info("Warning! Detected too deep stack at ClassReflectionUtil.getCaller() [" + stack.length + ']');
      }
      if (instrumentedDifference >= stack.length) {
        return null;
      }
      String className = stack[instrumentedDifference].getClassName();
      int inx = className.indexOf("$$M$");
      // The marker is stripped before the package filters, unlike the branch above, so a versioned
      // name is tested and loaded by its managed name.
      if (inx != -1) {
        className = className.substring(0, inx);
      }
      if (className.startsWith("java")) {
        return null;
      }
      if (className.startsWith("sun")) {
        return null;
      }
      if (className.startsWith("com.sun")) {
        return null;
      }
      if (className.startsWith("com.talnolio")) {
        return null;
      }
      // A stack trace holds only names, so the class is resolved through the caller-supplied
      // loader.
      return classLoader.loadClass(className);
    }
    catch (ClassNotFoundException e1)
    {
      return null;
    }
    catch (Throwable e1)
    {
      log.error(null, e1);
      return null;
    }
  }
  
  /**
   * Arrays are rendered as the component name plus one "[]" per dimension, so int[][] gives
   * "int[][]" instead of "[[I". The buffer reserves 32 chars plus 2 per dimension. Any failure
   * falls back to getName.
   */
  public static String getTypeName(Class origValue)
  {
    if (origValue.isArray()) {
      try
      {
        int deep = 0;
        Class currentOrigValue = origValue;
        while (currentOrigValue.isArray())
        {
          deep++;
          currentOrigValue = currentOrigValue.getComponentType();
        }
        StringBuffer sb = new StringBuffer(32 + 2 * deep);
        sb.append(currentOrigValue.getName());
        for (int i = 0; i < deep; i++) {
          sb.append("[]");
        }
        return sb.toString();
      }
      catch (Throwable e) {}
    }
    return origValue.getName();
  }
  
  /**
   * Reloads each class in the returned hierarchy in that collection's order; the first
   * ClassNotFoundException stops the loop and propagates.
   */
  public static void checkAndReloadClassHierarchy(Class type)
    throws ClassNotFoundException
  {
    Collection<Class> superHierarchy = ClassHierarchies.getSuperFirstHierarchy(type);
    for (Class cls : superHierarchy) {
      RebelClassUtil.reloadClass(cls);
    }
  }
  
  /**
   * Turns a descriptor-style message such as "Lcom/x/Foo;" or "com/x/Foo" into "com.x.Foo". A null
   * or empty message yields "".
   */
  public static String getClassName(NoClassDefFoundError ncdfe)
  {
    String msg = ncdfe.getMessage();
    if ((msg != null) && (!"".equals(msg)))
    {
      if ((msg.startsWith("L")) && (msg.endsWith(";"))) {
        msg = msg.substring(1, msg.length() - 1);
      }
      return msg.replace('/', '.');
    }
    return "";
  }
  
  /**
   * Returns 0 for non-serializable and proxy classes, and null for untracked classes or when no
   * synthetic field applies. A value comes back only when the first version had no long
   * serialVersionUID and the latest has one flagged synthetic.
   */
  public static Long getSyntheticSerialVersionUID(Class cl)
    throws Exception
  {
    if ((!Serializable.class.isAssignableFrom(cl)) || (Proxy.isProxyClass(cl))) {
      return Long.valueOf(0L);
    }
    ClassFileEntry cache = RebelClassUtil.getRebelClass(cl);
    if (cache == null) {
      return null;
    }
    FieldDescriptor origField = cache.getFirstClass().getField("serialVersionUID", TypeDescriptor.LONG_TYPE.getDescriptor());
    FieldDescriptor newField = cache.getLatestClass().getField("serialVersionUID", TypeDescriptor.LONG_TYPE.getDescriptor());
    // 0x1000 is the synthetic access flag
    if ((origField == null) && (newField != null) && ((newField.getAccess() & 0x1000) != 0))
    {
      // Initializing the class first runs its static initializer, so the static field holds its
      // value before getLong reads it.
      Class.forName(cl.getName(), true, cl.getClassLoader());
      Field f = null;
      RebelState.enter();
      try
      {
        f = cl.getDeclaredField("serialVersionUID");
      }
      catch (Exception ignore) {}finally
      {
        RebelState.exit();
      }
      if (f != null)
      {
        f.setAccessible(true);
        return Long.valueOf(f.getLong(null));
      }
    }
    return null;
  }
  
  /**
   * This is Enum's private ordinal field, or null when it cannot be opened; copyOrdinalValue then
   * does nothing.
   */
  private static final Field ordinalField = findOrdinalField();
  
  private static Field findOrdinalField() {
    Field ordinal = null;
    RebelState.enter();
    try {
      Field f = Enum.class.getDeclaredField("ordinal");
      f.setAccessible(true);
      ordinal = f;
    } catch (NoClassDefFoundError ignore) {
    } catch (SecurityException ignore) {
    } catch (NoSuchFieldException ignore) {
    } finally {
      RebelState.exit();
    }
    return ordinal;
  }
  
  /**
   * Writes source's ordinal into target's field so target.ordinal() matches afterwards. Equal
   * ordinals skip the write, and access failures are ignored.
   */
  public static void copyOrdinalValue(Enum source, Enum target) {
    if (ordinalField == null) return;
    if (source.ordinal() == target.ordinal()) return;
    try {
      ordinalField.setInt(target, source.ordinal());
    } catch (IllegalArgumentException ignore) {
    } catch (IllegalAccessException ignore) {}
  }
  
  /**
   * Keys are weak so cached classes can still be unloaded. The map is synchronized because
   * getModifiers reads and writes it while ClassCacheListener removes entries on reload.
   */
  private static final Map modifiersCache = Collections.synchronizedMap(new WeakHashMap());
  
  private static void registerModifierListener()
  {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassCacheListener());
  }
  
  /**
   * Never consults or fills the cache. An untracked class (-1) falls back to the JVM modifiers
   * inside a RebelState bracket.
   */
  public static int getModifiersWithMonitor(Class cls)
  {
    int access = readModifiers(cls);
    if (access == -1) {
      try
      {
        RebelState.enter();
        access = cls.getModifiers();
      }
      finally
      {
        RebelState.exit();
      }
    }
    return access;
  }
  
  public static int getModifiers(Class cls)
  {
    if (!FeatureFlags.isChangeClassModifiers()) {
      return cls.getModifiers();
    }
    // A hit is returned without rereading, so a stale entry persists until the reload listener
    // removes it.
    Integer access = (Integer)modifiersCache.get(cls);
    if (access != null) {
      return access.intValue();
    }
    int accesVal = readModifiers(cls);
    if (accesVal == -1) {
      accesVal = cls.getModifiers();
    }
    // The JVM fallback is cached too, so an untracked class is not looked up in the runtime again.
    modifiersCache.put(cls, Integer.valueOf(accesVal));
    
    return accesVal;
  }
  
  /**
   * -1 signals that the class is not tracked. A name containing '$' is first resolved through the
   * outer class's descriptor: the latest version if it was reset, otherwise the first. For
   * example, "a.Outer$Inner" looks up "a/Outer" and then the entry "a/Outer$Inner". A missing
   * outer entry returns -1 at once. A missing inner entry falls through to the class's own entry.
   * Both results are masked with 0x661F.
   */
  static int readModifiers(Class cls)
  {
    ClassCatalog runtime = RebelClassUtil.getRuntimeFor(cls);
    if (runtime == null) {
      return -1;
    }
    int innerClassLine = cls.getName().lastIndexOf('$');
    if (innerClassLine != -1)
    {
      String outerClassName = runtime.map(cls.getName().substring(0, innerClassLine).replace('.', '/'));
      
      ClassFileEntry ce = runtime.getClassInfo(outerClassName);
      if (ce == null) {
        return -1;
      }
      ClassDescriptor3 version = ce.getReset() ? ce.getLatestClass() : ce.getFirstClass();
      String innerClassName = cls.getName().replace('.', '/');
      ClassDependency innerClazz = version.getStaticField(innerClassName);
      if (innerClazz != null) {
        return innerClazz.accessFlags & 0x661F;
      }
    }
    ClassFileEntry ce = runtime.getClassInfo(cls);
    if (ce == null) {
      return -1;
    }
    ClassDescriptor3 version = ce.getReset() ? ce.getLatestClass() : ce.getFirstClass();
    return version.modifiers & 0x661F;
  }
  
  /**
   * These are private fields of Class found by name; each is null when absent, and clearing it is
   * then skipped.
   */
  private static final Field declaredConstructorsField = findDeclaredField("declaredConstructors");
  private static final Field publicConstructorsField = findDeclaredField("publicConstructors");
  
  private static Field findDeclaredField(String fieldName) {
    Field field = null;
    RebelState.enter();
    try {
      Field f = Class.class.getDeclaredField(fieldName);
      f.setAccessible(true);
      field = f;
    } catch (NoClassDefFoundError ignore) {
    } catch (SecurityException ignore) {
    } catch (NoSuchFieldException ignore) {
    } finally {
      RebelState.exit();
    }
    return field;
  }
  
  /**
   * Each field is cleared independently, so a failure on the first still lets the second be reset.
   * Exceptions are ignored.
   */
  private static void clearObjectStreamFields(Class cls) {
    try {
      if (declaredConstructorsField != null)
        declaredConstructorsField.set(cls, null);
    } catch (Exception ignore) {
    }
    try {
      if (publicConstructorsField != null)
        publicConstructorsField.set(cls, null);
    } catch (Exception ignore) {}
  }
  
  /**
   * Prefixed with this class's identity string, so the monitor name is distinct per loaded copy of
   * ReflectionHelper3.
   */
  private static final String objectStreamCacheName = RebelJarUtil.identityToString(ReflectionHelper3.class) + "ObjectStreamCache";
  
  private static void registerObjectStreamListener()
  {
    ReloaderFactory.getInstance().addClassReloadListener(new SerialClassCacheListener());
  }
  
  public static boolean isClearObjectStreamClass()
  {
    // True while the monitor named by objectStreamCacheName is active, as MonitorUtil reports it.
    return MonitorUtil.isActive(objectStreamCacheName);
  }
  
  /**
   * Reads the static classToRepStr value of the CORBA RepositoryId class and hands it to a removal
   * listener. A missing class or field is logged at info level and nothing is registered; any
   * other failure is logged as an error.
   */
  private static void registerRepositoryIdListener()
  {
    Class repositoryIdClass = null;
    try {
      repositoryIdClass = Class.forName("com.sun.corba.se.impl.util.RepositoryId");
    } catch (ClassNotFoundException e) {
      log.info("Not found: {}", new Object[] { "com.sun.corba.se.impl.util.RepositoryId" });
      return;
    }
    Field repIdStrsField = null;
    try {
      repIdStrsField = repositoryIdClass.getDeclaredField("classToRepStr");
    } catch (NoSuchFieldException e) {
      log.info("Not found: {}.{}", new Object[] { "com.sun.corba.se.impl.util.RepositoryId", "classToRepStr" });
      return;
    }
    try {
      repIdStrsField.setAccessible(true);
      final Object repIdStrs = repIdStrsField.get(null);
      
      ReloaderFactory.getInstance().addClassReloadListener(new MapEntryRemovalListener(repIdStrs));
    }
    catch (Exception e) {
      log.error(null, e);
    }
  }
  
  /**
   * Requires the class to be tracked, since the entry is used without a null check. It matches
   * static, synthetic int[] fields named "$SWITCH_TABLE$..." in the latest descriptor.
   */
  private static boolean hasSwitchTableField(Class cls) {
    ClassFileEntry ce = RebelClassUtil.getRebelClass(cls);
    Iterator iterator = ce.getLatestClass().getFields().iterator();
    while (iterator.hasNext()) {
      FieldDescriptor field = (FieldDescriptor)iterator.next();
      // 0x1000 is the synthetic access flag
      if ((Modifier.isStatic(field.getAccess())) && ((field.getAccess() & 0x1000) != 0) && 
        (field.getName().startsWith("$SWITCH_TABLE$")) && (field.getDescriptor().equals("[I"))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Works on the loaded class rather than the descriptor: every static int[] field with the
   * "$SWITCH_TABLE$" prefix is reset to null, whether or not it is synthetic. Any failure goes to
   * logAndRethrow.
   */
  private static void clearSwitchTableFields(Class cls) {
    try {
      Field[] fields = cls.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        if (Modifier.isStatic(field.getModifiers()))
        {
          Class fieldType = field.getType();
          if ((fieldType.equals(int[].class)) && (field.getName().startsWith("$SWITCH_TABLE$")))
          {
            field.setAccessible(true);
            field.set(cls, null);
          }
        }
      }
    } catch (Exception e) {
      RebelJarUtil.logAndRethrow(e);
    }
  }
  
  /**
   * Arrays shorter than 4 come back unchanged, and the first three entries are always kept. From
   * index 3, helper-class frames are dropped, and a Class frame is dropped only right after one;
   * the first other entry ends the skipping. For example, [a,b,c,FieldAccessCache,Class,X,Y] gives
   * [a,b,c,X,Y].
   */
  public static Class[] securityManagerClassContext(Class[] callers)
  {
    if ((callers == null) || (callers.length < 4)) {
      return callers;
    }
    List<Class> result = new ArrayList(callers.length);
    for (int i = 0; i < 3; i++) {
      result.add(callers[i]);
    }
    // Skip the frames added by the reflection support classes and the Class calls they make
    boolean magic = false;
    int i;
    for (i = 3; i < callers.length; i++)
    {
      Class elem = callers[i];
      
      if ((elem == FieldAccessCache.class) || (elem == ReloadableMethods.class) || (elem == ConstructorReflection.class)) {
        magic = true;
      }
      else {
        // Clearing the flag means a second Class frame in a row ends the skipping.
        if ((elem == Class.class) && (magic)) {
          magic = false;
          continue;
        }
        break;
      }
    }
  
    for (; i < callers.length; i++) {
      result.add(callers[i]);
    }
    return (Class[]) result.toArray(new Class[result.size()]);
  }
  
  /**
   * Package-private accessors let listeners such as ClassCacheListener reach this class's private
   * cache and helpers.
   */
  static Map getModifierCache()
  {
    return modifiersCache;
  }
  
  static void clearClassCaches(Class cls)
  {
    clearObjectStreamFields(cls);
  }
  
  static String getObjectStreamCacheName()
  {
    return objectStreamCacheName;
  }
  
  static RebelLogger getLogger()
  {
    return log;
  }
  
  static boolean isSwitchTableClass(Class cls)
  {
    return hasSwitchTableField(cls);
  }
  
  static void clearSwitchTables(Class cls)
  {
    clearSwitchTableFields(cls);
  }
}
