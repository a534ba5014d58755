/*
 * Gives a debugger reflective access to reloadable classes: it lists fields and methods of the
 * current class version, reads and writes fields by name, invokes methods or constructors named by
 * a descriptor, and forces a reload check. The listing methods and the reload checks resolve the
 * passed class through VersionResolver.getCurrentClass. The field accessors and invokeMethod
 * reflect on exactly the class they are given. Descriptor strings are parsed by TypeDescriptor and
 * turned into Class objects by resolveTypes and resolveType, using the target class's loader. Both
 * checkAndReload variants follow one sequence: force a check, enable the fallback scan, wait or
 * initialize, then disable the scan again in a finally block.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Reflection helpers for debugger integration.
 */
public class DebuggerReflection {

  /**
   * Class literals are held in fields so that getObjectClass and getMarkerClass return them
   * directly, with no lookup or loading step.
   */
  private static final Class<?> objectClass = MetaBaseObject.class;
  private static final Class<?> markerClass = ReloadMarker.class;

  private static final CoreLogger log = CoreLogger.getInstance("DII");

  /**
   * Does nothing beyond one info log line, but calling any static method here is enough to make
   * this class's static fields initialize.
   */
  public static void init() {
    log.info("DebuggerIntegrationInpl has been inited");
  }

  /**
   * Returns null, not an empty array, for classes the reloader does not manage, so callers must
   * tell "not reloadable" apart from "no fields". Each row has five slots: the name, a type
   * descriptor from TypeDescriptor, the modifier bits as a decimal string, the reload flag as
   * "true" or "false", and the declaring Class object. For example, a private static field gives
   * "10", since private is 2 and static is 8.
   */
  public static Object[][] getDeclaredFields(Class<?> clazz) throws Exception {
    List<Object[]> result = new ArrayList<Object[]>();
    if (!ReloaderFactory.getInstance().isReloadableClass(clazz)) {
      return null;
    }
    // Because of the double negation, the flag string stored in every row equals
    // String.valueOf(ReloadState.beforeReload()), and all rows of one call carry the same value.
    boolean currentVersionIsReloaded = !ReloadState.beforeReload();

    // Fields are read from the current version rather than from clazz, so a field added by a
    // reload shows up here even though the passed Class object does not declare it.
    Class<?> reloadedClass = VersionResolver.getCurrentClass(clazz);
    Field[] fields = reloadedClass.getDeclaredFields();

    for (Field field : fields) {
      Object[] info = new Object[5];
      String fieldName = field.getName();
      String fieldDescr = TypeDescriptor.getDescriptor(field.getType());
      info[0] = fieldName;
      info[1] = fieldDescr;
      info[2] = String.valueOf(field.getModifiers());
      info[3] = String.valueOf(!currentVersionIsReloaded);
      info[4] = field.getDeclaringClass();
      result.add(info);
    }
    return (Object[][])(result.toArray(new Object[0][0]));
  }

  /**
   * The field accessors below all share this shape. getDeclaredField searches only clazz itself,
   * not its superclasses, so an inherited field throws NoSuchFieldException. setAccessible lifts
   * the access check, and for a static field Field ignores the object argument.
   */
  public static Object getFieldValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(object);
  }

  public static boolean getFieldBooleanValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getBoolean(object);
  }

  public static byte getFieldByteValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getByte(object);
  }

  public static char getFielCharValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getChar(object);
  }

  public static float getFieldFloatValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getFloat(object);
  }

  public static double getFieldDoubleValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getDouble(object);
  }

  /**
   * Typed getters follow Field's widening rules: getFieldIntValue works on a byte, short, char or
   * int field, but reading a long field this way throws IllegalArgumentException.
   */
  public static int getFieldIntValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getInt(object);
  }

  public static long getFieldLongValue(final Class<?> clazz, final Object object, final String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.getLong(object);
  }

  /**
   * setFieldValue unboxes a wrapper for a primitive field, so passing an Integer to an int field
   * works, while passing null for a primitive field throws IllegalArgumentException.
   */
  public static void setFieldValue(final Class<?> clazz, final Object object, final String fieldName, final Object value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(object, value);
  }

  public static void setFieldBooleanValue(final Class<?> clazz, final Object object, final String fieldName, final boolean value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setBoolean(object, value);
  }

  public static void setFieldByteValue(final Class<?> clazz, final Object object, final String fieldName, final byte value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setByte(object, value);
  }

  public static void setFielCharValue(final Class<?> clazz, final Object object, final String fieldName, final char value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setChar(object, value);
  }

  public static void setFieldFloatValue(final Class<?> clazz, final Object object, final String fieldName, final float value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setFloat(object, value);
  }

  public static void setFieldDoubleValue(final Class<?> clazz, final Object object, final String fieldName, final double value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setDouble(object, value);
  }

  /**
   * Typed setters widen the value to the field's type, so setFieldIntValue can fill an int, long,
   * float or double field but not a short one. Writing a static final field throws
   * IllegalAccessException even after setAccessible.
   */
  public static void setFieldIntValue(final Class<?> clazz, final Object object, final String fieldName, final int value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setInt(object, value);
  }

  public static void setFieldLongValue(final Class<?> clazz, final Object object, final String fieldName, final long value) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.setLong(object, value);
  }


  /**
   * Uses the same null-for-non-reloadable rule as getDeclaredFields and also reflects on the
   * current version, but each row has seven slots, with slots 5 and 6 repeating the name and
   * descriptor from slots 0 and 1. Constructors come first under the JVM name "<init>", then the
   * declared methods. Static initializers are not reported, while synthetic and bridge methods are
   * included.
   */
  public static Object[][] getDeclaredMethods(Class<?> clazz) throws Exception {
    List<Object[]> result = new ArrayList<Object[]>();
    // No info for non-reloadable classes
    if (!ReloaderFactory.getInstance().isReloadableClass(clazz)) {
      return null;
    }

    boolean currentVersionIsReloaded = !ReloadState.beforeReload();

    Class<?> reloadedClass = VersionResolver.getCurrentClass(clazz);

    // get constructors
    Constructor<?>[] constructors = reloadedClass.getDeclaredConstructors();
    for (Constructor<?> constructor : constructors) {
      Object[] info = new Object[7];
      String methodName = "<init>";
      String methodDescr = TypeDescriptor.getConstructorDescriptor(constructor);
      info[0] = methodName;
      info[1] = methodDescr;
      info[2] = String.valueOf(constructor.getModifiers());
      info[3] = String.valueOf(!currentVersionIsReloaded);
      info[4] = constructor.getDeclaringClass();
      info[5] = methodName;
      info[6] = methodDescr;
      result.add(info);
    }

    // get methods
    Method[] methods = reloadedClass.getDeclaredMethods();
    for (Method method : methods) {
      Object[] info = new Object[7];
      String methodName = method.getName();
      String methodDescr = TypeDescriptor.getMethodDescriptor(method);
      info[0] = methodName;
      info[1] = methodDescr;
      info[2] = String.valueOf(method.getModifiers());
      info[3] = String.valueOf(!currentVersionIsReloaded);
      info[4] = method.getDeclaringClass();
      info[5] = methodName;
      info[6] = methodDescr;
      result.add(info);
    }
    return (Object[][])(result.toArray(new Object[0][0]));
  }

  /**
   * Resolves the descriptor's parameter types in clazz's class loader. If MethodNameUtil reports a
   * constructor name it picks a constructor, otherwise a method declared directly on clazz, and
   * invokes it with args. For example, name "foo" with a descriptor of an int and a String
   * parameter looks up foo(int, String). Only parameter types take part in the match, so the
   * descriptor's return type does not affect the lookup.
   */
  public static Object invokeMethod(final Class<?> clazz, final Object object, final String methodName, final String descriptor, final Object[] args) throws Throwable {
    TypeDescriptor[] args_ = TypeDescriptor.getArgumentTypes(descriptor);
    Class<?>[] argumentTypes = resolveTypes(args_, clazz.getClassLoader()); //get all refs to classes
    if (MethodNameUtil.isConstructor(methodName)) { //constructor
      Constructor<?> constructor = clazz.getDeclaredConstructor(argumentTypes); //get constructor with same argument types
      constructor.setAccessible(true); //make constructor accessible

      try {
        //invoke
        return constructor.newInstance(args);
      } catch (InvocationTargetException e) {
        // Unwrapping InvocationTargetException lets the debugger see the exception the target code
        // threw instead of the reflection wrapper; other reflection failures propagate unchanged.
        throw e.getCause();
      }
    } else { //not constructor
      Method method = clazz.getDeclaredMethod(methodName, argumentTypes); //get method with same argument types
      method.setAccessible(true); //make accessible

      //invoke
      try {
        // For a static method the object argument is ignored; for an instance method, a null
        // object makes invoke throw NullPointerException.
        return method.invoke(object, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }

  /**
   * Forces the reloader to check for changes, waits for one ClassChangeDetector poll, then calls
   * ensureClassInitialized on the current version of clazz so a debugger evaluation runs against
   * reloaded code.
   */
  public static void checkAndReload(Class<?> clazz) throws ClassNotFoundException {
    log.info("Start checkAndReload(" + clazz + ')');

    PerfTimer perfTimer = PerfTimer.createStopWatch("checkAndReload");
    try {
      long ts = System.currentTimeMillis();

      ReloaderFactory.getInstance().forceCheck();

      // The fallback scan is on only for the span of this call. The inner finally turns it off and
      // logs the elapsed time even when awaiting or initialization throws.
      ClassChangeDetector.enableFallbackScan();
      try {
        ClassChangeDetector.awaitPoll();

        Class<?> origin = VersionResolver.getCurrentClass(clazz);

        ResourceInit.UNSAFE.ensureClassInitialized(origin);

      } finally {
        log.info("End checkAndReload(" + clazz + "), time=" + (System.currentTimeMillis() - ts) + "ms");
        ClassChangeDetector.disableFallbackScan();
      }
    } finally {
      if (perfTimer != null) {
        perfTimer.stop();
      }
    }
  }

  /**
   * Batch form; a null array returns at once, before any check is forced. Each class is mapped to
   * its origin class and the set collapses duplicates, so two versions of one class are
   * initialized only once. A class with no origin is logged as an error and kept as it is.
   */
  public static void checkAndReload(Class<?>[] classes) throws ClassNotFoundException {
    if (classes == null) {
      return;
    }

    PerfTimer perfTimer = PerfTimer.createStopWatch("checkAndReload2");
    StringBuilder sb = new StringBuilder("Start checkAndReload: ");
    try {
      Set<Class<?>> origin = new HashSetBase<Class<?>>(classes.length);
      boolean mayBeNotInitiatedYet = false;
      for (int i = 0; i < classes.length; i++) {
        Class<?> cl = classes[i];
        // The start message lists the names passed in, ending with a trailing separator, while the
        // end message prints the collapsed origin array.
        sb.append(cl.getName()).append(", ");
        Class<?> orig = VersionResolver.getOriginClass(cl);
        // Becomes true if any input class is not reported as reloaded by GetDefiningClass; only
        // then may the method wait for a poll.
        mayBeNotInitiatedYet |= !GetDefiningClass.isReloaded(cl);
        if (orig != null) {
          origin.add(orig);
          continue;
        }
        log.error("Got null origin class for " + cl);
        origin.add(cl);
      }
      classes = origin.toArray(new Class<?>[0]);
      log.info(sb.toString());

      long ts = System.currentTimeMillis();

      ReloaderFactory.getInstance().forceCheck();

      ClassChangeDetector.enableFallbackScan();
      try {
        // The wait is skipped when every class is already reloaded or a reload happened recently,
        // so a batch of up-to-date classes costs only the forced check and initialization.
        // Example: for classes A and B, where B is not reloaded and ReloadRegistry reports no
        // recent reload, the call waits one poll.
        if (mayBeNotInitiatedYet && !ReloadRegistry.isRecentlyReloaded()) {
          log.info("waiting for reload");
          ClassChangeDetector.awaitPoll();
        }
        for (Class<?> cl : classes) {
          cl = VersionResolver.getCurrentClass(cl);

          ResourceInit.UNSAFE.ensureClassInitialized(cl);
        }
      } finally {
        log.info("End checkAndReload(" + Arrays.toString(classes) + "), time=" + (System.currentTimeMillis() - ts) + "ms");
        ClassChangeDetector.disableFallbackScan();
      }
    } finally {
      if (perfTimer != null) {
        perfTimer.stop();
      }
    }
  }

  /**
   * Lookup table for primitiveByName; void is absent because resolveType handles sort 0 before it
   * reaches this table.
   */
  private static final Class<?>[] primitiveTypes = new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
      double.class
  };

  /**
   * Resolves descriptors in order, so slot i of the result is the type of parameter i. An empty
   * input yields an empty array, which matches a no-argument method or constructor.
   */
  private static Class<?>[] resolveTypes(TypeDescriptor[] a, ClassLoader cl) throws ClassNotFoundException {
    Class<?>[] rv = new Class<?>[a.length];
    for (int i = 0; i < a.length; i++) {
      rv[i] = resolveType(a[i], cl);
    }
    return rv;
  }

  // Sorts: 10 = object, 9 = array, 0 = void, others are primitives
  private static Class<?> resolveType(TypeDescriptor arg, ClassLoader cl) throws ClassNotFoundException {
    // Object types load through the given loader, so a class visible only to the target's loader
    // is still found; a ClassNotFoundException propagates to invokeMethod's caller.
    if (arg.getSort() == 10) {
      return cl.loadClass(arg.getClassName());
    }
    if (arg.getSort() == 9) {
      // Array types resolve the element type recursively, then wrap it once per dimension, using a
      // zero-length array only to get its class. For a two-dimensional int array, int becomes
      // int[] and then int[][].
      Class<?> base = resolveType(arg.getElementType(), cl);
      for (int i = 0; i < arg.getDimensions(); i++) {
        base = Array.newInstance(base, 0).getClass();
      }

      return base;
    }
    if (arg.getSort() == 0) {
      return void.class;
    }
    // Any other sort is treated as a primitive and looked up by name; an unmatched name leaves
    // null in that slot.
    return primitiveByName(arg.getClassName());
  }

  private static Class<?> primitiveByName(String name) {
    // The longest name in the table has seven characters, so longer names cannot match and return
    // null without the scan.
    if (name.length() > 8) {
      return null;
    }
    for (int i = 0; i < primitiveTypes.length; i++) {
      Class<?> primitiveClass = primitiveTypes[i];
      if (primitiveClass.getName().equals(name)) {
        return primitiveClass;
      }
    }
    return null;
  }

  /**
   * Returns current version of clazz.
   *
   * @param clazz - original class
   * @return - current version of class clazz
   */
  public static Class<?> getCurrentClass(final Class<?> clazz) throws ClassNotFoundException {
    return VersionResolver.getCurrentClass(clazz);
  }

  /**
   * Returns existing class &lt;MetaBaseObject&gt;
   *
   * @return - &lt;MetaBaseObject&gt;
   */
  public static Class<?> getObjectClass() throws ClassNotFoundException {
    return objectClass;
  }

  /**
   * Returns existing class &lt;ReloadMarker&gt;
   *
   * @return - &lt;ReloadMarker&gt;
   */
  public static Class<?> getMarkerClass() throws ClassNotFoundException {
    return markerClass;
  }

}
