/*
 * Builds the method handles that keep call sites and field accessors working while classes are
 * reloaded. The static initializer looks up helper methods in MethodHandleTargets once.
 * retargetCallSite resolves a handle on the newest class version and guards it so that a later
 * reload makes the call site retarget itself. resolveHandle falls back to a reflective forwarder,
 * or to a handle that throws NoSuchMethodError, when the method is gone. adaptHandle and
 * argumentFilter route parameters and return values through convertArgument, so instances cross
 * version boundaries.
 */
package com.talnolio.jrebelbase.methodhandle;

import static java.lang.invoke.MethodHandles.publicLookup;
import static java.lang.invoke.MethodType.methodType;

import com.talnolio.javarebel.FieldInfo;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.MethodInfo2;
import com.talnolio.javarebel.ReloadInvocationRewriter;
import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadClassNameMapper;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class MethodHandleBuilder {

  private static final MethodHandle mutateCallSiteHandle;
  private static final MethodHandle convertArgumentHandle;
  private static final MethodHandle fieldOriginHandle;
  private static final MethodHandle notReloadedStaticHandle;
  private static final MethodHandle forwardInvokeHandle;
  private static final MethodHandle collectorHandle;
  private static final MethodHandle emptyHandle;

  static {
    MethodHandle mutateCallSite = null;
    MethodHandle converter = null;
    MethodHandle fieldOrigin = null;
    MethodHandle isNotReloadedStatic = null;
    MethodHandle forwardInvoke = null;
    MethodHandle collector = null;
    MethodHandle empty = null;
    try {
      final Lookup lookup = LookupFactory.newLookup(MethodHandleBuilder.class);
      mutateCallSite = lookup.findStatic(MethodHandleTargets.class, "mutateCallSite", methodType(void.class, ReloadableCallSite.class));
      converter = lookup.findStatic(MethodHandleTargets.class, "convertArgument", methodType(Object.class, Class.class, Object.class));
      fieldOrigin = lookup.findStatic(MethodHandleTargets.class, "getFieldOrigin", methodType(Object.class, Object.class));
      isNotReloadedStatic = lookup.findStatic(MethodHandleTargets.class, "isNotReloadedStatic", methodType(boolean.class, Class.class));
      forwardInvoke = lookup.findStatic(MethodHandleTargets.class, "forwardInvoke", methodType(Object.class, ForwardTarget.class, VersionedObject.class, Object[].class));
      collector = lookup.findStatic(MethodHandleTargets.class, "collector", methodType(Object[].class, Object[].class));
      empty = lookup.findStatic(MethodHandleTargets.class, "empty", methodType(void.class));
    } catch (Exception e) {
      // Errors are logged only when EnvironmentUtil.hasJava7() holds; initialization finishes
      // either way and installCacheHook still runs.
      if (EnvironmentUtil.hasJava7()) {
        LambdaFactory.log.error("Error while initializing MethodHandle support", e);
      }
    }
    convertArgumentHandle = converter;
    fieldOriginHandle = fieldOrigin;
    mutateCallSiteHandle = mutateCallSite;
    forwardInvokeHandle = forwardInvoke;
    notReloadedStaticHandle = isNotReloadedStatic;
    collectorHandle = collector;
    emptyHandle = empty;
    installCacheHook();
  }

  public static void noop() {
  }

  /**
   * Argument 0 goes through getFieldOrigin, cast to and from receiverType, so a VersionedObject
   * receiver is replaced by whatever its _jr$gFOr returns before the handle sees it.
   */
  public static MethodHandle filterReceiver(MethodHandle handle, Class<?> receiverType) {
    return MethodHandles.filterArguments(handle, 0, fieldOriginHandle.asType(methodType(receiverType, receiverType)));
  }

  /**
   * Maps a field read onto a static accessor in owner named by prefixFor(name, true);
   * NoSuchMethodException is reported as NoSuchFieldException with the original as cause, as
   * Lookup.findGetter callers expect.
   */
  public static MethodHandle findGetter(Lookup lookup, Class<?> owner, String name, Class<?> type) throws IllegalAccessException, NoSuchFieldException {
    final Class<?> newClass = CastConverter.convertClass(type, owner);
    final String getterName = ReloadInvocationRewriter.prefixFor(name, true);
    final ClassDescriptor descriptor = ClassDescriptor.forClass(owner);
    Class<?> receiverType = Object.class;
    // A private accessor found in the class descriptor takes owner as its receiver; otherwise the
    // accessor takes Object and the handle is cast so callers still pass owner, e.g. (Object)int
    // becomes (Foo)int for owner Foo and type int.
    if (descriptor != null) {
      MethodInfo2 method = descriptor.getMethods().findMethod(name, TypeDescriptor.fromClass(ReloadVersions.getOriginClass(newClass)));
      if (method != null && Modifier.isPrivate(method.access)) {
        receiverType = owner;
      }
    }
    final MethodType t = methodType(newClass, receiverType);
    try {
      MethodHandle handle = lookup.findStatic(owner, getterName, t);
      if (receiverType == Object.class) {
        handle = handle.asType(methodType(newClass, owner));
      }
      return handle;
    } catch (NoSuchMethodException e) {
      NoSuchFieldException nsme = new NoSuchFieldException();
      nsme.initCause(e);
      throw nsme;
    }
  }

  /**
   * Same scheme as findGetter, with prefixFor(name, false) and a (receiver, value)void accessor
   * type.
   */
  public static MethodHandle findSetter(Lookup lookup, Class<?> owner, String name, Class<?> type) throws IllegalAccessException, NoSuchFieldException {
    final Class<?> newClass = CastConverter.convertClass(type, owner);
    final String setterName = ReloadInvocationRewriter.prefixFor(name, false);
    final ClassDescriptor descriptor = ClassDescriptor.forClass(owner);
    Class<?> receiverType = Object.class;
    if (descriptor != null) {
      MethodInfo2 method = descriptor.getMethods().findMethod(name, TypeDescriptor.fromClass(ReloadVersions.getOriginClass(newClass)));
      if (method != null && Modifier.isPrivate(method.access)) {
        receiverType = owner;
      }
    }
    final MethodType t = methodType(void.class, receiverType, newClass);
    try {
      MethodHandle handle = lookup.findStatic(owner, setterName, t);
      if (receiverType == Object.class) {
        handle = handle.asType(methodType(void.class, owner, newClass));
      }
      return handle;
    } catch (NoSuchMethodException e) {
      NoSuchFieldException nsme = new NoSuchFieldException();
      nsme.initCause(e);
      throw nsme;
    }
  }

  /**
   * The guard tests the class version the handle was resolved on; while it is not reloaded the
   * handle runs directly, but after a reload mutateCallSite first retargets this site and the
   * stale handle still serves the current call.
   */
  public static void retargetCallSite(ReloadableCallSite call) throws NoSuchMethodException, IllegalAccessException {
    Class<?> currentClass = ReloadVersions.getCurrentClass(call.declaringClass);
    MethodHandle handle = resolveHandle(currentClass, call.methodName, call.getTarget().type(), call.kind, call.declaringClass);

    handle = MethodHandles.guardWithTest(notReloadedStaticHandle.bindTo(currentClass), handle, MethodHandles.foldArguments(handle, mutateCallSiteHandle.bindTo(call)));
      
    call.setTarget(handle);
  }

  /**
   * Static calls to a missing method get a NoSuchMethodError-throwing handle; instance calls are
   * forwarded reflectively when sourceClass's field table has an entry for the mapped descriptor
   * without the receiver.
   */
  public static MethodHandle resolveHandle(Class<?> currentClass, String name, MethodType t, int kind, Class<?> sourceClass) throws NoSuchMethodException, IllegalAccessException {
    try {
      return findHandle(currentClass, name, t, kind);
    } catch (NoSuchMethodException e) {
      if (kind == MethodHandleInfo.REF_invokeStatic) {
        return throwingHandle(t);
      }

      MethodType methodType = t.dropParameterTypes(0, 1);
      FieldInfo fieldInfo = FieldTable.findFieldIn(sourceClass, name, ReloadClassNameMapper.INSTANCE.mapMethodDesc(methodType.toMethodDescriptorString()));
      if (fieldInfo == null) {
        return throwingHandle(t);
      } else {
        ForwardTarget target = new ForwardTarget(sourceClass, fieldInfo, methodType);


        // Worked through for t = (Foo, String, int)boolean: binding target gives (VersionedObject,
        // Object[])Object, the two-value collector gives (VersionedObject, Object, Object)Object,
        // and asType casts the receiver to VersionedObject, boxes the int and unboxes the result
        // to boolean.
        MethodHandle handle = MethodHandles.insertArguments(forwardInvokeHandle, 0, target);
        handle = MethodHandles.collectArguments(handle, 1, collectorHandle.asCollector(Object[].class, methodType.parameterCount()));
        handle = handle.asType(t);

        return handle;
      }
    }
  }

  /**
   * Receiver-taking kinds drop the receiver from t and convert the rest against currentClass;
   * findVirtual and findSpecial add it back, so adaptHandle can match t. Other kinds raise
   * IllegalArgumentException, which resolveHandle does not catch.
   */
  private static MethodHandle findHandle(Class<?> currentClass, String name, MethodType t, int kind) throws NoSuchMethodException, IllegalAccessException {
    Lookup lookup = LookupFactory.newLookup(currentClass);
    MethodHandle handle;
    switch (kind) {
    case MethodHandleInfo.REF_invokeInterface:
    case MethodHandleInfo.REF_invokeVirtual:
    case MethodHandleInfo.REF_invokeSpecial: {

      Class<?>[] newParams = t.dropParameterTypes(0, 1).parameterArray();

      MethodType newType = methodType(CastConverter.convertParamType(t.returnType(), currentClass), CastConverter.convertParamTypes(newParams, currentClass));

      if (kind == MethodHandleInfo.REF_invokeSpecial) {
        // invokespecial passes the lookup class as the special caller
        handle = lookup.findSpecial(currentClass, name, newType, currentClass);
      } else {
        handle = lookup.findVirtual(currentClass, name, newType);
      }
      break;
    }
    case MethodHandleInfo.REF_invokeStatic:
      Class<?>[] newParams = t.parameterArray();
      handle = lookup.findStatic(currentClass, name, methodType(CastConverter.convertParamType(t.returnType(), currentClass), CastConverter.convertParamTypes(newParams, currentClass)));

      break;
    default:
      throw new IllegalArgumentException("Incorrect invocation type");
    }
    return adaptHandle(handle, t, kind != MethodHandleInfo.REF_invokeStatic);
  }

  /**
   * Unlike findHandle, every parameter is converted, since no receiver is assumed.
   */
  public static MethodType convertMethodType(MethodType sourceType, Class<?> targetClass) {
    Class<?>[] targetParameterTypes = sourceType.parameterArray();
    return methodType(CastConverter.convertParamType(sourceType.returnType(), targetClass), CastConverter.convertParamTypes(targetParameterTypes, targetClass));
  }

  /**
   * Arrays are judged by their innermost component, e.g. Foo[][] as Foo; primitives and Object
   * never count, registered module classes always count, and any other class counts unless final.
   */
  private static boolean isReloadable(Class<?> parameterType) {

    while (parameterType.isArray()) {
      parameterType = parameterType.getComponentType();
    }

    if (parameterType.isPrimitive()) {
      return false;
    }

    if (parameterType == Object.class) {
      return false;
    }

    if (ModuleRegistry.getModuleForClass(parameterType) != null) {
      return true;
    }

    if (!Modifier.isFinal(parameterType.getModifiers())) {
      return true;
    }
    return false;
  }

  /**
   * Assumes handle takes at least boundType's parameter count. Only reloadable target parameters
   * are filtered from bound to target type; the return is converted back only when the bound
   * return type has a registered module.
   */
  public static MethodHandle adaptArguments(MethodHandle handle, MethodType boundType) {
    MethodType targetType = handle.type();
    for (int i = 0; i < boundType.parameterCount(); i++) {
      Class<?> targetParamType = targetType.parameterType(i);
      if (isReloadable(targetParamType)) {
        handle = MethodHandles.filterArguments(handle, i, argumentFilter(boundType.parameterType(i), targetParamType));
      }
    }
    if (ModuleRegistry.getModuleForClass(boundType.returnType()) != null) {
      handle = MethodHandles.filterReturnValue(handle, argumentFilter(targetType.returnType(), boundType.returnType()));
    }
    return handle;
  }

  /**
   * For instance handles parameter 0 is filtered even when its type matches, so the receiver
   * always passes through convertArgument; other parameters and the return are filtered only when
   * their types differ.
   */
  public static MethodHandle adaptHandle(MethodHandle handle, MethodType boundType, boolean isInstance) {
    MethodType targetType = handle.type();
    if (targetType.equals(boundType)) {
      return handle;
    }
    for (int i = 0; i < boundType.parameterCount(); i++) {
      Class<?> boundParamType = boundType.parameterType(i);
      Class<?> targetParamType = targetType.parameterType(i);
      if (boundParamType != targetParamType || (i == 0 && isInstance)) {
        handle = MethodHandles.filterArguments(handle, i, argumentFilter(boundParamType, targetParamType));
      }
    }
    if (boundType.returnType() != targetType.returnType()) {
      handle = MethodHandles.filterReturnValue(handle, argumentFilter(targetType.returnType(), boundType.returnType()));
    }
    return handle;
  }

  /**
   * Yields a (prevClass)nextClass handle calling convertArgument with nextClass as its first
   * argument; asType casts or unboxes the Object result, and for Object to Object the bound handle
   * already has that type.
   */
  public static MethodHandle argumentFilter(Class<?> prevClass, Class<?> nextClass) {
    if (nextClass == prevClass && nextClass == Object.class) {
      return convertArgumentHandle.bindTo(nextClass);
    }
    return convertArgumentHandle.asType(methodType(nextClass, Class.class, prevClass)).bindTo(nextClass);
  }

  private static MethodHandle throwingHandle(MethodType t) throws NoSuchMethodException, IllegalAccessException {
    // The constructor gets an ignored leading Object parameter, so filtering throwException with
    // it gives an (Object)R handle that builds and throws the error.
    MethodHandle exceptionConstructor = MethodHandles.dropArguments(publicLookup().findConstructor(NoSuchMethodError.class, methodType(void.class)), 0, Object.class);
    MethodHandle throwException = MethodHandles.throwException(t.returnType(), NoSuchMethodError.class);
    MethodHandle parameter = MethodHandles.filterArguments(throwException, 0, exceptionConstructor);

    // Throws a new NoSuchMethodError on each invocation. When there are no
    // arguments, a dummy argument is added first so that one can be folded.
    boolean addDummyArgument = t.parameterCount() == 0;

    MethodHandle voidHandle = MethodHandles.dropArguments(emptyHandle, 0, t.parameterList());

    if (addDummyArgument) {
      voidHandle = MethodHandles.dropArguments(voidHandle, 0, Object.class);
    }

    // Example for t = ()int: the dummy makes voidHandle (Object)void, the fold feeds that argument
    // to the throwing step, inserting Object.class gives ()void, and asType yields ()int, whose
    // return is never produced.
    voidHandle = MethodHandles.foldArguments(voidHandle, parameter.asType(methodType(void.class, voidHandle.type().parameterType(0))));

    if (addDummyArgument) {
      voidHandle = MethodHandles.insertArguments(voidHandle, 0, Object.class);
    }
    voidHandle = voidHandle.asType(t);

    return voidHandle;
  }

  /**
   * The given lookup is kept when its class is still the current version; otherwise a new lookup
   * on the current class carries the same access modes.
   */
  public static Lookup resolveLookup(Lookup lookup) {
    Class<?> original = lookup.lookupClass();
    Class<?> currentClass = ReloadVersions.getCurrentClass(original);
    if (currentClass == original) {
      return lookup;
    }
    return LookupFactory.newLookupWithMode(currentClass, lookup.lookupModes());
  }

  public static MethodType prependReceiverType(Class<?> refc, MethodType methodType) {
    CopiedList<Class<?>> newParams = new CopiedList<Class<?>>();
    newParams.add(refc);
    newParams.addAll(methodType.parameterList());
    return MethodType.methodType(methodType.returnType(), newParams);
  }

  /**
   * Replaces the static ARRAY_CACHE field of MethodHandleImpl$FieldAccessor with a DelegatingMap,
   * writing through UnsafeFieldSupport with a null instance; any Throwable, e.g.
   * ClassNotFoundException when that class does not exist, is ignored.
   */
  private static void installCacheHook() {
    try {
      Field field = Class.forName("java.lang.invoke.MethodHandleImpl$FieldAccessor").getDeclaredField("ARRAY_CACHE");
      UnsafeFieldSupport.writeField(field, null, new DelegatingMap());
    } catch (Throwable t) {
     
    }
  }
}
