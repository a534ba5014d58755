/*
 * Name and class utilities for the rewriter: conversions between internal and binary names,
 * splitting numbered inner-class names, package comparison, turning TypeDescriptors into Class
 * objects, and deciding whether a type counts as final. A type is final if it is in the system
 * list or under a system prefix, or if the FinalClassCache kept for its loader says so. markFinal
 * and markFinalClasses seed those caches, and markFinal can also grow the system list.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talnolio.reload.ReloadModuleGroup;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ClassUtil {
    /**
     * Internal names that count as system classes, and so as final, for every loader; the set is
     * synchronized because markFinal can add to it at run time.
     */
    private static final Set<String> nonRewritableClasses = Collections.synchronizedSet(new HashSet<String>(Arrays.asList(new String[] {
                    "java/lang/Boolean", "java/lang/Byte", "java/lang/Character", "java/lang/Class", "java/lang/Double", "java/lang/Float", "java/lang/Integer",
                    "java/lang/invoke/BoundMethodHandle$Species_L", "java/lang/invoke/LambdaForm$Name", "java/lang/invoke/MemberName", "java/lang/invoke/MethodType", "java/lang/invoke/MethodTypeHelper",
                    "java/lang/invoke/VarHandle$AccessMode", "java/lang/invoke/FieldVarHandle", "java/lang/Long", "java/lang/Module",
                    "java/lang/module/Configuration", "java/lang/module/ModuleDescriptor$Provides", "java/lang/module/ModuleDescriptor$Requires", "java/lang/module/ResolvedModule",
                    "java/lang/ref/Cleaner", "java/lang/ref/Finalizer", "java/lang/reflect/Constructor", "java/lang/reflect/Field", "java/lang/reflect/Method", "java/lang/Short",
                    "java/lang/StackTraceElement", "java/lang/String", "java/lang/StringBuffer", "java/lang/StringBuilder",
                    "java/lang/ThreadLocal$ThreadLocalMap", "java/lang/ThreadLocal$ThreadLocalMap$Entry",
                    "java/lang/VirtualThread", "java/lang/BaseVirtualThread", "java/lang/invoke/FieldVarHandle", "java/lang/invoke/VarHandle",
                    "java/net/InetAddressContainer", "java/net/URI", "java/net/URL", "java/util/Locale", "java/util/HashMap$Node", "java/util/HashMap$TreeNode", "java/util/LinkedHashMap$Entry", "java/util/WeakHashMap$Entry",
                    "java/util/concurrent/ConcurrentHashMap$Node", "java/util/concurrent/locks/ReentrantLock$Sync", "java/util/concurrent/locks/ReentrantReadWriteLock$Sync",
                    "java/util/stream/AbstractPipeline", "sun/nio/fs/NativeBuffer", "sun/security/ssl/SSLExtension", "sun/security/ssl/SSLConfiguration",
                    "sun/security/ssl/TransportContext", "com/sun/crypto/provider/TlsPrfGenerator",
                    "org/zeroturnaround/bundled/javassist/CtConstructor", "org/zeroturnaround/bundled/javassist/CtMethod"
            })));
    // outer$<number>[$]<suffix>
    private static final Pattern INNER_CLASS_PATTERN = Pattern.compile("(.*[^$])\\$(\\d+)(\\$?)([^/.$]*)");

    public static String toInternalName(String name) {
        return name.replace('.', '/');
    }

    /**
     * Only the part before the first '$' has slashes turned into dots: "com/x/Outer$In" becomes
     * "com.x.Outer$In", and everything from the '$' on is kept as given.
     */
    public static String toBinaryName(String name) {
        int dollarIndex = name.indexOf('$');
        if (dollarIndex > -1) {
            return name.substring(0, dollarIndex).replace('/', '.') + name.substring(dollarIndex);
        }
        return name.replace('/', '.');
    }

    /**
     * "com/x/Outer$In" becomes "com.x.Outer$In", whose last dot yields "com/x"; a class in the
     * default package gives "".
     */
    public static String packageOf(String name) {
        String cname = toBinaryName(name);
        int pos = cname.lastIndexOf('.');
        if (pos < 0) {
            return "";
        }
        return cname.substring(0, pos).replace('.', '/');
    }

    /**
     * The prefixes cover whole packages, so every class under "jdk/internal/" or "sun/reflect/"
     * matches.
     */
    public static boolean isSystemClass(String type) {
        return (nonRewritableClasses.contains(type) || type
                .startsWith("java/util/stream/ReferencePipeline") || type
                .startsWith("sun/nio/fs/") || type.startsWith("jdk/internal/") || type.startsWith("sun/reflect/"));
    }

    /**
     * System classes count as final whatever their declared modifiers; other types go to the cache
     * kept for this loader.
     */
    static boolean isFinalClass(ClassLoader loader, String type) {
        if (isSystemClass(type)) return true;
        return finalCacheFor(loader).isFinal(type);
    }

    /**
     * Climbs superclasses while ClassMeta reports reload info; running out of superclasses, or
     * reaching SharedStateObject or VersionedBase, gives Object.class.
     */
    public static Class<?> resolveUserClass(Class<?> clazz) {
        while (clazz != null && com.talnolio.jrebelbase.meta.ClassMeta.forClass(clazz).hasReloadInfo()) {
            clazz = clazz.getSuperclass();
        }
        if (clazz == null || clazz == com.talnolio.jrebelbase.SharedStateObject.class || clazz == com.talnolio.jrebelbase.VersionedBase.class)
            return Object.class;
        return clazz;
    }

    // stands in for the bootstrap loader, which is null
    private static final Object LOADER_KEY = new Object();

    private static final Map<Object, FinalClassCache> loaderCaches = new WeakIdentityHashMap<>();

    /**
     * The lock makes concurrent callers for one loader get the same cache; the null bootstrap
     * loader is stored under LOADER_KEY.
     */
    private static FinalClassCache finalCacheFor(ClassLoader loader) {
        synchronized (loaderCaches) {
            Object loaderKey = (loader != null) ? loader : LOADER_KEY;
            FinalClassCache cache = loaderCaches.get(loaderKey);
            if (cache == null) {
                cache = new FinalClassCache(loader);
                loaderCaches.put(loaderKey, cache);
            }
            return cache;
        }
    }

    public static void markFinalClasses(Class<?>[] classes) {
        for (Class<?> c : classes) {
            if (Modifier.isFinal(c.getModifiers())) {
                // getName gives dotted names, so they are turned into the internal form that the
                // caches use.
                markFinal(c.getClassLoader(), c.getName().replace('.', '/'));
            }
        }
    }

    public static void markFinal(ClassLoader loader, String type) {
        // A bootstrap class marked final also joins the system list, so isSystemClass then reports
        // it for any loader.
        if (loader == null && com.talnolio.jrebelbase.util.BootstrapPath.isBootClass(type)) {
            nonRewritableClasses.add(type);
        }
        finalCacheFor(loader).addFinal(type);
    }

    /**
     * "a/B$1" and "a/B$1$Local" match; "a/B$Inner" has no digits, "a/B$$1" fails because the outer
     * part may not end in '$', and "$$Lambda" names are rejected before the regex.
     */
    public static boolean isInnerClassName(String name) {
        return (name.indexOf('$') > -1 && !name.contains("$$Lambda") && INNER_CLASS_PATTERN.matcher(name).matches());
    }

    /**
     * For "a/B$1$Local" the groups give outer "a/B", index 1 and suffix "Local"; a non-matching
     * name yields itself, -1 and "" from these three methods.
     */
    public static String outerName(String clazz) {
        Matcher m = INNER_CLASS_PATTERN.matcher(clazz);
        return m.matches() ? m.group(1) : clazz;
    }

    public static int innerClassIndex(String clazz) {
        Matcher m = INNER_CLASS_PATTERN.matcher(clazz);
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        return m.matches() ? Integer.parseInt(m.group(2)) : -1;
    }

    public static String innerSuffix(String clazz) {
        Matcher m = INNER_CLASS_PATTERN.matcher(clazz);
        return m.matches() ? m.group(4) : "";
    }

    public static boolean isSamePackage(String baseClass, ReloadModuleGroup lib1, String className, ReloadModuleGroup lib2) {
        // A null module group stands for a null loader, so two null groups count as the same
        // loader.
        return isSamePackageInLoader(baseClass, (lib1 != null) ? lib1
                .getClassLoader() : null, className, (lib2 != null) ? lib2
                .getClassLoader() : null);
    }

    public static boolean isSamePackageInLoader(String clazz1, ClassLoader l1, String clazz2, ClassLoader l2) {
        // Loaders are compared by identity, so one package name under two loaders is two packages.
        return (l1 == l2 && packageOf(clazz1).equals(packageOf(clazz2)));
    }

    public static boolean isSamePackageAsClass(Class<?> clazz, String className, ClassLoader l2) {
        return isSamePackageInLoader(clazz.getName().replace('.', '/'), clazz
                .getClassLoader(), className, l2);
    }

    /**
     * The first ClassNotFoundException ends the loop and reaches the caller.
     */
    public static Class<?>[] toClasses(TypeDescriptor[] types, ClassLoader loader) throws ClassNotFoundException {
        Class[] res = new Class[types.length];
        for (int i = 0; i < types.length; i++) {
            res[i] = toClass(types[i], loader);
        }
        return res;
    }

    public static Class<?> toClass(TypeDescriptor type, ClassLoader loader) throws ClassNotFoundException {
        if (type.getSort() == TypeDescriptor.OBJECT) {
            return loader.loadClass(type.getClassName());
        }
        if (type.getSort() == TypeDescriptor.ARRAY) {
            // For int[][] the element gives int.class, and two passes then build int[] and
            // int[][].
            Class<?> res = toClass(type.getElementType(), loader);
            for (int j = 0; j < type.getDimensions(); j++) {
                res = Array.newInstance(res, 0).getClass();
            }
            return res;
        }
        switch (type.getSort()) {
            case TypeDescriptor.VOID:
                return void.class;
            case TypeDescriptor.BOOLEAN:
                return boolean.class;
            case TypeDescriptor.CHAR:
                return char.class;
            case TypeDescriptor.BYTE:
                return byte.class;
            case TypeDescriptor.SHORT:
                return short.class;
            case TypeDescriptor.INT:
                return int.class;
            case TypeDescriptor.FLOAT:
                return float.class;
            case TypeDescriptor.LONG:
                return long.class;
            case TypeDescriptor.DOUBLE:
                return double.class;
        }
        // Sorts outside these cases give null.
        return null;
    }
}
