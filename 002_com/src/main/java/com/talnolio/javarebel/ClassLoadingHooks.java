/*
 * Reacts to class loading for a hot-reload runtime. When class bytes arrive, it parses them and
 * loads the class, its superclass and its interfaces without initialization. It then records, in
 * the current ReloadScope, each inherited method whose signature touches a reloaded type. Finally
 * it walks every reference in the bytes through DependencyResolver, so dependent types get
 * resolved or promoted into the change set. Three thread-local structures coordinate recursion:
 * loadingLoaders makes a repeated load by the same loader throw RebelClassLoadingError,
 * checkingLoaders marks names under a check for isLoading, and scanningClasses stops reentrant
 * member scans. Methods here remove a guard entry in a finally block only if that call added it,
 * so nested calls keep the outer markers.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ClassLoadingHooks {

    private final static Logger2 log = Logger2.getLogger("Core");

    /**
     * Per thread, maps an internal (slash-separated) name to the loader currently loading it. A
     * second request for the same name from the same loader while the first is still running
     * throws RebelClassLoadingError instead of recursing.
     */
    final static ThreadLocal<Map<String, ClassLoader>> loadingLoaders = new LoadingLoaderLocal();
    /**
     * Per-thread set of classes whose declared methods are being read by reflection in
     * scanClassMembers. A nested scan of the same class finds it here and reads the class file
     * instead.
     */
    private static final ThreadLocal<Set<Class<?>>> scanningClasses = new ScanningClassLocal();
    /**
     * Per-thread markers for internal names under a hierarchy, sealed or dependency check, mapped
     * to the loader used; isLoading reads them and each check removes its own entry when done.
     */
    final static ThreadLocal<Map<String, ClassLoader>> checkingLoaders = new CheckingLoaderLocal();

    /**
     * Turns a RuntimeException from the reader constructor into null, so callers treat unparsable
     * bytes as nothing to do.
     */
    private final static ClassFileReader parseClass(byte[] bytecode) {
        ClassFileReader result = null;
        try {
            result = new ClassFileReader(bytecode);
        } catch (RuntimeException ex) {}
        return result;
    }

    /**
     * Loads the class itself, its superclass and its interfaces in the given loader without
     * running static initializers. Boot classes and names in ThreadNameRegistry are skipped.
     * Returns a map from internal name to Class. Returns null at the first ClassNotFoundException
     * or LinkageError, after excluding both that type and the parsed class.
     */
    private final static Map<String, Class<?>> loadReferencedClasses(ClassLoader loader, ClassFileReader reader) {
        Map<String, Class<?>> loadedClasses = new HashMap<String, Class<?>>();

        String[] superInterfaces = reader.getSuperAndInterfaceNames();
        // A set, so a name that appears twice (class and supertype) is processed once; it is sized
        // for the class plus all direct supertypes.
        Set<String> theseAreRequired = new HashSet<String>(superInterfaces.length + 1);
        theseAreRequired.add(reader.getClassName());
        Map<String, ClassLoader> activeLoaders = loadingLoaders.get();
        for (String superInterface : superInterfaces) {
            theseAreRequired.add(superInterface);
        }
        for (String typeName : theseAreRequired) {
            // Null names are skipped, and so are boot classes and names registered with
            // ThreadNameRegistry.
            if (typeName != null && !BootstrapFilter.isJavaBootClass(typeName) && !ThreadNameRegistry.isRegistered(typeName)) {
                String vmName = typeName.replace('/', '.');
                // Types this loader has already loaded are recorded without calling into the
                // loader again.
                Class<?> resolved = LoadedClassFinder.findLoadedClass(loader, vmName);
                if (resolved != null) {
                    loadedClasses.put(typeName, resolved);
                    ClassLoadState.registerDefinedClass(vmName, resolved);
                    continue;
                }

                // guard against duplicate loading of same class
                if (loader == activeLoaders.get(typeName)) {
                    throw new RebelClassLoadingError(typeName);
                }

                // added is false when a marker already existed; the finally block then leaves that
                // entry in place for the outer call.
                boolean added = (activeLoaders.put(typeName, loader) == null);
                try {
                    // A RebelClassLoadingError from a nested recursive load of this type is
                    // swallowed: the type is left out of the map and the loop goes on.
                    resolved = Class.forName(vmName, false, loader);
                    loadedClasses.put(typeName, resolved);
                    ClassLoadState.registerDefinedClass(vmName, resolved);
                } catch (RebelClassLoadingError e) {
                } catch (ClassNotFoundException e) {
                    // exclude both the failed type and the parsed class
                    NameUtil.addExcludedName(typeName);
                    NameUtil.addExcludedName(reader.getClassName());
                    return null;
                } catch (LinkageError e) {
                    NameUtil.addExcludedName(typeName);
                    NameUtil.addExcludedName(reader.getClassName());
                    return null;
                } finally {
                    if (added) {
                        activeLoaders.remove(typeName);
                    }
                }
            }
        }
        // Example: for a/B extends a/A implements a/I, the map holds up to a/B, a/A and a/I. If
        // a/A is not found, a/A and a/B become excluded names and null is returned, even if a/I
        // was already loaded.
        return loadedClasses;
    }

    /**
     * Entry hook for newly defined class bytes. Returns early on unparsable bytes, module
     * descriptors, a failed hierarchy load, or a loader that belongs to no reload module group;
     * otherwise it runs every step through the dependency walk.
     */
    public static void onClassLoad(ClassLoader loader, String className, byte[] bytes) {
        ClassFileReader reader = parseClass(bytes);
        // 0x8000 marks a module descriptor
        if (reader == null || (reader.getAccess() & Opcodes.ACC_MODULE) != 0) {
            return;
        }

        // The normalized supplied name and the parsed internal name are both added to visited
        // below, so DependencyResolver skips either form.
        String classBinaryName = NameUtil.normalize(className);
        Map<String, Class<?>> loadedClasses = loadReferencedClasses(loader, reader);

        // a referenced type failed to load
        if (loadedClasses == null) {
            return;
        }

        Collection<Class<?>> loadedValues = loadedClasses.values();

        ClassVersions versions = null;

        // For a versioned name, each loaded hierarchy class that has a next version in that
        // sequence gets the next version's name loaded through the same loader; a failed load
        // yields null and is ignored.
        if (NameUtil.isVersionedName(className)) {
            versions = ClassVersions.createFromName(null, className);
            if (versions != null) {
                for (Class<?> loaded : loadedValues) {
                    ClassVersions next = versions.findNext(loaded);
                    if (next != null) {
                        loadClass(loader, next.resolveName(loaded));
                    }
                }
            }
        }

        // Runs after the hierarchy is loaded, because member scanning reflects over these Class
        // objects and their ancestors.
        reloadClasses(loadedValues);

        ReloadModuleGroup moduleGroup = ReloadSupport.forLoader(loader);
        if (moduleGroup == null) {
            return;
        }

        ClassVersions changeSet = ReloadSupport.getChangeSet();

        // capture visited types so that there is no recursion
        Set<String> visited = new HashSet<String>();
        // Pre-seeding with the class and its direct supertypes makes DependencyResolver.map skip
        // them, since loadReferencedClasses already handled them.
        visited.add(classBinaryName);
        visited.add(reader.getClassName());
        visited.addAll(Arrays.asList(reader.getSuperAndInterfaceNames()));
        StopWatch nestedWatch = PerfTimer.start("loadDependentTypes");
        try {
            // The resolver is both the name remapper and the context whose parentName
            // RemappingVisitor sets around field and method instructions. Its map loads each
            // referenced type as a side effect and returns null.
            DependencyResolver resolver = new DependencyResolver(moduleGroup, classBinaryName, changeSet, visited);
            NestedTypeRemapper mapper = new NestedTypeRemapper(new NoOpClassVisitor(), resolver, resolver, classBinaryName);
            // The visit is run only for its side effects; the NoOpClassVisitor at the end of the
            // chain receives the output.
            reader.accept(new SignatureSanitizingClassVisitor(mapper), 6);
        } finally {
            nestedWatch.stop();
        }
    }

    /**
     * Called when a check hits a ClassDefinitionError carrying a type's bytes. Marks the type
     * explicit in the group of its defining loader, adds it to the change set when isChangedClass
     * says so, records class info under both the plain and the change-set-mapped name, then flags
     * the group for reload.
     */
    static void promoteDependency(ClassVersions changeSet, String classBinaryName, ReloadModuleGroup moduleGroup, byte[] bytes) {
        String targetVmName = classBinaryName.replace('/', '.');
        log.info("Promote dependency before first load '{}' in '{}'.", targetVmName, ClassPathUtil.identityToString(moduleGroup.getClassLoader()));
        // After this, isExplicit on this group reports the name, which short-circuits later
        // isReloadedHierarchy checks that reach this group.
        moduleGroup.addExplicitClass(targetVmName);
        ClassChange rawClassInfo = ClassInfoBuilder.resolveClassInfo(classBinaryName, bytes, moduleGroup);

        if (isChangedClass(moduleGroup, targetVmName, rawClassInfo)) {
            changeSet.registerClassName(moduleGroup, targetVmName);
            log.info("Added class '{}' in '{}' to change set.", targetVmName, ClassPathUtil.identityToString(moduleGroup.getClassLoader()));
        }

        // register the class info under the mapped name
        ClassVersions classVersions = changeSet;
        // mapName can give another name under which the change set refers to this class. Class
        // info is resolved again under that name, converted back to slash form.
        String mappedName = classVersions.mapName(targetVmName, moduleGroup);
        ClassInfoBuilder.resolveClassInfo(mappedName.replace('.', '/'), bytes, moduleGroup);

        ReloadSupport.addIncluded(classBinaryName);
        // Uses the class info of the plain name, not the mapped one.
        ReloadModuleGroup.flagForReload(moduleGroup, rawClassInfo);
    }

    /**
     * A class counts as changed when the group has no active version of it, or when its superclass
     * or any interface has an active version with a higher instance id. Example: class active at
     * id 3 and superclass at id 5 gives 5 > 3, so changed; with the superclass also at 3 it is not
     * newer, and the interfaces are checked next.
     */
    private static boolean isChangedClass(ReloadModuleGroup moduleGroup, final String targetVmName, ClassChange classInfo) {
        final ClassVersions active = ClassVersions.getActiveByName(moduleGroup, targetVmName);
        // no active version yet
        if (active == null) {
            return true;
        }

        // the superclass has a newer version
        final ClassVersions superApplied = resolveClassInfo(moduleGroup, classInfo.getSuperClassName());
        if (superApplied != null && superApplied.getInstanceId() > active.getInstanceId()) {
            return true;
        }

        // an interface has a newer version
        for (String iface : classInfo.getInterfaceNames()) {
            ClassVersions ifaceMatched = resolveClassInfo(moduleGroup, iface);
            if (ifaceMatched != null && ifaceMatched.getInstanceId() > active.getInstanceId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for names the group maps to no module group; otherwise it looks up the active
     * version by dotted name.
     */
    private static ClassVersions resolveClassInfo(ReloadModuleGroup moduleGroup, String className) {
        if (moduleGroup.findModuleGroup(className) == null) {
            return null;
        }
        return ClassVersions.getActiveByName(moduleGroup, className.replace('/', '.'));
    }

    /**
     * True when the class in the bytes, or any direct supertype, is judged reloaded by
     * isReloadedHierarchy; unparsable bytes give false. Deeper levels are reached only through the
     * recursion in isReloadedHierarchy's ClassDefinitionError branch.
     */
    static boolean needsReload(ClassVersions changes, ClassLoader loader, byte[] bytes) {
        ClassFileReader reader = parseClass(bytes);
        if (reader == null) {
            return false;
        }
        String type = reader.getClassName();
        String[] hierarchy = reader.getSuperAndInterfaceNames();

        if (isReloadedHierarchy(changes, loader, type)) {
            return true;
        }
        for (String parent : hierarchy) {
            if (isReloadedHierarchy(changes, loader, parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a type, as seen by requestLoader, is or will be reloaded, checking in order:
     * explicit in the request loader's group; explicit in the group the name maps to; already
     * loaded and reloaded per VmAccess. Otherwise it loads the type uninitialized and checks that
     * class. A ClassDefinitionError during the load supplies the defining loader and bytes, which
     * are checked recursively through needsReload and promoted if needed.
     */
    private static boolean isReloadedHierarchy(ClassVersions changes, ClassLoader requestLoader, final String name) {
        // skip boot types
        if (name == null || BootstrapFilter.isJavaBootClass(name) || BootstrapFilter.isBaseOrSharedType(name)) {
            return false;
        }

        ReloadModuleGroup moduleGroup = ReloadSupport.forLoader(requestLoader);
        if (moduleGroup != null && moduleGroup.isExplicit(name)) {
            return true;
        }

        // With a null changes, the generation passed to getModuleGroup comes from ReloadSupport
        // instead of the change set's instance id.
        ReloadModuleGroup targetGroup = moduleGroup != null ? moduleGroup.getModuleGroup(name, changes != null ? changes.getInstanceId() : ReloadSupport.getReloadGeneration()) : null;

        // Once a target group is found, its explicit flag alone decides and nothing is loaded.
        if (targetGroup != null) {
            return targetGroup.isExplicit(name);
        }

        // check whether the type is already loaded
        String vmName = name.replace('/', '.');
        Class<?> resolved = LoadedClassFinder.findLoadedClass(requestLoader, vmName);
        if (resolved != null) {
            return VmAccess.isReloaded(resolved);
        }

        // guard against duplicate loading of same type
        Map<String, ClassLoader> activeLoaders = loadingLoaders.get();
        // This throw happens before the try, so none of this call's markers are set or removed.
        if (requestLoader == activeLoaders.get(name)) {
            throw new RebelClassLoadingError(name);
        }

        StopWatch nestedWatch = PerfTimer.start("isSuperReloaded");
        // mark this type as being checked in this thread
        boolean guardPushed = (checkingLoaders.get().put(name, requestLoader) == null);
        boolean added = (activeLoaders.put(name, requestLoader) == null);
        try {
            resolved = Class.forName(vmName, false, requestLoader);
            if (resolved != null && VmAccess.isReloaded(resolved)) {
                return true;
            }
        } catch (ClassDefinitionError e) {
            // The error's loader is the one that would define the type. When it belongs to a
            // module group, the request loader's group records that mapping for this name through
            // addModuleGroup.
            ReloadModuleGroup matchedLoader = ReloadSupport.forLoader(e.getLoader());
            if (matchedLoader != null) {
                if (moduleGroup != null) {
                    moduleGroup.addModuleGroup(name, matchedLoader);
                }
                // Promotes only when the type or one of its direct supertypes needs reloading;
                // otherwise it falls through to false.
                if (needsReload(changes, e.getLoader(), e.getBytes())) {
                    promoteDependency(changes, name, matchedLoader, e.getBytes());
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            // not accessible from this loader
        } catch (LinkageError e) {
        } finally {
            if (added) {
                activeLoaders.remove(name);
            }
            if (guardPushed) {
                checkingLoaders.get().remove(name);
            }
            nestedWatch.stop();
        }
        // A missing type, a linkage failure, or a loaded class that is not reloaded all end here.
        return false;
    }

    /**
     * Used on Java 16 and later from loadNestedTypes; boot, shared and already loaded types are
     * left alone. It loads the type uninitialized. If that raises ClassDefinitionError for a
     * loader in a module group and the bytes list permitted subclasses, the type is promoted and
     * the check repeats for the parsed class name and each direct supertype.
     */
    private static void checkSealed(ClassVersions changes, ClassLoader requestLoader, String name) {
        // skip boot types
        if (name == null || BootstrapFilter.isJavaBootClass(name) || BootstrapFilter.isBaseOrSharedType(name)) {
            return;
        }

        // nothing to do if the type is already loaded
        String vmName = name.replace('/', '.');
        Class<?> resolved = LoadedClassFinder.findLoadedClass(requestLoader, vmName);
        if (resolved != null) {
            return;
        }

        // guard against duplicate loading of same type
        Map<String, ClassLoader> activeLoaders = loadingLoaders.get();
        if (requestLoader == activeLoaders.get(name)) {
            throw new RebelClassLoadingError(name);
        }

        // mark this type as being checked in this thread
        boolean guardPushed = (checkingLoaders.get().put(name, requestLoader) == null);
        boolean added = (activeLoaders.put(name, requestLoader) == null);
        try {
            resolved = Class.forName(vmName, false, requestLoader);
        } catch (ClassDefinitionError e) {
            ReloadModuleGroup matchedLoader = ReloadSupport.forLoader(e.getLoader());
            if (matchedLoader != null) {
                StopWatch nestedWatch = PerfTimer.start("checkIsSealed");
                try {
                    // A one-element array lets SealedChecker report its result from inside the
                    // visitor.
                    boolean[] sealed = new boolean[] {
                        false
                    };
                    ClassFileReader secondary = parseClass(e.getBytes());
                    secondary.accept(new SealedChecker(new NoOpClassVisitor(), sealed), 7);
                    if (sealed[0]) {
                        promoteDependency(changes, name, matchedLoader, e.getBytes());
                        checkSealed(changes, requestLoader, secondary.getClassName());
                        // Supertypes are checked with the same requestLoader, so a sealed parent
                        // that has not been loaded yet is promoted as well.
                        for (String superInterface : secondary.getSuperAndInterfaceNames()) {
                            checkSealed(changes, requestLoader, superInterface);
                        }
                    }
                } finally {
                    nestedWatch.stop();
                }
            }
        } catch (ClassNotFoundException e) {
            // not accessible from this loader
        } catch (LinkageError e) {
        } finally {
            if (added) {
                activeLoaders.remove(name);
            }
            if (guardPushed) {
                checkingLoaders.get().remove(name);
            }
        }
    }

    /**
     * Goes through every dependent held by DependencyManager and loads, through its own loader,
     * each one whose hierarchy isReloadedHierarchy reports as reloaded against the current change
     * set. An exception for one dependent is logged and the walk continues with the next.
     */
    public static void loadUnresolved() {
        StopWatch nestedWatch = PerfTimer.start("loadUnresolved");
        try {
            DependencyManager manager = DependencyManager.getInstance();
            final ClassVersions versions = ReloadSupport.getChangeSet();
            manager.processDependents((dependentLoader, dependentName) -> {
                try {
                    // isReloadedHierarchy takes the slash form; loadClass below takes the dotted
                    // name.
                    String unresolvedName = dependentName.replace('.', '/');
                    if (isReloadedHierarchy(versions, dependentLoader, unresolvedName)) {
                        loadClass(dependentLoader, dependentName);
                    }
                } catch (Exception e) {
                    log.warn("Problems loading unresolved {} in {}", dependentName, ClassPathUtil.identityToString(dependentLoader), e);
                }
            });
        } finally {
            nestedWatch.stop();
        }
    }

    /**
     * Preloads the class and the super types referenced by the given bytecode.
     */
    public static void preloadTypes(ClassLoader loader, byte[] bytes) {
        ClassFileReader reader = parseClass(bytes);
        // 0x8000 marks a module descriptor
        if (reader == null || (reader.getAccess() & Opcodes.ACC_MODULE) != 0) {
            return;
        }

        // The result is ignored, but a failed load still adds excluded names to NameUtil as a side
        // effect.
        loadReferencedClasses(loader, reader);
    }

    /**
     * Loads types tied to a class being reloaded. On Java 16 and later, it first runs checkSealed
     * on the class and its direct supertypes. It then lets NestedTypeCollector load the enclosing
     * class, when the class is itself nested, and each inner type whose name starts with name +
     * '$'. Unparsable bytes do nothing.
     */
    public static void loadNestedTypes(ClassVersions changes, ClassLoader requestLoader, String name, byte[] bytes) {
        ClassFileReader reader = parseClass(bytes);

        // unparsable class
        if (reader == null) {
            return;
        }

        // capture visited types so that there is no recursion
        Set<String> visited = new HashSet<String>();
        // The same set goes to NestedTypeCollector, so no type already in it is loaded there
        // again.
        visited.add(name);
        visited.add(reader.getClassName());
        visited.addAll(Arrays.asList(reader.getSuperAndInterfaceNames()));

        // sealed checks only on Java 16 and later
        if (EnvironmentUtil.getJavaVersion() >= 16) {
            for (String type : visited) {
                checkSealed(changes, requestLoader, type);
            }
        }

        // nested types have the same prefix
        String nestedPrefix = name + '$';

        StopWatch nestedWatch = PerfTimer.start("loadNestedTypes");
        try {
            reader.accept(new NestedTypeCollector(new NoOpClassVisitor(), name, visited, requestLoader, nestedPrefix), 7);
        } finally {
            nestedWatch.stop();
        }
    }

    /**
     * Compares by identity with the loader recorded on this thread. With no entry the recorded
     * value is null, so a null childLoader also yields true.
     */
    public static final boolean isLoadedBy(String binaryName, ClassLoader childLoader) {
        Map<String, ClassLoader> activeLoaders = loadingLoaders.get();
        ClassLoader guard = activeLoaders.get(binaryName);

        return childLoader == guard;
    }

    /**
     * Checks whether the given type is currently being checked on this thread.
     */
    public static final boolean isLoading(String binaryName) {
        return (checkingLoaders.get().get(binaryName) != null);
    }

    /**
     * Reads the class file of type and returns the access flags of the first method with a
     * matching name and descriptor. Returns -1 when the bytes can't be read or nothing matches.
     * Only methods are found, since MemberRefCollector records nothing else.
     */
    public static int findMemberAccess(Class<?> type, String name, String signature) {
        List<MemberInfo4> members = readMemberRefs(type);
        if (members != null) {
            for (MemberInfo4 member : members) {
                if (name.equals(member.getName()) && signature.equals(member.getDesc())) {
                    return member.getAccess();
                }
            }
        }
        return -1;
    }

    /**
     * Expands the given classes to all their transitive supertypes and interfaces, then records in
     * the current ReloadScope each inherited method whose signature involves a reloaded type.
     */
    private static void reloadClasses(Collection<Class<?>> loadedClasses) {
        if (loadedClasses == null) {
            return;
        }

        ReloadScope scope = ReloadScope.current();

        // walk all of the ancestors of the target classes
        Set<Class<?>> ancestors = collectHierarchy(loadedClasses);

        // check all of the methods against the reloaded types
        for (Class<?> ancestor : ancestors) {
            scanClassMembers(ancestor, scope);
        }
    }

    /**
     * Breadth-first walk in which the result set doubles as the seen set, so a shared interface is
     * expanded once. Example: C extends B, and B implements I, gives {C, B, Object, I}.
     */
    private static Set<Class<?>> collectHierarchy(Collection<Class<?>> loadedClasses) {
        Set<Class<?>> projected = new HashSet<Class<?>>();
        Deque<Class<?>> queued = new ArrayDeque<Class<?>>(loadedClasses);
        while (!queued.isEmpty()) {
            Class<?> ancestor = queued.removeFirst();
            // already scanned
            if (!projected.add(ancestor)) {
                continue;
            }
            if (ancestor.getSuperclass() != null) {
                queued.add(ancestor.getSuperclass());
            }
            queued.addAll(Arrays.asList(ancestor.getInterfaces()));
        }
        return projected;
    }

    /**
     * Skips classes that have a reload module and classes from the bootstrap loader. It reads
     * methods by reflection first. When the class is already being scanned on this thread, or
     * reflection throws LinkageError, it reads method entries from the class file and checks their
     * descriptors instead.
     */
    private static void scanClassMembers(Class<?> ancestor, ReloadScope scope) {
        // skip managed resources
        if (isManaged(ancestor)) {
            return;
        }

        // skip bootstrap resources
        ClassLoader hostLoader = ancestor.getClassLoader();
        if (hostLoader == null) {
            return;
        }

        // check if methods of this class were scanned
        boolean scanned = false;
        Set<Class<?>> active = scanningClasses.get();
        if (active.add(ancestor)) {
            // ensure to reset scanning flag when done
            try {
                Method[] methods = SecureReflection.declaredMethods(ancestor);
                for (Method method : methods) {
                    // private and static methods are not inherited
                    if (Modifier.isPrivate(method.getModifiers())
                        || Modifier.isStatic(method.getModifiers()))
                    {
                        continue;
                    }

                    if (hasReloadedSignature(method)) {
                        // Passes the method name, its JVM descriptor, whether it is final, and
                        // whether it is declared on an interface.
                        scope.addDefinition(method.getName(), TypeDescriptor.getMethodDescriptor(method), Modifier.isFinal(method.getModifiers()), ancestor.isInterface());
                    }
                }
                scanned = true;
            } catch (LinkageError e) {
            } finally {
                // Removed in finally, so a failed scan doesn't leave the class marked for later
                // scans on this thread.
                active.remove(ancestor);
            }
        }

        // fall back to reading the members from the class bytes
        if (!scanned) {
            List<MemberInfo4> members = readMemberRefs(ancestor);
            if (members != null) {
                for (MemberInfo4 member : members) {
                    // private and static members are not inherited
                    if (Modifier.isPrivate(member.getAccess())
                        || Modifier.isStatic(member.getAccess()))
                    {
                        continue;
                    }
                    String name = member.getName();
                    String signature = member.getDesc();
                    // Unlike the reflective path, this only considers types already loaded in
                    // hostLoader; nothing is loaded to decide.
                    if (!referencesReloaded(hostLoader, signature)) {
                        continue;
                    }
                    scope.addDefinition(name, signature, Modifier.isFinal(member.getAccess()), ancestor.isInterface());
                }
            }
        }
    }

    /**
     * Checks the return type first, then each argument type. Example: (La/B;[La/C;)V has a void
     * return, which is not an object, so it checks a/B and then the element type a/C.
     */
    private static boolean referencesReloaded(ClassLoader hostLoader, String signature) {
        TypeDescriptor descriptor = TypeDescriptor.getReturnType(signature);

        TypeDescriptor[] refTypes = TypeDescriptor.getArgumentTypes(signature);

        // determine if return or arg is a reloaded type
        if (isReloadedType(hostLoader, descriptor)) {
            return true;
        }
        for (TypeDescriptor refType : refTypes) {
            if (isReloadedType(hostLoader, refType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps arrays to their element type. Primitives give false, and so do classes that
     * hostLoader has not loaded yet.
     */
    private static boolean isReloadedType(ClassLoader hostLoader, TypeDescriptor refType) {
        // 9 is an array sort, 10 an object sort
        if (refType.getSort() == TypeDescriptor.ARRAY) {
            refType = refType.getElementType();
        }
        if (refType.getSort() != TypeDescriptor.OBJECT) {
            return false;
        }
        Class<?> candidate = LoadedClassFinder.findLoadedClass(hostLoader, refType.getClassName());
        return candidate != null ? VmAccess.isReloaded(candidate) : false;
    }

    /**
     * Reflective counterpart of referencesReloaded. Array types are passed to VmAccess as they
     * are, without unwrapping to the element type.
     */
    private static boolean hasReloadedSignature(Method method) {
        if (isReloaded(method.getReturnType())) {
            return true;
        }
        for (Class<?> argType : method.getParameterTypes()) {
            if (isReloaded(argType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReloaded(Class<?> type) {
        return VmAccess.isReloaded(type);
    }

    /**
     * A non-null module from ReloadSupport makes scanClassMembers skip the class.
     */
    private static boolean isManaged(Class<?> type) {
        return ReloadSupport.getModule(type) != null;
    }

    /**
     * Finds the class file as a resource of the class's own loader, or as a system resource for
     * bootstrap classes. Failing that, it uses the class resource registered for that loader. It
     * collects method entries with ClassReader.SKIP_CODE, so method bodies are not parsed. Returns
     * null when no bytes are found or reading throws IOException.
     */
    private static List<MemberInfo4> readMemberRefs(Class<?> baseClass) {
        ClassLoader ctxLoader = baseClass.getClassLoader();
        String resourceName = baseClass.getName().replace('.', '/') + ".class";
        InputStream byteStream = ctxLoader != null ? ctxLoader.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
        byte[] buffer = null;
        try {
            if (byteStream != null) {
                buffer = IoUtil.getBytes(byteStream);
            } else {
                // fall back to the resources registered for the loader
                ClassLoaderRegistration buildContext = ClassLoaderRegistry.getRuntime(ctxLoader);
                if (buildContext != null) {
                    Resource resource = buildContext.getResourceRegistry().getHost().getClassResource(baseClass.getName());
                    if (resource != null) {
                        buffer = resource.getBytes();
                    }
                }
            }
            if (buffer == null) {
                return null;
            }

            List<MemberInfo4> captured = new ArrayList<MemberInfo4>();
            final ClassFileReader reader = parseClass(buffer);
            reader.accept(new MemberRefCollector(null, captured), ClassReader.SKIP_CODE);
            return captured;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early returns.
            IoUtil.closeStream(byteStream);
        }
    }

    /**
     * Returns null for the bootstrap loader without any lookup. Otherwise it returns the loaded
     * class or loads it uninitialized. It marks the name in checkingLoaders, so isLoading reports
     * it, but it neither checks nor sets the loadingLoaders guard. Lookup failures give null.
     */
    public static Class<?> findLoadedClass(ClassLoader loader, String vmName) {
        if (loader == null) {
            return null;
        }
        Class<?> resolved = LoadedClassFinder.findLoadedClass(loader, vmName);
        if (resolved != null) {
            return resolved;
        }
        String targetType = vmName.replace('.', '/');
        boolean guardPushed = (checkingLoaders.get().put(targetType, loader) == null);
        try {
            return Class.forName(vmName, false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        } finally {
            if (guardPushed) {
                checkingLoaders.get().remove(targetType);
            }
        }
    }

    /**
     * Returns an already loaded class, or loads it uninitialized through loader; not found or a
     * linkage failure gives null. The same-loader guard throws RebelClassLoadingError before any
     * load is attempted.
     */
    static Class<?> loadClass(ClassLoader loader, String vmName) {
        Class<?> resolved = LoadedClassFinder.findLoadedClass(loader, vmName);
        if (resolved != null) {
            return resolved;
        }
        String targetType = vmName.replace('.', '/');
        Map<String, ClassLoader> activeLoaders = loadingLoaders.get();
        // guard against duplicate loading of same type
        if (loader == activeLoaders.get(targetType)) {
            throw new RebelClassLoadingError(targetType);
        }
        boolean added = (activeLoaders.put(targetType, loader) == null);
        try {
            return Class.forName(vmName, false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        } finally {
            if (added) {
                activeLoaders.remove(targetType);
            }
        }
    }

}
