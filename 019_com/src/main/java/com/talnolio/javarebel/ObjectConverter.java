/*
 * Converts objects, arrays and classes between the versions that class reloading creates, so a
 * value made under one version can be passed to, cast to or tested against a type from another.
 * convertArgument is the core: the cast and argument helpers route values through it, arrays
 * continue to convertClass and convertArray, and reloadable objects go to a module's
 * convertInstance. checkClassCastException adds log diagnostics when a cast fails.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is for converting Objects during runtime.
 *
 */
public class ObjectConverter {

	/**
	 * Returns source untouched when it is null or the VM has not booted. Outside the initial
	 * registry state the converted value must fit type; otherwise diagnostics run and then a
	 * ClassCastException is thrown that names type without its marker.
	 */
	public static Object convertForCast(Object source, Class<?> type) {
        if (source == null || !VmBooted.booted) {
            return source;
        }
        Object ret = convertArgument(source, type);
        if (!ReloadRegistry.isInitialState() && !type.isInstance(ret)) {
            checkClassCastException(type, source);
            throw new ClassCastException(source.getClass().getName() + " cannot be cast to "
                    + ReloadRegistry.stripMarkerFromClass(type));
        }
        return ret;
    }

    /**
     * Copies only when the array class and the target each have a defining module and the two
     * modules differ but are related. Nested arrays are unwrapped to the innermost component.
     * Bootstrap-loaded, primitive, com.sun. or sun. components, and classes that are neither
     * ReloadMarker types nor interfaces, keep the original array, so the Object[] cast below never
     * sees a primitive array.
     */
    private static Object convertArray(Object array, Class<?> targetClass) {
        Class<?> arrayClass = array.getClass();
        ReloadModule fromMdl = ReloadRegistry.getDefiningModule(arrayClass);
        ReloadModule toMdl = ReloadRegistry.getDefiningModule(targetClass);
        if (fromMdl != null && toMdl != null && fromMdl != toMdl && fromMdl.isRelated(toMdl)) {
            Class<?> componentType = array.getClass().getComponentType();
            while (componentType.isArray()) {
                componentType = componentType.getComponentType();
            }
            String name = componentType.getName();
            if (componentType.getClassLoader() == null || componentType.isPrimitive()
                    || !ReloadMarker.class.isAssignableFrom(componentType) && !componentType.isInterface()) {
                return array;
            }
            if (name.startsWith("com.sun.") || name.startsWith("sun.")) {
                return array;
            }
            return ArrayCopier.arrayZeroCopy((Object[])array, toMdl);
        }
        return array;
    }

    /**
     * Converts each element against the parameter type at the same index into a new array. Null,
     * empty or length-mismatched input comes back as the same array; for example, two arguments
     * with three parameter types pass through unconverted.
     */
    static Object[] convertArguments(Object[] objects, Class<?>[] param) {
        if (objects != null && objects.length != 0 && param != null && param.length == objects.length) {
            Object[] newArguments = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                Class<?> type = param[i];
                newArguments[i] = convertArgument(objects[i], type);
            }
            return newArguments;
        }
        return objects;
    }

    /**
     * Like convertArguments, but every element is converted against the one paramClass.
     */
    static Object[] convertArgumentsTo(Object[] objects, Class paramClass) {
        if (objects != null && objects.length != 0 && paramClass != null) {
            Object[] newArguments = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                newArguments[i] = convertArgument(objects[i], paramClass);
            }
            return newArguments;
        }
        return objects;
    }

    /**
     * Returns obj unchanged in the initial registry state, for a null obj or target, and for a
     * non-array that already fits target, meets a primitive target, is not Reloadable, or has
     * _jr$iUpd() false.
     */
    public static Object convertArgument(Object obj, Class<?> target) {
        if (ReloadRegistry.isInitialState() || obj == null || target == null) {
            return obj;
        }
        if (!obj.getClass().isArray()
                && (target.isInstance(obj) || target.isPrimitive() || !(obj instanceof Reloadable) || !((Reloadable)obj)._jr$iUpd())) {
            return obj;
        } else {
            if (obj.getClass().isArray()) {
                if (target.isInstance(obj)) {
                    return obj;
                }
                // Both sides are unwrapped first. For example, a Foo[][] value for a Bar[] target
                // calls convertClass(Foo, Bar), and convertArray then receives the version of Foo
                // picked by Bar's change set.
                Class<?> objType = obj.getClass().getComponentType();
                Class<?> paramType = target;
                while (paramType.isArray()) {
                    paramType = paramType.getComponentType();
                }
                while (objType.isArray()) {
                    objType = objType.getComponentType();
                }
                Class<?> toClass = convertClass(objType, paramType);
                return convertArray(obj, toClass);
            }
            // Conversion applies only when the target or the object's class, each marker-stripped
            // and in slash form, is a special class.
            if (!ReloadRegistry.isSpecialClass(ReloadRegistry.stripMarkerFromClass(target).replace('.', '/'))
                    && !ReloadRegistry.isSpecialClass(ReloadRegistry.stripMarkerFromClass(obj.getClass()).replace('.', '/'))) {
                return obj; // Do not convert
            }
            // origin is true when target is its own origin class, which includes a target whose
            // loader has no module group.
            boolean origin = VersionUtils.getOriginClass(target) == target;
            if (obj.getClass().getName().indexOf("$$M$_jr_") == -1) {
                if (origin) {
                    if (target.isInstance(obj)) {
                        return obj;
                    } else {
                        // The latest version from getCurrentInstance is returned even when it
                        // still does not fit target.
                        Object result = VersionUtils.getCurrentInstance(obj);
                        if (target.isInstance(result)) {
                            return result;
                        }
                        return result;
                    }
                } else {
                    // A target without a change set falls back to the last one. The version name
                    // is looked up among classes already loaded by obj's loader, and otherwise
                    // loaded without initializing; failure becomes IllegalStateException.
                    ChangeSet fnl = ReloadRegistry.getChangeSet(target);
                    if (fnl == null) {
                        fnl = ReloadRegistry.getLastChangeSet();
                    }
                    String name = fnl.nameFor(VersionUtils.getOriginClass(obj.getClass()));
                    Class cGen = ClassDefiner3.loadedClassOf(obj.getClass().getClassLoader(), name.replace('/', '.'));
                    if (cGen == null) {
                        try {
                            cGen = Class.forName(name.replace('/', '.'), false, obj.getClass().getClassLoader());
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException("Failed to load " + name, e);
                        }
                    }
                    return ReloadRegistry.getDefiningModule(cGen).convertInstance((Reloadable)obj, true, false);
                }
            } else {
                // Objects whose class name carries the marker convert into their group's first
                // module for an origin target, and otherwise into the module that the change set
                // names for their class.
                if (origin) {
                    return ReloadRegistry.getDefiningModule(obj.getClass()).getGroup().getFirstModule()
                            .convertInstance((Reloadable)obj, true, false);
                } else {
                    ChangeSet fnl = ReloadRegistry.getChangeSet(target);
                    if (fnl == null) {
                        fnl = ReloadRegistry.getLastChangeSet();
                    }
                    String name = fnl.forClass(obj.getClass()).nameFor(
                            VersionUtils.getOriginClass(obj.getClass()));
                    return ReloadRegistry.findModuleByName(name).convertInstance((Reloadable)obj, true, false);
                }
            }
        }
    }

    /**
     * obj is cast to Reloadable, so any other type throws ClassCastException.
     */
    public static Object convertToNextClass(Object obj, Class<?> target) {
        // target must have a defining module, because its convertInstance is called directly.
        return ReloadRegistry.getDefiningModule(target).convertInstance((Reloadable)obj, true, false);
    }

    static Class<?> convertClassTo(Class<?> c0, Class<?> c1) {
        return convertClass(c0, c1);
    }

    /**
     * A null cls or paramType returns cls itself; otherwise each class is converted against the
     * same paramType into a new array.
     */
    static Class<?>[] convertClassesTo(Class<?>[] cls, Class<?> paramType) {
        if (cls == null || paramType == null) {
            return cls;
        }
        Class<?>[] newTypes = new Class[cls.length];
        for (int i = 0; i < cls.length; i++) {
            newTypes[i] = convertClass(cls[i], paramType);
        }
        return newTypes;
    }

    /**
     * objType is reduced to its origin class. Without a change set for paramType the origin is the
     * answer. With one, the module named for that origin resolves objType, falling back to the
     * origin when no such module exists.
     */
    public static Class<?> convertClass(Class<?> objType, Class<?> paramType) {
        if (objType == null || paramType == null) {
            return objType;
        }
        if (objType.isPrimitive()) {
            return objType;
        }
        Class<?> originObjType = VersionUtils.getOriginClass(objType);
        ChangeSet cs = ReloadRegistry.getChangeSet(paramType);
        if (cs == null) {
            return originObjType;
        } else {
            ReloadModule targetModule = ReloadRegistry.findModuleByName(cs.nameFor(originObjType));
            return targetModule != null ? targetModule.resolveClass(objType) : originObjType;
        }
    }

    /**
     * Before boot this is a plain isInstance check, which is false for null. After boot, null is
     * never an instance, and the result comes from ReloadAwareReflection on the object's class.
     */
    public static boolean instanceOf(Object obj, Class<?> type) {
        if (!VmBooted.booted) {
            return type.isInstance(obj);
        }
        return obj != null && ReloadAwareReflection.isAssignableFrom(type, obj.getClass());
    }

    /**
     * Collects clazz and each superclass up to, but not including, Object; for example, ArrayList
     * gives ArrayList, AbstractList and AbstractCollection. It expects a class whose superclass
     * chain reaches Object.
     */
    static Set<Class<?>> superclassesOf(Class<?> clazz) {
        HashSet<Class<?>> ss = new HashSet<Class<?>>();
        while (clazz != Object.class) {
            ss.add(clazz);
            clazz = clazz.getSuperclass();
        }
        return ss;
    }

    /**
     * Returns at once while BeforeReload is set or the check flag is off, and does nothing when
     * the cast succeeds. On failure it logs when the names match exactly or after marker
     * stripping. For a Reloadable source with _jr$iUpd() false, it then searches for a base class
     * the source extends. Any Throwable raised inside the diagnostics is swallowed.
     */
    public static void checkClassCastException(Class<?> type, Object source) {
        if (ReloadComparator.BeforeReload) {
            return;
        }
        if (!FeatureFlags.isCheckClassCast()) {
            return;
        }
        try {
            type.cast(source);
        } catch (ClassCastException cce) {
            if (type == null || source == null) {
                return;
            }
            try {
                if (!source.getClass().getName().equals(type.getName())) {
                    if (ReloadRegistry.stripMarker(source.getClass().getName()).equals(
                            ReloadRegistry.stripMarker(type.getName())))
                    {
                        ReloadModuleGroup sourceModuleGroup = ReloadRegistry.getModule(source.getClass()
                                .getClassLoader());
                        ReloadModuleGroup targetModuleGroup = ReloadRegistry.getModule(type.getClassLoader());
                        ReloadModuleGroup.logger
                                .info("suspicious failing class cast for versioned class {} in module group {} could not be cast to {} in module group {}",
                                        source.getClass().getName(), sourceModuleGroup, type, targetModuleGroup);
                    }
                } else {
                    ReloadModuleGroup sourceModuleGroup = ReloadRegistry.getModule(source.getClass()
                            .getClassLoader());
                    ReloadModuleGroup targetModuleGroup = ReloadRegistry.getModule(type.getClassLoader());
                    ReloadModuleGroup.logger
                            .info("suspicious failing class cast for {} in module group {} could not be cast to {} in module group {}",
                                    source.getClass().getName(), sourceModuleGroup, type, targetModuleGroup);
                }

                if (source instanceof Reloadable && !((Reloadable)source)._jr$iUpd()) {

                    // The walk starts at the module named after type, or else at the latest module
                    // of type's loader group, and returns when that loader has no group. It steps
                    // back through getPrevious and logs only the first match.
                    ReloadModule startModule = ReloadRegistry.findModuleByName(type.getName());
                    if (startModule == null) {
                        ReloadModuleGroup moduleGroup = ReloadRegistry.getModule(type.getClassLoader());
                        if (moduleGroup == null) {
                            return;
                        }
                        startModule = moduleGroup.getLatestModule();
                    }
                    if (startModule != null) {
                        ReloadModule cm = startModule;
                        do {
                            if (ReloadRegistry.getDefiningModule(type) != null) {
                                Class<?> baseClass = cm.resolveClass(type);
                                if (baseClass.isAssignableFrom(source.getClass())) {
                                    ReloadModuleGroup moduleGroup = ReloadRegistry.getModule(source.getClass()
                                            .getClassLoader());
                                    ReloadModuleGroup.logger
                                            .info("class {} in module group {} should have been made reloadable, since it is a subclass of reloadable class {} in module group {}",
                                                    source.getClass().getName(), moduleGroup, baseClass,
                                                    cm.getGroup());
                                    break;
                                }
                            }
                            cm = cm.getPrevious();
                        } while (cm != null);
                    }
                }
            } catch (Throwable t) {
                // Be quiet
            }
        }
    }

}
