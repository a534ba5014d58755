package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.ArrayList;

import com.talnolio.GetDefiningClass;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One version of a {@link ReloadModuleGroup}.
 * <p/>
 * It tracks the instances resolved for this version, the classes registered in it
 * and the class and member renames that apply to it.
 *
 * @see ReloadModuleGroup
 */
public final class ReloadModule {
    /**
     * NONE has no group, so any call that reaches the group, such as getPrevious or
     * getRenamedName, throws a NullPointerException on it.
     */
    public static final ReloadModule NONE = new ReloadModule(null, 0, 0);

    private final ReloadModuleGroup group;

    private final int id;

    private final int version;

    private final InstanceStore instances = new InstanceStore();

    /**
     * Classes are held weakly, so registration does not keep them loaded; a collected class reads
     * back as null.
     */
    private final Map<String, WeakReference<Class<?>>> classRefs = ClassResolver.wrap(new HashMap<String, WeakReference<Class<?>>>(128));

    private final Map<String, String> originalNames = ClassResolver.wrap(new HashMap<String, String>());

    private final Map<String, String> renamedNames = ClassResolver.wrap(new HashMap<String, String>());

    private final Map<String, Map<String, String>> memberRenames = new HashMap<String, Map<String, String>>();

    private final Map<String, Set<String>> memberNames = new HashMap<String, Set<String>>();

    private boolean sealed;

    ReloadModule(ReloadModuleGroup group, int id, int version) {
        this.group = group;
        this.id = id;
        this.version = version;
    }


    /**
     * This method is used to reference the previous module.
     * <p/>
     * This method is just an extension to: <pre>reloadModule.getGroup().getPreviousIn(reloadModule);</pre>
     *
     * @return The previous {@link ReloadModule}
     * @see ReloadModuleGroup#getPreviousIn(com.talnolio.javarebel.ReloadModule)
     */
    public ReloadModule getPrevious() {
        return group.getPreviousIn(this);
    }


    InstanceStore getInstances() {
        return instances;
    }

    /**
     * Registers the given instance in the module if it belongs to this module.
     *
     * @param instance the original
     */
    public void adopt(Reloadable instance) {
        // Null and instances owned by other modules are ignored.
        if (instance == null) {
            return;
        }

        if (ReloadRegistry.getModuleOf(instance) == this) {
            track(instance);
        }
    }

    /**
     * Resolves current class-file from the given original
     *
     * @param originalClass class-file.
     * @return resolved class, either a class registered in this module or the class resolved by {@link #resolveClass(Class)}.
     */
    public Class<?> findClass(Class<?> originalClass) {
        // A class registered under this version's name wins over normal resolution.
        Class definingClass = getRegisteredClass(getGroup().buildVersionedName(originalClass.getName(), getVersion(), false));

        if (definingClass == null) {
            definingClass = resolveClass(originalClass);
        }

        return definingClass;
    }

    /**
     * Creates the counterpart of the given instance in this module and tracks it.
     *
     * @param marker      instance that will be resolved
     * @param instantiate passed on to the instance allocator.
     * @return resolved object
     */
    private synchronized Reloadable resolveInstance(Reloadable marker, boolean instantiate) {
        // Checked again under this module's lock, so concurrent callers do not create two
        // counterparts here.
        Reloadable instance = findInstance(marker, false, false);

        if (instance == null) {
            ReloadModule module = ReloadRegistry.getModuleOf(marker);
            module.track(marker);

            Class definingClass = findClass(marker.getClass());

            boolean originalIsOld = !GetDefiningClass.isReloaded(marker.getClass());
            boolean definingIsOld = !GetDefiningClass.isReloaded(definingClass);

            if (definingIsOld) {
                // A marker whose class was never reloaded and whose module is newer than this one
                // takes the optional-init path, not full reinstantiation.
                if (originalIsOld && module.getVersion() > getVersion()) {
                    instance = InstanceAllocator.reinstantiateOptionalInit(marker, this, instantiate);
                } else {
                    instance = InstanceAllocator.reinstantiate(marker, this);
                    ReloadModule m = this;
                    InstanceState state = marker._jr$gShr();
                    int refCount = state.getMaxModuleVersion();
                    // resolve the instance in the older modules between this one and the marker's module
                    if (refCount + 1 < getVersion()) {
                        while (m.getPrevious() != module) {
                            m = m.getPrevious();
                            if (m == null || refCount >= m.getVersion()) {
                                break;
                            }
                            // A failure in one intermediate module must not abort the resolution
                            // for this module.
                            try {
                                m.findInstance(marker, true, true);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Raising refCount to this version means a later call at the same version
                    // skips the walk, since 5 + 1 < 5 is false.
                    state.setMaxModuleVersion(Math.max(refCount, getVersion()));
                }
                module.track(marker);
            } else {
                instance = InstanceAllocator.reinstantiateOptionalInit(marker, this, instantiate);
            }

            if (instance != null) {
                track(instance);
                if (definingIsOld) {
                    // Only for instances whose defining class is not reloaded; exceptions from the
                    // callback are swallowed so the new instance is still returned.
                    try {
                        instance.javeleon$$updated();
                    } catch (Throwable ignored) {

                    }
                }
            }
        }

        // Invariant: the result, found or created, must belong to this module; otherwise the
        // mismatch is logged and resolution fails.
        if (instance != null && ReloadRegistry.getModuleOf(instance) != this) {
            ReloadModuleGroup.logger.info(String.format("marker not in target module: Marker: %s@%08x {%s}, Result: %s@%08x {%s}, This: {%s}"
                    , marker.getClass().getName(), marker._jr$hash(), ReloadRegistry.getModuleOf(marker)
                    , instance.getClass().getName(), instance._jr$hash(), ReloadRegistry.getModuleOf(instance)
                    , this));
            throw new IllegalStateException("marker not in target module");
        }
        return instance;
    }


    /**
     * Find the instance of this module that corresponds to the given one.
     * Resolving process will check following properties:
     * <ol>
     * <li> If the instance belongs to this module then return it.
     * <li> Else check its original and current instance, then the instances tracked by this module.
     * <li> If nothing was found and {@code create} is set then resolve a new instance.
     * </ol>
     *
     * @param marker      instance that will be resolved
     * @param create      Create new instance if not found.
     * @param instantiate passed on when a new instance is resolved.
     * @return the found instance or null if search process failed to find anything
     * @see #track(com.talnolio.javarebel.Reloadable)
     */
    public Reloadable findInstance(Reloadable marker, boolean create, boolean instantiate) {
        // Search order: the marker itself, the object from _jr$gOrg(), that object's _jr$gICu(),
        // the instances tracked here, and only then a new instance if create is set.
        if (marker == null) {
            return null;
        } else if (ReloadRegistry.getModuleOf(marker) == this) {
            return marker;
        }

        if (ReloadRegistry.getModuleOf(marker._jr$gOrg()) == this) {
            return marker._jr$gOrg();
        }

        if (ReloadRegistry.getModuleOf(marker._jr$gOrg()._jr$gICu()) == this) {
            return marker._jr$gOrg()._jr$gICu();
        }

        Reloadable previous = instances.find(marker);

        if (previous == null && create) {
            previous = resolveInstance(marker, instantiate);
        }
        return previous;
    }


    /**
     * Resolve latest ReloadModule in this group.
     *
     * @return the latest module of the group
     */
    public final ReloadModule getLatest() {
        return group.getLatestModule();
    }


    private Class<?> loadQuietly(String name) {
        ClassLoader classLoader = getGroup().getClassLoader();
        if (classLoader == null) {
            return null;
        }
        try {
            // Loads without initializing the class; if that fails it falls back to loadClass. Any
            // Throwable, errors included, yields null.
            return Class.forName(name, false, classLoader);
        } catch (Throwable e) {
            try {
                return classLoader.loadClass(name);
            } catch (Throwable ee) {
                return null;
            }
        }
    }

    public final Class<?> loadClassByName(String name) {
        ClassLoader classLoader = getGroup().getClassLoader();
        if (classLoader == null) {
            // Unlike the lookups that return null, this one fails fast when the group has no
            // loader.
            throw new IllegalStateException("class loader may not be null");
        }
        return ClassLoaders.loadedClassOf(classLoader, name.replace('/', '.'));
    }


    /**
     * Resolve specific class into class of this reload module.
     *
     * @param clazz original class.
     * @return resolved class from this reload module.
     */
    public final Class<?> resolveClass(Class<?> clazz) {
        // A class defined by this module is already its own counterpart.
        ReloadModule owning = ReloadRegistry.getDefiningModule(clazz);
        if (this == owning) {
            return clazz;
        }
        String name = getRenamedClassName(clazz);
        Class ref = loadClassByName(name);
        if (ref == null) {
            ref = LoaderByteCache.loadClass(getGroup().getClassLoader(), name);
        }
        if (ref == null && MethodNames.hasMarker(name)) {
            if (LoaderInfo.find(owning.getGroup().getClassLoader()) != null) {
                String strippedName = ReloadRegistry.stripMarkerFromClass(clazz);
                // For an anonymous class the enclosing class is loaded first, e.g. "a/b/Outer$1"
                // uses "a.b.Outer". ref stays null here, and loading continues below.
                if (InnerClassFinder.isAnonymousClassName(strippedName)) {
                    // make sure the enclosing class is loaded
                    String base = getRenamedName(StringUtils.substringBefore(strippedName, "$").replace('/', '.'));
                    if (loadClassByName(base) == null) {
                        loadQuietly(base);
                    }
                }
            }
        }
        if (ref == null) {
            try {
                // Array names such as "[Ljava.lang.String;" go through Class.forName, because
                // ClassLoader.loadClass does not take array descriptors.
                if (name.startsWith("[")) {
                    ref = Class.forName(name, false, getGroup().getClassLoader());
                } else {
                    ref = loadClassFromLoader(name);
                }
            } catch (ClassNotFoundException e) {
                // Only ClassNotFoundException becomes null; other failures propagate.
                return null;
            }
        }
        return ref;
    }

    Class<?> getRegisteredClass(String name) {
        WeakReference<Class<?>> ref = classRefs.get(name);
        return ref != null ? ref.get() : null;
    }

    public final Class<?> findLoadedClass(String name) {
        ClassLoader classLoader = getGroup().getClassLoader();
        if (classLoader == null) {
            return null;
        }
        Class<?> ref = loadClassByName(name);
        if (ref == null) {
            ref = loadQuietly(name);
            // Rejects classes found through another loader, such as a parent, so only classes
            // defined by this group's loader are returned.
            if (ref != null && ref.getClassLoader() != classLoader) {
                ref = null;
            }
        }

        return ref;
    }

    public boolean isSameGroup(ReloadModule r) {
        return r.group == group;
    }


    /**
     * Returns corresponding ReloadModule from given ReloadModuleGroup
     * <p/>
     * This module could differ from initial context module in order to extract instances from other group.
     *
     * @param g reload group
     * @return the module of {@code g} with the version of this module
     */
    @Deprecated
    public final ReloadModule getModuleIn(ReloadModuleGroup g) {
        if (getGroup() == g) {
            return this;
        }

        // Matches the module of the other group by version number only.
        return g.getModuleAt(getVersion());
    }

    public Class<?> loadClassFromLoader(String renamedClassName) throws ClassNotFoundException {
        ClassLoader classLoader = getGroup().getClassLoader();
        if (classLoader == null) {
            return null;
        }
        return classLoader.loadClass(renamedClassName);
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), getVersionedName());
    }


    /**
     * Associate instance with this module.
     *
     * @param instance reconstructed instance.
     */
    public void track(Reloadable instance) {
        instances.add(instance);
    }

    public void untrack(Reloadable instance) {
        instances.remove(instance);
    }

    public void addMember(String origClass, String origSig, String newSig) {
        synchronized (memberNames) {
            // Members are keyed by class name without the marker, so marked and unmarked names
            // share one set.
            String c = ReloadRegistry.stripMarker(origClass);
            Set<String> s = memberNames.get(c);
            if (s == null) {
                s = new StringSet<String>();
                memberNames.put(c, s);
            }
            s.add(origSig);
        }
    }

    public boolean hasMember(String origClass, String origSig, String newSig) {
        synchronized (memberNames) {
            String c = ReloadRegistry.stripMarker(origClass);
            Set<String> s = memberNames.get(c);
            return s != null && s.contains(origSig);
        }

    }

    void registerClass(Class<?> clazz) {
        // The first class registered under a name is kept; a later class with the same name does
        // not replace it.
        if (!classRefs.containsKey(clazz.getName())) {
            classRefs.put(clazz.getName(), new WeakReference<Class<?>>(clazz));
        }
    }

    public ReloadModuleGroup getGroup() {
        return group;
    }

    /**
     * Resolve original class name to specific renamed value.
     * N.B In case this module is first then return original name.
     *
     * @param originalClass the original class.
     * @return resolved renamed class name.
     * @see #getRenamedName(String)
     */
    public String getRenamedClassName(Class<?> originalClass) {
        return getRenamedName(originalClass.getName(), false);
    }


    /**
     * Resolve original name to specific renamed value.
     * N.B In case this module is first then return original name.
     *
     * @param className raw class name.
     * @return resolved renamed class name.
     * @see #getRenamedName(String, boolean)
     */

    public String getRenamedName(String className) {
        return getRenamedName(className, false);
    }


    /**
     * Resolve original name to specific renamed value.
     * N.B In case this module is first and {@code qualified} is not set then return original name.
     *
     * @param className raw class name
     * @param qualified passed on to the group when building the versioned name.
     * @return resolved renamed class name
     */
    public String getRenamedName(String className, boolean qualified) {
        // The first module uses the unversioned name with the marker stripped, unless a qualified
        // name is asked for.
        return isFirstModule() && !qualified
                ? ReloadRegistry.stripMarker(className)
                : getGroup().buildVersionedName(className, getVersion(), qualified);
    }


    /**
     * Resolve raw member name.
     *
     * @param memberName raw member name.
     * @param memberType type of member
     * @param changeSet  {@link ChangeSet} optional parameter.
     * @return renamed member name.
     * @see #toRenamedName(String)
     */
    public String renameMember(String memberName, String memberType, ChangeSet changeSet) {
        // Members the matcher treats as class names are renamed as classes. Others are mapped
        // through this module's renames and then resolved in the group.
        if (NameMatcher.matches(memberType, memberName)) {
            return renameClass(memberName, changeSet);
        } else {
            memberName = toRenamedName(memberName);
            return getGroup().resolveIn(this, memberName);
        }
    }


    /**
     * Resolve raw class name.
     *
     * @param className raw class name.
     * @param changeSet {@link ChangeSet} optional parameter.
     * @return resolved class name.
     * @see #toRenamedName(String)
     */
    public String renameClass(String className, ChangeSet changeSet) {
        className = toRenamedName(className);
        return getGroup().resolveIn(this, className, changeSet);
    }

    public boolean isFirstModule() {
        return getGroup().getFirstModule() == this;
    }

    /**
     * Gets the version number of the current module.
     *
     * @return version number
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets the versioned name of the current module.
     *
     * @return versioned name
     * @see ReloadModuleGroup#getVersionName(int)
     */
    public String getVersionedName() {
        return getGroup().getVersionName(getVersion());
    }


    /**
     * Rename class name for this module.
     * The previous modules get the reverse mapping.
     *
     * @param original original classname.
     * @param renamed  resolved class name.
     */
    public void addRename(String original, String renamed) {
        // Example: addRename("A", "A2") on version 3 maps A to A2 here. Versions 2 and 1 get the
        // inverse: A2 back to A as their renamed name, and A to A2 as their original.
        originalNames.put(renamed, original);
        renamedNames.put(original, renamed);
        ReloadModule c = getPrevious();
        while (c != null) {
            c.originalNames.put(original, renamed);
            c.renamedNames.put(renamed, original);
            c = c.getPrevious();
        }
    }


    /**
     * Converts a renamed class name to its original class name.
     *
     * @param renamed class name.
     * @return original class name if exists or the current passed argument.
     */
    public String toOriginalName(String renamed) {
        if (originalNames.containsKey(renamed)) {
            return originalNames.get(renamed);
        }
        return renamed;
    }

    /**
     * Converts an original class name to a renamed class name.
     *
     * @param original an original class name
     * @return a renamed class name if it is already set
     */
    public String toRenamedName(String original) {
        if (renamedNames.containsKey(original)) {
            return renamedNames.get(original);
        }
        return original;
    }


    /**
     * Rename specific raw member in class.
     *
     * @param clazz        target class.
     * @param original     raw name.
     * @param resolvedName resolved name.
     */
    public void addMemberRename(String clazz, String original, String resolvedName) {
        synchronized (memberRenames) {
            Map<String, String> memberMap = memberRenames.get(clazz);
            if (memberMap == null) {
                memberMap = new HashMap<String, String>();
                memberRenames.put(clazz, memberMap);
            }
            memberMap.put(original, resolvedName);
        }
    }

    /**
     * Returns null when the class has no renames, and an empty list when none resolve to
     * resolvedName. Several originals may share one resolved name.
     */
    public List<String> findMemberNames(String clazz, String resolvedName) {
        synchronized (memberRenames) {
            Map<String, String> memberMap = memberRenames.get(clazz);
            if (memberMap == null) {
                return null;
            }
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, String> e : memberMap.entrySet()) {
                if (e.getValue().equals(resolvedName)) {
                    names.add(e.getKey());
                }
            }
            return names;
        }
    }

    public String findMemberRename(String clazz, String original) {
        synchronized (memberRenames) {
            Map<String, String> memberMap = memberRenames.get(clazz);
            if (memberMap == null) {
                return null;
            }
            return memberMap.get(original);
        }
    }

    /**
     * Sealing is one-way; nothing here clears the flag.
     */
    void seal() {
        sealed = true;
    }

    public boolean isSealed() {
        return sealed;
    }
}
