/*
 * Decides where a call on a reloadable class or object should go once classes have been reloaded,
 * and raises NoSuchMethodError when no current method matches. decideForwarding and
 * decideCtorForwarding first consult the call-site cache on ResolvedClass. On a miss they resolve
 * against the current class through resolveMethod, which tries declared methods, then
 * superclasses, then interfaces. The chosen reflective Method or flags-only match becomes a
 * CallSignature through the backend's accessor factory, and constructors use its instantiator.
 * Static helpers add removal checks, companion init calls, accessor target fixing, class
 * initialization, a shared gate counter for suspending forwarding, and a sentinel that callers
 * compare by identity.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.ClassLoadingHooks;
import com.talnolio.javarebel.ClassUtil;
import com.talnolio.javarebel.CompanionLoader;
import com.talnolio.javarebel.HookRegistry2;
import com.talnolio.javarebel.HookResult;
import com.talnolio.javarebel.MethodResolver;
import com.talnolio.javarebel.NativeMessDetector;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.javarebel.UnsafeMethodHook;
import com.talnolio.jrebelbase.Instantiator;
import com.talnolio.jrebelbase.MethodAccessor2;
import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.CallSignature;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.meta.ReloadableClassMeta;
import com.talnolio.jrebelbase.meta.ResolvedClass;
import com.talnolio.jrebelbase.meta.VersionedMeta;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Instances differ only in their backend; the static helpers need no instance.
 */
public final class ForwardingFacade {

    /**
     * Identity-only sentinel: isNoForwarding compares with ==, so no other object matches, not
     * even an equal one.
     */
    private static final Object noForwarding = new Object();

    /**
     * Enters the shared ForwardingGate counter. resumeForwarding exits it and
     * isForwardingSuspended reports whether it is active, so suspend and resume calls go together.
     */
    public static void suspendForwarding() {
        ForwardingGate.forwarder.enter();
    }

    public static void resumeForwarding() {
        ForwardingGate.forwarder.exit();
    }

    public static boolean isForwardingSuspended() {
        return ForwardingGate.forwarder.isActive();
    }

    public static Object getNoForwardingObject() {
        return noForwarding;
    }

    public static boolean isNoForwarding(final Object obj) {
        return obj == noForwarding;
    }
    /**
     * The policy that Forward asks; its accessors come from Forward's accessor cache.
     */
    static final ForwardingFacade DEFAULT = new ForwardingFacade(Forward.accessors);

    /**
     * Factory for method accessors, generated accessors and constructor instantiators; every
     * CallSignature this instance builds gets its invoker from here.
     */
    private final ForwardingBackend backend;                    

    ForwardingFacade(final ForwardingBackend backend) {
        this.backend = backend;
    }

    /**
     * Walks clazz and its superclasses, stopping before Object, VersionedBase or
     * SharedStateObject, and checks each directly implemented interface with Class.getMethod,
     * which also sees public methods inherited from superinterfaces. A match must be non-abstract
     * unless ansterak is set. When ret is given, its return type must also match ret by
     * IdentityFacade.compareClass. The first match in getInterfaces order wins, and null means
     * none was found.
     */
    private static MethodResolution findMethodInInterfaces(Class<?> clazz,
            final String methName, final String methodNameDesc,
            final Class<?>[] params,
            final Class<?> ret,
            final boolean ansterak) {
        while ((clazz != null) && (clazz != Object.class) && (clazz != VersionedBase.class) && (clazz != SharedStateObject.class)) {
            final Class<?>[] interfaces = clazz.getInterfaces();
            for (final Class<?> iface : interfaces) {
                try {
                    final Method found = iface.getMethod(methName, params);
                    if ((ansterak || (!Modifier.isAbstract(found.getModifiers())))
                            && ((ret == null) || (IdentityFacade.compareClass(ret, found.getReturnType())))) {
                        final Class<?> owner = found.getDeclaringClass();
                        return new MethodResolution(owner, MethodResolver.findMemberOf(owner, methName, methodNameDesc), found, 0);
                    }
                } catch (final java.lang.NoSuchMethodException e) {
                    // nop
                } catch (final NoClassDefFoundError e) {
                    // Reflection failed on a type that cannot be loaded, so the flags come from
                    // ClassLoadingHooks instead. If they show no usable member, the interface
                    // itself is searched by recursion; it has no superclass, so that walk covers
                    // only its own superinterfaces.
                    final int additionalFlags = ClassLoadingHooks.findMemberAccess(iface, methName, methodNameDesc);
                    if ((additionalFlags != (-1))
                            && (ansterak || (!Modifier.isAbstract(additionalFlags)))) {
                        // Flags-only result with no resolver entry and no Method, so
                        // toForwardTarget will build a generated accessor from these flags.
                        return new MethodResolution(iface, null, null, additionalFlags);
                    } else {
                        final MethodResolution possibleDel = findMethodInInterfaces(iface, methName, methodNameDesc, params, ret, ansterak);
                        if (possibleDel != null) {
                            return possibleDel;
                        }
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Finds the current method to call for a name and signature, or returns null. For the declared
     * and superclass searches, the static bit of additionalFlags must agree with the candidate's
     * modifiers; interface results are not checked that way. When the target is a VersionedBase
     * whose _jr$iAnon() is true, ansterak is set. The declared and superclass searches are then
     * skipped, abstract interface methods are accepted, and superclasses are searched last.
     */
    private static MethodResolution resolveMethod(final String methName, final int additionalFlags,
            final Object invocationTarget, final Class<?> byCurrClass,
            final Class<?>[] params, final Class<?> retClass) {
        // calculate signature

        final TypeDescriptor[] paramDesc = new TypeDescriptor[params.length];
        for (int i = 0; i < paramDesc.length; i++) {
            paramDesc[i] = TypeDescriptor.getType(VersionFacade.getOriginClass(params[i]));
        }
        // Name plus descriptor is the lookup key for MethodResolver and ClassLoadingHooks, built from
        // origin classes. A void method taking String and int gives (Ljava/lang/String;I)V.
        final String methodNameDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getType(VersionFacade.getOriginClass(retClass)), paramDesc);

        boolean ansterak = false;

        // Lookups after the declared-method check use the target's runtime class, and fall back to
        // byCurrClass for static calls.
        Class<?> currentClass = byCurrClass;
        if (invocationTarget != null) {
            currentClass = invocationTarget.getClass();
        }

        if ((invocationTarget instanceof VersionedBase) && ((VersionedBase) invocationTarget)._jr$iAnon()) {
            ansterak = true;
        } else {
            MethodResolution ret;
            // Methods declared by byCurrClass come first, so they win over inherited ones.
            ret = findDeclaredMethod(byCurrClass, methName, methodNameDesc, params, retClass);
            if ((ret != null) && AccessFlags.isStatic(additionalFlags) == AccessFlags.isStatic(ret.getModifiers())) {
                return ret;
            }

            ret = findInSuperclasses(currentClass, methName, methodNameDesc, params, retClass);
            if ((ret != null) && AccessFlags.isStatic(additionalFlags) == AccessFlags.isStatic(ret.getModifiers())) {
                return ret;
            }
        }

        // Parameter types are converted by ValueConverter.convertClass relative to currentClass
        // before the interface search, because getMethod compares parameter Class objects exactly.
        final Class<?>[] paramsInCurrClass = new Class[params.length];
        for (int i = 0; i < paramDesc.length; i++) {
            paramsInCurrClass[i] = ValueConverter.convertClass(params[i], currentClass);
        }

        final MethodResolution ret = (findMethodInInterfaces(currentClass, methName, methodNameDesc, paramsInCurrClass, retClass, ansterak));
        if (ret != null) {
            return ret;
        }
        // ansterak skipped the superclass search earlier, so it runs here, after the interfaces.
        if (ansterak) {
            return findInSuperclasses(currentClass, methName, methodNameDesc, params, retClass);
        }
        return null;
    }

    /**
     * Walks from byCurrClass up to the root, skipping VersionedBase and SharedStateObject. It
     * returns the first declared match that is not private, since a superclass's private methods
     * are not inherited.
     */
    private static MethodResolution findInSuperclasses(final Class<?> byCurrClass, final String methName, final String methodNameDesc, final Class<?>[] params, final Class<?> retClass) {
        for (Class<?> cs = byCurrClass; cs != null; cs = cs.getSuperclass()) {
            if (cs != VersionedBase.class && cs != SharedStateObject.class) {
                final MethodResolution superResolve = findDeclaredMethod(cs, methName, methodNameDesc, params, retClass);
                if (superResolve != null && !AccessFlags.isPrivate(superResolve.getModifiers())) {
                    return superResolve;
                }
            }
        }

        return null;
    }

    /**
     * Looks only at methods declared by byCurrClass. Without a MethodResolver (always the case for
     * VM-anonymous classes), it scans reflectively for the same name, the exact parameter types
     * (null params means none) and the same return type. If that scan fails on an unloadable type,
     * ClassLoadingHooks flags are used, with -1 meaning not found.
     */
    private static MethodResolution findDeclaredMethod(final Class<?> byCurrClass, final String methName, final String methodNameDesc, final Class<?>[] params, final Class<?> retClass) {
        MethodResolver currentClassIndex = ReflectionFacade.isVMAnonymousClass(byCurrClass) ? null : MethodResolver.forClass(byCurrClass);

        if (currentClassIndex == null) {
            try {
                final Method[] declaredMethods = SecureReflection.declaredMethods(byCurrClass);
                for (Method declaredMethod : declaredMethods) {
                    // retClass must not be null here, because it is dereferenced for the return
                    // type comparison.
                    if (methName.equals(declaredMethod.getName()) && Arrays.equals((params != null) ? params : new Class<?>[0],
                            declaredMethod.getParameterTypes()) && retClass.equals(declaredMethod.getReturnType())) {
                        return new MethodResolution(byCurrClass, null, declaredMethod, 0);
                    }
                }
            } catch (final NoClassDefFoundError e) {
                int availableAccess = ClassLoadingHooks.findMemberAccess(byCurrClass, methName, methodNameDesc);
                if (availableAccess != (-1)) {
                    return new MethodResolution(byCurrClass, null, null, availableAccess);
                }
            }
        } else {
            // With a resolver the key is name plus descriptor, so parameter Class objects are not
            // compared at all.
            ResolvedMethod res = currentClassIndex.findMember(methName, methodNameDesc);
            if (res != null) {
                return new MethodResolution(byCurrClass, res, null, 0);
            }
        }

        return null;
    }

    /**
     * Always throws. The message uses origin classes from VersionFacade: an origin class Foo with
     * method bar(String) returning int gives Foo.bar(Ljava/lang/String;)I.
     */
    public static void throwNoSuchMethodError(final Class<?> currentClass,
            final Method method) throws NoSuchMethodError {
        final TypeDescriptor[] paramsDesc = new TypeDescriptor[method.getParameterTypes().length];
        for (int i = 0; i < paramsDesc.length; i++) {
            paramsDesc[i] = TypeDescriptor.getType(VersionFacade.getOriginClass(method.getParameterTypes()[i]));
        }
        final String errorMsg = VersionFacade.getOriginClass(currentClass).getName()
                + "." + method.getName()
                + TypeDescriptor.getMethodDescriptor(TypeDescriptor.getType(VersionFacade.getOriginClass(method.getReturnType())), paramsDesc);
        throw new NoSuchMethodError(errorMsg);
    }

    /**
     * Throws NoSuchMethodError when a method of a reloaded class can no longer be resolved in the
     * class's current version; classes never reloaded return at once. Static methods are resolved
     * without a target, and instance methods against the current instance of versionedObj. The
     * method's own modifiers supply the static flag that resolveMethod compares.
     */
    public static void checkMethodRemoved(final Method method,
            final Object versionedObj) throws NoSuchMethodError {
        final Class<?> owningClass = method.getDeclaringClass();

        //class not reloaded
        if (!VmAccess.isReloaded(owningClass)) {
            return;
        }
        Object currentObject;
        Class<?> currentOwningClass;

        if (Modifier.isStatic(method.getModifiers())) {
            currentObject = null;
        } else {
            currentObject = VersionFacade.getCurrentInstance(versionedObj);
        }
        currentOwningClass = VersionFacade.getCurrentClass(owningClass);

        final MethodResolution modifiedMethod = ForwardingFacade.resolveMethod(method.getName(),
                method.getModifiers(),
                currentObject,
                currentOwningClass,
                method.getParameterTypes(),
                method.getReturnType());
        if (modifiedMethod == null) {
            //no current method - no luck -> no such method error
            ForwardingFacade.throwNoSuchMethodError(currentOwningClass, method);
        }
    }
    
    /**
     * Calls a static void init on the companion class, if one exists, passing the object first,
     * the constructor arguments next and the set from collectSuperclasses last. With two
     * constructor arguments, both arrays have length 4. Slot 0 holds the object and its class,
     * slots 1 and 2 the arguments and their types, and slot 3 the set and Set.class. Any Throwable
     * from lookup or call is logged at trace level and swallowed.
     */
    public static void invokeCompanionClassInit(final VersionedBase object, final Object[] constructorArguments, final Class<?>[] constructorArgumentTypes) {
        int numArgs = constructorArguments == null ? 0 : constructorArguments.length;
        Class<?> klass = object.getClass();
        Class<?>[] paramTypes = new Class<?>[numArgs + 2];
        Object[] paramValues = new Object[numArgs + 2];
        if (numArgs > 0) {
            // constructorArgumentTypes must match constructorArguments in length, since each copy
            // uses its own array's length while the slots are sized from the arguments.
            System.arraycopy(constructorArgumentTypes, 0, paramTypes, 1, constructorArgumentTypes.length);
            System.arraycopy(constructorArguments, 0, paramValues, 1, constructorArguments.length);
        }
        paramTypes[0] = klass;
        paramTypes[paramTypes.length - 1] = Set.class;
        paramValues[0] = object;
        paramValues[paramValues.length - 1] = collectSuperclasses(klass);
        
        try {
            Class<?> companion = CompanionLoader.getCompanionClass(klass);
            if (companion != null) {
                MethodHandleBuilder.findStaticOrThrow(companion, "init", void.class, paramTypes).invokeWithArguments(paramValues);
            }
        } catch (Throwable t) {
            ForwardLog.log.trace("Failed invoking companion class", t);
        }
    }

    /**
     * Collects cl and each superclass below Object; ArrayList gives ArrayList, AbstractList and
     * AbstractCollection. cl must be a class whose chain reaches Object.
     */
    private static Set<Class<?>> collectSuperclasses(Class<?> cl) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        while (cl != Object.class) {
            classes.add(cl);
            cl = cl.getSuperclass();
        }
        return classes;
    }

    public static HookResult methodInvokeSpecial(final Object instance, final Object[] argumentArray, final Method method
    )
            throws InvocationTargetException {
        // The HookResult from HookRegistry2 is returned as is, and InvocationTargetException
        // passes through.
        return HookRegistry2.dispatchInvoke(method, instance, argumentArray);
    }
    
    /**
     * Once the VM is booted, a method is replaced when NativeMessDetector reports it as hooked
     * (checked only while isMessy holds) or UnsafeMethodHook marks it. The replacement is the
     * accessible method in the same class with the name from jnimMethodName and the same parameter
     * types. If that method is absent, the NoSuchMethodException becomes an IllegalStateException,
     * and any other method is returned unchanged.
     */
    public static Method fixMethodAccessorTarget(Method method) {
        if (VmBooted.booted && ((NativeMessDetector.isMessy() && NativeMessDetector.isHookedMethod(method))
                || UnsafeMethodHook.isUnsafeMethod(method))) {
            try {
                return SecureReflection.findAccessibleMethod(method.getDeclaringClass(),
                        NativeMessDetector.jnimMethodName(method.getName()), method.getParameterTypes());
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return method;
    }

    /**
     * Builds, but does not throw, a NoSuchMethodError whose message is the origin class name, a
     * dot, the method name and a descriptor built from origin classes.
     */
    public static NoSuchMethodError createNoSuchMethodError(final Class<?> ofCls, final String name,
            final Class<?>[] params, final Class<?> methodRet) throws NoSuchMethodError {
        final TypeDescriptor[] paramDesc = new TypeDescriptor[params.length];
        for (int i = 0; i < params.length; i++) {
            paramDesc[i] = TypeDescriptor.getType(VersionFacade.getOriginClass(params[i]));
        }
        final String errorMsg = VersionFacade.getOriginClass(ofCls).getName() + "." + name + TypeDescriptor.getMethodDescriptor(
                TypeDescriptor.getType(VersionFacade.getOriginClass(methodRet)), paramDesc);
        final NoSuchMethodError noSuchMethod = new NoSuchMethodError(errorMsg);

        // Trims the stack trace: leading frames whose class is Forward are skipped, and so is one
        // frame after them. If no frame belongs to Forward, only the top frame, this method's own,
        // is dropped.
        StackTraceElement[] stackTrace = noSuchMethod.getStackTrace();
        String forwardClassName = Forward.class.getName();
        int startLocation = 0;
        while (startLocation < stackTrace.length && stackTrace[startLocation].getClassName().equals(forwardClassName)) {
            startLocation++;
        }
        noSuchMethod.setStackTrace(Arrays.copyOfRange(stackTrace, startLocation + 1, stackTrace.length));
        return noSuchMethod;
    }
    
    /**
     * Does nothing while ReloadState.beforeReload() holds, and otherwise initializes only classes
     * that have a reload module. Any Throwable, including one from a static initializer, is logged
     * and swallowed, so callers cannot tell whether initialization happened.
     */
    public static void ensureInitialized(Class<?> clazz) {
        if (ReloadState.beforeReload()) {
            return;
        }
        try {
            if (com.talnolio.reload.ReloadSupport.getModule(clazz) != null) {
                UnsafeHelper.ensureInitialized(clazz);
            }
        } catch (Throwable ex) {
            ForwardLog.log.error("Was not able to ensure class initialized for class " + clazz.getName(), ex);
        }
    }

    /**
     * Chooses the target for a forwarded method call; a null versionedObj means a static call.
     * methodName and methodDesc may be null, and are then taken from the resolver entry at
     * methodAccess. The timer started here is stopped in the finally block on every exit,
     * including a thrown NoSuchMethodError.
     */
    public ForwardDecision decideForwarding(final VersionedMeta cim,
            String methodName, String methodDesc,
            final int methodAccess, final VersionedBase versionedObj) throws Throwable {
        final StopWatch jrpro = PerfTimer.start("forward#method");
        try {
            final ResolvedClass rt = cim.getResolved();
            Class<?> currentClazz = rt.getResolvedClass();
            
            boolean isStatic = versionedObj == null;
            final VersionedBase currentObject = VersionFacade.getCurrentVersion(versionedObj);
            // For an instance whose current version answers true to _jr$iDum() while the resolved
            // class is an interface, the module chain is walked upward from that class's module.
            // The first non-interface class a module resolves for it becomes the target; if no
            // module gives one, the interface stays.
            if (!isStatic
                    && currentObject._jr$iDum() && currentClazz.isInterface()) {
                Class<?> newTarget = null;
                com.talnolio.reload.MarkerContext module = com.talnolio.reload.ReloadSupport.getModule(currentClazz);
                while (module != null) {
                    Class<?> lookup = module.resolveClass(currentClazz);
                    if (lookup != null && !lookup.isInterface()) {
                        newTarget = lookup;
                        break;
                    }
                    module = module.getParent();
                }
                if (newTarget != null) {
                    currentClazz = newTarget;
                }
            }
            // The converted object becomes the call target. A result that still answers true to
            // _jr$iDum() is replaced by null, so null is passed on as the target.
            Object obj = ValueConverter.convertArgument(currentObject, currentClazz);
            if (obj instanceof VersionedBase && ((VersionedBase) obj)._jr$iDum()) {
                obj = null;
            }

            // Handles an instance whose resolved class is not reloaded and does not hold the
            // current object: the method is resolved against the object's own class chain instead.
            // When the name was supplied, modifiers stays 0 for the static comparison in
            // resolveMethod.
            if (!isStatic
                    && !VmAccess.isReloaded(currentClazz)
                    && !currentClazz.isInstance(currentObject)) {
                int modifiers = 0;
                if (methodName == null) {
                    final ResolvedMethod lookupInfo = lookupInfo(cim, methodAccess);

                    methodName = lookupInfo.getName();
                    methodDesc = lookupInfo.getDescriptor();
                    modifiers = lookupInfo.access;
                }
                // A null loader means the bootstrap loader, so the system loader is used to load
                // the descriptor's types.
                final ClassLoader cl = (cim.getRuntimeClass().getClassLoader() != null) ? cim.getRuntimeClass().getClassLoader()
                        : ClassLoader.getSystemClassLoader();

                final Class<?>[] parameterTypes = ClassUtil.toClasses(TypeDescriptor.getArgumentTypes(methodDesc), cl);
                final Class<?> methodRet = ClassUtil.toClass(TypeDescriptor.getReturnType(methodDesc), cl);

                final Class<?> byCurrClass;
                // The resolved class may sit on versionedObj's superclass chain at a level where
                // that chain and the current object's chain still compare equal. If so, the class
                // at that level of the current object's chain starts the search; otherwise the
                // search starts at the current object's class.
                Class<?> mappedSuper = mapSuperclass(currentClazz, versionedObj.getClass(), currentObject.getClass());
                if (mappedSuper != null) {
                    byCurrClass = mappedSuper;
                } else {
                    byCurrClass = currentObject.getClass();
                }

                //check for modification
                final MethodResolution modifiedMethod = resolveMethod(methodName,
                        modifiers,
                        currentObject,
                        byCurrClass,
                        parameterTypes,
                        methodRet);

                if (modifiedMethod == null) {
                    //no current method - no luck -> no such method error
                    throw ForwardingFacade.createNoSuchMethodError(currentObject.getClass(),
                            methodName,
                            parameterTypes,
                            methodRet);
                }

                // A result declared by the resolved class itself falls through to the cached path
                // below. Any other declaring class is called directly: through its ClassMeta slot
                // when a resolver entry exists, or through a fresh accessor otherwise.
                if (!IdentityFacade.compareClass(modifiedMethod.clazz, currentClazz)) {
                    //got another method - call it
                    if (null != modifiedMethod.info) {
                        //own class

                        ClassMeta classMeta = ClassMeta.forClass(modifiedMethod.clazz);
                        return ForwardDecision.forClassMeta(classMeta, modifiedMethod.info.index);

                    } else {
                        return ForwardDecision.forTarget(
                                toForwardTarget(modifiedMethod, methodName,
                                        parameterTypes,
                                        methodRet),
                                currentObject);
                    }
                }
            }

            // Call-site cache on the resolved class, keyed by name, descriptor and access value; a
            // miss resolves the method and may fill the cache.
            CallSignature ft = rt.getCallSite(methodName, methodDesc, methodAccess);
            if (ft == null) {
                int modifiers = 0;
                if (methodName == null) {
                    final ResolvedMethod lookupInfo = lookupInfo(cim, methodAccess);
                    methodName = lookupInfo.getName();
                    methodDesc = lookupInfo.getDescriptor();
                    modifiers = lookupInfo.access;
                }
                final ClassLoader cl = (cim.getRuntimeClass().getClassLoader() != null) ? cim.getRuntimeClass().getClassLoader()
                        : ClassLoader.getSystemClassLoader();

                final Class<?>[] parameterTypes = ClassUtil.toClasses(TypeDescriptor.getArgumentTypes(methodDesc), cl);
                final Class<?> methodRet = ClassUtil.toClass(TypeDescriptor.getReturnType(methodDesc), cl);

                // Exceptions from resolution are logged and end as the NoSuchMethodError below,
                // while Errors propagate.
                try {
                    ft = resolveInstanceMethod(methodName,
                            modifiers,
                            obj,
                            currentClazz,
                            parameterTypes,
                            methodRet);
                } catch (Exception e) {
                    ForwardLog.log.error(e);
                }

                if (ft == null) {
                    throw ForwardingFacade.createNoSuchMethodError(currentClazz, methodName, parameterTypes, methodRet);
                }
                // Only targets declared by currentClazz or one of its supertypes are cached.
                // Others serve this call only and are resolved again on the next call.
                if (ft.declaringClass.isAssignableFrom(currentClazz)) {
                    rt.setCallSite(methodName, methodDesc, methodAccess, ft);
                }
            }

            return ForwardDecision.forTarget(ft, obj);
        } finally {
            jrpro.stop();
        }
    }

    /**
     * Resolves the method, then converts parameter and return types with ValueConverter relative
     * to the declaring class, so the CallSignature carries the converted types. Returns null for a
     * null class or when nothing matches.
     */
    private CallSignature resolveInstanceMethod(final String methName, final int additionalFlags,
            final Object invocationTarget, final Class<?> byCurrClass,
            final Class<?>[] params, final Class<?> retClass) {
        if (byCurrClass == null) {
            return null;
        }
        
        final MethodResolution methodToCall = resolveMethod(methName,
                additionalFlags,
                invocationTarget,
                byCurrClass,
                params,
                retClass);

        if (methodToCall == null) {
            return null;
        }

        final Class<?>[] paramsInMethodClass = ValueConverter.convertParamTypes(params, methodToCall.clazz);
        final Class<?> retInMethodClass = ValueConverter.convertParamType(retClass, methodToCall.clazz);

        return toForwardTarget(methodToCall,
                methName,
                paramsInMethodClass,
                retInMethodClass);
    }

    /**
     * Walks originalClass and mappedClass up their superclass chains in step. It returns the
     * mapped class at the level where the original chain reaches target, and stops at the first
     * level where the pair does not compare equal via IdentityFacade.compareClass. With chains A,
     * B, Object and A2, B2, Object and target B, the result is B2 when A and A2 compare equal, and
     * null when they do not.
     */
    private static Class<?> mapSuperclass(Class<?> target, Class<?> originalClass, Class<?> mappedClass) {
        Class<?> mappedStart = mappedClass;
        for (Class<?> cls = originalClass; cls != null && mappedStart != null; cls = cls.getSuperclass(), mappedStart = mappedStart.getSuperclass()) {
            if (cls == target) {
                return mappedStart;
            }
            if (!IdentityFacade.compareClass(cls, mappedStart)) {
                break;
            }
        }
        return null;
    }

    /**
     * With no resolved class, or an object that is already an instance of it, no target is needed
     * and only the constructor's argument types are returned, loaded from its descriptor.
     * Otherwise the target comes from the call-site cache under a null name and descriptor, or is
     * resolved on a miss.
     */
    public CtorDecision decideCtorForwarding(final ReloadableClassMeta reloadableClassMeta, final int methodAccess,
            final VersionedBase versionedObject) throws java.lang.ClassNotFoundException {
        final ResolvedClass reloadTarget = reloadableClassMeta.getResolved();

        if ((reloadTarget.getResolvedClass() == null) || reloadTarget.getResolvedClass().isInstance(versionedObject)) {
            Class<?>[] types = ClassUtil.toClasses(TypeDescriptor.getArgumentTypes(lookupInfo(reloadableClassMeta, methodAccess).getDescriptor()), reloadableClassMeta.getRuntimeClass().getClassLoader());
            return CtorDecision.forArgumentTypes(types);
        }

        CallSignature constructorTarget =
                reloadTarget.getCallSite(null, null, methodAccess);
        if (constructorTarget == null) {
            final Class<?>[] conArgTypes = ClassUtil.toClasses(TypeDescriptor.getArgumentTypes(lookupInfo(reloadableClassMeta, methodAccess).getDescriptor()), reloadableClassMeta.getRuntimeClass().getClassLoader());

            constructorTarget
                    = resolveConstructor(reloadTarget.getResolvedClass(), conArgTypes);

            //save result in reload target cache
            reloadTarget.setCallSite(null, null, methodAccess, constructorTarget);

            if (constructorTarget == null) {
                throw ForwardingFacade.createNoSuchMethodError(
                        reloadTarget.getResolvedClass(), "<init>", conArgTypes, Void.TYPE);
            }
        }
        return CtorDecision.forTarget(constructorTarget);
    }

    /**
     * A reflective Method gets a backend accessor for that method. A resolver-only or flags-only
     * result gets a generated accessor built from the name, declaring class, types and the
     * result's modifiers.
     */
    private CallSignature toForwardTarget(final MethodResolution methodResolution, String name,
            final Class<?>[] argsClass, final Class<?> returnClass) {
        final MethodAccessor2 methAcc;
        if (methodResolution.method != null) {
            methAcc = backend.createAccessor(methodResolution.method);
        } else {
            methAcc = backend.createGeneratedAccessor(name, methodResolution.clazz, argsClass, returnClass, methodResolution.getModifiers());
        }

        return new CallSignature(methAcc, methodResolution.clazz, argsClass, returnClass);

    }

    /**
     * Converts the argument types relative to constrClass and wraps the matching constructor in a
     * backend instantiator. A null class or a missing constructor gives null, and the
     * CallSignature's return type is null.
     */
    private CallSignature resolveConstructor(Class<?> constrClass, Class<?>[] paramTypes) {
        if (constrClass != null) {
            try {
                Class<?>[] newParamTypes = ValueConverter.convertParamTypes(paramTypes, constrClass);
                final Instantiator inst = backend.createInstantiator(
                        SecureReflection.findConstructor(constrClass, newParamTypes));
                return new CallSignature(inst, constrClass, newParamTypes, null);

            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * This is how a null method name or a constructor gets its name, descriptor and access flags.
     */
    private static ResolvedMethod lookupInfo(final ClassMeta cm, final int methodAccess) {
        return MethodResolver.forClass(cm.getType()).getMemberAt(methodAccess);
    }    
}
