/*
 * Forwards calls on a lambda object to the equivalent lambda in the current version of its host
 * class, converting the receiver and the arguments first. Helpers rename lambda class names, strip
 * versioned names, pass hidden-class bytes and lambda registrations to HiddenClassBridge once the
 * VM has booted, and choose a lookup for custom call sites. When forward cannot call the current
 * lambda, or the call fails, it returns Forwarder's no-forwarding object.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassInfo;
import com.talnolio.javarebel.ClassNameReader;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.Logger2;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.CallSiteMutator;
import com.talnolio.jrebelbase.methodhandle.LambdaLinker;
import com.talnolio.reload.ClassReloadRegistry;

import java.lang.invoke.MethodHandles;

/**
 * Lambda facade which handles forwarding calls from original lambda to reloadable version
 */
public class LambdaFacade {

    /**
     * Moves the part from "$$M$" up to "$$Lambda" behind the lambda suffix, so
     * "Foo$$M$1$$Lambda$7" becomes "Foo$$Lambda$7$$M$1". A name without "$$M$", or with "$$Lambda"
     * only before it, comes back unchanged.
     */
    public static String fixName(String cls, Class<?> loader) {
        int modifierIndex = cls.indexOf("$$M$");
        if (modifierIndex == -1) {
            return cls;
        }
        int lambdaIndex = cls.indexOf("$$Lambda");
        if (lambdaIndex != -1 && lambdaIndex >= modifierIndex) {
            String name = cls.substring(0, modifierIndex);
            String rest = cls.substring(lambdaIndex);
            name = name + rest + cls.substring(modifierIndex, lambdaIndex);
            return name;
        } else {
            return cls;
        }
    }

    public static boolean isLambdaClass(Class<?> clazz) {
        return ClassFacade.isVMAnonymousClass(clazz) && clazz.getName().contains("$$Lambda");
    }

    public static String stripVersionedType(String cls) {
        return com.talnolio.reload.VersionedNames.INSTANCE.stripType(cls);
    }

    public static String stripVersionedDesc(String desc) {
        return com.talnolio.reload.VersionedNames.INSTANCE.stripDesc(desc);
    }

    /**
     * Before boot the bytes are returned as given. After boot the dotted class name is read from
     * the whole buffer, and the caller's class loader is passed on with it.
     */
    public static byte[] tranform(byte[] input, Class<?> caller) {
        if (!VmBooted.booted) {
            return input;
        }
        String className = ClassNameReader.getDotClassName(null, input, 0, input.length);
        return HiddenClassBridge.transform(caller.getClassLoader(), className, input, 0, input.length, caller);
    }

    public static void registerLambda(Class<?> owner, Class<?> resolved) {
        if (VmBooted.booted) {
            HiddenClassBridge.register(resolved, owner, false);
        }
    }

    public static Object forward(final Object obj, Object[] args) {
        // find the lambda of the object's class and its equivalent in the current host class
        final Class<?> last = obj.getClass();
        // The host class from the meta data holds the lambda table. The lambda that matches this
        // object's class is then found by equivalence in the current version of that host.
        final Class<?> originTinyLast = com.talnolio.jrebelbase.meta.ClassMeta.kindMetaOf(last).getHostClass();
        final ClassInfo originTini = ClassInfo.forClass(originTinyLast);
        final LambdaInfo originLambda = originTini.getLambdas().findByClass(last);
        final Class<?> currentLast = ReloadVersions.getCurrentClass(originTinyLast);
        final ClassInfo currentTini = ClassInfo.forClass(currentLast);
        final LambdaInfo currentLambda = currentTini.getLambdas().findEquivalent(originLambda);
        
        
        // gather the runtime types of the arguments, null arguments leave a null type
        final Class<?>[] staticRefTypes = new Class[args.length];
        // These runtime types go with the arguments to ValueConverter.convertArguments; a null
        // argument leaves a null entry.
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                staticRefTypes[i] = args[i].getClass();
            }
        }
                
        if (currentLambda != null) {

            LambdaLinker.ensureSelfLinked(last, currentLast, currentLambda);
                                    
            // The receiver is turned into its current-version counterpart before the direct
            // invocation.
            final VersionedObject currentObj = ClassReloadRegistry.reloaderOf(currentLast).toCurrent((VersionedObject) obj, true);

            // call the equivalent current method
            if (currentLambda.implMethod != null && currentObj != null) {
                // An exception from the invocation is logged at info level, and the call then
                // falls through to the no-forwarding result.
                try {
                    Object res = Forward.lambdaInvokeDirect(currentLambda, currentObj, ValueConverter.convertArguments(args, staticRefTypes, currentLast));
                    return res;
                } catch (Exception e) {
                    Logger2.getLogger("Lambda").info("Error forwarding lambda invocation", e);
                }
            } else {
                Logger2.getLogger("Lambda").warn("Failed to call lambda {}, currentLambda = {}", currentLambda, currentObj);
            }
        }
        return Forwarder.getNoForwardingObject();
    }
    
    /**
     * @param original
     * @return the current lookup when no lambda is being processed, otherwise <code>original</code>
     */
    public static MethodHandles.Lookup currentLookupForCustom(MethodHandles.Lookup original) {
        // The lookup is replaced by the current one only when LambdaContext holds no lambda info.
        if (LambdaContext.getCurrentLambdaInfo() == null) {
            original = CallSiteMutator.toCurrentLookup(original);
        }
        return original;
    }

}
