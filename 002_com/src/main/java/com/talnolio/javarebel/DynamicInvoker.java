/*
 * Lets callers read and write fields, call methods and constructors, and resolve classes against
 * the current version of a class that may have been reloaded, all through reflection. Every field
 * read first maps the target to its current instance and migrates its state, then finds the field
 * on the matching class version and hands it to a small callback that stores the value in a
 * one-slot or indexed result array; static fields are touched only between ActivityGuard2.enter
 * and exit. Field writes and method calls resolve the current class with VersionFacade, and method
 * calls turn a type descriptor into parameter types, search the class and interface hierarchy for
 * a match and unwrap exceptions thrown by the target. The other helpers force a reload check, map
 * classes to their current or forward versions while preloading declared fields, and list the
 * loaded versions of a class by name.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.FieldStateAccess;
import com.talnolio.jrebelbase.facade.Forward;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.MethodHandleInvoker;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.reflection.FieldAccessors;
import com.talnolio.jrebelbase.reflection.ReflectionMarker;
import com.talnolio.reload.ClassChangeDetector;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.InstrumentationHolder;
import com.talnolio.reload.ReloadSupport;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class DynamicInvoker extends ReflectionMarker {
  /**
   * Exposed unchanged through getObjectClass.
   */
  private static final Class<?> objectClass = SharedStateObject.class;
  /**
   * Exposed unchanged through getMarkerClass.
   */
  private static final Class<?> markerClass = Tagged.class;

  private static final Logger2 log = Logger2.getLogger("DII");
  /**
   * Static final, so the property is read once when the class initializes; changing it later has
   * no effect on invokeMethod tracing.
   */
  private static final boolean traceInvocations = ConfigProperties.getBoolean("rebel.di.trace_method_invocations", false);

  // to track the value from the previous method invocation
  private static final ThreadLocal<Object> lastInvokeResult = new ThreadLocal<Object>();

  /**
   * Intentionally empty; invoking it loads and initializes this class.
   */
  public static void init() {}

  // ***** Field access *****
  private static void applyFieldAccessor(Class<?> declaringClass,
                                         Object target,
                                         String name,
                                         FieldApplier staticApplier,
                                         ReflectionApplier instanceApplier) throws Exception {
    try {
      // The target is first replaced by its current instance and then migrated, so the field
      // lookup below runs against the class of the migrated object, not the caller's possibly
      // stale one.
      target = FieldStateAccess.forceStateMigrate(VersionFacade.getCurrentInstance(target), true);
      // A null target means static access, so the field is looked up on the current version of
      // declaringClass; otherwise the declaring class is converted relative to the target's
      // runtime class.
      final Field field = findField(target == null ? VersionFacade.getCurrentClass(declaringClass) : ValueConverter.convertClass(declaringClass, target.getClass()), name);
      // The field's own modifiers pick the path, so callers do not have to say whether the name is
      // static.
      if (Modifier.isStatic(field.getModifiers())) {
        // static field
        ActivityGuard2.enter();
        // Exit sits in a finally block so the enter/exit pair stays balanced even when the applier
        // throws.
        try {
          // The static applier gets the raw Field and passes null as the receiver, which Field
          // ignores for static fields.
          staticApplier.apply(field);
        } finally {
          ActivityGuard2.exit();
        }
      } else {
        // instance field
        instanceApplier.apply(FieldAccessors.createAccessor(field, true), target);
      }
    } catch (final Exception e) {
      // By now target may already hold the migrated instance, so the log shows that object unless
      // the failure came from the first step.
      log.error("Failed to get field value (declaringClass=" + declaringClass.getName() +
              ", target=" + target + ", field=" + name + ')', e);
      // The same exception is rethrown unchanged, so callers see the reflective failure type
      // itself.
      throw e;
    }
  }

  /**
   * Same steps as applyFieldAccessor, but over many names with one migration and one class
   * resolution; the index i handed to each applier is the position of the name in names, so
   * results line up with the input.
   */
  private static void applyFieldAccessorBatch(Class<?> declaringClass,
                                              Object target,
                                              String[] names,
                                              IndexedFieldApplier staticApplier,
                                              IndexedReflectionApplier instanceApplier) throws Exception {
    // Times the whole batch; the finally block below stops it on both normal and failing exits.
    final StopWatch t = PerfTimer.start("DI#getFieldHelperBatch");
    try {
      target = FieldStateAccess.forceStateMigrate(VersionFacade.getCurrentInstance(target), true);
      final Class<?> clazz = target == null ? VersionFacade.getCurrentClass(declaringClass) : ValueConverter.convertClass(declaringClass, target.getClass());
      // Holds the class the current name is looked up on; it is not reset between iterations.
      Class<?> fieldOwner = clazz;
      String clname;
      String fname;

      for (int i = 0; i < names.length; i++) {
        try {
          // A name may be qualified as "Owner#field"; only the first two parts are used, so text
          // after a second '#' is ignored.
          final String[] name_parts = names[i].split("#");
          if (name_parts.length > 1) {
            fname = name_parts[1];
            // For "Base#id", clname is "Base" and fname is "id".
            clname = name_parts[0];
            // walk up the hierarchy to the class named before '#'
            for (fieldOwner = clazz; fieldOwner != null && !ReloadSupport.stripMarker(fieldOwner.getName()).equals(clname); fieldOwner = fieldOwner.getSuperclass()) {}
          } else {
            // A name without '#' is looked up on fieldOwner as it stands: clazz at the start, or
            // the class the last qualified name walked to.
            fname = name_parts[0];
          }

          // For a qualified name the loop above has already moved fieldOwner to the superclass
          // whose marker-stripped name equals clname, or to null if none does.
          final Field field = findField(fieldOwner, fname);

          if (Modifier.isStatic(field.getModifiers())) {
            // static field
            ActivityGuard2.enter();
            try {
              // Same enter/exit bracketing as the single-field path, with the result index passed
              // along.
              staticApplier.apply(field, i);
            } finally {
              ActivityGuard2.exit();
            }
          } else {
            // instance field
            instanceApplier.apply(FieldAccessors.createAccessor(field, true), target, i);
          }
        } catch (final Exception e) {
          // The failing entry of names is logged as written, including any "Owner#" prefix, and
          // the exception stops the batch, so later names are not read.
          log.error("Failed to get field value (declaringClass=" + declaringClass.getName() +
                  ", target=" + target + ", field=" + names[i] + ')', e);
          throw e;
        }
      }
    } finally {
      t.stop();
    }
  }

  // ***** Making fields and constructors accessible *****
  private static Field findField(final Class<?> clazz, final String cn) throws NoSuchFieldException {
    // Lookup and access setup are delegated to SecureReflection; a missing name surfaces as
    // NoSuchFieldException.
    return SecureReflection.findAccessibleField(clazz, cn);
  }


  private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes) throws NoSuchMethodException {
    // The parameter types must already be converted to the class version in clazz, as invokeMethod
    // does before calling this.
    return SecureReflection.findAccessibleConstructor(clazz, paramTypes);
  }

  // ***** Read values from single fields *****
  public static Object getFieldValue(Class<?> declaringClass, Object o, String name) throws Exception {
    // A one-element array serves as a holder because the lambdas may only capture effectively
    // final locals.
    final Object[] result = new Object[1];
    // The first lambda serves static fields, the second instance fields through the accessor built
    // for the migrated target.
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.get(null), (f, o1) -> result[0] = f.get(o1));
    return result[0];
  }

  /**
   * Each typed getter below follows the same holder pattern and uses the matching primitive Field
   * getter, so no boxing takes place.
   */
  public static boolean getFieldBooleanValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final boolean[] result = new boolean[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getBoolean(null), (f, o1) -> result[0] = f.getBoolean(o1));
    return result[0];
  }

  public static byte getFieldByteValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final byte[] result = new byte[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getByte(null), (f, o1) -> result[0] = f.getByte(o1));
    return result[0];
  }

  public static short getFieldShortValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final short[] result = new short[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getShort(null), (f, o1) -> result[0] = f.getShort(o1));
    return result[0];
  }

  public static char getFieldCharValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final char[] result = new char[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getChar(null), (f, o1) -> result[0] = f.getChar(o1));
    return result[0];
  }

  public static float getFieldFloatValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final float[] result = new float[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getFloat(null), (f, o1) -> result[0] = f.getFloat(o1));
    return result[0];
  }

  public static double getFieldDoubleValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final double[] result = new double[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getDouble(null), (f, o1) -> result[0] = f.getDouble(o1));
    return result[0];
  }

  public static int getFieldIntValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final int[] result = new int[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getInt(null), (f, o1) -> result[0] = f.getInt(o1));
    return result[0];
  }

  public static long getFieldLongValue(Class<?> declaringClass, Object o, String name) throws Exception {
    final long[] result = new long[1];
    applyFieldAccessor(declaringClass, o, name, f -> result[0] = f.getLong(null), (f, o1) -> result[0] = f.getLong(o1));
    return result[0];
  }


  // ***** Read values from multiple fields *****
  public static Object[] getMultipleFieldValues(final Class<?> declaringClass, final Object o, final String names) throws Exception {
    // identityToString keeps logging from calling toString on the class or target.
    log.trace("getMultipleFieldValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);

    // split takes a regular expression, so the bar is escaped; "count|Base#id" gives ["count",
    // "Base#id"], and an empty string gives one empty name.
    final String[] names_arr = names.split("\\|");
    // One slot per name, filled by index inside the batch helper.
    final Object[] result = new Object[names_arr.length];
    applyFieldAccessorBatch(
            declaringClass, o, names_arr,
            (f, i) -> result[i] = f.get(null),
            (f, o1, i) -> result[i] = f.get(o1));
    // All slots are filled only if the batch finished, since any failure throws out of
    // applyFieldAccessorBatch first.
    return result;
  }

  /**
   * Same batch pattern as getMultipleFieldValues, storing into a primitive array so values stay
   * unboxed.
   */
  public static boolean[] getMultipleFieldBooleanValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldBooleanValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final boolean[] result = new boolean[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getBoolean(null), (f, o1, i) -> result[i] = f.getBoolean(o1));
    return result;
  }

  public static char[] getMultipleFieldCharValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldCharValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final char[] result = new char[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getChar(null), (f, o1, i) -> result[i] = f.getChar(o1));
    return result;
  }

  public static byte[] getMultipleFieldByteValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldByteValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final byte[] result = new byte[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getByte(null), (f, o1, i) -> result[i] = f.getByte(o1));
    return result;
  }

  public static short[] getMultipleFieldShortValues(final Class<?> declaringClass, final Object o, final String names) throws Exception {
    log.trace("getMultipleFieldShortValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);

    final String[] names_arr = names.split("\\|");
    final short[] result = new short[names_arr.length];
    applyFieldAccessorBatch(
            declaringClass, o, names_arr,
            (f, i) -> result[i] = f.getShort(null),
            (f, o1, i) -> result[i] = f.getShort(o1));
    return result;
  }

  public static int[] getMultipleFieldIntValues(final Class<?> declaringClass, final Object o, final String names) throws Exception {
    log.trace("getMultipleFieldIntValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final int[] result = new int[names_arr.length];
    applyFieldAccessorBatch(
            declaringClass, o, names_arr,
            (f, i) -> result[i] = f.getInt(null),
            (f, o1, i) -> result[i] = f.getInt(o1));
    return result;
  }

  public static long[] getMultipleFieldLongValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldLongValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final long[] result = new long[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getLong(null), (f, o1, i) -> result[i] = f.getLong(o1));
    return result;
  }

  public static double[] getMultipleFieldDoubleValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldDoubleValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final double[] result = new double[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getDouble(null), (f, o1, i) -> result[i] = f.getDouble(o1));
    return result;
  }

  public static float[] getMultipleFieldFloatValues(Class<?> declaringClass, Object o, String names) throws Exception {
    log.trace("getMultipleFieldFloatValues declaringClass = {}, o = {}, names = {}", MiscUtil.identityToString(declaringClass), MiscUtil.identityToString(o), names);
    final String[] names_arr = names.split("\\|");
    final float[] result = new float[names_arr.length];
    applyFieldAccessorBatch(declaringClass, o, names_arr, (f, i) -> result[i] = f.getFloat(null), (f, o1, i) -> result[i] = f.getFloat(o1));
    return result;
  }

  // ***** Write values to single fields *****
  public static void setFieldValue(Class<?> declaringClass,
                                   Object target, String name, Object value) throws Exception {
    // Unlike the getters, the setters neither map nor migrate the target and always look the field
    // up on the current version of declaringClass, not on the target's class.
    try {
      // For a static field Field.set ignores the target, so null may be passed; no ActivityGuard2
      // bracket is used here.
      findField(VersionFacade.getCurrentClass(declaringClass), name).set(target, value);
    } catch (Exception e) {
      // The value being written is part of the log line, together with class, target and field
      // name.
      log.error("setFieldValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  /**
   * Each typed setter below repeats this pattern with the matching primitive Field setter.
   */
  public static void setFieldBooleanValue(Class<?> declaringClass,
                                          Object target, String name, boolean value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setBoolean(target, value);
    } catch (Exception e) {
      log.error("setFieldBooleanValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldByteValue(Class<?> declaringClass,
                                       Object target, String name, byte value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setByte(target, value);
    } catch (Exception e) {
      log.error("setFieldByteValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldShortValue(Class<?> declaringClass,
                                        Object target, String name, short value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setShort(target, value);
    } catch (Exception e) {
      log.error("setFieldShortValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldCharValue(Class<?> declaringClass,
                                       Object target, String name, char value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setChar(target, value);
    } catch (Exception e) {
      log.error("setFieldCharValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldFloatValue(Class<?> declaringClass,
                                        Object target, String name, float value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setFloat(target, value);
    } catch (Exception e) {
      log.error("setFieldFloatValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldDoubleValue(Class<?> declaringClass,
                                         Object target, String name, double value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setDouble(target, value);
    } catch (Exception e) {
      log.error("setFieldDoubleValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldIntValue(Class<?> declaringClass,
                                      Object target, String name, int value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setInt(target, value);
    } catch (Exception e) {
      log.error("setFieldIntValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  public static void setFieldLongValue(Class<?> declaringClass,
                                       Object target, String name, long value) throws Exception {
    try {
      findField(VersionFacade.getCurrentClass(declaringClass), name).setLong(target, value);
    } catch (Exception e) {
      log.error("setFieldLongValue(" + declaringClass + ',' + target + ',' + name + ',' + value + ')', e);
      throw e;
    }
  }

  // ***** Method invocation *****
  public static Object invokeMethod0(Class<?> clazz, Object o, String name, String desc) throws Throwable {
    // Wraps the arguments in an array; invokeMethod1 and invokeMethod2 do the same for one and two
    // arguments.
    return invokeMethod(clazz, o, name, desc, new Object[0]);
  }

  public static Object invokeMethod1(Class<?> clazz,
                                     Object o,
                                     String name,
                                     String desc,
                                     Object arg1) throws Throwable {
    return invokeMethod(clazz, o, name, desc, new Object[]{arg1});
  }

  public static Object invokeMethod2(Class<?> clazz,
                                     Object o,
                                     String name,
                                     String desc,
                                     Object arg1,
                                     Object arg2) throws Throwable {
    return invokeMethod(clazz, o, name, desc, new Object[]{arg1, arg2});
  }

  /**
   * Calls a method or constructor named by name and a method descriptor, resolved on the current
   * version of clazz; params are passed as given to the reflective call.
   */
  public static Object invokeMethod(final Class<?> clazz,
                                    final Object o,
                                    final String name,
                                    final String desc,
                                    final Object[] params) throws Throwable {
    // Taken only so the END trace line can report the elapsed milliseconds.
    final long ts = System.currentTimeMillis();
    try {
      try {
        // The START line renders every argument with Objects.toString, so null arguments show as
        // "null".
        if (traceInvocations)
          log.trace("START invokeMethod(" + clazz + ',' + o + ',' + name + ',' + desc + ",[" + Stream.of(params).map(Objects::toString).collect(Collectors.joining(",")) + "])");

        final ClassLoader cl = clazz.getClassLoader();
        // A null loader means clazz came from the bootstrap loader, so descriptor types are
        // resolved through the system loader instead.
        final ClassLoader cl_or_default = cl == null ? ClassLoader.getSystemClassLoader() : cl;
        // Parameter types come from the descriptor, not from the runtime types of params, so
        // overloads are told apart exactly as the call site declared them.
        final Class<?>[] paramTypes = ClassUtil.toClasses(TypeDescriptor.getArgumentTypes(desc), cl_or_default);
        final Class<?> new_clazz = VersionFacade.getCurrentClass(clazz);
        // Parameter types are converted relative to the current class version so they match that
        // version's declared signatures.
        final Class<?>[] newParamTypes = ValueConverter.convertParamTypes(paramTypes, new_clazz);

        // The name "<init>" selects constructor invocation instead of a method lookup.
        if ("<init>".equals(name)) {
          // constructor
          lastInvokeResult.remove();
          // A constructor leaves no value in the thread's slot, so any earlier result is cleared
          // first.
          return findConstructor(new_clazz, newParamTypes).newInstance(params);
        } else {
          // method
          final TypeDescriptor returnTypeDescr = TypeDescriptor.getReturnType(desc);
          // The return type is resolved and converted like the parameters, because findMethod also
          // matches on return type.
          final Class<?> returnType = ValueConverter.convertClass(ClassUtil.toClass(returnTypeDescr, cl_or_default), new_clazz);
          // Passing true makes a failed search throw NoSuchMethodException instead of returning
          // null.
          final Method method = findMethod(new_clazz, name, newParamTypes, returnType, true);
          final Object result = method.invoke(o, params);
          // The result is kept for this thread only when it is non-null and the descriptor's sort
          // is not above TypeDescriptor.DOUBLE; otherwise the slot is cleared, so it never holds a
          // value from an older call.
          if (result == null || returnTypeDescr.getSort() > TypeDescriptor.DOUBLE) {
            lastInvokeResult.remove();
          } else {
            lastInvokeResult.set(result);
          }
          return result;
        }
      } catch (Throwable t) {
        Throwable new_t = t;
        // Exceptions thrown inside the target are unwrapped, so the caller receives the target's
        // own exception rather than InvocationTargetException.
        if (t instanceof InvocationTargetException) {
          new_t = t.getCause();
        }
        // Only the argument count is logged here, not the arguments.
        log.error("invokeMethod(" + clazz + ',' + o + ',' + name + ',' + desc + ",argsLen:" + params.length + ')', new_t);
        throw new_t;
      }
    } finally {
      // In finally so the END line is written for both returns and exceptions when tracing is on.
      if (traceInvocations) log.trace("END " +
              "invokeMethod(...," + name + ",...) " + (System.currentTimeMillis() - ts) + "ms");
    }
  }

  /**
   * Depth-first search: declared methods of clazz first, then its superclass chain, then each
   * directly implemented interface in order; the first match wins.
   */
  private static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Class<?> returnType, boolean topException) throws NoSuchMethodException {
    final Method[] methods = SecureReflection.declaredMethods(clazz);
    // find method in given type
    for (Method m : methods) {
      // A match needs an equal name, an exactly equal parameter type array and a return type
      // accepted by IdentityFacade.compareClass.
      if (name.equals(m.getName()) &&
              Arrays.equals(paramTypes, m.getParameterTypes()) &&
              IdentityFacade.compareClass(returnType, m.getReturnType())) {
        // Accessibility is set on the found Method so invoke works for non-public members.
        SecureReflection.makeAccessible(m);
        return m;
      }
    }
    // Interfaces have no superclass to walk, so only classes recurse upward here.
    if (!clazz.isInterface()) {
      final Class<?> superClass = clazz.getSuperclass();
      if (superClass != null) {
        // Recursive calls pass false, so a miss deeper down returns null and the search goes on
        // instead of throwing.
        final Method method = findMethod(superClass, name, paramTypes, returnType, false);
        if (method != null) return method;
      }
    }
    // Interfaces are searched after the superclass chain, so a superclass method wins over an
    // interface method with the same signature.
    final Class<?>[] interfaces = clazz.getInterfaces();
    for (Class<?> type : interfaces) {
      final Method method = findMethod(type, name, paramTypes, returnType, false);
      if (method != null) return method;
    }

    // Only the outermost call throws, after the whole hierarchy has been searched.
    if (topException) {
      // The message reads like "pkg.Foo.bar(int, java.lang.String)", with marker-stripped class
      // names.
      throw new NoSuchMethodException(ReloadSupport.stripMarker(clazz.getName()) + "." + name + describeParameterTypes(paramTypes));
    }
    return null;
  }

  /**
   * Each name is passed through ReloadSupport.stripMarker; an empty array gives "()".
   */
  private static String describeParameterTypes(Class<?>[] parameterTypes) {
    final StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int i = 0; i < parameterTypes.length; i++) {
      if (i > 0) sb.append(", ");
      sb.append(ReloadSupport.stripMarker(parameterTypes[i].getName()));
    }
    sb.append(")");
    return sb.toString();
  }


  // ***** Class reference mapping *****
  public static Class<?> mapInnerClass(final Class<?> clazz) {
    // Maps clazz first to its current version and then to the class named by the forward name from
    // ClassVersions, falling back to the current version.
    try {
      // Map to the current version.
      final Class<?> currentClazz = VersionFacade.getCurrentClass(clazz);
      // Map to the forward() version.
      final ClassVersions cvs = ClassVersions.getOrCreate(currentClazz);
      // The original name is turned into slash form, e.g. "a.b.C" becomes "a/b/C", to match the
      // form passed to getForwardName.
      final String origName = ReloadSupport.getOriginalName(currentClazz).replace('.', '/');
      final String name = cvs.getForwardName(origName, currentClazz.getClassLoader());

      Class<?> re = currentClazz;
      // When the forward name equals the original, no extra class is loaded and the current
      // version is used.
      if (!name.equals(origName)) {
        final Class<?> mappedClazz = ReloadSupport.forClass(currentClazz).loadClass(name);
        // A null from loadClass keeps the current version instead of failing.
        if (mappedClazz != null) {
          re = mappedClazz;
        }
      }
      // preload the fields of the mapped class
      if (re != clazz) {
        // Fields are preloaded only when the mapping changed the class; the caller's own class is
        // left alone.
        preloadDeclaredFields(re);
      }
      return re;
    } catch (final Throwable e) {
      log.error("mapInnerClass({})", clazz.getName(), e);
      // RuntimeExceptions are rethrown as they are; checked exceptions and errors are wrapped in a
      // new RuntimeException.
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw new RuntimeException("mapInnerClass()", e);
    }
  }


  // ***** MISC *****
  public static Object[] arrayOriginal(Object[] arr) {
    // Delegates to ArrayForwarder.
    return ArrayForwarder.arrayOriginal(arr);
  }

  public static Object convertToTargetCompatible(Object obj, final Class<?> targetType) {
    // A null target type returns the object unconverted.
    if (targetType == null) return obj;
    return ValueConverter.convertArgument(obj, targetType);
  }

  public static Object[] convertToTargetCompatible(final Object[] uri, final Class<?> targetType) {
    // Null input or null target type returns the same reference; otherwise a new array of equal
    // length is built, so the input array is not changed.
    if (targetType == null || uri == null) return uri;
    final int len = uri.length;
    final Object[] re = new Object[len];
    for (int i = 0; i < len; i++) {
      // Every element is converted to the same targetType.
      re[i] = ValueConverter.convertArgument(uri[i], targetType);
    }
    return re;
  }

  public static boolean isReloadableClass(final Class<?> clazz) {
    // Delegates to the reloader obtained from ReloaderFactory.
    return ReloaderFactory.getInstance().isReloadableClass(clazz);
  }

  public static boolean[] isReloadableClasses(final Class<?>[] classes) {
    // One flag per class, at the same index as in classes; a null array throws
    // NullPointerException on its length.
    final boolean[] re = new boolean[classes.length];
    int index = 0;
    for (final Class<?> aClass : classes) {
      re[index++] = ReloaderFactory.getInstance().isReloadableClass(aClass);
    }
    return re;
  }

  /**
   * Forces a reload check for one class, then resolves its current version so any new version gets
   * its fields preloaded.
   */
  public static void checkAndReload(final Class<?> clazz) {
    log.info("Start checkAndReload({})", clazz.getName());
    final StopWatch t = PerfTimer.start("DI#checkAndReload");
    try {
      final long ts = System.currentTimeMillis();
      // The global forced check runs before ClassChangeDetector enters force-check mode, and both
      // come before the change query below.
      ReloaderFactory.getInstance().forceCheck();
      ClassChangeDetector.enableForceCheck();
      try {
        ClassChangeDetector.isClassChanged(clazz);
        // Resolving the current class after the change check preloads fields of a new version if
        // one was produced.
        getCurrentClass(clazz);
      } finally {
        log.info("End checkAndReload(" + clazz + "), time=" + (System.currentTimeMillis() - ts) + "ms");
        // Force-check mode is turned off in finally, so an exception cannot leave it switched on.
        ClassChangeDetector.disableForceCheck();
      }
    } finally {
      t.stop();
    }
  }

  public static void checkAndReload(final Class<?>[] classes) {
    // A null array is ignored quietly; an empty one still runs the forced check.
    if (classes == null) return;
    log.info("Start checkAndReload({})", Arrays.toString(classes));
    final StopWatch t = PerfTimer.start("DI#checkAndReload2");
    try {
      final long ts = System.currentTimeMillis();
      ReloaderFactory.getInstance().forceCheck();
      ClassChangeDetector.enableForceCheck();
      try {
        // Change detection runs once for the whole array before each class is resolved.
        ClassChangeDetector.hasChangedClasses(classes);
        for (final Class<?> clazz : classes)
          getCurrentClass(clazz);
      } finally {
        log.info("End checkAndReload(" + Arrays.toString(classes) + "), time=" + (System.currentTimeMillis() - ts) + "ms");
        // Disabled in finally, as in the single-class overload.
        ClassChangeDetector.disableForceCheck();
      }
    } finally {
      t.stop();
    }
  }

  /**
   * Calls {@link Class#getDeclaredFields()} on the given class, unless its metadata is flagged
   * or the class is not yet initialized. Any error is ignored.
   *
   * @param clazz the class for which fields should be preloaded
   */
  private static void preloadDeclaredFields(final Class<?> clazz) {
    // Flagged classes are skipped before anything else is touched.
    if (ClassMeta.forClass(clazz).isFlagged()) {
      return;
    }
    // When UnsafeHelper is available, a class that is not yet initialized is skipped, so this call
    // never triggers the field lookup on such a class.
    if (UnsafeHelper.isAvailable() && !UnsafeHelper.isInitialized(clazz)) {
      return;
    }
    try {
      // Only the side effect is wanted; the returned array is dropped.
      clazz.getDeclaredFields();
    } catch (final Throwable e) {
      // ignore
    }
  }

  /**
   * Returns the current version of clazz, or clazz itself when there is no newer one.
   */
  public static Class<?> getCurrentClass(Class<?> clazz) {
    final Class<?> c = VersionFacade.getCurrentClass(clazz);
    // Fields are preloaded only when a different version was returned.
    if (c != clazz) {
      // preload the fields of the current version
      preloadDeclaredFields(c);
    }
    return c;
  }

  public static Class<?>[] getCurrentClasses(final Class<?>[] classes) {
    // Result positions match the input; a null array throws NullPointerException.
    final Class<?>[] re = new Class[classes.length];
    int i = 0;
    for (final Class<?> aClass : classes) {
      re[i++] = getCurrentClass(aClass);
    }
    return re;
  }

  public static boolean isBeforeReload() {
    // Delegates to ReloadState.
    return ReloadState.beforeReload();
  }

  /**
   * Lists every loaded class whose name is the marker-stripped className or that name followed by
   * "$$M$" and a suffix.
   */
  public static Class<?>[] getAllVersionsOfClassesByName(final String className) {
    final Instrumentation inst = InstrumentationHolder.getInstrumentation();
    // Without Instrumentation the loaded classes cannot be enumerated, so this throws instead of
    // returning an empty array.
    if (inst == null) {
      throw new UnsupportedOperationException("Not able to return all the prepared classes");
    }
    // Names not included for reloading give an empty array without scanning loaded classes.
    if (!ReloadSupport.isIncluded(className)) {
      return new Class<?>[0];
    }
    final StopWatch t = PerfTimer.start("DI#getAllVersionsOfClassesByName");
    try {
      final List<Class<?>> re = new ArrayCollection<Class<?>>();
      // With prefix "a.B", "a.B" and "a.B$$M$1" match, while "a.B$Inner" and "a.Bx" do not.
      final String binVersionsPrefix = ReloadSupport.stripMarker(className);
      final StopWatch t1 = PerfTimer.start("DI#getAllVersionsOfClassesByName#enumerate");
      final Class<?>[] cls;
      try {
        // getAllLoadedClasses is timed on its own, apart from the filtering below.
        cls = inst.getAllLoadedClasses();
      } finally {
        t1.stop();
      }

      final StopWatch t2 = PerfTimer.start("DI#getAllVersionsOfClassesByName#filter");
      try {

        final int prefixLen = binVersionsPrefix.length();

        for (final Class<?> cl : cls) {
          // The length check and the startsWith at prefixLen run before the full prefix test, so
          // only same-length names or names with the suffix marker reach it.
          final String name = cl.getName();
          // exact match or a "$$M$" version suffix
          if ((name.length() == prefixLen || name.startsWith("$$M$", prefixLen)) && name.startsWith(binVersionsPrefix))
            re.add(cl);
        }
      } finally {
        t2.stop();
      }
      // Order follows the array from getAllLoadedClasses.
      return re.toArray(new Class<?>[0]);
    } finally {
      t.stop();
    }

  }

  public static Class<?> getObjectClass() {
    return objectClass;
  }

  public static Class<?> getMarkerClass() {
    return markerClass;
  }

  /**
   * Fixed set of classes exposed through getStackTraceClasses.
   */
  private static final Class<?>[] stackTraceClasses = {Array.class, Forward.class, ValueConverter.class, MethodHandleInvoker.class};

  /**
   * Returns the same array instance on every call, so all callers share it.
   */
  public static Class<?>[] getStackTraceClasses() {
    return stackTraceClasses;
  }

  /**
   * Always the Object[] class object.
   */
  public static Class<?> getObjectArrayClass() {
    return Object[].class;
  }


}
