/*
 * Forwards calls made through reloadable code and through Java reflection to the current version
 * of a reloaded class. The invokeWith* entry points resolve a target with findTarget, build or
 * reuse an accessor cached in the ReloadInfo slot array, convert the receiver and arguments, and
 * invoke. When the caller should run its own body instead, they return a shared marker object. The
 * invokeNewConstructor* entry points either run a companion "init" method on the existing object
 * or build an instance of the current class. methodInvoke and constructorNewInstance sit on the
 * reflection path: they special-case some JDK methods, and after an IllegalArgumentException they
 * retry once against the current class version.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.CompanionClasses;
import com.talnolio.javarebel.FieldInfo;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.MonitorCounter;
import com.talnolio.javarebel.MethodFilter;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.UnsafeAccess;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.ObjectClassPair;
import com.talnolio.jrebelbase.ReloadInfo;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.reload.ModuleRegistry;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;

import sun.reflect.CallerSensitive;
import sun.reflect.ConstructorAccessor;
import sun.reflect.ForwardMAImpl;
import sun.reflect.MethodAccessor;

/**
 * Every field and method here is static, so the forwarding guard and marker are shared by all
 * threads and callers.
 */
public class ReflectionForwarder extends ForwardMAImpl {
    /**
     * Sentinel returned by the invoke methods to tell generated code to run its own method body
     * instead of a forwarded result; it is recognised only by identity through isNoForwarding.
     */
    private static final Object noForwardingMarker = new Object();
    /**
     * While isHeld() reports true, invokeWithParams2 returns the marker at once, so no forwarding
     * happens.
     */
    private static final MonitorCounter forwardingGuard = new MonitorCounter();

    /**
     * Each call should be matched by a resumeForwarding call, because both act on the same shared
     * guard and forwarding stays off until the guard is released.
     */
    public static void suspendForwarding() {
        forwardingGuard.enter();
    }

    public static void resumeForwarding() {
        forwardingGuard.exit();
    }

    public static Object getNoForwardingObject() {
        return noForwardingMarker;
    }

    /**
     * Plain identity test, so a forwarded result that merely equals the marker never counts as the
     * marker.
     */
    public static boolean isNoForwarding(Object object) {
        return object == noForwardingMarker;
    }

    /**
     * True only when obj's runtime class is reloaded and the constructor being run belongs to some
     * other class, such as a superclass constructor running for a subclass instance.
     */
    public static boolean sysConstructorBreak(Object obj, Class<?> consType) {
        Class<?> type = obj.getClass();
        return GetDefiningClass.isReloaded(type) && consType != type;
    }

    /**
     * The search runs in this order: the receiver's class hierarchy, then on Java 8 or later the
     * interfaces up that hierarchy. For lambda objects the hierarchy search is moved after the
     * interface search. The result is null when neither search finds the method, and below Java 8
     * only the hierarchy is searched.
     */
    private static MethodHolder findTarget(String name, Object obj, Class<?> type, Class<?>[] argTypes,
                                           Class<?> returnType) {
        // Parameter and return types are mapped to their origin classes, so the descriptor used
        // for FieldTable lookups is the same whichever version of an argument class the caller
        // passed.
        TypeDescriptor[] paramJTypes = new TypeDescriptor[argTypes.length];
        for (int i = 0; i < paramJTypes.length; i++) {
            paramJTypes[i] = TypeDescriptor.of(VersionLookup.getOriginClass(argTypes[i]));
        }
        TypeDescriptor returnJType = TypeDescriptor.of(VersionLookup.getOriginClass(returnType));
        String methodDescriptor = TypeDescriptor.methodDescriptor(returnJType, paramJTypes);
        // The receiver's runtime class takes precedence over the declared type. For a static call
        // obj is null, and type is searched instead.
        Class<?> objClass = type;
        if (obj != null) {
            objClass = obj.getClass();
        }

        // The flag is true only for a VersionedObject whose _jr$iLam() returns true; it flips the
        // search order below and lets abstract interface methods match.
        boolean inLambdaClass = obj instanceof VersionedObject && ((VersionedObject) obj)._jr$iLam();

        if (!inLambdaClass) {
            MethodHolder holder = findTargetInHierarchy(objClass, name, methodDescriptor, argTypes);
            if (holder != null) {
                return holder;
            }
        }

        // Default interface methods exist only from Java 8, so the interface search is skipped on
        // older runtimes.
        if (RebelFlags.getJavaVersion() >= 8) {
            // Class.getMethod matches exact parameter classes, so each argument type is first
            // converted to the class that is visible relative to objClass.
            Class<?>[] etaArgTypes = new Class<?>[argTypes.length];
            for (int i = 0; i < paramJTypes.length; i++) {
                etaArgTypes[i] = CastConverter.convertClass(argTypes[i], objClass);
            }
            Method interfMethod = findMethodInInterfaces(objClass, name, etaArgTypes, returnType, inLambdaClass);

            if (interfMethod != null) {
                Class<?> interfClazz = interfMethod.getDeclaringClass();
                // The holder carries both the interface Method and any FieldTable entry.
                // createAccessor uses the Method whenever it is non-null.
                FieldInfo fieldInfo = FieldTable.findFieldIn(interfClazz, name, methodDescriptor);
                return new MethodHolder(interfClazz, fieldInfo, interfMethod);
            } else if (inLambdaClass) {
                return findTargetInHierarchy(objClass, name, methodDescriptor, argTypes);
            }
        }
        return null;
    }


    /**
     * Walks superclasses until it reaches Object, VersionedObject or ReloadableObject, and asks
     * each directly listed interface through getMethod, which also covers superinterfaces. Outside
     * lambdas only non-abstract (default) methods qualify. A null returnType accepts any return
     * type. The first match in getInterfaces order wins.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String methodName, Class<?>[] paramTypes, Class<?> returnType, boolean isLambda) {
        while (clazz != Object.class && clazz != VersionedObject.class && clazz != ReloadableObject.class) {
            for (Class<?> interfType : clazz.getInterfaces()) {
                try {
                    Method method = interfType.getMethod(methodName, paramTypes);
                    if ((isLambda || !Modifier.isAbstract(method.getModifiers())) && (returnType == null || IdentityComparator.compareClass(returnType, method.getReturnType())))
                        return method;
                } catch (NoSuchMethodException e) {
                    //not found
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Climbs to the top of the superclass chain. VersionedObject and ReloadableObject are not
     * searched themselves, but the climb continues past them.
     */
    private static MethodHolder findTargetInHierarchy(Class<?> clazz, String name, String methodDescriptor, Class<?>[] argTypes) {
        while (clazz != null) {
            if (clazz != VersionedObject.class && clazz != ReloadableObject.class) {
                MethodHolder holder = findDeclaredTarget(clazz, name, methodDescriptor, argTypes);
                if (holder != null) {
                    return holder;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Classes without a FieldTable are matched by getDeclaredMethod on the raw argument types,
     * which yields a holder with a Method and no FieldInfo. Classes with a FieldTable are matched
     * only by name and descriptor, which yields a holder with FieldInfo and no Method. Their
     * declared methods are then not consulted.
     */
    private static MethodHolder findDeclaredTarget(Class<?> clazz, String name, String methodDescriptor, Class<?>[] argTypes) {
        FieldTable fieldTable = FieldTable.forClass(clazz);

        if (fieldTable == null) {
            try {
                Method method = clazz.getDeclaredMethod(name, argTypes);
                if (method == null) {
                    return null;
                }
                return new MethodHolder(clazz, null, method);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        FieldInfo fieldInfo = fieldTable.getField(name, methodDescriptor);
        if (fieldInfo != null) {
            return new MethodHolder(clazz, fieldInfo, null);
        }
        return null;

    }

    /**
     * A real Method reuses the accessor the reflection factory already holds for it. If there is
     * none, a new accessor is created and stored on the Method so later lookups share it.
     * Otherwise an accessor is built from the holder's FieldInfo type with argument and return
     * types converted to the origin type. Any exception is logged and yields null, which callers
     * report as a missing method.
     */
    private static ObjectClassPair createAccessor(String name, Object obj, Class<?> type, Class<?>[] argTypes,
                                                  Class<?> returnType) {
        if (type == null)
            return null;
        try {
            MethodHolder handlerToType = findTarget(name, obj, type, argTypes, returnType);
            if (handlerToType == null)
                return null;
            if (handlerToType.method != null) {
                MethodAccessor getMethodAccessor = ReflectionAccess.reflectionFactory.getMethodAccessor(handlerToType.method);
                if (getMethodAccessor == null) {
                    getMethodAccessor = ReflectionAccess.reflectionFactory.newMethodAccessor(handlerToType.method);
                    ReflectionAccess.reflectionFactory.setMethodAccessor(handlerToType.method, getMethodAccessor);
                }
                return new ObjectClassPair(getMethodAccessor, handlerToType.originType);
            } else {
                MethodAccessor accessor = sun.reflect.a.a(name, handlerToType.originType,
                        CastConverter.convertParamTypes(argTypes, handlerToType.originType),
                        CastConverter.convertParamType(returnType, handlerToType.originType), handlerToType.handler.type);
                return new ObjectClassPair(accessor, handlerToType.originType);
            }
        } catch (Exception e) {
            FacadeLog.logger.error(e);
        }
        return null;
    }

    /**
     * Same lookup as getMethodOrThrow, but a missing method gives null instead of an exception.
     */
    static Method getMethodOrNull(Class<?> type, Class<?> returnType, String name, Class<?>... paramTypes) {
        try {
            return getMethodOrThrow(type, returnType, name, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Declared methods up the superclass chain are tried first, with a return-type check. On Java
     * 8 or later, Class.getMethod is then accepted only for a non-abstract interface method with a
     * matching return type. getMethod itself throws NoSuchMethodException when nothing public
     * matches.
     */
    static Method getMethodOrThrow(Class<?> type, Class<?> returnType, String name, Class<?>... paramTypes) throws NoSuchMethodException {
        Method method = findDeclaredMethodUp(type, returnType, name, paramTypes);
        if (method != null)
            return method;
        if (RebelFlags.getJavaVersion() >= 8) {
            method = type.getMethod(name, paramTypes);
            if (method.getDeclaringClass().isInterface() && !Modifier.isAbstract(method.getModifiers()) && (returnType == null || IdentityComparator.compareClass(returnType, method.getReturnType())))
                return method;
        }
        throw new NoSuchMethodException();
    }

    /**
     * A declared method whose return type does not match does not end the search; the recursion
     * moves to the superclass and stops after Object or at a null type.
     */
    private static Method findDeclaredMethodUp(Class<?> type, Class<?> returnType, String name, Class<?>... paramTypes) {
        if (type == null)
            return null;
        try {
            Method method = type.getDeclaredMethod(name, paramTypes);
            if (returnType == null || IdentityComparator.compareClass(returnType, method.getReturnType()))
                return method;
        } catch (NoSuchMethodException e) {
            //try super
        }
        return type != Object.class ? findDeclaredMethodUp(type.getSuperclass(), returnType, name, paramTypes) : null;
    }

    /**
     * Delegates with empty argument arrays. The timer is stopped in finally, so it also stops when
     * the forwarded call throws.
     */
    @CallerSensitive
    public static Object invokeWithNoParams(ClassMeta staticMeta, int slot, VersionedObject obj, String name,
                                            Class<?> returnType) throws Throwable {
        StopWatch noParam = PerfTimer.start("forward#NoParam");

        try
        {
            return invokeWithParams2(staticMeta, slot, obj, new Object[0], name, new Class<?>[0], returnType);
        }
        finally
        {
            noParam.stop();
        }
    }

    @CallerSensitive
    public static Object invokeWithOneParam(ClassMeta staticMeta, int slot, VersionedObject obj, Object arg0,
                                            String name, Class<?> argType0, Class<?> returnType) throws Throwable {

        StopWatch oneParam = PerfTimer.start("forward#OneParam");
        try
        {
            // Packs the single argument into one-element arrays for the shared multi-argument
            // path.
            Object[] args = { arg0 };
            Class<?>[] argTypes = { argType0 };
            return invokeWithParams2(staticMeta, slot, obj, args, name, argTypes, returnType);
        }
        finally
        {
            oneParam.stop();
        }
    }

    /**
     * The marker is returned when there is no forward type, when the guard is held, when a static
     * call comes from the declaring class itself, when an argument does not fit, or when an
     * instance receiver has the same class as its converted form. Only in the remaining cases is
     * the accessor invoked and its result converted to returnType.
     */
    @CallerSensitive
    public static Object invokeWithParams2(ClassMeta staticMeta, final int slot, final VersionedObject currentObj,
                                           Object[] args, String name, Class<?>[] argTypes, Class<?> returnType) throws Throwable {
        StopWatch times = PerfTimer.start("forward#multiParams");
        try
        {
            // ri.type is the class that calls are forwarded to. When it is null nothing has been
            // reloaded for this class yet.
            ReloadInfo ri = staticMeta.getReloadInfo();
            final Class<?> type = ri.type;
            if (type == null) {
                return noForwardingMarker;
            }

            if (forwardingGuard.isHeld()) {
                return noForwardingMarker;
            }

			/*
             * Case for static method, in this case currentObj is null
			 */
            final boolean isStatic = currentObj == null;
            // current is the newest version of the receiver, and currentRaw is that object
            // converted to the forward type; the invoke condition below compares its class with
            // the original receiver's.
            final VersionedObject current = VersionLookup.getCurrentVersion(currentObj);
            Object currentRaw = CastConverter.convertArgument(current, type);

            // If a non-reloaded, non-interface forward type is not a supertype of the receiver,
            // the method is searched on the receiver's own class. When it is found on a different
            // origin type, the call restarts against that type's ClassMeta, with the holder's
            // flags used as the slot index.
            if (!isStatic && current != null && !GetDefiningClass.isReloaded(type) && !type.isInterface() &&
                    !type.isInstance(current)) {
                MethodHolder handlerToType = findTarget(name, current, current.getClass(), argTypes, returnType);
                if (handlerToType == null) {
                    throwNoSuchMethod(current.getClass(), name, argTypes, returnType);
                    return noForwardingMarker;
                }
                if (!IdentityComparator.compareClass(handlerToType.originType, type))
                    return invokeWithParams2(ClassMeta.forClass(handlerToType.originType), handlerToType.handler.flags,
                            currentObj, args, name, argTypes, returnType);
            }

            // Slots cache one accessor per call site. A pair is cached only when its type is the
            // forward type or one of its supertypes. An accessor whose origin is a subclass,
            // reached through the receiver's runtime class, is rebuilt on every call.
            ObjectClassPair pair = ri.slots[slot];
            if (pair == null) {
                pair = createAccessor(name, currentRaw, type, argTypes, returnType);
                if (pair == null) {
                    throwNoSuchMethod(type, name, argTypes, returnType);
                    return noForwardingMarker;
                }
                if (pair.type.isAssignableFrom(type)) {
                    ri.slots[slot] = pair;
                }
            }

            // A static call whose ClassMeta already names the forward type is running the current
            // code, so the caller's own body is used.
            if (isStatic && staticMeta.getDeclaredClass() == type) {
                return noForwardingMarker;
            }
            try {
                // Arguments are converted to the accessor's origin type. The accessor runs only
                // for static calls or when the converted receiver has a different class from the
                // original receiver. Otherwise the marker tells the caller to run its own body.
                final Object[] params = CastConverter.convertArgumentsTo(args, argTypes, pair.type);
                // Static method call or normal call
                return isStatic || (currentRaw != null && currentObj.getClass() != currentRaw.getClass()) ?
                        CastConverter.convertArgument(((MethodAccessor) pair.accessor).invoke(currentRaw, params), returnType) :
                        noForwardingMarker;
            } catch (IllegalArgumentException e) {
                // An argument mismatch is treated as "not forwardable" rather than as an error, so
                // the original body runs.
                return noForwardingMarker;
            } catch (InvocationTargetException e) {
                // The target's own exception is unwrapped so the forwarded call throws just as a
                // direct call would; without a cause the wrapper itself is thrown.
                Throwable cause = e.getCause();
                throw cause != null ? cause : e;
            }
        }
        finally
        {
            times.stop();
        }
    }

    /**
     * Looks up the declared constructor on parameter types converted for type. Any failure is
     * swallowed and yields null, which invokeNewConstructor reports as a missing <init>.
     */
    @CallerSensitive
    private static ObjectClassPair createConstructorAccessor(Class<?> type, Class<?>[] argTypes) {
        if (type != null) {
            try {
                ConstructorAccessor constructorAccessor = ReflectionAccess.reflectionFactory.newConstructorAccessor(
                        type.getDeclaredConstructor(CastConverter.convertParamTypes(argTypes, type)));
                return new ObjectClassPair(constructorAccessor, type);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Calls the companion's static init(current, args..., hierarchy). For one String argument "x"
     * on class C the types are {C, String, Set} and the values are {current, "x", collected
     * hierarchy of C}. A null args array counts as no arguments. Any failure is only logged at
     * trace level.
     */
    private static void invokeCompanionInit(VersionedObject current, Object[] args, Class<?>[] argTypes) {
        int size = args == null ? 0 : args.length;
        Class<?> currentClass = current.getClass();
        Class<?>[] initArgTypes = new Class<?>[size + 2];
        Object[] initArgs = new Object[size + 2];
        if (size > 0) {
            // Copying only when size is positive means the null arrays passed by
            // invokeNewConstructorNoParams are never read.
            System.arraycopy(argTypes, 0, initArgTypes, 1, argTypes.length);
            System.arraycopy(args, 0, initArgs, 1, args.length);
        }
        initArgTypes[0] = currentClass;
        initArgTypes[initArgTypes.length - 1] = Set.class;
        initArgs[0] = current;
        initArgs[initArgs.length - 1] = CastConverter.collectHierarchy(currentClass);

        try {
            Class<?> companion = CompanionClasses.getOrCreateCompanion(currentClass);
            if (companion != null) {
                Method declaredMethod = companion.getDeclaredMethod("init",
                        initArgTypes);
                // Needed so the companion's init can be called even when it is not public.
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(null, initArgs);
            }
        } catch (Exception e) {
            FacadeLog.logger.trace("Failed invoking companion class", e);
        }
    }

    /**
     * Null arrays stand for no arguments; both invokeCompanionInit and the accessor path below
     * receive them as they are.
     */
    @CallerSensitive
    public static void invokeNewConstructorNoParams(ClassMeta staticMeta,
                                                    int slot, final VersionedObject current) throws Throwable {
        invokeNewConstructor(staticMeta, slot, current, null, null);
    }

    @CallerSensitive
    public static void invokeNewConstructorOneParam(ClassMeta staticMeta, int slot, final VersionedObject current,
                                                    Object arg, Class<?> argType) throws Throwable {
        invokeNewConstructor(staticMeta, slot, current, new Object[] { arg }, new Class[] { argType });
    }

    /**
     * When there is no forward type, or the object is already an instance of it, only the
     * companion init runs on the existing object. Otherwise an instance of ri.type is built with
     * the converted arguments and shared with the existing object. _jr$sICu is then called on it,
     * and both objects are registered with their modules.
     */
    @CallerSensitive
    public static void invokeNewConstructor(ClassMeta staticMeta, int slot, final VersionedObject current,
                                            Object[] args, Class<?>[] argTypes) throws Throwable {

        ReloadInfo ri = staticMeta.getReloadInfo();
        ObjectClassPair pair = ri.slots[slot];

        if (ri.type == null || ri.type.isInstance(current)) {
            // invoke init method instead:
            invokeCompanionInit(current, args, argTypes);
            return;
        }
        if (pair == null) {
            pair = createConstructorAccessor(ri.type, argTypes);
            // Storing a null pair leaves the slot empty, so the next call tries to create the
            // accessor again.
            ri.slots[slot] = pair;
            if (pair == null) {
                throwNoSuchMethod(ri.type, "<init>", argTypes, void.class);
                return;
            }
        }

        try {
            // The accessor result is cast to VersionedObject, so ri.type is expected to produce
            // versioned instances.
            final VersionedObject actualObj = (VersionedObject) ((ConstructorAccessor) pair.accessor)
                    .newInstance(CastConverter.convertArgumentsTo(args, argTypes, ri.type));
            SharedObjectState.share(actualObj, current);
            actualObj._jr$sICu(actualObj);
            ModuleRegistry.getModuleForObject(current).register(current);
            ModuleRegistry.getModuleForObject(actualObj).register(actualObj);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Reflection entry point for Constructor.newInstance. It allows one retry against the current
     * class version after an argument mismatch.
     */
    @CallerSensitive
    public static Object constructorNewInstance(ConstructorAccessor accessor, Object[] args,
                                                Constructor<?> constructor) throws InstantiationException, IllegalArgumentException, InvocationTargetException {
        return newInstanceWithFallback(accessor, args, constructor, true);
    }

    /**
     * After the VM has booted, a constructor of a reloaded class is swapped for the matching
     * constructor of the current class, and the retry is turned off. If no such constructor
     * exists, a NoSuchMethodError naming the unversioned class is thrown. On an argument mismatch
     * with tryToFix set, retryConstructor makes the single retry.
     */
    @CallerSensitive
    private static Object newInstanceWithFallback(ConstructorAccessor accessor, Object[] args,
                                                  Constructor<?> constructor, boolean tryToFix)
            throws InstantiationException, IllegalArgumentException, InvocationTargetException {
        if (VmBooted.booted && GetDefiningClass.isReloaded(constructor.getDeclaringClass())) {
            Class<?>[] argTypes = constructor.getParameterTypes();
            Class<?> type = constructor.getDeclaringClass();
            Class<?> currentClass = VersionLookup.getCurrentClass(type);
            Class<?>[] paramTypes = CastConverter.convertParamTypes(argTypes, currentClass);
            try {
                constructor = currentClass.getDeclaredConstructor(paramTypes);
                accessor = ReflectionAccess.reflectionFactory.newConstructorAccessor(constructor);
                tryToFix = false;
            } catch (NoSuchMethodException e) {
                throw new NoSuchMethodError(ModuleRegistry.getUnversionedName(type) + ".<init>"
                        + TypeDescriptor.constructorDescriptor(constructor));
            }
        }

        // Initialization failures are ignored here so the instance creation below is still
        // attempted.
        try {
            ensureInitialized(constructor.getDeclaringClass());
        } catch (Throwable e) {
        }

        try {
            return accessor.newInstance(CastConverter.convertArguments(args, constructor.getParameterTypes()));
        } catch (IllegalArgumentException e) {
            if (tryToFix) {
                return retryConstructor(constructor, args, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Resolves the same constructor on the current class and re-enters newInstanceWithFallback
     * with tryToFix false, so there is at most one retry. An InvocationTargetException from the
     * retried constructor passes through. Any other failure rethrows the original
     * IllegalArgumentException.
     */
    private static Object retryConstructor(Constructor<?> constructor, Object[] args, IllegalArgumentException e)
            throws InvocationTargetException {
        Class<?>[] paramTypes = constructor.getParameterTypes();
        Class<?> origClass = constructor.getDeclaringClass();
        Class<?> currentClass = VersionLookup.getCurrentClass(origClass);
        Class<?>[] convertedParamTypes = CastConverter.convertParamTypes(paramTypes, currentClass);
        try {
            Constructor<?> newConstructor = currentClass.getDeclaredConstructor(convertedParamTypes);
            ConstructorAccessor newAccessor = ReflectionAccess.reflectionFactory.newConstructorAccessor(newConstructor);
            return newInstanceWithFallback(newAccessor, args, newConstructor, false);
        } catch (InvocationTargetException e1) {
            throw e1;
        } catch (Exception e1) {
            throw e;
        }
    }

    /**
     * A fresh accessor is made for every call and none of the forwarding or conversion logic runs.
     */
    @CallerSensitive
    public static Object methodInvokeDirect(Method method, Object obj, Object[] args)
            throws IllegalArgumentException, InvocationTargetException {
        return ReflectionAccess.reflectionFactory.newMethodAccessor(method).invoke(obj, args);
    }

    /**
     * Before any reload, for filtered methods, and for names containing "_jr$", the original
     * accessor is tried first, and the fallback path runs only after an IllegalArgumentException.
     * Every other call goes straight through the fallback path.
     */
    @CallerSensitive
    public static Object methodInvoke(MethodAccessor delegate, Object obj, Object[] args, Method method)
            throws IllegalArgumentException, InvocationTargetException {
        if (ReloadState.beforeReload() || MethodFilter.isIgnoredMethod(method)
                || method.getName().contains("_jr$")) {
            try {
                return delegate.invoke(obj, args);
            } catch (IllegalArgumentException e) {
                return invokeWithFallback(delegate, obj, args, method);
            }
        } else {
            return invokeWithFallback(delegate, obj, args, method);
        }
    }

    /**
     * Recognised JDK methods are routed to invokeJdkIntrinsic. Any exception other than
     * IllegalArgumentException and InvocationTargetException, runtime ones included, is wrapped in
     * InvocationTargetException. Everything else goes through invokeWithRetry with one retry
     * allowed.
     */
    @CallerSensitive
    private static Object invokeWithFallback(MethodAccessor delegate, Object obj, Object[] args, Method method)
            throws IllegalArgumentException, InvocationTargetException {
        if (isJdkIntrinsic(method)) {
            try {
                return invokeJdkIntrinsic(delegate, obj, args, method);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (InvocationTargetException e) {
                throw e;
            } catch (Exception e) {
                throw new InvocationTargetException(e);
            }
        }
        return invokeWithRetry(delegate, obj, args, method, true);
    }

    /**
     * First checks that the method still exists in the current version, then converts the receiver
     * to the declaring class and the arguments to the parameter types. After an
     * IllegalArgumentException with tryToFix set, the method is resolved again on the current
     * class and called once more with tryToFix false. Failures while resolving it rethrow the
     * original exception.
     */
    @CallerSensitive
    private static Object invokeWithRetry(MethodAccessor delegate, Object obj, Object[] args, Method method,
                                          boolean tryToFix) throws IllegalArgumentException, InvocationTargetException {
        try {
            ensureMethodCurrent(method, obj);
            return delegate.invoke(CastConverter.convertArgument(obj, method.getDeclaringClass()),
                    CastConverter.convertArguments(args, method.getParameterTypes()));
        } catch (IllegalArgumentException e) {
            if (tryToFix) {
                try {
                    Class<?> origClass = method.getDeclaringClass();
                    Class<?> currentClass = VersionLookup.getCurrentClass(origClass);
                    Class<?>[] convertedParamTypes = CastConverter.convertParamTypes(method.getParameterTypes(),
                            currentClass);
                    Method currentMethod = getMethodOrThrow(currentClass,
                            CastConverter.convertParamType(method.getReturnType(), currentClass), method.getName(),
                            convertedParamTypes);
                    if (currentMethod == null) {
                        throw e;
                    }
                    MethodAccessor newDelegate = ReflectionAccess.reflectionFactory.newMethodAccessor(currentMethod);
                    return invokeWithRetry(newDelegate, obj, args, currentMethod, false);
                } catch (InvocationTargetException e0) {
                    throw e0;
                } catch (Exception e0) {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * The receiver or arguments are replaced with reload-aware values before delegating. Object's
     * wait and notify methods run on the monitor that MonitorFacade returns for obj. For Class
     * methods the receiver becomes the current class. Some Class methods are answered by
     * ClassForwarder; others only have arguments rewritten in the caller's args array and then
     * fall through to the delegate.
     */
    private static Object invokeJdkIntrinsic(MethodAccessor delegate, Object obj, Object[] args, Method method)
            throws Exception {
        Class<?> declaringCl = method.getDeclaringClass();
        String name = method.getName();
        if (declaringCl == System.class) {
            if (name.equals("identityHashCode")) {
                return IdentityHashes.getIdentityHashCode(args[0]);
            } else if (name.equals("arraycopy")) {
                // System.arraycopy's int arguments arrive boxed in args, so they are unboxed
                // before calling the facade.
                ArrayFacade.arraycopy(args[0], (Integer) args[1], args[2], (Integer) args[3], (Integer) args[4]);
                return null;
            }
        } else if (declaringCl == Object.class) {
            return delegate.invoke(MonitorFacade.getMonitor(obj), args);
        } else if (declaringCl == Thread.class) {
            return Thread.holdsLock(MonitorFacade.getMonitor(args[0]));
        } else if (declaringCl == Array.class) {
            if (name.equals("set")) {
                ArrayFacade.arraySet(args[0], (Integer) args[1], args[2]);
                return null;
            } else {
                return ArrayFacade.arrayLoad((Object[]) args[0], (Integer) args[1]);
            }
        } else if (declaringCl.isArray()) {
            if (name.equals("clone")) {
                return ArrayFacade.cloneArray(obj);
            }
        } else if (declaringCl == Class.class) {
            obj = VersionLookup.getCurrentClass((Class<?>) obj);
            Class<?> cl = (Class<?>) obj;
            if (name.equals("getName")) {
                return ClassForwarder.getName(cl);
            } else if (name.equals("isAssignableFrom")) {
                return ClassForwarder.isAssignableFrom(cl, (Class<?>) args[0]);
            } else if (name.equals("isInstance")) {
                return ClassForwarder.isInstance(cl, args[0]);
            } else if (name.equals("cast")) {
                return ClassForwarder.cast(cl, args[0]);
            } else if (name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
                // getConstructor takes its parameter types as varargs, so reflection passes them
                // as a single Class[] at index 0. For getMethod the name is at index 0 and the
                // Class[] at index 1.
                args[0] = CastConverter.convertParamTypes((Class[]) args[0], cl);
            } else if (name.equals("getMethod") || name.equals("getDeclaredMethod")) {
                args[1] = CastConverter.convertParamTypes((Class[]) args[1], cl);
            } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
                args[0] = VersionLookup.getCurrentClass((Class<?>) args[0]);
            } else if (name.equals("getInterfaces")) {
                return ReloadFilters.filterInterfaces(cl.getInterfaces());
            } else if (name.equals("getSuperclass")) {
                return ClassForwarder.getSuperclass(cl);
            } else if (name.equals("getGenericSuperclass")) {
                return ClassForwarder.getGenericSuperclass(cl);
            }
        } else if (declaringCl == Method.class || declaringCl == Constructor.class || declaringCl == Field.class
                || declaringCl == AnnotatedElement.class || declaringCl == GenericDeclaration.class) {
            // For Method, Constructor, Field and the reflection interfaces, the receiver is
            // swapped for its current-version element. Annotation arrays are then filtered, and an
            // annotation class argument is mapped to its current class.
            obj = ReloadAwareReflection.getCurrentAnnotatedElement((AnnotatedElement) obj);
            if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
                return ReloadFilters.filterAnnotations((Annotation[]) delegate.invoke(obj, args));
            } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
                args[0] = ReloadAwareReflection.getCurrentClass((Class<?>) args[0]);
                return delegate.invoke(obj, args);
            }
        }
        // Calls not handled above, such as Class methods without a rewrite, reach the original
        // accessor with the possibly replaced receiver and arguments.
        return delegate.invoke(obj, args);
    }

    /**
     * Must stay in step with the branches of invokeJdkIntrinsic. All instance methods of Class
     * count, but only public instance methods of the reflection types. For example, Object.wait
     * counts while Object.hashCode does not, and Array.get counts while Array.getInt does not.
     */
    private static boolean isJdkIntrinsic(Method method) {
        Class<?> declaringCl = method.getDeclaringClass();
        String name = method.getName();
        if (declaringCl == System.class) {
            return name.equals("identityHashCode") || name.equals("arraycopy");
        }
        if (declaringCl == Object.class) {
            return name.equals("wait") || name.equals("notify") || name.equals("notifyAll");
        }
        if (declaringCl == Array.class) {
            return name.equals("set") || name.equals("get");
        }
        if (declaringCl == Thread.class) {
            return name.equals("holdsLock");
        }
        if (declaringCl.isArray() && name.equals("clone")) {
            return true;
        }
        if (!Modifier.isStatic(method.getModifiers()) && declaringCl == Class.class) {
            return true;
        }
        if (!Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())
                && (declaringCl == Method.class || declaringCl == Constructor.class || declaringCl == Field.class
                || declaringCl == AnnotatedElement.class || declaringCl == GenericDeclaration.class)) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to methods of reloaded classes. A static method is checked against the current
     * class, and an instance method against the class of the current version of obj. A missing
     * target ends the call as an InvocationTargetException wrapping NoSuchMethodError.
     */
    private static void ensureMethodCurrent(Method method, Object obj) throws InvocationTargetException {
        Class<?> declaringCl = method.getDeclaringClass();
        if (GetDefiningClass.isReloaded(declaringCl)) {
            Object currentObj;
            Class<?> clazz;
            if (Modifier.isStatic(method.getModifiers())) {
                currentObj = null;
                clazz = VersionLookup.getCurrentClass(declaringCl);
            } else {
                currentObj = VersionLookup.getCurrentInstance(obj);
                clazz = currentObj.getClass();
            }

            MethodHolder handlerToType = findTarget(method.getName(), currentObj, clazz, method.getParameterTypes(),
                    method.getReturnType());
            if (handlerToType == null) {
                throwNoSuchMethodFor(clazz, method);
            }
        }
    }

    /**
     * The message is built from origin class names, so it reads the same whichever version was
     * involved.
     */
    private static void throwNoSuchMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Class<?> returnType)
            throws NoSuchMethodError {
        TypeDescriptor[] paramJTypes = new TypeDescriptor[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            paramJTypes[i] = TypeDescriptor.of(VersionLookup.getOriginClass(paramTypes[i]));
        }
        String message = VersionLookup.getOriginClass(clazz).getName() + "." + name
                + TypeDescriptor.methodDescriptor(TypeDescriptor.of(VersionLookup.getOriginClass(returnType)), paramJTypes);
        NoSuchMethodError error = new NoSuchMethodError(message);
        StackTraceElement[] stack = error.getStackTrace();
        String thisClass = ReflectionForwarder.class.getName();
        // skip the frames of this class in the reported stack trace
        int i = 0;
        for (; i < stack.length && stack[i].getClassName().equals(thisClass); ++i) {
        }
        // The +1 also drops the first frame outside this class. For a stack of [forwarder,
        // forwarder, caller, main], i ends at 2 and only [main] is kept.
        error.setStackTrace(Arrays.copyOfRange(stack, i + 1, stack.length));
        throw error;
    }

    /**
     * Builds the same message as throwNoSuchMethod, but wraps the error in
     * InvocationTargetException and leaves the stack untouched, so reflective callers see it as
     * thrown by the target method.
     */
    private static void throwNoSuchMethodFor(Class<?> clazz, Method method) throws InvocationTargetException {
        TypeDescriptor[] paramJTypes = new TypeDescriptor[method.getParameterTypes().length];
        for (int i = 0; i < paramJTypes.length; i++) {
            paramJTypes[i] = TypeDescriptor.of(VersionLookup.getOriginClass(method.getParameterTypes()[i]));
        }
        String message = VersionLookup.getOriginClass(clazz).getName() + "." + method.getName()
                + TypeDescriptor.methodDescriptor(TypeDescriptor.of(VersionLookup.getOriginClass(method.getReturnType())),
                paramJTypes);
        throw new InvocationTargetException(new NoSuchMethodError(message));
    }

    /**
     * Does nothing before the first reload, and acts only on classes registered with a module.
     * Unsafe.ensureClassInitialized runs the class's static initializer if it has not run yet.
     * Failures are logged, not propagated.
     */
    public static void ensureInitialized(Class<?> type) {
        boolean beforeReload = ReloadState.beforeReload();
        if (beforeReload) {
            return;
        }
        try {
            if (ModuleRegistry.getModuleForClass(type) != null) {
                UnsafeAccess.UNSAFE.ensureClassInitialized(type);
            }
        } catch (Throwable t) {
            FacadeLog.logger.error("Was not able to ensure class initialized for class " + type.getName(), t);
        }
    }
}
