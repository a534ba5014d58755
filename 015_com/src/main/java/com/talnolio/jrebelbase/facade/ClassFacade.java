package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassInfo;
import com.talnolio.javarebel.ClassNames;
import com.talnolio.javarebel.MethodInfo2;
import com.talnolio.javarebel.RebelOptions;
import com.talnolio.javarebel.TypeDescriptors;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.ClassReloadRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/** Facade for {@link Class} related VM methods. */
public class ClassFacade {

    /** Mask for bit indicating enum. @see java.lang.Class#getModifiers() */
    private static final int ENUM_FLAG = 0x00004000;



    /**
     * VersionedObject conscious Class.isAssignableFrom(Class). 
     */
    public static boolean isAssignableFrom(Class<?> clazz, Class<?> cls) {
        // cls must be non-null. A null cls raises NullPointerException.
        return isAssignableFromInternal(clazz, cls);
    }
    
    /**
     * VersionedObject conscious Class.isAssignableFrom(Class), comparing the current
     * versions of both classes.
     */
    public static boolean isAssignableFromInternal(Class<?> clazz, Class<?> cls) {
        if (cls == null) {
            throw new NullPointerException();
        }
        // Current versions are compared only after a reload, and only when cls has class info.
        if (!ReloadState.beforeReload() && ClassMeta.forClass(cls).hasInfo()) {
            Class<?> c = ReloadVersions.getCurrentClass(cls);
            Class<?> from = ReloadVersions.getCurrentClass(clazz);
            if (from.isAssignableFrom(c)) {
                return true;
            }
            return false;
        }

        return clazz.isAssignableFrom(cls);
    }
    


    /**
     * VersionedObject conscious cast(Object). 
     * @param clazz
     * @param toBeCast
     * @return the cast object
     * @throws ClassCastException
     */
    public static Object cast(Class<?> clazz, Object toBeCast) throws ClassCastException {

        // Without cast retry, a failing cast throws at once.
        if (ReloadState.beforeReload() || !RebelOptions.isCastRetryEnabled()) {
            return castInternal(clazz, toBeCast);
        }

        // retry once after checking the failed cast
        try {
            return castInternal(clazz, toBeCast);
        } catch (ClassCastException e) {
            // There is exactly one retry. A second ClassCastException propagates to the caller.
            ValueConverter.checkClassCastException(clazz, toBeCast);
            return castInternal(clazz, toBeCast);
        }
    }

    /**
     * Internal cast.
     * @param clazz
     * @param toBeCast
     * @return the cast object
     */
    private static Object castInternal(Class<?> clazz, Object toBeCast) {
        

        // Null, anything before reload, and direct instances take the plain Class.cast path.
        if (toBeCast == null || ReloadState.beforeReload() || clazz.isInstance(toBeCast)) {
            return clazz.cast(toBeCast);
        }
        
        Class<?> currentClazz = ReloadVersions.getCurrentClass(clazz);
        Object currentObj = null;

        Class<?> currentToBeCastClass = null;
        boolean convertToThisClass = false;
        if (toBeCast instanceof VersionedObject) {
            VersionedObject toBeCastRld = ((VersionedObject) toBeCast)._jr$gICu();
            if (toBeCastRld._jr$iCur()) {
                currentObj = toBeCastRld;
                currentToBeCastClass = toBeCastRld.getClass();
                convertToThisClass = true;
            }
        }
        
        if (!convertToThisClass) {
            // Otherwise the object's origin is mapped to the current version of its class, and the
            // object is converted to that class.
            Class<?> origToBeCastClass1 = ReloadVersions.getOrigin(toBeCast).getClass();
            Class<?> currentToBeCastClass1 = ReloadVersions.getCurrentClass(origToBeCastClass1);
            currentToBeCastClass = currentToBeCastClass1;

            currentObj = ValueConverter.convertArgument(toBeCast, currentToBeCastClass);
        }

        // throws ClassCastException if the current classes do not match
        currentClazz.cast(currentObj);

        // only an object already converted to exactly the requested class is returned as is
        if (currentToBeCastClass == clazz) {
            // Only an object whose current class is exactly clazz is returned as it stands. Every
            // other object is converted to clazz.
            return currentObj;
        }

        return ValueConverter.convertArgument(toBeCast, clazz);
    }

    /**
     * Returns a class loader of an original class.
     * @param loader
     * @return the origin class loader
     */
    public static ClassLoader getOriginClassLoader(ClassLoader loader) {
        return (ClassLoader) ReloadVersions.getOrigin(loader);
    }

    /**
     * VersionedObject conscious Class.isInstance(Object).
     *
     * @param clazz class to check
     * @param object object to check if is instance of class <code>clazz</code>
     * @return whether the object is an instance of the class
     */
    public static boolean isInstance(Class<?> clazz, Object object) {
        if (clazz == null)  {
            throw new NullPointerException();
        }

        // A null object is never an instance, as with Class.isInstance.
        if (object == null)  {
            return false;
        }
        
        return isAssignableFrom(clazz, object.getClass());
    }

    /**
     * Returns the superclass of the current version of the class, hiding the reloadable base classes.
     * 
     * @param clz the class
     * @return the super class for given class.
     */
    public static Class<?> getSuperclass(Class<?> clz) {
        clz = ReloadVersions.getCurrentClass(clz);
        Class<?> cls = clz.getSuperclass();
        // The reloadable base classes are reported as Object, so callers never see them in the
        // hierarchy.
        if (cls == VersionedObject.class || cls == ReloadableObject.class) {
            cls = Object.class;
        }
        return cls;
    }

    /**
     * Returns the generic superclass of the current version of the class, hiding the reloadable base classes.
     * 
     * @param clz
     * @return the generic super class for given class.
     */
    public static Type getGenericSuperclass(Class<?> clz) {
        clz = ReloadVersions.getCurrentClass(clz);
        Type cls = clz.getGenericSuperclass();
        if (cls == VersionedObject.class || cls == ReloadableObject.class) {
            cls = Object.class;
        }
        return cls;
    }

    /**
     * Check {@link java.lang.Class#getName()}.
     * @param clazz
     * @return the class name
     */
    public static String getName(Class<?> clazz) {
        // On an IBM JVM, array classes keep their VM name even after reload.
        return (ReloadState.beforeReload() || (NativeSupport.NATIVE_AVAILABLE && clazz.isArray())) 
                ? clazz.getName() : ClassReloadRegistry.currentNameOf(clazz);
    }

    /**
     * Return original names of classes
     *
     * @param clazz
     * @return the class name
     */
    public static String getOriginalName(Class<?> clazz) {
        return clazz.getName();
    }
    
    /**
     * Changes signature from current versions to original.
     *
     * @param signature the type signature
     * @param classes   classes whose names to replace
     * @return the changed signature
     */
    public static String getTypeSignature(String signature, Class<?>[] classes) {
        if (ReloadState.beforeReload() || signature == null) {
            return signature;
        }
        for (Class<?> clazz: classes) {
            String origName = clazz.getName();
            String currentName = ClassReloadRegistry.currentNameOf(clazz);
            if (!origName.equals(currentName)) {
                // Both the dotted and the slash form of L<current>; are replaced by the origin
                // name.
                String orig = 'L' + origName + ';';
                String current = 'L' + currentName + ';';
                signature = signature.replace(current, orig)
                                     .replace(current.replace('.', '/'), orig.replace('.', '/'));
            }
        }
        return signature;
    }

    /**
     * Check {@link java.lang.Class#getInterfaces()}.
     * @param clazz
     * @return the interfaces of the current version of the class
     */
    public static Class<?>[] getInterfaces(Class<?> clazz) {
        return ReloadVersions.getCurrentClass(clazz).getInterfaces();
    }

    /**
     * Converts the parameter types of a Class.getMethod call after reloads.
     * 
     * @param clazz
     * @param name
     * @param params
     * @return the parameter types to look up
     */
    public static Class<?>[] convertTypesForGetMethod(Class<?> clazz, String name, Class<?>[] params) {
        // do something only if reloads have already taken place
        if (ReloadState.beforeReload() || name == null || params == null || clazz.isArray()) {
            return params;
        }
        
        // A single null entry leaves the whole array untouched.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                return params;
            }
        }

        // do something only if any param classes have been reloaded
        if (!anyReloaded(params)) {
            return params;
        }

        // convert current classes to originals
        Class<?>[] requestedParams = originClasses(params);

        // do something only if the requested class has been reloaded
        if (ClassReloadRegistry.reloaderOf(clazz) == null || !isReloaded(clazz)) {
            // Once reloads have happened, callers get origin classes even when clazz itself is
            // unchanged.
            return requestedParams;
        }

        // discover which class or interface declares the method
        String descriptor = methodDescriptor(requestedParams);
        
        
        ClassSearchResult result = new ClassSearchResult();
        Class<?> definingClass = findDeclaringClassInHierarchy(clazz, name, descriptor, true, result);
        if (definingClass == null) {
            return requestedParams;
        }

        // the method has been located, can safely convert current classes to currently equivalent
        params = ValueConverter.convertParamTypes(params, definingClass);

        // an interface declares it: keep the original types if a class or interface
        // without class info declares the method with them
        if (definingClass.isInterface() && anyNeedsLookup(params)) {
            // An interface match is not trusted when a class or interface without class info also
            // declares the method with the origin types.
            if (result.target != null && findDeclaringClass(result.target, name, requestedParams) != null) {
                return requestedParams;
            }
            
            for (Class<?> ifc : result.interfaces) {
                if (findDeclaringClass(ifc, name, requestedParams) != null) {
                    return requestedParams;
                }
            }
        }
        
        return params;
    }

    /**
     * Leaves out the entry with a synthetic name and maps the others to their origin classes.
     *
     * @param classes    classes to change
     * @param thisClass  the class whose permitted subclasses these are
     *
     * @return modified array
     */
    public static Class<?>[] getPermittedSubclasses(Class<?>[] classes, Class<?> thisClass) {
        // The result is one slot shorter than the input. Exactly one entry is expected to have a
        // synthetic name.
        if (!VmBooted.booted || classes == null || classes.length == 0 || ClassMeta.forClass(thisClass) == null
                || !ClassMeta.forClass(thisClass).hasInfo()) {
            return classes;
        } else {
            Class<?>[] retClasses = new Class<?>[classes.length - 1];
            int index = 0;
            for (int i = 0; i < classes.length; i++) {
                if (!ClassNames.isSyntheticName(classes[i].getName())) {
                    retClasses[index++] = ReloadVersions.getOriginClass(classes[i]);
                }
            }
            return retClasses; 
        }
    }

    /**
     * Returns whether the class is a hidden class or, before Java 15, a VM anonymous class.
     *
     * @param clz the class to check
     * @return whether it is a hidden or VM anonymous class
     */
    public static boolean isVMAnonymousClass(Class<?> clz) {
        // Before Java 15, VM anonymous classes have a '/' in their name.
        return VmAccess.isHidden(clz) || (EnvironmentUtil.getJavaVersion() < 15 && clz.getName().indexOf('/') > -1);
    }

    public static boolean isEnum(Class<?> cls) {
        // The ENUM flag (0x4000) alone is not enough. The superclass must be Enum itself, which
        // excludes the bodies of specialised enum constants.
        return ((cls.getModifiers() & ENUM_FLAG) != 0) && (cls.getSuperclass() == Enum.class);
    }

    /**
     * Find out which class declares the method {@code name params}.
     */

    private static Class<?> findDeclaringClass(Class<?> clazz, String name, Class<?>[] params) {
        // The security manager is turned back on in finally, so a failed lookup cannot leave it
        // disabled.
        IntegrationFactory.getInstance().disableSecurityManager();
        try {
            Method collidingMethod = clazz.getMethod(name, params);
            return collidingMethod.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            return null;
        } finally {
            IntegrationFactory.getInstance().enableSecurityManager();
        }
    }
    
    /**
     * Check if the passed clazz has been reloaded.
     */
    private static boolean isReloaded(Class<?> parameterType) {
        return VmAccess.isReloaded(parameterType) || VmAccess.isReloaded(ReloadVersions.getOriginClass(parameterType));
    }

    /**
     * Check if any of the passed clazzes has been reloaded.
     */
    private static boolean anyReloaded(Class<?>[] args) {
        for (int i = 0; i < args.length; i++) {
            if (isReloaded(args[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the name of any of the parameter types needs a lookup.
     */
    private static boolean anyNeedsLookup(Class<?>[] args) {
        for (int i = 0; i < args.length; i++) {
            if (ClassNames.needsLookup(args[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert current classes to originals.
     */
    private static Class<?>[] originClasses(Class<?>[] params) {
        Class<?>[] newClasses = new Class<?>[params.length];
        for (int i = 0; i < params.length; i++) {
            newClasses[i] = ReloadVersions.getOriginClass(params[i]);
        }

        return newClasses;
    }

    /**
     * Searches the class, its superclasses and its interfaces for a public method with the given
     * name and parameter descriptor; classes without class info are recorded in {@code result}.
     *
     * @return the class which declares the given method {@code name$desc}
     */
    private static Class<?> findDeclaringClassInHierarchy(Class<?> clazz, String name, String desc, boolean isClass,
                                                          ClassSearchResult result) {
        // Classes from the bootstrap loader (null loader) are never searched.
        if (clazz == null || clazz.getClassLoader() == null) {
            return null;
        }

        ClassInfo cinfo = ClassInfo.forClass(clazz);
        if (cinfo == null) {
            // Without class info the class is only recorded. target keeps the last such class,
            // while interfaces collect all of them.
            if (clazz.isInterface()) {
                result.interfaces.add(clazz);
            } else {
                result.target = clazz;
            }
            return null;
        }

        // first check all methods in the class
        for (MethodInfo2 minfo : cinfo.getMethodTable().getAll()) {
            if (Modifier.isPublic(minfo.access)
                    && (!Modifier.isStatic(minfo.access) || isClass) // static methods only count on classes
                    && name.equals(minfo.getName()) && minfo.getDescriptor().startsWith(desc)) {
                return clazz;
            }
        }

        // then check super classes (only real classes have superclasses)
        if (!clazz.isInterface()) {
            // Order matters: own methods first, then the superclass chain, then interfaces. The
            // first match wins.
            Class<?> match = findDeclaringClassInHierarchy(clazz.getSuperclass(), name, desc, true, result);
            if (match != null) {
                return match;
            }
        }

        // then in interfaces
        Class<?>[] ifaces = clazz.getInterfaces();
        for (Class<?> ifc : ifaces) {
            Class<?> match = findDeclaringClassInHierarchy(ifc, name, desc, false, result);
            if (match != null) {
                return match;
            }
        }

        return null;
    }

    /**
     * Returns the parameter part of a method descriptor with {@code ()} brackets and no return part
     * based on the given {@code args}, for example {@code (ILjava/lang/String;)}.
     *
     * @param args method's arguments
     * @return parameter descriptor string
     */
    private static String methodDescriptor(Class<?>[] args) {

        // make string for search
        StringBuilder paramSB = new StringBuilder("(");
        for (Class<?> arg : args) {
            paramSB.append(TypeDescriptors.descriptorOf(arg));
        }
        paramSB.append(")");
        return paramSB.toString();
    }
}
