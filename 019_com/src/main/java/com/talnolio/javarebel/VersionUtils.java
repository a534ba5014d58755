package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

/**
 * A set of utility methods to traverse "code version" system.
 *
 */
public class VersionUtils {

    /**
     * Checks whether the class of a "Reloadable object" is not a reloaded version.
     *
     * @param obj a "Reloadable object"
     *
     * @return <code>true</code> if the object's class is not a reloaded class
     */
    public static boolean isCurrentStatic(Reloadable obj) {
        return !GetDefiningClass.isReloaded(obj.getClass());
    }

    public static boolean isCurrentClass(Class<?> cls) {
        return !GetDefiningClass.isReloaded(cls);
    }

    /**
     * Objects that are not reloadable are returned unchanged.
     */
    public static Object getCurrentInstance(Object obj) {
        return obj instanceof Reloadable ? getCurrentVersion((Reloadable)obj) : obj;
    }

    public static boolean isBeforeReload() {
        return ReloadComparator.BeforeReload;
    }

    /**
     * Get the most recent version of the "Reloadable object" in its "versioned" chain.
     *
     * @param obj a "Reloadable object"
     *
     * @return the latest {@link Reloadable} generation, or the object itself
     */
    public static Reloadable getCurrentVersion(Reloadable obj) {
        // Only objects that are not _jr$iCur, that report _jr$iUpd and whose class is reloaded get
        // converted. With no last change set the object itself is returned.
        if (obj != null && !obj._jr$iCur() && obj._jr$iUpd() && GetDefiningClass.isReloaded(obj.getClass())) {
            ChangeSet fnl = ReloadRegistry.getLastChangeSet();
            if (fnl == null) {
                return obj;
            }
            String name = fnl.nameFor(getOriginClass(obj.getClass()));
            return ReloadRegistry.findModuleByName(name).convertInstance(obj, true, false);
        }
        return obj;
    }

    public static Object getOrigin(Object obj) {
        if (obj instanceof Reloadable) {
            return ((Reloadable)obj)._jr$gOrg();
        }
        return obj;
    }

    /**
     * There is no instanceof check, so a non-Reloadable throws ClassCastException. Use
     * getOrigin when the type is unsure.
     */
    public static Object getOriginFast(Object obj) {
        return ((Reloadable)obj)._jr$gOrg();
    }

    /**
     * Returns null when obj has no module or when its module has no previous version.
     */
    public static Reloadable getPreviousObject(Reloadable obj) {
        ReloadModule mdl = ReloadRegistry.getModuleOf(obj);
        if (mdl != null) {
            ReloadModule prevMdl = mdl.getPrevious();
            return prevMdl != null ? prevMdl.convertInstance(obj, true, false) : null;
        } else {
            return null;
        }
    }

    /**
     * Loads, through type's own loader, the name the last change set gives for the origin class.
     * If that class is not found, type is returned.
     */
    public static Class<?> getCurrentClass(Class<?> type) {
        if (!GetDefiningClass.isReloaded(type)) {
            return type;
        }
        try {
            ChangeSet fnl = ReloadRegistry.getLastChangeSet();
            String name = fnl.nameFor(getOriginClass(type));
            return type.getClassLoader().loadClass(name.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            return type;
        }
    }

    /**
     * Resolves type in the first module of its loader's group. Classes outside any group are their
     * own origin.
     */
    public static Class<?> getOriginClass(Class<?> type) {
        ReloadModuleGroup src = ReloadRegistry.getModule(type.getClassLoader());
        return src != null ? src.getFirstModule().resolveClass(type) : type;
    }

}
