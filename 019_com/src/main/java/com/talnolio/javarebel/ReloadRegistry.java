/*
 * Keeps the per-loader module groups, the supertype links between classes, the classes awaiting a
 * new version, and the pending and last change sets, and drives each reload through them. reload
 * runs startReload to bump the generation and open a pending change set, expandReloadSet to grow
 * the requested classes to a fixed point, and applyReload to assign the change set, flip the
 * classes and publish it as the last one. Between reloads, flipIfNeeded and onClassDefined bring
 * newly defined classes into line with the change set in effect.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import com.talnolio.GetDefiningClass;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Resource;

/**
 * Registry of reload modules and change sets, keyed by class loader.
 */
public final class ReloadRegistry {
    /**
     * Created lazily by startReload, flipIfNeeded or flipAll, so it stays null until one of them
     * has run.
     */
    private static RebelLogger logger;

    public static final String MODULE_MARKER = "$$M$_jr_";
    /**
     * Incremented once per reload starting from 0; isInitialState is true until the first reload,
     * and applyReload starts the collector thread when it reaches 2.
     */
    private static volatile int generation = 0;

    /**
     * Code that iterates this map or does a get followed by a put holds its monitor, as
     * getAllModules, findModuleByName and the two-argument getModule do.
     */
    private static final Map<ClassLoader, ReloadModuleGroup> moduleByLoader = ClassResolver.synchronize(new LruMap<ClassLoader, ReloadModuleGroup>(32));

    public static ReloadModuleGroup getModule(Reloadable obj) {
        if (obj == null) {
            return null;
        }

        return getModule(obj.getClass().getClassLoader());
    }

    public static ReloadModuleGroup getModule(final ClassLoader classLoader) {
        if (classLoader == null) {
            return null;
        }

        // Lookups are keyed by VersionUtils.getOrigin of the loader rather than the loader itself.
        return moduleByLoader.get(VersionUtils.getOrigin(classLoader));
    }

    public static Set<WeakReference<ReloadModuleGroup>> getAllModules() {
        Set<WeakReference<ReloadModuleGroup>> result = new ReloadSet<WeakReference<ReloadModuleGroup>>();

        synchronized (moduleByLoader) {
            // The values are copied under the lock and wrapped in WeakReference, so the returned
            // set can be used after the lock is released without keeping the groups reachable.
            for (ReloadModuleGroup module : new ArrayList<ReloadModuleGroup>(moduleByLoader.values())) {
                result.add(new WeakReference<ReloadModuleGroup>(module));
            }
        }

        return result;
    }

    private static void startReload() {
        // Clearing BeforeReload here is what turns on ReloadHookAdapter.isEnabled and
        // ReloadFilterAdapter.isTracked from the first reload onward.
        ReloadComparator.BeforeReload = false;
        generation += 1;
        if (ReloadRegistry.logger == null) {
            ReloadRegistry.logger = RebelLogger.getInstance("Modules");
        }

        // The fresh change set stays pending until applyReload moves it to lastChangeSet; while it
        // is non-null, pending classes that get defined are queued in flippedClasses instead of
        // being flipped at once.
        pendingChangeSet = new ChangeSet();
    }

    /**
     * Holds PendingClass records, queried and removed by class name under this set's own monitor.
     */
    private static final ReloadSet<Object> pendingClasses = new ReloadSet<Object>();
    /**
     * Classes defined during a reload that must receive the pending change set; applyReload
     * assigns it and then empties this set.
     */
    private static final Set<Class<?>> flippedClasses = ClassResolver.synchronizedSet(new ReloadSet<Class<?>>());

    public static void onClassDefined(Class<?> clazz) {
        linkSupertypes(clazz);
        // Only while a reload is in progress does a pending class join flippedClasses; at other
        // times only its supertypes are recorded.
        if (pendingChangeSet != null && isPending(clazz.getName())) {
            flippedClasses.add(clazz);
            removePending(clazz.getName());
        }
    }

    private static boolean isNotReloadable(Class<?> clazz) {
        ReloadModule m = GetDefiningClass.getDefiningReloadModule(clazz);
        return m == null || ReloadModule.GLOBAL == m;
    }

    public static void flipIfNeeded(Class<?> clazz) {
        // A pending class defined during a reload waits for applyReload; one defined afterwards
        // gets the last change set and is flipped at once. Either way it leaves the pending set.
        if (isPending(clazz.getName())) {
            linkSupertypes(clazz);
            if (pendingChangeSet != null) {
                flippedClasses.add(clazz);
            } else if (lastChangeSet != null) {
                getModule(clazz.getClassLoader()).putChangeSet(VersionUtils.getOriginClass(clazz), lastChangeSet);
                flipAll(ClassResolver.singletonSet(clazz));
            }
            removePending(clazz.getName());
            return;
        }

        ReloadModuleGroup module = getModule(clazz.getClassLoader());
        boolean flipped = GetDefiningClass.isReloaded(VersionUtils.getOriginClass(clazz));
        // The && chain calls linkSupertypes only for classes with a module group; the hierarchy's
        // change sets are copied when a direct supertype was reloaded, no reload is running and
        // the origin class has not been reloaded.
        if (module != null && linkSupertypes(clazz) && pendingChangeSet == null && !flipped) {
            reloadClassHierarchy(clazz);
        }

        if (VersionUtils.getCurrentClass(VersionUtils.getOriginClass(clazz)) != clazz && !GetDefiningClass.isReloaded(clazz)) {
            if (ReloadRegistry.logger == null) {
                ReloadRegistry.logger = RebelLogger.getInstance("Modules");
            }

            ReloadRegistry.logger.info("Flipping special " + clazz.getName());
            GetDefiningClass.flipReloaded(clazz);
        }
    }

    /**
     * Gathers the change sets of each reloaded class in clazz's hierarchy, applies them to clazz
     * in the order given by ReloadModuleGroup.changeSetOrder, then flips clazz.
     */
    private static void reloadClassHierarchy(Class<?> clazz) {
        Set<Class<?>> classes = new ReloadSet<Class<?>>();
        collectHierarchy(clazz, classes);
        Set<ChangeSet> changeSets = new ReloadSet<ChangeSet>();
        for (Class<?> woven : classes) {
            if (GetDefiningClass.isReloaded(woven)) {
                changeSets.addAll(getModule(woven.getClassLoader()).getChangeSets(woven));
            }
        }

        ReloadModuleGroup module = getModule(clazz.getClassLoader());
        List<ChangeSet> orderedChangeSet = new ArrayList<ChangeSet>(changeSets);
        ClassResolver.sort(orderedChangeSet, ReloadModuleGroup.changeSetOrder);

        for (ChangeSet cs : orderedChangeSet) {
            module.putChangeSet(clazz, cs);
        }

        flipAll(ClassResolver.singletonSet(clazz));
    }

    private static void collectHierarchy(Class<?> clazz, Set<Class<?>> classes) {
        // Object is left out; for a class extending Base and implementing Runnable the set holds
        // the class, Base, Base's own supertypes and Runnable.
        if (clazz == null || clazz == Object.class) {
            return;
        }

        classes.add(clazz);
        collectHierarchy(clazz.getSuperclass(), classes);
        Class<?>[] infs = clazz.getInterfaces();
        for (Class<?> inf : infs) {
            collectHierarchy(inf, classes);
        }
    }

    public static ReloadModule getReloadModule(Class<?> clazz) {
        flipIfNeeded(clazz);
        ReloadModuleGroup module = getModule(clazz.getClassLoader());
        // flipIfNeeded has already run above; proxy classes whose name carries the module marker
        // get no group module: GLOBAL once reloaded, otherwise null.
        if (clazz.getName().contains("$Proxy") && clazz.getName().contains(MODULE_MARKER)) {
            if (GetDefiningClass.isReloaded(clazz)) {
                return ReloadModule.GLOBAL;
            }
            return null;
        }
        return module != null ? module.registerClass(clazz) : null;
    }

    /**
     * Records the marker-stripped form of clazz as linked to each direct supertype and to any base
     * found by findBaseClassName, and reports whether a direct supertype is reloaded.
     */
    private static boolean linkSupertypes(Class<?> clazz) {
        boolean updated = false;
        Class<?> original = toOriginalClass(clazz);
        Class<?> superClass = clazz.getSuperclass();
        Class<?>[] interfaces = clazz.getInterfaces();
        if (superClass != null) {
            // The non-short-circuit | makes addBaseClass run even when the supertype is already
            // known to be reloaded, so the link is always recorded.
            updated |= addBaseClass(superClass, original) | GetDefiningClass.isReloaded(superClass);
        }
        
        for (Class<?> inter : interfaces) {
            updated |= addBaseClass(inter, original) | GetDefiningClass.isReloaded(inter);
        }
        
        String baseClassName = findBaseClassName(clazz);
        if (baseClassName != null) {
            // The base is searched in the class's own loader, then its parent; its reload state
            // does not count towards the result.
            Class<?> baseClass = ClassDefiner3.loadedClassOf(clazz.getClassLoader(), baseClassName);
            if (baseClass == null && clazz.getClassLoader() != null && clazz.getClassLoader().getParent() != null) {
                baseClass = ClassDefiner3.loadedClassOf(clazz.getClassLoader().getParent(), baseClassName);
            }
            
            if (baseClass != null) {
                addBaseClass(baseClass, original);
            } else {
                if (logger != null && logger.isErrorEnabled()) {
                    logger.error("could not find base class: " + baseClassName + " for class: " + clazz.getName() + " loaded by: " + clazz.getClassLoader(), new IllegalStateException());
                }
            }
        }
        
        return updated;
    }

    /**
     * Finds the base class name of the given class, first from the binding
     * recorded in its module, then from known generated class name patterns.
     * 
     * @param cls
     *            The class to find the base class name for.
     * @return The base class name or null if it could not be found.
     */
    private static String findBaseClassName(Class<?> cls) {
        String className = cls.getName();
        ReloadModuleGroup module = getModule(cls.getClassLoader());
        if (module != null) {
            ClassNameHolder cnh = module.getMethodBinding(cls.getName());
            if (cnh != null) {
                String searchClassName = cnh.getName();
                if (searchClassName != null) {
                    return searchClassName;
                }
            }
        }
        
        // generated class name suffixes
        if (className.contains("$$FastClassBy")) {
            // For example "com.x.Foo$$FastClassByCGLIB$$12ab" yields "com.x.Foo"; each suffix is
            // cut at its first occurrence.
            return className.substring(0, className.indexOf("$$FastClassBy"));
        } 
        else if (className.contains("$Ajc")) {
            return className.substring(0, className.indexOf("$Ajc"));
        }
        else if (className.contains("_hpp1x8_")) {
            return className.substring(0, className.indexOf("_hpp1x8_"));
        }
        // generated EJB interfaces
        else if (cls.isInterface()) {
            // "com.x._Foo_Remote" maps to "com.x.Foo", and below
            // "com.x.__EJB31_Generated__Foo__Intf__" also maps to "com.x.Foo"; both patterns need
            // a package ending in a dot, so names without one never match.
            Matcher resinEjbMatcher = Pattern.compile("(.*\\.)_([^.]*)_Remote").matcher(className);
            if (resinEjbMatcher.matches()) {
                return resinEjbMatcher.group(1) + resinEjbMatcher.group(2);
            }

            Matcher weblogicEjbMatcher = Pattern.compile("(.*\\.)__EJB31_Generated__([^.]*)__Intf__").matcher(className);
            if (weblogicEjbMatcher.matches()) {
                return weblogicEjbMatcher.group(1) + weblogicEjbMatcher.group(2);
            }
        }
        return null;
    }

    /**
     * Maps each marker-stripped base class to the classes linkSupertypes recorded against it, the
     * Boolean only marking presence; access is guarded by this map's monitor.
     */
    static final Map<Class<?>, Map<Class<?>, Boolean>> baseClassMap = new ReloadMap<Class<?>, Map<Class<?>, Boolean>>();

    /**
     * Adds a relationship between two classes where base is the baseclass for
     * subclass
     * 
     * @return true if the base class has been reloaded
     */
    private static boolean addBaseClass(final Class<?> base, final Class<?> subclass) {
        if (base == null) {
            return false;
        }

        final Class<?> baseClass;
        synchronized (baseClassMap) {
            baseClass = toOriginalClass(base);
            Map<Class<?>, Boolean> baseCollection = baseClassMap.get(baseClass);
            if (baseCollection == null) {
                baseCollection = new ReloadMap<Class<?>, Boolean>();
                baseClassMap.put(baseClass, baseCollection);
            }
            baseCollection.put(subclass, true);
        }
        return GetDefiningClass.isReloaded(VersionUtils.getOriginClass(baseClass));
    }

    public static Set<Class<?>> getBaseClasses(Class<?> clazz) {
        synchronized (baseClassMap) {
            final Map<Class<?>, Boolean> baseCollection = baseClassMap.get(clazz);
            if (baseCollection == null) {
                return ClassResolver.emptyClassSet();
            }
            // A copy is returned so callers can iterate without holding the lock; a class never
            // recorded as a base gives an empty set.
            return new ReloadSet<Class<?>>(baseCollection.keySet());
        }
    }

    /**
     * Resolves the class whose name is the given class name without the module marker.
     */
    public static Class<?> toOriginalClass(Class<?> clazz) {
        // For example "a.Foo$$M$_jr_1_2" is looked up as "a.Foo" in the same loader, while an
        // unmarked class is returned as itself.
        final String name = clazz.getName();
        String strippedName = stripMarker(name);
        return name.equals(strippedName) ? clazz : ClassDefiner3.loadedClassOf(clazz.getClassLoader(), strippedName);
    }

    public static ReloadModule getDefiningModule(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }

        // Arrays are unwrapped to their element type, so String[][] is looked up as String.
        while(clazz.isArray()) {
            clazz = clazz.getComponentType();
        }

        return GetDefiningClass.getDefiningReloadModule(clazz);
    }

    public static ReloadModule findModule(Class<?> byClass) {
        PerfTimer profile = PerfTimer.start("rmm#getModuleFromClassInternal");
        try {
            ReloadModuleGroup group = getModule(byClass.getClassLoader());
            return group != null ? group.getOwnModule(byClass) : null;
        } finally {
            // Stopping the timer in finally ends the timing even when the lookup throws.
            if (profile != null) {
                profile.stop();
            }
        }
    }

    private static void applyReload(final Set<Class<?>> affectedClasses) {
        // The pending change set is cleared before anything is flipped, so classes defined from
        // here on take the after-reload branch of flipIfNeeded and onClassDefined.
        ChangeSet updatedChangeSet = pendingChangeSet;
        pendingChangeSet = null;

        affectedClasses.addAll(flippedClasses);
        for (Class<?> clazz : flippedClasses) {
            ReloadModuleGroup module = getModule(clazz.getClassLoader());
            if (module != null) {
                module.putChangeSet(clazz, updatedChangeSet);
            }
        }

        flippedClasses.clear();

        // flipAll still sees the previous lastChangeSet, which is replaced only after it returns.
        flipAll(affectedClasses);

        lastChangeSet = updatedChangeSet;
        CacheClearManager.getInstance().clearAll();

        // The generation reaches 2 on the second reload only, so the collector thread is started
        // once.
        if (ReloadRegistry.getGeneration() == 2) {
            CollectorThread.start();
        }
    }

    public static int getGeneration() {
        return generation;
    }

    public static ReloadModule getModuleOf(Reloadable obj) {
        return obj == null ? null : getDefiningModule(obj.getClass());
    }

    public static boolean isInitialState() {
        return getGeneration() == 0;
    }

    static ReloadModuleGroup getModule(ClassLoader classLoader, String location) {
        // Get-or-create runs under the map's monitor so concurrent callers for one loader share a
        // single group, which is stored under the loader as given.
        synchronized (moduleByLoader) {
            ReloadModuleGroup result = getModule(classLoader);
            if (result == null) {
                result = new ReloadModuleGroup(classLoader, location);
                moduleByLoader.put(classLoader, result);

                if (InstrumentingClassRewriter.isIbmJvm) {
                    SynchronizedCacheMap.replaceClassLoaderCaches(classLoader);
                }
            }
            return result;
        }
    }

    static void removeModule(ReloadModuleGroup module, ClassLoader ownerL) {
        if (ownerL != null) {
            moduleByLoader.remove(ownerL);
        }
    }

    public static String stripMarker(String s) {
        if (!s.contains(MODULE_MARKER)) {
            return s;
        }

        // An array name "[Lcom.x.Foo$$M$_jr_1_2;" loses everything from the last marker, including
        // the closing semicolon, which is added back to give "[Lcom.x.Foo;"; a plain
        // "com.x.Foo$$M$_jr_1_2" becomes "com.x.Foo".
        if (s.charAt(0) == '[') {
            return s.substring(0, s.lastIndexOf(MODULE_MARKER)) + ";";
        } else {
            return s.substring(0, s.lastIndexOf(MODULE_MARKER));
        }
    }

    public static String stripMarkerFromClass(Class<?> clazz) {
        return stripMarker(clazz.getName());
    }

    public static void forgetClass(ClassLoader classLoader, String className) {
        ReloadModuleGroup module = getModule(classLoader);
        if (module != null) {
            module.dispose(className);
        }
    }

    public static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || ReloadClassFilter.isExcludedClass(name.replace('.', '/'));
    }

    public static ReloadModule findModuleByName(String className) {
        if (className.lastIndexOf(ReloadRegistry.MODULE_MARKER) == -1) {
            return null;
        }
        // For "a.B$$M$_jr_7_3" the marker part is "$$M$_jr_7_3" and the prefix cut after its last
        // underscore is "$$M$_jr_7_", which must equal a group's prefix exactly; the first such
        // group resolves the name.
        String markerName = className.substring(className.lastIndexOf(ReloadRegistry.MODULE_MARKER));
        String moduleName = markerName.substring(0, markerName.lastIndexOf('_') + 1);
        synchronized (ReloadRegistry.moduleByLoader) {
            for (ReloadModuleGroup group : ReloadRegistry.moduleByLoader.values()) {
                if (group.getPrefix().equals(moduleName)) {
                    return group.findModule(className);
                }
            }
        }

        return null;
    }

    public static ChangeSet getChangeSet(Class<?> clazz) {
        return getChangeSetByName(clazz.getName().replace('.', '/'));
    }

    public static ChangeSet getChangeSetByName(String clazz) {
        // Returns null before the first reload and for names without a marker; a marked name that
        // ChangeSet.fromName cannot decode is logged as an error.
        if (lastChangeSet == null || !MethodNames.hasMarker(clazz)) {
            return null;
        }

        ChangeSet cs = ChangeSet.fromName(clazz);
        if (cs != null) {
            return cs;
        }

        if (ReloadRegistry.logger.isErrorEnabled()) {
            ReloadRegistry.logger.error("Discovered a versioned class name " + clazz + ", but no associated changeset!", new IllegalStateException());
        }

        return null;
    }

    /**
     * Static synchronization runs one reload at a time, and nothing happens without a valid
     * license. expandReloadSet depends on the pending change set opened by startReload; listener
     * failures are logged and not rethrown.
     */
    public synchronized static void reload(Set<Class<?>> classes) {
        if (!ReloadManager.checkValidLicense()) {
            return;
        }

        startReload();
        applyReload(expandReloadSet(classes));

        try {
            SDKReloaderImpl.fireReloadListeners(classes);
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    private static Set<Class<?>> expandReloadSet(Set<Class<?>> classes) {
        Set<Class<?>> result = new ReloadSet<Class<?>>();

        // Added a set of original classes to the affected classes list
        for (Class<?> clazz : classes) {
            result.add(VersionUtils.getOriginClass(clazz));
        }

        // lastSize starts at 0, so an empty request skips the loop; otherwise each pass adds
        // bases, verifier findings and dependents until a pass leaves the size unchanged.
        int lastSize = 0;
        Set<Class<?>> processedClasses = new ReloadSet<Class<?>>();

        // repeat until no more affected classes are found
        while (lastSize != result.size()) {
            lastSize = result.size();

            result.addAll(collectBaseClasses(result));
            // processedClasses makes each class receive the pending change set at most once across
            // passes; GLOBAL and module-less classes are skipped.
            for (Class<?> currClass : result) {
                if (processedClasses.contains(currClass)) {
                    continue;
                }
                if (!isNotReloadable(currClass)) {
                    getModule(currClass.getClassLoader()).putChangeSet(currClass, pendingChangeSet);
                }
                processedClasses.add(currClass);
            }

            Set<Class<?>> relatedClasses = findRelatedClasses(result);
            result.addAll(relatedClasses);
            result.addAll(collectBaseClasses(relatedClasses));
            result.addAll(collectDependents(result));
        }

        // Inner and renamed classes join only after the fixed point, so they are not expanded
        // further, though they still receive the pending change set below.
        parseInnerClasses(result);
        addRenamedClasses(result);

        for (Class<?> currClass : result) {
            if (processedClasses.contains(currClass)) {
                continue;
            }

            if (!isNotReloadable(currClass)) {
                getModule(currClass.getClassLoader()).putChangeSet(currClass, pendingChangeSet);
            }
            processedClasses.add(currClass);
        }
        processedClasses.clear();

        return result;
    }

    static Set<Class<?>> collectDependents(Set<Class<?>> newClasses) {
        ReloadSet<Class<?>> result = new ReloadSet<Class<?>>();
        collectDependentsInto(newClasses, result);
        // Only classes reached from the inputs remain; if B is linked to base A and C to base B,
        // collectDependents({A}) returns {B, C}.
        result.removeAll(newClasses);
        return result;
    }

    private static void collectDependentsInto(Set<Class<?>> newClasses, Set<Class<?>> result) {
        for (Class<?> clazz : newClasses) {
            if (result.contains(clazz)) {
                continue;
            }
            final Set<Class<?>> baseClasses = getBaseClasses(clazz);
            collectDependentsInto(baseClasses, result);
            result.addAll(baseClasses);
        }
    }

    private static Set<Class<?>> collectBaseClasses(Set<Class<?>> affectedClasses) {
        final Set<Class<?>> baseClasses = new ReloadSet<Class<?>>();
        for (Class<?> affectedClass : affectedClasses) {
            String baseName = findBaseClassName(affectedClass);
            if (baseName != null) {
                // Bases are looked up in the affected class's loader, then its parent, and ones
                // already in the affected set are skipped.
                Class<?> baseClass = ClassDefiner3.loadedClassOf(affectedClass.getClassLoader(), baseName);
                if (baseClass == null && affectedClass.getClassLoader() != null) {
                    baseClass = ClassDefiner3.loadedClassOf(affectedClass.getClassLoader().getParent(), baseName);
                }
                if (baseClass != null && !affectedClasses.contains(baseClass)) {
                    baseClasses.add(baseClass);
                }
            }
        }

        if (!baseClasses.isEmpty()) {
            ReloadSet<Class<?>> baseChanges = new ReloadSet<Class<?>>();
            for (Class<?> baseClass : baseClasses) {
                // This runs inside a reload, so getCurrentChangeSet is the pending set; each
                // base's change set adds its own classes through addTo.
                ChangeSet set = getCurrentChangeSet().getChangeSetFor(baseClass);
                if (set != null) {
                    set.addTo(baseChanges);
                }
            }
            baseClasses.addAll(baseChanges);
        }

        return baseClasses;
    }

    /* Finds the classes reported by verifying the current bytes of the affected classes. */
    private static Set<Class<?>> findRelatedClasses(Set<Class<?>> affectedClasses) {
        Set<Class<?>> relatedClasses = new ReloadSet<Class<?>>();
        for (Class<?> clazz : affectedClasses) {
            ClassLoaderContext ctx = ClassLoaderContexts.forLoader(clazz.getClassLoader());
            if (ctx == null) {
                continue;
            }

            Resource res = null;
            try {
                // A missing loader context or resource skips the class rather than failing the
                // reload.
                res = ctx.findResource(clazz.getName());
            } catch (ResourceNotFoundException e) {
            }
            if (res == null) {
                continue;
            }
            byte[] bytes = res.getBytes();
            // Verifying the class's current bytes yields slash-form class names with the error
            // raised for each; only names visible from the class's group are considered.
            Map<String, Throwable> t = ClassVerifier.verify(clazz.getClassLoader(), clazz.getName().replace('.', '/'), bytes, false);
            if (!t.isEmpty()) {
                for (Map.Entry<String,Throwable> cls : t.entrySet()) {
                    String cname = (String) cls.getKey();
                    Throwable type = (Throwable) cls.getValue();
                    ReloadModuleGroup module = getModule(clazz.getClassLoader()).findVisibleGroup(cname);
                    if (module != null) {
                        Class<?> foundClass = ClassDefiner3.loadedClassOf(module.getClassLoader2(), cname.replace('/', '.'));
                        // An unloaded class is defined as a replacement only for
                        // IncompatibleClassChangeError or VerifyError; for other errors it is
                        // added only if already loaded.
                        if (foundClass == null &&
                                (type instanceof IncompatibleClassChangeError || type instanceof VerifyError)) {
                            foundClass = ReplacementClassFactory.defineReplacement(cname, module.getClassLoader2());
                        }
                        if (foundClass != null) {
                            relatedClasses.add(foundClass);
                        }
                    }
                }

            }
        }
        return relatedClasses;
    }

    private static void flipAll(Set<? extends Class<?>> classes) {
        for (Class<?> clazz : classes) {
            if (isNotReloadable(clazz)) {
                continue;
            }
            // Because && binds tighter than ||, a class in flippedClasses takes this branch
            // whether or not it is reloaded; the class is swapped for the one lastChangeSet names,
            // and if that one is not loaded nothing is flipped.
            if (GetDefiningClass.isReloaded(clazz) && lastChangeSet != null || flippedClasses.contains(clazz)) {
                String encodedName = lastChangeSet.nameOf(VersionUtils.getOriginClass(clazz));
                clazz = ClassDefiner3.loadedClassOf(clazz.getClassLoader(), encodedName.replace('/','.'));
            }

            if (clazz != null) {
                if (ReloadRegistry.logger == null) {
                    ReloadRegistry.logger = RebelLogger.getInstance("Modules");
                }
                
                ReloadRegistry.logger.info("Flipping " + clazz.getName());
                GetDefiningClass.flipReloaded(clazz);
            }
        }
    }

    /**
     * Set by applyReload and null before the first reload.
     */
    private static ChangeSet lastChangeSet;
    /**
     * Non-null only between startReload and applyReload.
     */
    private static ChangeSet pendingChangeSet;
    /**
     * Kept in slash form; addSpecialClass and isSpecialClass both convert, so "a.B" and "a/B" are
     * one entry.
     */
    private static final Set<String> specialClasses;

    public static ChangeSet getLastChangeSet() {
        return lastChangeSet;
    }

    public static ChangeSet getCurrentChangeSet() {
        // During a reload this is the pending set, otherwise the last applied one, or null before
        // any reload.
        return pendingChangeSet != null ? pendingChangeSet : lastChangeSet;
    }

    static void setClassVersion(Class<?> clazz, String versionName) {
        getModule(clazz.getClassLoader()).putClassBinding(clazz, versionName);
    }

    public static boolean isSpecialClass(String clazz) {
        return specialClasses.contains(clazz.replace('.', '/'));
    }

    static void addSpecialClass(String clazz) {
        specialClasses.add(clazz.replace('.', '/'));
    }

    public static void addPending(String name, ClassLoader loader, Class type) {
        synchronized (pendingClasses) {
            pendingClasses.add(new PendingClass(name, loader, type));
        }
    }

    private static boolean isPending(String name) {
        synchronized (pendingClasses) {
            return pendingClasses.contains(name);
        }
    }

    private static void removePending(String name) {
        synchronized (pendingClasses) {
            pendingClasses.remove(name);
        }
    }

    private static void addRenamedClasses(Set<Class<?>> classes) {
        // For an anonymous class that the pending change set names differently, the class is taken
        // as already loaded, else defined as a replacement, else loaded by Class.forName without
        // initialization; results are added after the loop so classes is not changed while being
        // iterated.
        Set<Class<?>> result = new ReloadSet<Class<?>>();
        for (Class<?> clazz : classes) {
            String nameOfClass = clazz.getName().replace('.', '/');
            boolean isanonymous = InnerClassFinder.isAnonymousClassName(nameOfClass);
            if (isanonymous) {
                String name = pendingChangeSet.resolveName(nameOfClass, clazz.getClassLoader());
                if (!name.equals(nameOfClass)) {
                    Class<?> foundClass = ClassDefiner3.loadedClassOf(clazz.getClassLoader(), name.replace('/', '.'));
                    if (foundClass == null) {
                        foundClass = ReplacementClassFactory.defineReplacement(name.replace('/', '.'), clazz.getClassLoader());
                    }
                    if (foundClass == null) {
                        try {
                            foundClass = Class.forName(name.replace('/', '.'), false, clazz.getClassLoader());
                        } catch (ClassNotFoundException e) {
                        }
                    }
                    result.add(foundClass);
                }
            }
        }
        classes.addAll(result);
    }

    private static void parseInnerClasses(Set<Class<?>> classes) {
        // Each class's bytes are read through its group and scanned for inner classes, which are
        // reconciled between the marker-stripped name and the name the pending change set gives
        // its origin; a failure is logged and the next class is tried.
        for (Class<?> clazz : classes) {
            String className = clazz.getName().replace('.', '/');
            try {
                ReloadModuleGroup module = getModule(clazz.getClassLoader());
                byte[] bytes = InnerClassFinder.readClassBytes(module, className);
                if (bytes != null) {
                    Set<String> inner = InnerClassFinder.collectInnerClasses(bytes, className, clazz.getClassLoader(), true);
                    if (!inner.isEmpty())
                        InnerClassFinder.reconcileInnerClasses(inner, module, stripMarker(className), pendingChangeSet.nameOf(VersionUtils.getOriginClass(clazz)));
                }
            } catch (Throwable t) {
                if (logger != null && logger.isErrorEnabled()) {
                    logger.error("ERROR parsing bytes for anonymous inner classes", t);
                }
            }
        }
    }

    static {
        // Both facades are set as soon as this class is initialized, so the hook and filter
        // adapters exist only after something first touches ReloadRegistry.
        ReloadFacade.hooks = new ReloadHookAdapter();
        ResourceFilterFacade.delegate = new ReloadFilterAdapter();
        specialClasses = ClassResolver.synchronizedSet(new ReloadSet<String>());
    }
}
