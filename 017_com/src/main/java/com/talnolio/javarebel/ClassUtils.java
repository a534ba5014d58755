package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Reflection helpers whose answers about modifiers, annotations, type parameters and callers
 * follow the reloaded version of a class when the runtime tracks it, and fall back to the JVM's
 * own view otherwise.
 */
public class ClassUtils {

  // PUBLIC | PRIVATE | PROTECTED | STATIC | FINAL | INTERFACE | ANNOTATION | ENUM
  private static final int LANG_CLASS_MODIFIERS = 0x621f;

  private static Method getClassAccessFlags, cloneMethod, sunReflectionGetCaller;

  /**
   * Set only by initializeAfterRedefinition. When true, getCaller asks getCallerClass for one
   * frame deeper.
   */
  public static boolean REDEFINITION_BREAKS_GET_CALLER;

  /**
   * Weak keys let cached classes be collected. ModifierCacheListener evicts an entry whenever its
   * class gets a reload event.
   */
  static final Map modifierCache = Collections.synchronizedMap(new WeakHashMap());

  private static boolean canChangeClassModifiers;

  public static boolean canChangeClassModifiers() {
    return canChangeClassModifiers;
  }

  static {
    if (ReloadSupport.shouldInitClassModifiers()) {
      initClassModifiers();
    }
    canChangeClassModifiers = testCanChangeClassModifiers();
    try {
      // clone is protected on Object, so it is made accessible once here and invokeObjectClone can
      // then call it on any object.
      cloneMethod = Object.class.getDeclaredMethod("clone", (Class[])null);
      cloneMethod.setAccessible(true);
    } catch (NoSuchMethodException muh) { // should not normally happen
      Diagnostics.logAndRethrow(muh);
    }
    // If the lookup below fails, both keep these defaults and getCaller uses only the stack-trace
    // path.
    sunReflectionGetCaller = null;
    REDEFINITION_BREAKS_GET_CALLER = false;
    try {
      sunReflectionGetCaller = Class.forName("sun.reflect.Reflection").getDeclaredMethod("getCallerClass",
          new Class[] {int.class});
      sunReflectionGetCaller.setAccessible(true);
    } catch (ClassNotFoundException e) {
      // no sun.reflect.Reflection available
    } catch (SecurityException e) {
      // access denied
    } catch (NoSuchMethodException e) {
      // method not present
    }
  }

  /**
   * Registers the modifier cache listener and looks up the JVM-level class access flags method.
   * <p>
   * Note: This method is only called if ReloadSupport.shouldInitClassModifiers() returns true.
   */
  private static void initClassModifiers() {
    // Cached modifiers are only kept current by this listener's evictions.
    ReloaderFactory.getInstance().addClassReloadListener(new ModifierCacheListener());
    try {
      getClassAccessFlags = Class.forName("sun.reflect.Reflection").getDeclaredMethod("getClassAccessFlags",
          new Class[] {java.lang.Class.class});
      getClassAccessFlags.setAccessible(true);
    } catch (ClassNotFoundException e) {
      // no sun.reflect.Reflection available
    } catch (SecurityException e) {
      // access denied
    } catch (NoSuchMethodException e) {
      // method not present
    }
  }

  /**
   * A native Class.getModifiers needs the JVM access-flags method plus native support in a JVM
   * that is not disabled. Otherwise Class must expose a "modifiers" field.
   */
  private static boolean testCanChangeClassModifiers() {
    Method method = null;
    try {
      method = Class.class.getDeclaredMethod("getModifiers", (Class[])null);
    } catch (SecurityException e2) {
    } catch (NoSuchMethodException e3) {
    }
    if (method != null && Modifier.isNative(method.getModifiers())) {
      return getClassAccessFlags != null && ReloadSupport.hasNativeModifiers() && !ReloadSupport.isDisabledJvm();
    } else {
      // test does the class have field "modifiers"?
      Field field = null;
      try {
        field = Class.class.getDeclaredField("modifiers");
      } catch (SecurityException e) {
      } catch (NoSuchFieldException e) {}

      return field != null;
    }
  }

  /**
   * like getModifiers but reads the real modifiers while holding the monitor lock
   */
  public static int getModifiersWithMonitor(Class clazz) {
    // Tracked modifiers win, and the monitor lock is held only for the JVM read.
    int rebel = getRebelModifiers(clazz);
    if (rebel != -1) {
      return rebel;
    }
    try {
      RebelState.enter();
      return clazz.getModifiers();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * The result is cached per class until a reload event evicts it. Values from both sources are
   * masked to LANG_CLASS_MODIFIERS before caching.
   */
  public static int getModifiers(Class clazz) throws Throwable {
    Integer ret = (Integer)modifierCache.get(clazz);
    if (ret != null) {
      return ret.intValue();
    }
    int modifiers = getRebelModifiers(clazz);
    if (modifiers == -1) {
      if (MonitorLock.isClassModifierActive()) { // stand-in value during class modification, not cached
        return Modifier.PUBLIC;
      }
      modifiers = getRealModifiers(clazz);
    }
    modifiers &= LANG_CLASS_MODIFIERS; // strip out SUPER and SYNCHRONIZED flags among others
    modifierCache.put(clazz, new Integer(modifiers));
    return modifiers;
  }

  /**
   * Try to obtain class modifiers from rebel info. Returns -1 if the class is not rebel managed or no class info is found.
   */
  public static int getRebelModifiers(Class clazz) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(clazz);
    if (cls == null) {
      return -1; // not a rebel loaded class
    }
    // A nested class's modifiers come from its outer class's table. For example "p.A$B" looks up
    // outer "p.A" and entry "p/A$B". If there is no such entry, the class's own table is used.
    int dollar = clazz.getName().lastIndexOf('$');
    if (dollar != -1) {
      RebelClassInfo outer = cls.getClassInfoByName(clazz.getName().substring(0, dollar));
      if (outer == null) {
        return -1;
      }
      // The rebel table describes the reloaded version, so it is preferred over the original.
      ClassTable ct = outer.hasRebelTable() ? outer.getRebelTable() : outer.getOriginalTable();
      // find the class entry for this inner type
      ClassEntry ce = ct.getClassEntry(clazz.getName().replace('.', '/'));
      if (ce != null) {
        return ce.modifiers & LANG_CLASS_MODIFIERS;
      }
    }
    RebelClassInfo cl = cls.getClassInfo(clazz);
    if (cl == null) {
      return -1;
    }
    ClassTable ct = cl.hasRebelTable() ? cl.getRebelTable() : cl.getOriginalTable();
    return ct.modifiers & LANG_CLASS_MODIFIERS;
  }

  /**
   * Reads the JVM-level class access flags.
   */
  private static int getRealModifiers(Class clazz) throws Throwable {
    // Guards against reentry: a read made during class modification reports PUBLIC instead of
    // calling into the access-flags method again.
    if (MonitorLock.isClassModifierActive()) { // currently in the middle of class modification
      return Modifier.PUBLIC;
    }
    MonitorLock.enterClassModifier();
    try {
      return ((Integer)getClassAccessFlags.invoke(null, new Object[] {clazz})).intValue();
    } catch (InvocationTargetException e) {
      // Unwrapped so callers see the JVM's own exception instead of the reflection wrapper.
      throw e.getTargetException();
    } finally {
      MonitorLock.exitClassModifier();
    }
  }

  public static boolean isVersionedClass(Class clazz) {
    return VersionedNames.isVersionedName(clazz.getName());
  }

  /**
   * check whether the declaring class of a member is managed by rebel
   */
  public static boolean isManagedClassMember(AccessibleObject o) {
    if (o instanceof Member) {
      return RebelRuntimeHelper.isRebelClass(((Member)o).getDeclaringClass());
    }
    return false;
  }

  /**
   * Each class is followed by its interfaces, depth first, and superclasses come after the
   * interfaces already queued. For C extends B implements I, with B implements J, the order is C,
   * I, B, J, Object. A class reached twice keeps its first position.
   */
  public static Collection getInterfaceFirstHierarchy(Class beginning) {
    ProfileTimer pt = ProfileTimer.start("getInterfaceFirstHierarchy");
    try {
      Set all = new LinkedHashSet();
      LinkedList unvisited = new LinkedList();
      unvisited.add(beginning);
      while (!unvisited.isEmpty()) {
        Class cl = (Class)unvisited.removeFirst();
        if (!all.add(cl)) {
          // has been visited
          continue;
        }
        // Prepending makes interfaces go ahead of anything queued earlier.
        unvisited.addAll(0, Arrays.asList(cl.getInterfaces()));

        if (!cl.isInterface()) { // getSuperClass() does not work for interface
          Class superClass = cl.getSuperclass();
          if (superClass != null) {
            unvisited.add(superClass);
          }
        }
      }
      return all;
    } finally {
      if (pt != null)
        pt.stop();
    }
  }

  // get a list of classes in class hierarchy order so that we can figure out which method to invoke
  public static Collection getSuperFirstHierarchy(Class beginning) {
    ProfileTimer pt = ProfileTimer.start("getSuperFirstHierarchy");
    try {
      Set all = new LinkedHashSet();
      LinkedList unvisited = new LinkedList();
      unvisited.add(beginning);
      while (!unvisited.isEmpty()) {
        Class cl = (Class)unvisited.removeFirst();
        if (!all.add(cl)) {
          // has been visited
          continue;
        }
        unvisited.addAll(0, Arrays.asList(cl.getInterfaces()));

        if (!cl.isInterface()) { // getSuperClass() does not work for interface
          Class superClass = cl.getSuperclass();
          if (superClass != null) {
            // The superclass goes in front of this class's interfaces that were just prepended.
            unvisited.add(0, superClass);
          }
        }
      }
      return all;
    } finally {
      if (pt != null)
        pt.stop();
    }
  }

  public static boolean isAccessibleClass(Class current, Class viewed) {
    if (current == viewed) {
      return true;
    }
    int modif = viewed.getModifiers();
    if (Modifier.isPublic(modif)) {
      return true;
    }
    // A protected class counts as accessible from anywhere. Everything else is decided by
    // PackageAccess.
    if (Modifier.isProtected(modif)) {
      return true;
    }
    if (PackageAccess.isPackageAccessible(current, viewed)) {
      return true;
    }
    return false;
  }

  public static Object invokeObjectClone(Object orig) throws Throwable {
    try {
      return cloneMethod.invoke(orig, (Object[])null);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  static Class javaLangClass, javaLangObject, javaLangAnnotationInherited, javaLangReflectMethod, javaIoSerializable;

  public static Annotation getClassAnnotation(Annotation superAnnotation, Class annotationType, Class thisClass)
      throws ClassNotFoundException {
    ClassLoaderState cls = RebelRuntimeHelper.getReloadableRuntime(thisClass);
    if (cls == null) {
      // not our class
      return superAnnotation;
    }
    // Reload first, so the class info and rebel table reflect the latest version.
    RebelRuntimeHelper.checkAndReload2(thisClass);
    // Without a rebel table the class has not changed since loading, so the JVM's answer passed in
    // stands.
    if (!cls.getClassInfo(thisClass).hasRebelTable()) {
      return superAnnotation;
    }
    // this class is rebelized and has changed

    Annotation ret = cls.getClassInfo(thisClass).getRebelClass().getAnnotation(annotationType);
    if (ret != null) {
      return ret;
    }
    // Only annotations whose type is marked @Inherited are taken from the superclass.
    if (thisClass.getSuperclass() == null || !ReloadSupport.supportsInheritedAnnotations()) {
      return null;
    }
    ret = thisClass.getSuperclass().getAnnotation(annotationType);
    // The Inherited class is resolved on first use and reused after that.
    if (ret != null && ret.annotationType().isAnnotationPresent(javaLangAnnotationInherited == null ? 
        (javaLangAnnotationInherited = ClassUtils.classForName("java.lang.annotation.Inherited")) : javaLangAnnotationInherited)) {
      return ret;
    }
    return null;
  }

  public static Annotation[] getClassAnnotations(Annotation[] superAnnotations, Class thisClass) throws ClassNotFoundException {
    ClassLoaderState cls = RebelRuntimeHelper.getReloadableRuntime(thisClass);
    if (cls == null) {
      // not our class
      return superAnnotations;
    }
    RebelRuntimeHelper.checkAndReload2(thisClass);
    if (!cls.getClassInfo(thisClass).hasRebelTable()) {
      return superAnnotations;
    }
    // this class is rebelized and has changed
    Annotation[] ret = cls.getClassInfo(thisClass).getRebelClass().getAnnotations();
    if (thisClass.getSuperclass() == null || !ReloadSupport.supportsInheritedAnnotations()) {
      return ret;
    }
    // Insertion order keeps this class's own annotations first, and superclass annotations of a
    // type this class already carries are dropped.
    Collection all = new LinkedHashSet();
    all.addAll(Arrays.asList(ret));
    Annotation ann[] = thisClass.getSuperclass().getAnnotations();
    for (int i = 0; i < ann.length; ++i) {
      if (ann[i].annotationType().isAnnotationPresent(javaLangAnnotationInherited == null ? 
          (javaLangAnnotationInherited = ClassUtils.classForName("java.lang.annotation.Inherited")) : javaLangAnnotationInherited)
          && cls.getClassInfo(thisClass).getRebelClass().getAnnotation(ann[i].annotationType()) == null) {
        all.add(ann[i]);
      }
    }
    return (Annotation[])all.toArray(new Annotation[all.size()]);
  }

  public static Annotation[] getClassDeclaredAnnotations(Annotation[] superAnnotations, Class thisClass)
      throws ClassNotFoundException {
    ClassLoaderState cls = RebelRuntimeHelper.getReloadableRuntime(thisClass);
    if (cls == null) {
      // not our class
      return superAnnotations;
    }
    RebelRuntimeHelper.checkAndReload2(thisClass);
    if (!cls.getClassInfo(thisClass).hasRebelTable()) {
      return superAnnotations;
    }
    // this class is rebelized and has changed
    Annotation[] ret = cls.getClassInfo(thisClass).getRebelClass().getDeclaredAnnotations();
    return ret;
  }

  public static TypeVariable[] getTypeParameters(TypeVariable[] superTypeParameters, Class thisClass) throws ClassNotFoundException {
    ClassLoaderState cls = RebelRuntimeHelper.getReloadableRuntime(thisClass);
    if (cls == null) {
      // not our class
      return superTypeParameters;
    }
    RebelRuntimeHelper.checkAndReload2(thisClass);
    if (!cls.getClassInfo(thisClass).hasRebelTable()) {
      return superTypeParameters;
    }
    // this class is rebelized and has changed
    return cls.getClassInfo(thisClass).getRebelClass().getTypeParameters();
  }

  /**
   * Checks whether getCallerClass(1) reports java.lang.reflect.Method after redefinition.
   */
  public static void initializeAfterRedefinition() {
    try {
      // Called after a redefinition. A Method result at depth 1 means a reflective frame now shows
      // up, so later caller lookups are shifted one frame deeper.
      Class caller = (Class)sunReflectionGetCaller.invoke(null, new Integer[] {new Integer(1)});
      if (caller == (javaLangReflectMethod == null ? (javaLangReflectMethod = ClassUtils.classForName("java.lang.reflect.Method")) : javaLangReflectMethod)) {
        REDEFINITION_BREAKS_GET_CALLER = true;
      }
    } catch (IllegalAccessException ignore) {
    } catch (InvocationTargetException ignore) {}
  }

  /**
   * Returns the calling class at the given stack depth, or null for JDK and rebel classes.
   */
  public static Class getCaller(int depth, ClassLoader relativeTo) {
    if (sunReflectionGetCaller != null) {
      try {
        int callerDepth = REDEFINITION_BREAKS_GET_CALLER ? depth + 1 : depth;
        Class clazz = (Class)sunReflectionGetCaller.invoke(null, new Integer[] {new Integer(callerDepth)});
        String clazzName = clazz.getName();
        // JDK classes and the runtime's own classes count as having no caller.
        if (clazzName.startsWith("java") || clazzName.startsWith("sun") || clazzName.startsWith("com.sun")
            || clazzName.startsWith("com.talnolio")) {
          return null;
        }
        // Names containing "$$M$" are mapped back to the text before that marker and loaded
        // through the same loader. For example "p.A$$M$x" becomes "p.A".
        int idx = clazzName.indexOf("$$M$");
        if (idx == -1) {
          return clazz;
        } else {
          // A class from the bootstrap loader has a null loader and is reported as having no
          // caller.
          if (clazz.getClassLoader() == null) {
            return null;
          }
          clazzName = clazzName.substring(0, idx);
          return clazz.getClassLoader().loadClass(clazzName);
        }
      } catch (IllegalArgumentException ignore) {} catch (IllegalAccessException ignore2) {} catch (InvocationTargetException ignore31) {} catch (ClassNotFoundException e) {
        return null;
      } catch (Throwable anythingElse) {
        LogSettings.error(anythingElse);
        return null;
      }   // fail through to plan B
    }
    // plan B: general case
    try {
      // Element 0 of this trace is getCaller's own frame.
      Exception stub = new Exception(); // just to get hold of the stack trace
      StackTraceElement[] stack = stub.getStackTrace();
      // A depth past the end of the trace yields null instead of an index error.
      if (depth >= stack.length) {
        return null;
      }
      String clazzName = stack[depth].getClassName();
      int dol = clazzName.indexOf("$$M$");
      if (dol != -1) {
        // On this path the suffix is stripped before the package filter, and loading goes through
        // relativeTo. A null relativeTo ends in the catch-all below.
        clazzName = clazzName.substring(0, dol);
      }
      if (clazzName.startsWith("java") || clazzName.startsWith("sun") || clazzName.startsWith("com.sun")
          || clazzName.startsWith("com.talnolio")) {
        return null;
      }
      return relativeTo.loadClass(clazzName);
    } catch (ClassNotFoundException e) {
      // cannot find it
      return null;
    } catch (Throwable anythingElse) {
      LogSettings.error(anythingElse);
      return null;
    }
  }

  /**
   * Array types print as the component name plus one "[]" per dimension, for example "int[][]"
   * instead of "[[I". Any failure falls back to getName.
   */
  public static String getTypeName(Class clazz) {
    if (clazz.isArray()) {
      try {
        int arrayDepth = 0;
        Class bottomType = clazz;
        while (bottomType.isArray()) {
          ++arrayDepth;
          bottomType = bottomType.getComponentType();
        }
        StringBuffer out = new StringBuffer();
        out.append(bottomType.getName());
        for (int i = 0; i < arrayDepth; ++i) {
          out.append("[]");
        }
        return out.toString();
      } catch (Throwable getNameExceptions) {
      }
    }
    return clazz.getName();
  }

  /**
   * Checks and reloads every class in the super-first hierarchy of the given class.
   */
  public static void checkAndReloadClassHierarchy(Class clazz) throws ClassNotFoundException {
    // check for changes
    for (Iterator values = getSuperFirstHierarchy(clazz).iterator(); values.hasNext();) {
      Class c = (Class)values.next();
      RebelRuntimeHelper.checkAndReload2(c);
    }
  }

  /**
   * force class init.
   */
  public static void initClass(Class clazz) {
    if (clazz.isInterface()) {
      return;
    }
    try {
      // Passing true runs static initializers. Failures are logged, not thrown, and interfaces are
      // skipped.
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (Throwable t) {
      LogSettings.echo(clazz.getName());
      LogSettings.errorEcho(t);
    }
  }

  /**
   * Turns a descriptor such as "Lcom/x/Y;" into "com.x.Y". Other messages only have slashes
   * replaced, and a null or empty message gives "".
   */
  public static String getClassName(NoClassDefFoundError clashd) {
    String nm = clashd.getMessage();
    if (nm == null || "".equals(nm)) {
      return "";
    }
    if (nm.startsWith("L")) {
      if (nm.endsWith(";"))
      {
        nm = nm.substring(1, nm.length() - 1);
      }
    }
    nm = nm.replace('/', '.');
    return nm;
  }

  /**
   * Returns 0 for non-serializable types and proxies. Returns null when the class is not tracked,
   * the original declared serialVersionUID, or the current field lacks the synthetic flag 0x1000.
   */
  public static Long getSyntheticSerialVersionUID(Class type) throws Exception {
    if ((javaIoSerializable == null ? (javaIoSerializable = classForName("java.io.Serializable")) : javaIoSerializable).isAssignableFrom(type) && !Proxy.isProxyClass(type)) {

      RebelClassInfo classInfo = RebelRuntimeHelper.getClassInfo(type);
      if (classInfo == null) {
        return null;
      }

      MemberEntry oldE = classInfo.getOriginalTable().getMember("serialVersionUID", MemberKeys.serialVersionUidKey.getKey());
      MemberEntry newE = classInfo.getCurrentTable().getMember("serialVersionUID", MemberKeys.serialVersionUidKey.getKey());

      if (oldE == null && newE != null && ((newE.getModifiers() & 0x1000) != 0)) {
        // The original type doesn't declare a serialVersionUID but the new version has a synthetic one.
        Class.forName(type.getName(), true, type.getClassLoader());
        Field serialUIDfield = null;
        // The lookup runs under RebelState. If it fails, the field stays null and the method
        // returns null.
        RebelState.enter();
        try {
          serialUIDfield = type.getDeclaredField("serialVersionUID");
        } catch (Exception e) {} finally {
          RebelState.exit();
        }

        if (serialUIDfield != null) {
          serialUIDfield.setAccessible(true); // some classes have private serialVersionUID
          return new Long(serialUIDfield.getLong(null));
        }
      }
    } else {
      return new Long(0L);
    }
    return null;
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrown as an unchecked error with the original exception kept as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
