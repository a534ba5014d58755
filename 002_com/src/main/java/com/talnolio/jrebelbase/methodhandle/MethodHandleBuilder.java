/*
 * Builds and installs method-handle targets for ReloadableCallSite so calls follow the current
 * version of reloaded classes. rebindCallSite resolves a handle against the owner's current class,
 * and setGuardedTarget wraps it: non-static sites fall back to a forwarding handle when noFallback
 * fails, and every target is guarded by isNotReloadedStatic, whose failure runs mutateCallSite
 * before the call. resolveHandle and resolveByDescriptor look the member up, with static calls
 * walking superclasses, and adaptArguments adds ForwardHelper converter filters so the handle
 * matches the call site's type. When nothing is found the result forwards through MethodSignature
 * or throws NoSuchMethodError. The helper handles used by all of this are resolved once in the
 * static initializer.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.MethodResolver;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.NameMapper;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Builds method handles for ReloadableCallSite targets so that calls follow the current version of
 * reloaded classes.
 */
public class MethodHandleBuilder {

    /**
     * Handles to static helpers in ForwardHelper, plus ReflectionFacade.cast, found once through a
     * direct lookup on this class; they stay fixed for the life of the class.
     */
    private static final MethodHandle mutateHandle;
    private static final MethodHandle convertArgHandle;
    private static final MethodHandle currentArgHandle;
    private static final MethodHandle fieldOriginHandle;
    private static final MethodHandle notReloadedHandle;
    private static final MethodHandle forwardInvokeHandle;
    private static final MethodHandle noFallbackHandle;
    private static final MethodHandle collectorHandle;
    private static final MethodHandle emptyHandle;
    private static final MethodHandle castHandle;

    static {
        MethodHandle mutate = null;
        MethodHandle convertArg = null;
        MethodHandle currentArg = null;
        MethodHandle fieldOrigin = null;
        MethodHandle notReloaded = null;
        MethodHandle forwardInvoke = null;
        MethodHandle noFallback = null;
        MethodHandle collector = null;
        MethodHandle empty = null;
        MethodHandle cast = null;
        // A failed lookup is logged only: handles found before it keep their value, the failing
        // one and all after it stay null.
        try {
            Lookup lookup = LookupFactory.forClassDirect(MethodHandleBuilder.class);
            mutate = lookup.findStatic(ForwardHelper.class, "mutateCallSite",
                    MethodType.methodType(void.class, ReloadableCallSite.class));
            convertArg = lookup.findStatic(ForwardHelper.class, "convertArgument",
                    MethodType.methodType(Object.class, Class.class, Object.class));
            currentArg = lookup.findStatic(ForwardHelper.class, "getCurrentArgument",
                    MethodType.methodType(Object.class, Class.class, Object.class));
            fieldOrigin = lookup.findStatic(ForwardHelper.class, "getFieldOrigin",
                    MethodType.methodType(Object.class, Object.class));
            notReloaded = lookup.findStatic(ForwardHelper.class, "isNotReloadedStatic",
                    MethodType.methodType(boolean.class, Class.class));
            forwardInvoke = lookup.findStatic(ForwardHelper.class, "forwardInvoke",
                    MethodType.methodType(Object.class, MethodSignature.class, VersionedBase.class, Object[].class));
            noFallback = lookup.findStatic(ForwardHelper.class, "noFallback",
                    MethodType.methodType(boolean.class, Class.class, Object.class));
            collector = lookup.findStatic(ForwardHelper.class, "collector",
                    MethodType.methodType(Object[].class, Object[].class));
            empty = lookup.findStatic(ForwardHelper.class, "empty",
                    MethodType.methodType(void.class));
            cast = lookup.findStatic(ReflectionFacade.class, "cast",
                    MethodType.methodType(Object.class, Class.class, Object.class));
        } catch (Exception e) {
            Logger2.getLogger("MethodHandleUtil").error("Error while initializing MethodHandle support", e);
        }
        convertArgHandle = convertArg;
        currentArgHandle = currentArg;
        fieldOriginHandle = fieldOrigin;
        mutateHandle = mutate;
        forwardInvokeHandle = forwardInvoke;
        notReloadedHandle = notReloaded;
        noFallbackHandle = noFallback;
        collectorHandle = collector;
        emptyHandle = empty;
        castHandle = cast;
    }

    public static void noOp() {
    }

    /**
     * Every call first passes argument 0 through getFieldOrigin; the filter is cast to (T)T, so
     * the handle's type is left unchanged.
     */
    public static MethodHandle adaptFirstArgument(MethodHandle mh, Class<?> firstArgumentType) {
        return MethodHandles.filterArguments(mh, 0, fieldOriginHandle
                .asType(MethodType.methodType(firstArgumentType, firstArgumentType)));
    }

    /**
     * The wanted type is the call site's present target type, so the new target keeps exactly the
     * type the site demands while resolving against the owner's current version.
     */
    static void rebindCallSite(ReloadableCallSite callSite) throws NoSuchMethodException, IllegalAccessException {
        Class<?> targetClass = VersionFacade.getCurrentClass(callSite.owner);
        MethodHandle mh = resolveHandle(targetClass, callSite.name, callSite.getTarget().type(), callSite.modifiers,
                callSite.owner);
        setGuardedTarget(callSite, targetClass, mh);
    }

    public static void setGuardedTarget(ReloadableCallSite callSite, Class<?> targetClass, MethodHandle mh) throws NoSuchMethodException,
            IllegalAccessException {
        // 6 is a static invocation
        if (callSite.modifiers != 6) {
            MethodType descriptor = callSite.getTarget().type().dropParameterTypes(0, 1); // drop the receiver
            // findMemberOf takes a descriptor string, so the receiverless type is turned into one
            // and mapped through NameMapper before the member search.
            String descriptorStr = NameMapper.instance.mapMethodDesc(descriptor.toMethodDescriptorString());
            ResolvedMethod field = MethodResolver.findMemberOf(targetClass, callSite.name, descriptorStr);
            // fallback that forwards the call when the guard fails
            MethodHandle fwd = forwardingHandle(field, descriptor, callSite.getTarget().type(), callSite.owner);
            // The test is noFallback(targetClass, receiver), adapted so its only parameter is mh's
            // receiver type; true calls mh, false calls fwd.
            MethodHandle test = noFallbackHandle.bindTo(targetClass).asType(MethodType.methodType(boolean.class, mh.type().parameterType(0)));
            mh = MethodHandles.guardWithTest(test, mh, fwd);
        }
        // The inner guard is built first, so the reload check and the fold below wrap it too.
        // While isNotReloadedStatic(targetClass) is true the call goes straight to mh; otherwise
        // mutateCallSite(callSite) runs first and, taking no call arguments and returning void,
        // leaves the arguments unchanged for the same mh.
        MethodHandle reloadedTest = notReloadedHandle.bindTo(targetClass);
        MethodHandle mutate = MethodHandles.foldArguments(mh, mutateHandle.bindTo(callSite));
        callSite.setTarget(MethodHandles.guardWithTest(reloadedTest, mh, mutate));
    }

    public static MethodHandle resolveHandle(Class<?> targetClass, String name, MethodType methodType, int refKind,
            Class<?> startingClass) throws NoSuchMethodException, IllegalAccessException {
        // For static calls the wanted type doubles as the starting signature; other kinds first
        // drop the receiver in resolveDeclared.
        if (refKind == Opcodes.H_INVOKESTATIC) {
            return resolveWithSuperclasses(targetClass, name, methodType, refKind, methodType);
        } else {
            return resolveDeclared(targetClass, name, methodType, refKind, startingClass);
        }
    }

    /**
     * Unlike resolveInHierarchy, each class both converts the signature and is the class looked up
     * in. The converted type is reassigned each step, so a superclass converts the form produced
     * by its subclass. IllegalAccessException is not caught and stops the walk; running out of
     * superclasses gives a throwing handle.
     */
    private static MethodHandle resolveWithSuperclasses(Class<?> targetClass, String name, MethodType methodType, int refKind,
            MethodType resolveMethodType) throws NoSuchMethodException, IllegalAccessException {
        Class<?> currentClass = targetClass;
        while (currentClass != null) {
            try {
                resolveMethodType = convertSignature(currentClass, resolveMethodType, refKind);
                return lookupHandle(currentClass, name, methodType, refKind, resolveMethodType);
            } catch (NoSuchMethodException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return throwingHandle(methodType);
    }

    private static MethodHandle resolveDeclared(Class<?> targetClass, String name, MethodType methodType, int refKind,
            Class<?> startingClass) throws NoSuchMethodException, IllegalAccessException {
        // For non-static kinds convertSignature drops the receiver, matching the type findVirtual
        // and findSpecial expect; e.g. a virtual site (Foo,int)String becomes (int)String before
        // conversion.
        MethodType convertedSignature = convertSignature(targetClass, methodType, refKind);
        return resolveInHierarchy(targetClass, name, methodType, refKind, startingClass, convertedSignature);
    }

    public static MethodHandle resolveByDescriptor(Class<?> targetClass, String name, MethodType methodType, int refKind,
            Class<?> startingClass, String descriptor) throws NoSuchMethodException, IllegalAccessException {
        MethodType resolveMethodType = MethodType.fromMethodDescriptorString(descriptor, targetClass.getClassLoader());
        if (refKind == Opcodes.H_INVOKESTATIC) {
            return resolveWithSuperclasses(targetClass, name, methodType, refKind, resolveMethodType);
        } else {
            return resolveInHierarchy(targetClass, name, methodType, refKind, startingClass, resolveMethodType);
        }
    }

    /**
     * The lookup is always done on targetClass. Each step only converts the signature against
     * another class. A superclass is tried only when its ClassVersions differs from the one of
     * the last failed class. A class whose registry is null ends the search.
     */
    private static MethodHandle resolveInHierarchy(Class<?> targetClass, String name, MethodType methodType, int refKind,
            Class<?> startingClass, MethodType resolveMethodType) throws NoSuchMethodException, IllegalAccessException {
        Class<?> currentClass = targetClass;
        ClassVersions cachedCs = null;
        while (currentClass != null) {
            // targetClass itself is always tried; a superclass is skipped while it shares the
            // registry of the class that last failed.
            if (currentClass == targetClass || cachedCs != ClassVersions.getOrCreate(currentClass)) {
                try {
                    // parameter types are converted against the class being checked, not targetClass
                    MethodType converted = convertMethodType(resolveMethodType, currentClass);
                    return lookupHandle(targetClass, name, methodType, refKind, converted);
                } catch (NoSuchMethodException ignored) {
                    cachedCs = ClassVersions.getOrCreate(currentClass);
                    if (cachedCs != null) {
                        currentClass = currentClass.getSuperclass();
                    } else {
                        break;
                    }
                }
            } else {
                currentClass = currentClass.getSuperclass();
            }
        }
        // After the hierarchy fails, the member is searched in startingClass by its mapped
        // descriptor; a hit gives a forwarding handle of the wanted type, a miss a handle that
        // throws NoSuchMethodError.
        Logger2.getLogger("MethodHandles").warn("Failed to find {} in {}", name, MiscUtil.identityToString(targetClass));
        String fwdDescriptor = NameMapper.instance.mapMethodDesc(resolveMethodType.toMethodDescriptorString());
        ResolvedMethod field = MethodResolver.findMemberOf(startingClass, name, fwdDescriptor);
        if (field == null) {
            return throwingHandle(methodType);
        }
        return forwardingHandle(field, resolveMethodType, methodType, startingClass);
    }

    private static MethodHandle lookupHandle(Class<?> targetClass, String name, MethodType methodType, int refKind,
            MethodType resolveMethodType) throws NoSuchMethodException, IllegalAccessException {
        // The lookup is made for targetClass itself with lookupMode, and findSpecial names
        // targetClass as the special caller, so members declared in targetClass can be reached.
        Lookup lookup = LookupFactory.forClass(targetClass);
        MethodHandle rawHandle;
        switch (refKind) {
            case Opcodes.H_INVOKESTATIC: // static
                rawHandle = lookup.findStatic(targetClass, name, resolveMethodType);
                break;
            case Opcodes.H_INVOKEVIRTUAL: // virtual
            case Opcodes.H_INVOKEINTERFACE: // interface
                rawHandle = lookup.findVirtual(targetClass, name, resolveMethodType);
                break;
            case Opcodes.H_INVOKESPECIAL: // special
                rawHandle = lookup.findSpecial(targetClass, name, resolveMethodType, targetClass);
                break;
            default:
                throw new IllegalArgumentException("Incorrect invocation type");
        }
        // Argument 0 is handled by getCurrentArgument for every non-static kind and for static
        // names with one of the four reload prefixes; e.g. static "_jr$$sg$x" gives true while
        // static "_jr$x" gives false.
        return adaptArguments(rawHandle, methodType, refKind != Opcodes.H_INVOKESTATIC || isReloadPrefixed(name));
    }

    /**
     * Return and parameter types are mapped by ValueConverter against targetClass; for non-static
     * kinds the first parameter, the receiver, is dropped first.
     */
    private static MethodType convertSignature(Class<?> targetClass, MethodType original, int refKind) {
        Class<?>[] parameterTypes;
        if (refKind == Opcodes.H_INVOKESTATIC) {
            parameterTypes = original.parameterArray();
        } else {
            parameterTypes = original.dropParameterTypes(0, 1).parameterArray();
        }
        return MethodType.methodType(ValueConverter.convertParamType(original.returnType(), targetClass),
                ValueConverter.convertParamTypes(parameterTypes, targetClass));
    }

    private static boolean isReloadPrefixed(String name) {
        // The shared "_jr$" test short-circuits for most names before the four specific prefixes
        // are checked.
        return name.startsWith("_jr$")
                && (name.startsWith("_jr$$sg$") || name.startsWith("_jr$$sp$")
                        || name.startsWith("_jr$ig$") || name.startsWith("_jr$ip$"));
    }

    /**
     * Same mapping as convertSignature but keeps every parameter, including a receiver.
     */
    public static MethodType convertMethodType(MethodType original, Class<?> targetClass) {
        Class<?>[] parameterTypes = original.parameterArray();
        return MethodType.methodType(ValueConverter.convertParamType(original.returnType(), targetClass),
                ValueConverter.convertParamTypes(parameterTypes, targetClass));
    }

    /**
     * Loops over the descriptor's parameters, reading mh's original type at the same index, so mh
     * must have at least as many parameters. Each filter turns a runtime-typed argument into the
     * target type, so the result takes the descriptor's parameter types; argument 0 with
     * stripReloadPrefix always goes through getCurrentArgument with the target type bound, other
     * arguments only when the types differ. The return value is filtered from mh's return type
     * back to the descriptor's.
     */
    public static MethodHandle adaptArguments(MethodHandle mh, MethodType descriptor, boolean stripReloadPrefix) {
        MethodType targetDescriptor = mh.type();
        for (int i = 0; i < descriptor.parameterCount(); i++) {
            Class<?> runtimeType = descriptor.parameterType(i);
            Class<?> targetType = targetDescriptor.parameterType(i);
            if (i == 0 && stripReloadPrefix) {
                mh = MethodHandles.filterArguments(mh, i, currentArgHandle
                        .asType(MethodType.methodType(targetType, Class.class, runtimeType)).bindTo(targetType));
            } else if (runtimeType != targetType) {
                mh = MethodHandles.filterArguments(mh, i, buildConverterOrBind(runtimeType, targetType));
            }
        }
        if (descriptor.returnType() != targetDescriptor.returnType()) {
            mh = MethodHandles.filterReturnValue(mh, buildConverterOrBind(targetDescriptor.returnType(), descriptor.returnType()));
        }
        return mh;
    }

    /**
     * Returns mh unchanged when the counts differ. A filter is added only at reference positions
     * whose types differ and where mh's parameter is not Object, converting from methodType's type
     * to mh's; primitives and Object parameters pass as they are.
     */
    public static MethodHandle adaptReferenceArguments(MethodHandle mh, MethodType methodType) {
        MethodType descriptor = mh.type();
        if (descriptor.parameterCount() != methodType.parameterCount()) {
            return mh;
        }
        for (int i = 0; i < descriptor.parameterCount(); i++) {
            Class<?> sourceType = descriptor.parameterType(i);
            Class<?> targetType = methodType.parameterType(i);
            // ignore same or primitive types
            if (sourceType != targetType && !sourceType.isPrimitive() && !targetType.isPrimitive()) {
                if (sourceType != Object.class) {
                    mh = MethodHandles.filterArguments(mh, i, buildConverter(targetType, sourceType));
                }
            }
        }
        return mh;
    }

    /**
     * convertArgument(Class, Object) is retyped to (Class, sourceType)targetType and the target
     * class is bound, giving a one-argument (sourceType)targetType converter.
     */
    private static MethodHandle buildConverter(Class<?> sourceType, Class<?> targetType) {
        MethodHandle convert = convertArgHandle.asType(MethodType.methodType(targetType, Class.class, sourceType))
                .bindTo(targetType);
        return convert;
    }

    private static MethodHandle buildConverterOrBind(Class<?> sourceType, Class<?> targetType) {
        // When both types are Object the untyped helper is bound directly, still giving an
        // (Object)Object converter.
        if (targetType == sourceType && targetType == Object.class) {
            return convertArgHandle.bindTo(targetType);
        }
        return buildConverter(sourceType, targetType);
    }

    /**
     * Builds a handle of methodType whose only action is to throw a fresh NoSuchMethodError.
     * thrower is (Object)R and ignores its argument; it is folded in front of a no-op that drops
     * all call parameters, so it needs a leading parameter to receive.
     */
    private static MethodHandle throwingHandle(MethodType methodType) throws NoSuchMethodException, IllegalAccessException {
        MethodHandle constructor = MethodHandles.dropArguments(MethodHandles.publicLookup()
                .findConstructor(NoSuchMethodError.class, MethodType.methodType(void.class)), 0, Object.class); // (Object)NoSuchMethodError
        MethodHandle thrower = MethodHandles.throwException(methodType.returnType(), NoSuchMethodError.class); // (NoSuchMethodError)R
        thrower = MethodHandles.filterArguments(thrower, 0, constructor); // (Object)R
        // With parameters, the thrower receives the first call argument, e.g. (String,int)V gives
        // a (String)void fold over (String,int)V. With none, a placeholder Object is added and
        // later filled with Object.class, e.g. ()int becomes (Object)V, then ()V, then asType to
        // ()int.
        boolean requireParam0 = methodType.parameterCount() == 0;
        MethodHandle emptyHandle = MethodHandleBuilder.emptyHandle;
        // drop parameters
        emptyHandle = MethodHandles.dropArguments(emptyHandle, 0, methodType.parameterList());
        if (requireParam0) {
            emptyHandle = MethodHandles.dropArguments(emptyHandle, 0, Object.class);
        }
        // run the thrower before the no-op
        emptyHandle = MethodHandles.foldArguments(emptyHandle, thrower
                .asType(MethodType.methodType(void.class, emptyHandle.type().parameterType(0))));
        if (requireParam0) {
            emptyHandle = MethodHandles.insertArguments(emptyHandle, 0, Object.class);
        }
        return emptyHandle.asType(methodType);
    }

    /**
     * forwardInvoke with info inserted is (VersionedBase, Object[])Object; the collector replaces
     * the array with paramCount separate Object arguments. methodType must thus hold the receiver
     * followed by paramCount arguments, e.g. descriptor (int)String with site (Foo,int)String
     * gives (VersionedBase,Object)Object before asType.
     */
    private static MethodHandle forwardingHandle(ResolvedMethod field, MethodType descriptor, MethodType methodType,
            Class<?> startingClass) {
        int paramCount = descriptor.parameterCount();
        MethodSignature info = new MethodSignature(startingClass, field, descriptor);
        MethodHandle forwarding = MethodHandles.insertArguments(forwardInvokeHandle, 0, info);
        forwarding = MethodHandles.collectArguments(forwarding, 1, collectorHandle.asCollector(Object[].class, paramCount));
        return forwarding.asType(methodType);
    }

    /**
     * When the lookup class has a newer current version, a lookup on that version is built with
     * the same lookup modes; otherwise the given lookup is returned as is.
     */
    public static Lookup toAccessibleLookup(Lookup lookup) {
        Class<?> lookupClass = lookup.lookupClass();
        Class<?> currentClass = VersionFacade.getCurrentClass(lookupClass);
        if (currentClass == lookupClass) {
            return lookup;
        } else {
            return LookupFactory.forClassWithMode(currentClass, lookup.lookupModes());
        }
    }

    /**
     * Example: Foo prepended to (int)String gives (Foo,int)String.
     */
    public static MethodType prependParameter(Class<?> parameterType, MethodType methodType) {
        ArrayList<Class<?>> parameterTypes = new ArrayList<Class<?>>();
        parameterTypes.add(parameterType);
        parameterTypes.addAll(methodType.parameterList());
        return MethodType.methodType(methodType.returnType(), parameterTypes);
    }

    /**
     * Binding the class yields an (Object)Object handle that calls
     * ReflectionFacade.cast(targetType, value).
     */
    public static MethodHandle bindCastHandle(Class<?> targetType) throws NoSuchMethodException, IllegalAccessException {
        return castHandle.bindTo(targetType);
    }

    /**
     * Both lookup failures give null; any other exception from the lookup still propagates.
     */
    public static MethodHandle findVirtualOrNull(Class<?> targetClass, String name, Class<?> returnType,
            Class<?>... parameterTypes) {
        try {
            return LookupFactory.forClass(targetClass).findVirtual(targetClass, name, MethodType.methodType(returnType, parameterTypes));
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Lookup failures become IllegalStateException, so callers need not handle checked exceptions.
     */
    public static MethodHandle findStaticOrThrow(Class<?> callerClass, String name, Class<?> returnType,
            Class<?>... parameterTypes) {
        try {
            return LookupFactory.forClass(callerClass).findStatic(callerClass, name, MethodType.methodType(returnType, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
