package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

/** Methods involving {@link VersionedBase} interface. */
public final class VersionFacade {

    /**
     * Test if class instance is "current" instance.
     *
     * @param obj instance of JRebel-enhanced class.
     * @return true if class instance is "current" instance.
     */
    public static boolean isCurrentStatic(VersionedBase obj) {
        // Delegates to the instance's own _jr$iCur() with no null check, so a null argument is not
        // accepted here.
        return obj._jr$iCur();
    }

    /**
     * Test if class is a latest class known to JRebel.
     *
     * @param clazz class to check.
     * @return true if argument is latest known version of the class, false if it's not.
     */
    public static boolean isCurrentClass(Class<?> clazz) {
        // A class counts as current exactly when VmAccess does not report it as reloaded.
        return !VmAccess.isReloaded(clazz);
    }

    /**
     * Search the chain of updated instances and return the "current" instance.
     *
     * @param obj instance to process.
     * @return the latest usable instance of an object.
     */
    public static Object getCurrentInstance(Object obj) {
        // Objects that are not VersionedBase, including null, are returned unchanged.
        return obj instanceof VersionedBase ? getCurrentVersion((VersionedBase) obj) : obj;
    }

    /**
     * Search the chain of updated instances and return the latest one.
     *
     * @param obj Object to analyze.
     * @return Most recent (based on isCurrentStatic()) version of an object.
     */
    public static VersionedBase getCurrentVersion(VersionedBase obj) {
        return getCurrentVersionInternal(obj);
    }

    /**
     * Search the chain of updated instances and return the latest one.
     *
     * @param obj Object to analyze.
     * @return Most recent (based on isCurrentStatic()) version of an object.
     */
    public static VersionedBase getCurrentVersionInternal(VersionedBase obj) {
        // Returns the argument as is when it is null, when _jr$iCur() holds, or when _jr$iUpd()
        // does not hold.
        if (obj == null || obj._jr$iCur() || !obj._jr$iUpd()) {
            return obj;
        }

        // When the instance from _jr$gICu() already reports _jr$iCur(), it is returned without the
        // change set and module lookups below.
        if (obj._jr$gICu()._jr$iCur()) {
            return obj._jr$gICu(); // fast-path optimization
        }
        ClassVersions classVersions = ReloadSupport.getChangeSet();
        // Without a change set there is nothing to resolve against, so the argument is returned
        // unchanged.
        if (classVersions == null) {
            return obj;
        }
        // Mapping to the origin class first makes a runtime-created subclass resolve to the same
        // module as the class it came from.
        Class<?> objClass = getOriginClass(obj.getClass()); // in case it's already a dynamic subclass
        // VM-anonymous classes are looked up through their current class; all others go through
        // classVersions.resolveName.
        MarkerContext module = ReflectionFacade.isVMAnonymousClass(objClass)
                               ? ReloadSupport.getModule(getCurrentClass(objClass))
                               : ReloadSupport.lookupModule(classVersions.resolveName(objClass));

        VersionedBase current = obj;
        // Walks from the module up through its parents. A marker for which _jr$iDum() holds is
        // passed over in favour of a parent's, and a null marker ends the walk.
        for (; module != null && current != null; module = module.getParent()) {
            current = module.findMarker(obj, true);
            if (current != null && !current._jr$iDum()) {
                return current;
            }
        }
        // If only markers for which _jr$iDum() holds were found, the last one is returned; if a
        // lookup gave null, the argument is returned.
        return current != null ? current : obj;
    }

    /**
     * Returns the origin class for a class, otherwise the origin object.
     *
     * @param obj A class or an object to process.
     * @return A class or an object.
     */
    public static Object getOriginOrClass(Object obj) {
        return (obj instanceof Class<?>) ? getOriginClass((Class<?>) obj) : getOrigin(obj);
    }

    /**
     * Return the object which originally was created along with requested one.
     *
     * @param obj The object to process.
     * @return The object passed as an argument if it wasn't updated at all. Otherwise a reference shared by all
     *         versions of the object.
     */
    public static Object getOrigin(Object obj) {
        if (obj instanceof VersionedBase) {
            return ((VersionedBase) obj)._jr$gOrg();
        }
        // Arrays go through ArrayForwarder.arrayOriginal; any other object is its own origin.
        return obj instanceof Object[] ? ArrayForwarder.arrayOriginal((Object[]) obj) : obj;
    }

    /**
     * Returns the current class for the given class.
     *
     * @param clazz given class.
     * @return current class.
     */
    public static Class<?> getCurrentClass(Class<?> clazz) {
        // Before the first reload, and for null, the class is returned as is. Otherwise only
        // reloaded classes and array classes are resolved through ClassMeta.
        return !ReloadState.beforeReload() && clazz != null
               ? (!VmAccess.isReloaded(clazz) && !clazz.isArray()
                  ? clazz
                  : ClassMeta.forClass(clazz).getLatestClass())
               : clazz;
    }

    /**
     * Returns the origin class for the given class.
     *
     * @param clazz given class.
     * @return origin class.
     */
    public static Class<?> getOriginClass(Class<?> clazz) {
        if (!ReloadState.beforeReload() && clazz != null) {
            final ClassMeta meta = ClassMeta.forClass(clazz);
            // A class without reload info is its own origin.
            if (!meta.hasReloadInfo()) {
                return clazz;
            }
            return meta.getRuntimeClass();
        }

        return clazz;
    }

    /**
     * Export the non-null value of a field defined as seen by the class specified.
     *
     * @param obj   An original object to process.
     * @param scope Class which defines a field.
     * @return Latest updated value of the field.
     */
    public static Object getFieldOrigin(VersionedBase obj, Class<?> scope) {
        return getFieldOriginInternal(obj, scope);
    }

    /**
     * Export the non-null value of a field defined as seen by the class specified.
     *
     * @param obj   An original object to process.
     * @param scope Class which defines a field.
     * @return Latest updated value of the field.
     */
    public static Object getFieldOriginInternal(VersionedBase obj, Class<?> scope) {
        if (ReloadState.beforeReload()) {
            // Until reloaded there are no different versions
            return obj;
        }
        SharedOrigin shared = obj._jr$gShr();

        // A missing shared origin, or one with no entry for scope, leaves the argument as the
        // result.
        if (shared != null) {
            VersionedBase fieldVer = shared.getFieldOrigin(scope);
            if (fieldVer != null) {
                return fieldVer;
            }
        }
        return obj;
    }

    /**
     * Fix outgoing resolved class reference to hold original class.
     *
     * @param result The original object (resolved class or array reference).
     * @param clazz  The current class.
     * @return The class, which should be used as a result.
     */
    public static Class<?> fixClass(Object result, Class<?> clazz) {
        return fixClassInternal(result, clazz);
    }

    /**
     * Fix outgoing resolved class reference to hold original class.
     *
     * @param result The original object (resolved class or array reference).
     * @param clazz  The current class.
     * @return The class, which should be used as a result.
     */
    public static Class<?> fixClassInternal(Object result, Class<?> clazz) {
        if (ReloadState.beforeReload()) {
            return clazz;
        }
        // For arrays, and for VersionedBase instances that are neither current nor origin, the
        // origin's class replaces clazz unless IdentityFacade.compareClass treats the two as
        // equal.
        if (result instanceof Object[]) {
            Class<?> origin = ArrayForwarder.arrayOriginal((Object[]) result).getClass();
            return IdentityFacade.compareClass(origin, clazz) ? clazz : origin;
        }
        if (result instanceof VersionedBase && !((VersionedBase) result)._jr$iCur()
            && !((VersionedBase) result)._jr$iOrg()) {
            Class<?> origin = ((VersionedBase) result)._jr$gOrg().getClass();
            return IdentityFacade.compareClass(origin, clazz) ? clazz : origin;
        }
        return clazz;
    }
}
