/*
 * Redirects calls on reloadable objects to the current version of their class. Callers of the
 * invokeWith* and invokeNewConstructor* methods pass a MetaObjectFactory and a slot index. The
 * MetaState's values slot caches the accessor that findForwardTarget resolves by walking the class
 * hierarchy, and NO_FORWARDING tells the caller that no newer target applies. methodInvoke and
 * constructorNewInstance take an accessor with its Method or Constructor, convert the receiver and
 * arguments to the declaring class, and retry once against the current class version when the JVM
 * rejects them. Failed lookups surface as NoSuchMethodError named with origin classes.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import jdk.internal.reflect.ConstructorAccessor;
import jdk.internal.reflect.MethodAccessor;

/**
 * Forwards method and constructor execution to the current class version.
 */
public class ReflectionForwarder extends sun.reflect.a {

  /**
   * Sentinel returned by invokeWithParams2 when a call cannot be forwarded; it is compared only by
   * identity, through isNoForwarding.
   */
  private static final Object NO_FORWARDING = new Object();

  public static Object getNoForwardingObject() {
    return NO_FORWARDING;
  }

  public static boolean isNoForwarding(Object o) {
    return o == NO_FORWARDING;
  }

  /**
   * Builds the lookup descriptor from the origin classes of the return and parameter types, so
   * types from any class version describe the same method. The search starts from the instance's
   * runtime class when there is an instance, else from instanceClazz.
   */
  private static MethodTarget findForwardTarget(String methodName, Object instance, Class<?> instanceClazz, Class<?>[] paramTypes, Class<?> returnType) {
    TypeDescriptor[] types = new TypeDescriptor[paramTypes.length];
    for (int i = 0; i < types.length; i++) {
      types[i] = TypeDescriptor.of(ClassVersions.getOriginClass(paramTypes[i]));
    }
    String desc = TypeDescriptor.methodDescriptor(TypeDescriptor.of(ClassVersions.getOriginClass(returnType)), types);
    Class<?> clazz = instanceClazz;
    if (instance != null) {
      clazz = instance.getClass();
    }
    MethodTarget result = findMethodInHierarchy(clazz, methodName, desc, paramTypes);
    if (result != null) {
      return result;
    }
    // getMethod also reaches public interface methods, which the superclass walk never visits; the
    // 1024 tested below is the JVM ACC_ABSTRACT flag.
    if (FeatureSettings.getJavaVersionLevel() >= 8) {
      // Java8 only
      Class<?>[] classes = new Class[paramTypes.length];
      for (int i = 0; i < types.length; i++) {
        classes[i] = ObjectConverter.convertClass(paramTypes[i], clazz);
      }
      try {
        Method m = clazz.getMethod(methodName, classes);
        Class<?> declaringClass = m.getDeclaringClass();
        // non-abstract interface method
        if (declaringClass.isInterface() && !AccessFlags.hasFlag(m.getModifiers(), 1024)) {
          // A null returnType accepts any return type; the target carries both the Method and
          // whatever listener MethodInfos holds for the interface.
          if (returnType == null || ReferenceComparator.compareClass(returnType, m.getReturnType())) {
            return new MethodTarget(declaringClass, MethodInfos.findMethod(declaringClass, methodName, desc), m);
          }
        }
      } catch (NoSuchMethodException e) {
      }
    }
    return null;
  }

  /**
   * Walks superclasses from the given class, skipping Reloadable and MetaBaseObject, and returns
   * the first match, so the most derived declaration wins.
   */
  private static MethodTarget findMethodInHierarchy(final Class<?> instanceClazz, final String methodName, String desc, Class<?>[] paramTypes) {
    Class<?> clazz = instanceClazz;
    while (clazz != null) {
      if (clazz == Reloadable.class || clazz == MetaBaseObject.class) {
        clazz = clazz.getSuperclass();
        continue;
      }
      MethodTarget result = findMethodInClass(clazz, methodName, desc, paramTypes);
      if (result != null) {
        return result;
      }
      clazz = clazz.getSuperclass();
    }
    return null;
  }

  /**
   * A class without MethodInfos yields a target holding a declared method and no listener. Any
   * other class yields a target only through its change listener, with no method.
   */
  private static MethodTarget findMethodInClass(Class<?> clazz, String methodName, String desc, Class<?>[] paramTypes) {
    MethodInfos ci = MethodInfos.forClass(clazz);
    if (ci == null) {
      try {
        Method m = clazz.getDeclaredMethod(methodName, paramTypes);

        if (m != null) {
          return new MethodTarget(clazz, null, m);
        }
      } catch (NoSuchMethodException e) {
        //ok
      }
      return null;
    }
    // This branch looks up by name and descriptor alone; paramTypes serve only the
    // getDeclaredMethod path above.
    ChangeListener2 listener = ci.findMethod(methodName, desc);
    if (listener != null) {
      return new MethodTarget(clazz, listener, null);
    }
    return null;
  }

  /**
   * A target with a Method reuses the accessor AccessorFactory has stored for it, creating and
   * storing one on first use. A listener-only target gets its accessor from sun.reflect.b.a, with
   * parameter and return types converted for the declaring class and with the listener's index.
   * Any exception is logged and yields null, which callers treat as not found.
   */
  private static MethodAccessor createMethodAccessor(String methodName, Object instance, Class<?> instanceClazz, Class<?>[] paramTypes, Class<?> returnType) {
    if (instanceClazz == null) return null;
    try {
      MethodTarget mi = findForwardTarget(methodName, instance, instanceClazz, paramTypes, returnType);

      if (mi == null) return null;
      if (mi.method != null) {
        MethodAccessor ma = AccessorFactory.instance.getMethodAccessor(mi.method);
        if (ma == null) {
          ma = AccessorFactory.instance.newMethodAccessor(mi.method);
          AccessorFactory.instance.setMethodAccessor(mi.method, ma);
        }
        return ma;
      }

      return sun.reflect.b.a(methodName,
        mi.declaringClass,
        ObjectConverter.convertClasses(paramTypes, mi.declaringClass),
        ObjectConverter.convertClassFor(returnType, mi.declaringClass),
        mi.forwarder.index);

    } catch (Exception e) {
      CoreLogger.getInstance("Forward").error(e);
    }
    return null;
  }

  static Method findMethod(Class<?> clazz, Class<?> returnType, String methodName, Class<?>... paramTypes) {
    try {
      return getMethodOrThrow(clazz, returnType, methodName, paramTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * Declared methods up the superclass chain are tried first, then on Java 8+ public non-abstract
   * interface methods. getMethod may throw by itself; any other miss throws a
   * NoSuchMethodException with no message.
   */
  static Method getMethodOrThrow(Class<?> clazz, Class<?> returnType, String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
    Method m = findDeclaredMethod(clazz, returnType, methodName, paramTypes);
    if (m != null) {
      return m;
    }
    if (FeatureSettings.getJavaVersionLevel() >= 8) {
      // Java8 only
      Method m2 = clazz.getMethod(methodName, paramTypes);
      Class<?> declaringClass = m2.getDeclaringClass();
      if (declaringClass.isInterface() && !AccessFlags.hasFlag(m2.getModifiers(), 1024)) {
        if (returnType == null || ReferenceComparator.compareClass(returnType, m2.getReturnType())) {
          return m2;
        }
      }
    }
    throw new NoSuchMethodException();
  }

  /**
   * A same-named method with the wrong return type does not end the search, which goes on in the
   * superclass; a null class yields null.
   */
  private static Method findDeclaredMethod(Class<?> clazz, Class<?> returnType, String methodName, Class<?>... paramTypes) {
    if (clazz == null) return null;
    try {
      Method m = clazz.getDeclaredMethod(methodName, paramTypes);
      if (returnType == null || ReferenceComparator.compareClass(returnType, m.getReturnType())) {
        return m;
      }
    } catch (NoSuchMethodException e) {
      // ok
    }
    if (clazz != Object.class) {
      return findDeclaredMethod(clazz.getSuperclass(), returnType, methodName, paramTypes);
    }
    return null;
  }

  /**
   * Both wrappers box their arguments into arrays for invokeWithParams2 and time the call under
   * their own stopwatch names.
   */
  public static Object invokeWithNoParams(MetaObjectFactory factory, int index, Reloadable instance, String methodName, Class<?> returnType) throws Throwable {
    PerfTimer perf = PerfTimer.createStopWatch("forward#NoParam");
    try {
      return invokeWithParams2(factory, index, instance, new Object[]{}, methodName, new Class[0], returnType);
    } finally {
      if (perf != null) perf.stop();
    }
  }

  public static Object invokeWithOneParam(MetaObjectFactory factory, int index, Reloadable instance, Object param, String methodName, Class<?> paramClass, Class<?> returnType) throws Throwable {
    PerfTimer perf = PerfTimer.createStopWatch("forward#OneParam");
    try {
      return invokeWithParams2(factory, index, instance, new Object[]{param}, methodName, new Class[]{paramClass}, returnType);
    } finally {
      if (perf != null) perf.stop();
    }
  }

  /**
   * Returns NO_FORWARDING when the MetaState has no newer module class, when converting instance
   * leaves it null or unchanged, or when the accessor rejects the arguments. A target that cannot
   * be found throws NoSuchMethodError instead.
   */
  public static Object invokeWithParams2(MetaObjectFactory factory, int index, Reloadable instance, Object[] params, String methodName, Class<?>[] paramsClass, Class<?> returnType) throws Throwable {
    PerfTimer perf = PerfTimer.createStopWatch("forward#multiParams");
    try {
      MetaState data = factory.get();
      if (data.moduleClass == null) return NO_FORWARDING;

      // values[index] caches this call site's accessor; a failed lookup stores null, so the next
      // call searches again.
      MethodAccessor acc = (MethodAccessor) data.values[index];

      Object newInstance = ObjectConverter.convertArgument(instance, data.moduleClass);
      if (acc == null) {
        acc = createMethodAccessor(methodName, newInstance, data.moduleClass, paramsClass, returnType);
        data.values[index] = acc;
        if (acc == null) {
          throwNoSuchMethodError(data.moduleClass, methodName, paramsClass, returnType);
          return NO_FORWARDING;
        }
      }
      try {
        Object[] convertedParams = ObjectConverter.convertArgumentsFor(params, paramsClass, data.moduleClass);
        // This check runs after the accessor is cached and the arguments are converted, so a
        // no-forward outcome still leaves the accessor in place.
        if (instance != null && (newInstance == null || instance == newInstance)) {// nothing found apparently
          return NO_FORWARDING;
        }
        Object rtn = acc.invoke(newInstance, convertedParams);

        return ObjectConverter.convertArgument(rtn, returnType);
      } catch (IllegalArgumentException e) {
        return NO_FORWARDING; // nothing found apparently
      } catch (InvocationTargetException e) {
        // Unwraps the callee's exception so callers see what the new version threw; a missing
        // cause rethrows the wrapper.
        Throwable cause = e.getCause();
        throw cause == null ? e : cause;
      }
    } finally {
      if (perf != null) perf.stop();
    }
  }

  //return accessor by className
  public static ConstructorAccessor getConAccessorWithParams(Class<?> moduleClass, Class<?>[] paramsClass) {
    if (moduleClass == null) return null;
    try {
      // Builds a fresh accessor on each call and turns any lookup failure into null;
      // invokeNewConstructor caches the result.
      return AccessorFactory.instance.newConstructorAccessor(moduleClass.getDeclaredConstructor(ObjectConverter.convertClasses(paramsClass, moduleClass)));
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Calls the static init method of the class that ClassDefiner2 instruments from the instance's
   * class. The instance goes first, then the arguments, then the superclass set; for one String
   * argument the signature is (origClass, String, Set). paramsClass must have one entry per param,
   * and errors are logged, not rethrown.
   */
  private static void callInitMethod(Reloadable instance, Object[] params, Class<?>[] paramsClass) {
    int paramCount = (params == null) ? 0 : params.length;
    Class<?> origClass = instance.getClass();
    Class<?>[] convertedClasses = new Class<?>[paramCount + 2];
    Object[] convertedParams = new Object[paramCount + 2];
    if (paramCount > 0) {
      System.arraycopy(paramsClass, 0, convertedClasses, 1, paramsClass.length);
      System.arraycopy(params, 0, convertedParams, 1, params.length);
    }
    convertedClasses[0] = origClass;
    convertedClasses[convertedClasses.length - 1] = Set.class;
    convertedParams[0] = instance;
    convertedParams[convertedParams.length - 1] = ObjectConverter.collectSuperclasses(origClass);

    try {
      Class<?> proxiedClass = ClassDefiner2.instrumentAndDefine(origClass);
      Method init = proxiedClass.getDeclaredMethod("init", convertedClasses);
      init.setAccessible(true);
      init.invoke(null, convertedParams);
      return;
    } catch (Exception e) {
      CoreLogger.getInstance("Forward").errorEcho(e);
    }
  }


  public static void invokeNewConstructorNoParams(MetaObjectFactory factory, int index, Reloadable instance) throws Throwable {
    invokeNewConstructor(factory, index, instance, null, null);
  }

  public static void invokeNewConstructorOneParam(MetaObjectFactory factory, int index, Reloadable instance, Object param0, Class<?> param0Class) throws Throwable {
    invokeNewConstructor(factory, index, instance, new Object[]{param0}, new Class[]{param0Class});
  }

  public static void invokeNewConstructor(MetaObjectFactory factory, int index, Reloadable instance, Object[] params, Class<?>[] paramsClass) throws Throwable {
    MetaState data = factory.get();

    ConstructorAccessor acc = (ConstructorAccessor) data.values[index];
    // Runs init on the current class when there is no newer version or the instance already
    // belongs to it; otherwise builds a new-version object.
    if (data.moduleClass == null || data.moduleClass.isInstance(instance)) {
      callInitMethod(instance, params, paramsClass);
      return;
    }

    if (acc == null) {
      acc = getConAccessorWithParams(data.moduleClass, paramsClass);
      data.values[index] = acc;
      // A null accessor is cached too, so later calls look again, and this call falls back to
      // init.
      if (acc == null) {
        callInitMethod(instance, params, paramsClass);
        return;
      }
    }


    try {
      Object[] convertedParams = ObjectConverter.convertArgumentsFor(params, paramsClass, data.moduleClass);
      Reloadable recompiled = (Reloadable) acc.newInstance(convertedParams);

      // State is shared between the new-version object and the caller's instance, and both are
      // registered as owned by their own modules.
      InstanceState.share(recompiled, instance);

      recompiled._jr$sICu(recompiled);

      ReloadRegistry.getDefiningModuleOf(instance).registerOwned(instance);
      ReloadRegistry.getDefiningModuleOf(recompiled).registerOwned(recompiled);

    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw cause;
    }
  }


  public static Object constructorNewInstance(ConstructorAccessor acc, Object[] args, Constructor<?> constructor)
          throws InstantiationException, IllegalArgumentException, InvocationTargetException {
    return constructorNewInstance(acc, args, constructor, true);
  }

  /**
   * Once booted, a constructor of a reloaded class version is swapped for the matching one on the
   * current version, with a fresh accessor. retry is turned off because the constructor is already
   * the current version's. A missing match throws NoSuchMethodError naming the original class's
   * <init>.
   */
  public static Object constructorNewInstance(ConstructorAccessor acc, Object[] args, Constructor<?> constructor, boolean retry)
          throws InstantiationException, IllegalArgumentException, InvocationTargetException {
    if (BootState.booted && GetDefiningClass.isReloaded(constructor.getDeclaringClass())) {
      Class<?>[] paramsClass = constructor.getParameterTypes();
      Class<?> recompiledClass = constructor.getDeclaringClass();
      Class<?> origClass = ClassVersions.getCurrentClass(recompiledClass);
      Class<?>[] convertedParamsClass = ObjectConverter.convertClasses(paramsClass, origClass);

      try {
        Constructor<?> classConstructor = origClass.getDeclaredConstructor(convertedParamsClass);
        constructor = classConstructor;
        acc = AccessorFactory.instance.newConstructorAccessor(constructor);
        retry = false;
      } catch (NoSuchMethodException e) {
        throw new NoSuchMethodError(ReloadRegistry.getOriginalName(recompiledClass) + ".<init>" + TypeDescriptor.getConstructorDescriptor(constructor));
      }
    }
    try {
      try {
        // The call goes ahead even when class initialization fails.
        ensureInitialized(constructor.getDeclaringClass());
      } catch (Throwable e) {
        // ignored
      }
      Object[] invalues = args;
      invalues = ObjectConverter.convertArguments(invalues, constructor.getParameterTypes());
      return acc.newInstance(invalues);
    } catch (IllegalArgumentException e) {
      // On an argument mismatch, retries once with the current version's constructor. An
      // InvocationTargetException from that attempt propagates, while other failures give way to
      // the original exception.
      if (retry) {
        Class<?>[] paramsClass = constructor.getParameterTypes();
        Class<?> origClass = constructor.getDeclaringClass();
        Class<?>[] convertedParamsClass = ObjectConverter.convertClasses(paramsClass, ClassVersions.getCurrentClass(origClass));

        try {
          Constructor<?> classConstructor = ClassVersions.getCurrentClass(origClass).getDeclaredConstructor(convertedParamsClass);
          return constructorNewInstance(AccessorFactory.instance.newConstructorAccessor(classConstructor), args, classConstructor, false);
        } catch (InvocationTargetException e2) {
          throw e2;
        } catch (Exception e2) {
          //we will instead show original exception
        }
      }
      throw e;

    }
  }

  /**
   * Skips conversion and forwarding, and creates a new accessor on every call.
   */
  public static Object methodInvokeDirect(Method m, Object instance, Object[] args)
          throws IllegalArgumentException, InvocationTargetException {
    MethodAccessor acc = AccessorFactory.instance.newMethodAccessor(m);
    return acc.invoke(instance, args);
  }


  public static Object methodInvoke(MethodAccessor acc, Object instance, Object[] args, Method m)
          throws IllegalArgumentException, InvocationTargetException {
    // Calls run directly before any reload and for define methods and internal _jr$ methods;
    // everything else goes through conversion and one retry.
    if (ReloadState.beforeReload() || ClassDefiner.isDefineMethod(m) || m.getName().contains("_jr$")) {
      return acc.invoke(instance, args);
    }

    return invokeWithFallback(acc, instance, args, m, true);
  }

  private static Object invokeWithFallback(MethodAccessor acc, Object instance, Object[] args, Method method, boolean retry)
          throws IllegalArgumentException, InvocationTargetException {
    try {
      // May throw an InvocationTargetException wrapping NoSuchMethodError when the current class
      // version lacks the method.
      checkMethodExists(method, instance);

      Object values[] = args;
      Object target = ObjectConverter.convertArgument(instance, method.getDeclaringClass());

      values = ObjectConverter.convertArguments(values, method.getParameterTypes());
      return acc.invoke(target, values);
    } catch (NullPointerException e) {
      throw e;
    } catch (IllegalArgumentException e) {
      // Retries once against a same-named method on the current class version, with parameter and
      // return types converted for it. The retry gets the original instance and args, which it
      // converts again.
      if (retry) {
        try {
          Class<?> origClass = ClassVersions.getCurrentClass(method.getDeclaringClass());
          Class<?>[] convertedParamsClass = ObjectConverter.convertClasses(method.getParameterTypes(), origClass);

          Class<?> returnType = ObjectConverter.convertClassFor(method.getReturnType(), origClass);
          Method newMethod = getMethodOrThrow(origClass, returnType, method.getName(), convertedParamsClass);
          if (newMethod != null) {
            MethodAccessor newAcc = AccessorFactory.instance.newMethodAccessor(newMethod);
            return invokeWithFallback(newAcc, instance, args, newMethod, false);
          }
        } catch (InvocationTargetException e2) {
          throw e2;
        } catch (Exception e2) {
          //we will instead show original exception
        }
      }
      throw e;
    }


  }


  /**
   * Only methods declared by a reloaded class are checked; static calls search the current class
   * version, and instance calls search the runtime class of the current instance.
   */
  private static void checkMethodExists(Method method, Object instance) throws InvocationTargetException {
    Class<?> declaringClass = method.getDeclaringClass();
    if (GetDefiningClass.isReloaded(declaringClass)) {
      Class<?> instanceClass = null;
      if (AccessFlags.isStatic(method.getModifiers())) {
        instance = null;
        instanceClass = ClassVersions.getCurrentClass(declaringClass);
      } else {
        instance = ClassVersions.getCurrentInstance(instance);
        instanceClass = instance.getClass();
      }

      MethodTarget mi = findForwardTarget(method.getName(), instance, instanceClass, method.getParameterTypes(), method.getReturnType());
      if (mi == null) {
        // Wrapped in InvocationTargetException, the way Method.invoke reports errors thrown by the
        // target.
        throwNoSuchMethodForInvoke(instanceClass, method);
      }
    }
  }

  /**
   * The message uses origin classes for the owner, parameters and return type, so it shows origin
   * class names instead of reloaded version classes.
   */
  private static void throwNoSuchMethodError(Class<?> dynamicClass, String methodName, Class<?>[] paramsClass, Class<?> returnClass) throws NoSuchMethodError {
    TypeDescriptor[] parameterTypes = new TypeDescriptor[paramsClass.length];
    for (int i = 0; i < paramsClass.length; i++) {
      parameterTypes[i] = TypeDescriptor.of(ClassVersions.getOriginClass(paramsClass[i]));
    }
    String fakeClassName = ClassVersions.getOriginClass(dynamicClass).getName();
    String fakeMethodName = fakeClassName + "." + methodName + TypeDescriptor.methodDescriptor(TypeDescriptor.of(ClassVersions.getOriginClass(returnClass)), parameterTypes);
    throw new NoSuchMethodError(fakeMethodName);
  }

  private static void throwNoSuchMethodForInvoke(Class<?> dynamicClass, Method method) throws InvocationTargetException {
    TypeDescriptor[] parameterTypes = new TypeDescriptor[method.getParameterTypes().length];
    for (int i = 0; i < parameterTypes.length; i++) {
      parameterTypes[i] = TypeDescriptor.of(ClassVersions.getOriginClass(method.getParameterTypes()[i]));
    }
    String methodName = method.getName();
    String fakeClassName = ClassVersions.getOriginClass(dynamicClass).getName();
    String fakeMethodName = fakeClassName + "." + methodName + TypeDescriptor.methodDescriptor(TypeDescriptor.of(ClassVersions.getOriginClass(method.getReturnType())), parameterTypes);
    throw new InvocationTargetException(new NoSuchMethodError(fakeMethodName));
  }

  /**
   * Ensures the class is initialized when it belongs to a reload module, unless still before reload.
   */
  public static void ensureInitialized(Class<?> clazz) {
    if (ReloadState.beforeReload()) return;

    try {
      // Any failure, including a throwing static initializer, is logged and swallowed.
      if (ReloadRegistry.getDefiningModule(clazz) != null)
        ResourceInit.UNSAFE.ensureClassInitialized(clazz);
    } catch (Throwable t) {
      CoreLogger.getInstance("Core").error("Was not able to ensure class initialized for class " + clazz.getName(), t);
    }
    return;
  }


}
