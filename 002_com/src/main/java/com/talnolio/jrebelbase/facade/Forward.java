/*
 * Redirects method calls, constructor calls and reflective invocations to whatever
 * ForwardingFacade and VersionFacade currently resolve. invokeWithParams2 asks
 * ForwardingFacade.DEFAULT for a ForwardDecision: a redirect re-enters with the decision's meta
 * and index, and an invoke calls a MethodAccessor2, converting arguments and the result with
 * ValueConverter. invokeNewConstructor makes the same kind of choice through a CtorDecision,
 * either running companion initialisation or building a new instance tied to the proxy. The
 * reflective entry points call the accessor directly before reload or when a method name contains
 * "_jr$"; otherwise they try a ForwardingFacade hook and then a removal check with converted
 * arguments. A single AccessorCache supplies accessors for constructors, methods and lambda
 * methods.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.DebuggerState;
import com.talnolio.javarebel.HookResult;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.AccessorUser;
import com.talnolio.jrebelbase.Instantiator;
import com.talnolio.jrebelbase.MethodAccessor2;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.CallSignature;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.meta.ReloadableClassMeta;
import com.talnolio.jrebelbase.meta.ResolvedClass;
import com.talnolio.jrebelbase.meta.VersionedMeta;
import com.talnolio.jrebelbase.reflection.ReflectionMarker;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Forward extends ReflectionMarker {
    /**
     * Shared by every static method here; it is the only source of accessors for re-resolved
     * constructors, plain methods and lambdas.
     */
    static final AccessorCache accessors = new AccessorCache();

    /**
     * For a class that VmAccess does not report as reloaded, the result is
     * VersionFacade.getCurrentVersion. For a reloaded class, a suspended state returns version
     * untouched. Otherwise the current pointer is returned, except when pointer._jr$iDum() is
     * true, the resolved class is an interface, and the first non-interface class found for it in
     * the module context chain is clazz itself; in that case the original version is returned.
     */
    public static VersionedBase doForward(Class<?> clazz, VersionedBase version) {
        if (VmAccess.isReloaded(clazz)) {
            if (ForwardingFacade.isForwardingSuspended()) return version;

            VersionedBase pointer = VersionFacade.getCurrentVersion(version);
            if (pointer._jr$iDum()) {
                VersionedMeta meta = ClassMeta.forClass(clazz).toClassInfoMeta();
                Class<?> target = meta.getResolved().getResolvedClass();
                if (target.isInterface()) {
                    // find the first non-interface class resolved for the interface
                    Class<?> originalClass = null;
                    // Walks from the interface's own module context up through its parents and
                    // stops at the first context that resolves a class.
                    for (MarkerContext c = ReloadSupport.getModule(target); c != null; c = c.getParent()) {
                        Class<?> v = c.resolveClass(target);
                        if (v != null && !v.isInterface()) {
                            originalClass = v;
                            break;
                        }
                    }
                    if (originalClass == clazz) {
                        return version;
                    }
                }
            }
            return pointer;
        }
        return VersionFacade.getCurrentVersion(version);
    }

    public static boolean isForwardingSuspended() {
        return ForwardingFacade.isForwardingSuspended();
    }

    /**
     * The fixed-arity variants only pack their arguments into an array; an empty array is passed
     * when there are none.
     */
    public static Object invokeWithNoParams(Class<?> clazz, int version, VersionedBase q)
        throws Throwable {
        return invokeWithParams2(clazz, version, q, new Object[]{});
    }

    public static Object invokeWithOneParam(Class<?> clazz, int version, VersionedBase q, Object param0)
        throws Throwable {
        return invokeWithParams2(clazz, version, q, new Object[]{param0});
    }

    public static Object invokeWithTwoParam(Class<?> clazz, int version, VersionedBase q, Object param0, Object param1)
        throws Throwable {
        return invokeWithParams2(clazz, version, q, new Object[]{param0, param1});
    }

    public static Object invokeWithThreeParam(Class<?> clazz, int version, VersionedBase q, Object param0, Object param1,
        Object param2) throws Throwable {
        return invokeWithParams2(clazz, version, q, new Object[]{param0, param1, param2});
    }

    /**
     * Passes null signature and descriptor, so the decision rests on the version index alone.
     */
    public static Object invokeWithParams2(Class<?> clazz, int version, VersionedBase q, Object[] params)
        throws Throwable {
        return invokeWithParams2(ClassMeta.forClass(clazz), null, null, version, q, params);
    }

    /**
     * Passes index 0, so the decision rests on the signature and descriptor instead.
     */
    public static Object invokeWithParams(Class<?> clazz, String methodSig, String methodDesc, VersionedBase q,
                                          Object[] params)
        throws Throwable {
        return invokeWithParams2(ClassMeta.forClass(clazz), methodSig, methodDesc, 0, q, params);
    }

    /**
     * A redirect re-enters with the decision's meta and index and clears the signature, so chained
     * redirects keep resolving until an invoke decision is reached. A decision that is neither
     * redirect nor invoke ends in the "unreachable" RuntimeException.
     */
    public static Object invokeWithParams2(ClassMeta meta, String methodSig, String methodDesc, int version,
                                           VersionedBase q, Object[] params)
        throws Throwable {
        VersionedMeta infoMeta = meta.toClassInfoMeta();
        ForwardDecision decision = ForwardingFacade.DEFAULT
            .decideForwarding(infoMeta, methodSig, methodDesc, version, q);
        if (decision.isRedirect()) {
            return invokeWithParams2(decision.getMeta(), null, null, decision.getIndex(), q, params);
        } else if (decision.isInvoke()) {
            CallSignature info = decision.getAccessorInfo();
            Object newQ = decision.getNewCaller();
            // Arguments are mapped to the accessor's parameter types as seen from its declaring
            // class before the call.
            Object[] parameters = ValueConverter.convertArguments(params, info.parameterTypes, info.declaringClass);
            MethodAccessor2 a = (MethodAccessor2) info.receiver;
            enableGeneratedHandle(a);
            try {
                Object newObj = a.invoke(newQ, parameters);
                // The accessor's return type is mapped into the class context of meta.getType(),
                // and the result is converted to it, so the caller receives a value typed for its
                // own side.
                Class<?> localReturnType = ValueConverter.convertClass(info.returnType, meta.getType());
                return ValueConverter.convertArgument(newObj, localReturnType);
            } catch (IllegalArgumentException iae) {
                NoSuchMethodError err = ForwardingFacade
                    .createNoSuchMethodError(info.declaringClass, methodSig, info.parameterTypes, void.class);
                throw err;
            } catch (InvocationTargetException ite) {
                // The target's own exception is rethrown; the wrapper itself is rethrown only when
                // it carries no cause.
                Throwable cause = ite.getCause();
                throw (cause == null ? ite : cause);
            }
        }
        throw new RuntimeException("unreachable");
    }

    public static void invokeNewConstructorNoParams(ClassMeta meta, int version, VersionedBase proxy)
        throws Throwable {
        invokeNewConstructor(meta, version, proxy, new Object[]{});
    }

    public static void invokeNewConstructorOneParam(ClassMeta meta, int version, VersionedBase proxy, Object param0)
        throws Throwable {
        invokeNewConstructor(meta, version, proxy, new Object[]{param0});
    }

    /**
     * A companion decision runs ForwardingFacade.invokeCompanionClassInit on the proxy with the
     * decision's parameter types. A create decision instantiates the resolved class, links the new
     * value to the proxy through SharedOrigin.share, calls value._jr$sICu(value), and then
     * registers proxy and value, each if owned. Any other decision throws "unreachable".
     */
    public static void invokeNewConstructor(ClassMeta meta, int version, VersionedBase proxy, Object[] params)
        throws Throwable {
        ReloadableClassMeta rMeta = meta.toReloadable();
        CtorDecision decision = ForwardingFacade.DEFAULT.decideCtorForwarding(rMeta, version, proxy);
        if (decision.isInvokeCompanion()) {
            ForwardingFacade.invokeCompanionClassInit(proxy, params, decision.getParamTypes());
        } else if (decision.isCreateNew()) {
            ResolvedClass target = rMeta.getResolved();
            CallSignature info = decision.getAccessorInfo();
            Instantiator newCtor = (Instantiator) info.receiver;
            enableGeneratedFactory(newCtor);
            try {
                VersionedBase value = (VersionedBase) newCtor.newInstance(ValueConverter.convertArguments(params,
                    info.parameterTypes, target.getResolvedClass()));
                SharedOrigin.share(value, proxy);
                value._jr$sICu(value);

                ReloadSupport.forVersioned(proxy).registerIfOwned(proxy);
                ReloadSupport.forVersioned(value).registerIfOwned(value);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
        } else {
            throw new RuntimeException("unreachable");
        }
    }

    public static Object constructorNewInstance(Instantiator newInstance, Object[] args, Constructor<?> javaConstructor)
        throws InstantiationException, IllegalArgumentException, InvocationTargetException {
        return constructNewInstance(newInstance, args, javaConstructor, true);
    }

    /**
     * Once the VM is booted, a constructor of a reloaded class is looked up again on the current
     * owner with converted parameter types, and its accessor replaces the one passed in. Clearing
     * firstTry on that path stops the fallback below from running. A missing constructor becomes a
     * NoSuchMethodError named "<init>".
     */
    private static Object constructNewInstance(Instantiator newInstance, Object[] args, Constructor<?> javaConstructor,
                                               boolean firstTry)
        throws InstantiationException, IllegalArgumentException, InvocationTargetException {
        if (VmBooted.booted && VmAccess.isReloaded(javaConstructor.getDeclaringClass()))  {
            Class<?>[] params = javaConstructor.getParameterTypes();
            Class<?> owner = javaConstructor.getDeclaringClass();
            Class<?> currentOwner = VersionFacade.getCurrentClass(owner);
            Class<?>[] currentParams = ValueConverter.convertParamTypes(params, currentOwner);
            try {
                javaConstructor = SecureReflection.findConstructor(currentOwner, currentParams);
                newInstance = accessors.accessorFor(javaConstructor);
                firstTry = false;
            } catch (NoSuchMethodException nsme) {
                throw ForwardingFacade.createNoSuchMethodError(owner, "<init>", currentParams, void.class);
            }
        }

        // Any Throwable from class initialisation is discarded, and construction is still
        // attempted.
        try {
            ForwardingFacade.ensureInitialized(javaConstructor.getDeclaringClass());
        } catch (Throwable ignore) {
            // ignore
        }
        try {
            return newInstance.newInstance(ValueConverter.convertArguments(args, javaConstructor.getParameterTypes()));
        } catch (IllegalArgumentException iae) {
            // Only the first attempt may fall back; a later IllegalArgumentException propagates.
            if (firstTry) {
                return fallbackConstructorNewInstance(javaConstructor, args, iae);
            }
            throw iae;
        }
    }

    /**
     * Looks up, on the original owner, a constructor whose parameter types are converted for the
     * current owner, and retries once with firstTry false. Any exception during that retry is
     * replaced by the original IllegalArgumentException.
     */
    private static Object fallbackConstructorNewInstance(Constructor<?> javaConstructor, Object[] args,
                                                         IllegalArgumentException original) {
        Class<?>[] params = javaConstructor.getParameterTypes();
        Class<?> owner = javaConstructor.getDeclaringClass();
        Class<?> currentOwner = VersionFacade.getCurrentClass(owner);
        Class<?>[] currentParams = ValueConverter.convertParamTypes(params, currentOwner);

        try {
            Constructor<?> jr = owner.getDeclaredConstructor(currentParams);
            Instantiator newInstance = accessors.accessorFor(jr);
            return constructNewInstance(newInstance, args, jr, false);
        } catch (Exception e2) {
            throw original;
        }
    }

    /**
     * Skips all reload checks and conversion, and invokes the cached accessor as is.
     */
    public static Object methodInvokeDirect(Method javaMethod, Object obj, Object[] args)
        throws IllegalArgumentException, InvocationTargetException {
        return accessors.accessorFor(javaMethod).invoke(obj, args);
    }

    public static Object lambdaInvokeDirect(LambdaInfo info, Object obj, Object[] args)
        throws IllegalArgumentException, InvocationTargetException {
        // The accessor is looked up on the first call and stored in info.lambdaHandle; later calls
        // reuse it.
        if (info.lambdaHandle == null) {
            info.lambdaHandle = accessors.accessorFor(info.lambdaMethod);
        }
        MethodAccessor2 a = info.lambdaHandle;
        return a.invoke(obj, args);
    }

    /**
     * Before boot, or when the call is before reload or the method name contains "_jr$", the
     * accessor is invoked directly. Proxy.defineClass0 is the exception: once booted, it always
     * takes the hook path, and every other call does too, with no caller class.
     */
    public static Object methodInvoke(MethodAccessor2 a, Object obj, Object[] args, Method javaMethod)
        throws IllegalArgumentException, InvocationTargetException {
        if (VmBooted.booted) {
            if ((ReloadState.beforeReload() || javaMethod.getName().contains("_jr$")) && 
                    !("defineClass0".equals(javaMethod.getName()) 
                    && javaMethod.getDeclaringClass() == Proxy.class)) {
                return a.invoke(obj, args);
            } else {
                return invokeSpecialOrReflect(a, obj, args, null, javaMethod);
            }
        }
        return a.invoke(obj, args);
    }

    /**
     * Same split as methodInvoke, but without the Proxy.defineClass0 exception, and the caller
     * class is passed along on both paths.
     */
    public static Object methodInvoke18(MethodAccessor2 a, Object obj, Object[] args, Class<?> callerClass,
                                        Method javaMethod)
        throws IllegalArgumentException, InvocationTargetException {
        if (VmBooted.booted && (!ReloadState.beforeReload() && !javaMethod.getName().contains("_jr$"))) {
            return invokeSpecialOrReflect(a, obj, args, callerClass, javaMethod);
        } else {
            return invokeHandle(a, obj, args, callerClass);
        }
    }

    /**
     * A null hook result falls through to the removal check. A successful result returns its raw
     * value. Any other result re-invokes the accessor on the hook's receiver and arguments and
     * passes the outcome through applyMapper. IllegalArgumentException and
     * InvocationTargetException pass unchanged; any other exception, including runtime exceptions
     * from that re-invocation, is wrapped in InvocationTargetException.
     */
    private static Object invokeSpecialOrReflect(MethodAccessor2 a, Object obj, Object[] args, Class<?> callerClass,
                                                 Method javaMethod)
        throws IllegalArgumentException, InvocationTargetException {
        try {
            HookResult result = ForwardingFacade.methodInvokeSpecial(obj, args, javaMethod);
            if (result != null) {
                if (result.isSuccess()) {
                    return result.getRawValue();
                }
                return result.applyMapper(invokeHandle(a, result.getValue(), result.getArgs(), callerClass));
            }
        } catch (IllegalArgumentException | InvocationTargetException iae) {
            throw iae; // Do not wrap
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
        return invokeAfterRemovalCheck(a, obj, args, callerClass, javaMethod);
    }

    private static Object invokeAfterRemovalCheck(MethodAccessor2 a, Object obj, Object[] args, Class<?> callerClass,
                                                  Method javaMethod)
        throws IllegalArgumentException, InvocationTargetException {
        // The removal check runs before any conversion. Receiver, arguments and caller class are
        // then all mapped into the method's declaring class.
        ForwardingFacade.checkMethodRemoved(javaMethod, obj);
        return invokeHandle(a, ValueConverter.convertArgument(obj, javaMethod.getDeclaringClass()),
            ValueConverter.convertArguments(args, javaMethod.getParameterTypes()),
            ValueConverter.convertClass(callerClass, javaMethod.getDeclaringClass()));
    }

    private static Object invokeHandle(MethodAccessor2 a, Object obj, Object[] args, Class<?> callerClass)
        throws IllegalArgumentException, InvocationTargetException {
        // A null caller class selects the two-argument invoke; otherwise the caller-aware overload
        // is used.
        if (callerClass == null) {
            return a.invoke(obj, args);
        } else {
            return a.invoke(obj, args, callerClass);
        }
    }

    /**
     * Switches an accessor to its generated form only while DebuggerState.enabled is set.
     */
    private static void enableGeneratedAccessor(AccessorUser ga) {
        if (DebuggerState.enabled) {
            ga.jrUseGeneratedAccessor();
        }
    }

    private static void enableGeneratedHandle(MethodAccessor2 a) {
        // Accessors that do not implement AccessorUser are left as they are.
        if (a instanceof AccessorUser) {
            enableGeneratedAccessor((AccessorUser) a);
        }
    }

    private static void enableGeneratedFactory(Instantiator i) {
        // As with handles, only instantiators implementing AccessorUser can be switched.
        if (i instanceof AccessorUser) {
            enableGeneratedAccessor((AccessorUser) i);
        }
    }
}
