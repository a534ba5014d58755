/*
 * Records which native methods of a fixed set of JDK classes exist and answers whether calls to
 * them are native-callable or need bootstrap handling. The static initialiser fixes the nativeMess
 * flag once. registerNativeMethods, called from JavaAgent.init, fills allNativeOwners and
 * publicNativeOwners, and the query methods then combine the flag with those maps. Every lookup
 * keys on method name plus descriptor and compares the owner in slash-separated internal form.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.InstrumentedBase;
import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.ReloadModuleGroup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class NativeMethodRegistry
{   
    /**
     * Fixed during class initialisation. isNativeCallable can be true only when it is false, while
     * isNativeImplemented and isNativeMessOwner need it true; isBootstrapNative can also pass
     * through messyOwners.
     */
    private static final boolean nativeMess;
    
    // Map<methodName+descriptor, Set<owner>>
    private static final Map<String, Set<String>> allNativeOwners = new HashMap<String, Set<String>>(40);
    /**
     * Uses the same keys as allNativeOwners but holds only non-private methods; isNativeMessOwner
     * reads it.
     */
    private static final Map<String, Set<String>> publicNativeOwners = new HashMap<String, Set<String>>(8);
    /**
     * Filled only by the static initialiser, for J9 with runtime version 15.0.1+9; it lets
     * isBootstrapNative accept that Thread method even when nativeMess is false.
     */
    private static final Map<String, Set<String>> messyOwners = new HashMap<String, Set<String>>(1);
    
    /**
     * Only these classes are scanned, so a query for any other owner always answers false.
     */
    private static final List<Class<?>> wrappedClasses = Arrays.asList(
        FileInputStream.class,
        FileOutputStream.class,
        JarFile.class,
        Thread.class,
        ClassLoader.class,
        MappedByteBuffer.class
    );

    static {
        Logger2 log = Logger2.getLogger("NativeMess");

        Method threadStartMethod = findStartMethod();
        
        // determine the state of the "native mess" - messiness affects JVM bootstrap
        boolean messy;

        // If the start method is missing, or if Thread already extends InstrumentedBase and
        // declares the prefixed counterpart of that method, the state is messy. If Thread is
        // extended but has no counterpart, the state is clean.
        if (threadStartMethod == null) {
            log.debug("Native Thread.start not found, assuming messy!");
            messy = true;
        } else if (Thread.class.getSuperclass().equals(InstrumentedBase.class)) {
            try {
                threadStartMethod.getDeclaringClass().getDeclaredMethod(jnimName(threadStartMethod.getName()), threadStartMethod.getParameterTypes());

                log.debug("Mess wrapper detected!");
                messy = true;
            } catch (NoSuchMethodException e) {
                log.debug("Mess wrapper not detected!");
                
                messy = false;
            }
        } else {
            String javaVersion = System.getProperty("java.runtime.version", "");

            // Messy unless rebel.no.native.mess is true, and forced messy even then for runtime
            // versions containing any of these markers.
            messy = !Boolean.getBoolean("rebel.no.native.mess") ||
                    javaVersion.contains("a6470_27if") ||
                    javaVersion.contains("a6470_27-") ||
                    javaVersion.contains("i3270_27if") || 
                    javaVersion.contains("i3270_27-") ||  
                    javaVersion.contains("a6480sr5-") ||
                    javaVersion.contains("i3280sr5-");  
            
            if (ConstructorFlags.isJ9() && javaVersion.contains("15.0.1+9")) {
                addOwner("java/lang/Thread", "setNameImpl", "(JLjava/lang/String;)V", messyOwners);
            }

            log.debug("Creating bootstrap, should it be messy: "+messy);
        }
        nativeMess = messy;
    }

    public static boolean isNativeMess() {
        return nativeMess;
    }

    /**
     * Must run before the queries can answer true, because the maps start empty. Thread's
     * isInterrupted and setCurrentThread are never registered, and native methods with flag 4096
     * set are skipped.
     */
    static void registerNativeMethods() {
        for (Class<?> c : wrappedClasses) {
            // let's save ourselves some NPEs :)
            if (c == null) {
                continue;
            }
            String owner = c.getName().replace('.', '/');

            for (Method m : ReflectionUtil.getDeclaredMethods(c)) {
                if (c.equals(Thread.class) && (m.getName().equals("isInterrupted") || m.getName().equals("setCurrentThread"))) {
                    continue;
                }
                int modifiers = m.getModifiers();
                if (AccessFlags.isNative(modifiers) && !AccessFlags.hasFlag(modifiers, 4096)) {
                    // Keys use the plain method name, the same name that lookups pass.
                    registerOwner(owner, m.getName(), TypeUtil.toDescriptor(m), m);
                }
            }
        }
    }

    private static void registerOwner(String owner, String name, String descriptor, Method originalM) {
        // Every registered method goes into allNativeOwners, and non-private ones also go into
        // publicNativeOwners.
        addOwner(owner, name, descriptor, allNativeOwners);
        if (!Modifier.isPrivate(originalM.getModifiers())) {
            addOwner(owner, name, descriptor, publicNativeOwners);
        }
    }

    private static void addOwner(String owner, String name, String descriptor, Map<String, Set<String>> map) {
        String desc = name + descriptor;

        Set<String> list = map.get(desc);

        if (list == null) {
            list = new HashSet<String>(1);
            map.put(desc, list);
        }
        list.add(owner);
    }

    public static boolean isNativeCallable(String matchedOwner, String name, String descriptor) {
        return !nativeMess && inAllOwners(matchedOwner, name, descriptor);
    }

    public static boolean isBootstrapNative(String matchedOwner, String name, String descriptor) {
        // True only when this exact owner is registered for the key and either the whole state is
        // messy or the key and owner are listed in messyOwners.
        return (nativeMess || inMessyOwners(matchedOwner, name, descriptor)) && inAllOwners(matchedOwner, name, descriptor);
    }

    public static boolean isNativeImplemented(Method method) {
        if (!nativeMess) {
            return false;
        }

        // Builds the same name-plus-descriptor key from the reflected method and matches its
        // declaring class in slash form.
        Set<String> owners = allNativeOwners.get(method.getName()+TypeUtil.toDescriptor(method));

        return owners != null && owners.contains(method.getDeclaringClass().getName().replace('.', '/'));
    }

    private static boolean inMessyOwners(String matchedOwner, String name, String descriptor) {
        return containsOwner(matchedOwner, name, descriptor, messyOwners);
    }

    private static boolean inAllOwners(String matchedOwner, String name, String descriptor) {
        return containsOwner(matchedOwner, name, descriptor, allNativeOwners);
    }

    private static boolean containsOwner(String owner, String name, String descriptor, Map<String, Set<String>> ownerMap) {
        Set<String> owners = ownerMap.get(name + descriptor);

        return owners != null && owners.contains(owner);
    }

    /**
     * Used by the static initialiser to look up the prefixed counterpart of Thread's start method.
     */
    public static String jnimName(String name) {
        return "_jr$jnim$"+name;
    }

    /**
     * Find the native method behind Thread.start (startImpl on J9, start0 elsewhere).
     */
    private static Method findStartMethod() {
        String startMethod = ConstructorFlags.isJ9() ? "startImpl" : "start0";

        try {
            return Thread.class.getDeclaredMethod(startMethod);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Without a reload registry for the loader, the given owner must itself be registered.
     * Otherwise the method walks from the owner up through its superclasses and answers false as
     * soon as any class on the way, the starting one included, has the method in its method table.
     * When the walk ends, the last class name reached must be a registered public owner.
     */
    public static boolean isNativeMessOwner(ClassLoader loader, String owner, String name, String descriptor) {
        if (!nativeMess) {
            return false;
        }
        String desc = name + descriptor;
        Set<String> m = publicNativeOwners.get(desc);

        if (m == null) {
            return false;
        }

        ReloadModuleGroup units = ClassReloader.getRegistry(loader);

        if (units == null) {
            return m.contains(owner);
        }

        DependencyInfo current = units.getClassInfo(owner);

        while (current != null) {
            if (current.getMethodTable().findMethod(name, descriptor) != null) {
                // prevents transforming overridden methods in superclasses
                return false;
            }
            owner = current.getClassName();
            current = DependencyInfo.superOf(current);
        }
        return m.contains(owner);
    }
}
