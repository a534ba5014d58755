/*
 * Loads, before a class is defined, the types its bytes depend on, so that supertypes and
 * referenced classes resolve in the right class loader and reloaded types are noticed early.
 * handleClassDefinition is the main path. It first loads the superclass and interfaces through
 * loadReferencedTypes. It then registers methods whose signatures use reloaded types, and finally
 * walks the class with a TypeDependencyVisitor driven by DependencyRemapper. Per-thread maps
 * shared with DependencyRemapper record which loader is loading or probing each internal name; a
 * repeat from the same loader throws CyclicLoadException. Each entry is removed in a finally
 * block, and only by the call that added it.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;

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
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.VersionRegistry;

public class ClassLoadUtil {

  private static final Logger2 log = Logger2.getLogger("Core");
  
  /*internal*/
  static final ThreadLocal<Map<String, ClassLoader>> loadingClassLoaders = new LoaderMapThreadLocal();

  /**
   * Per-thread set of classes whose methods registerMembers is currently reflecting on. A failed
   * add means the class is already in progress on this thread, and registerMembers then reads the
   * class bytes instead.
   */
  private static final ThreadLocal<Set<Class<?>>> reloadingClasses = new ClassSetThreadLocal();
  
  /*internal*/
  static final ThreadLocal<Map<String, ClassLoader>> checkingClassLoaders = new LoaderCacheThreadLocal();

  /**
   * Any RuntimeException from the reader becomes null. handleClassDefinition,
   * hasReloadedSupertype, loadSupertypes and loadNestedTypes return early on that null.
   */
  private static final ClassMetadata parseClassBytes(byte[] data) {
    try {
      return new ClassFileReader(data);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static final Map<String, Class<?>> loadReferencedTypes(ClassLoader classLoader, ClassMetadata cp) {
    Map<String, Class<?>> result = new HashMap<String, Class<?>>();
    String[] interfaces = cp.getInterfaces();
    Set<String> referencedTypes = new HashSet<String>(interfaces.length + 1); // interfaces plus the superclass

    referencedTypes.add(cp.getSuperName());
    Map<String, ClassLoader> loadingClasses = loadingClassLoaders.get();
    for (String s : interfaces) {
      referencedTypes.add(s);
    }

    for (String typeName : referencedTypes) {
      // Null, ignored and excluded names are neither loaded nor put in the result.
      if (typeName == null || NameUtil.isIgnoredName(typeName) || NameExclusions.isExcluded(typeName))
        continue;
      String normalizedName = typeName.replace('/', '.');

      Class<?> type = ClassLoaderLookup.findLoadedClass(classLoader, normalizedName);

      if (type != null) {
        result.put(typeName, type);
        TypeRegistry.register(normalizedName, type);
      } else {

        // This loader is already loading the name further up this thread's stack, so loading it
        // again would recurse; the outer level catches the exception and skips the type.
        if (classLoader == loadingClasses.get(typeName)) {
          throw new CyclicLoadException(typeName);
        }

        // True only when no entry existed, so only the outermost call for a name clears it in
        // finally.
        boolean removeRef = (loadingClasses.put(typeName, classLoader) == null);

        try {
          // Passing false loads the type without running its static initializer.
          type = Class.forName(normalizedName, false, classLoader);
          result.put(typeName, type);
          TypeRegistry.register(normalizedName, type);
        } catch (CyclicLoadException e) {
          // Cyclic dependency encountered: skip this type.
        } catch (ClassNotFoundException e) {
          // referenced supertypes may not be available at this point
          TypeRegistry.remove(typeName);
          TypeRegistry.remove(cp.getSuperName());
          // Null tells handleClassDefinition to stop before member registration and the dependency
          // scan.
          return null;
        } catch (LinkageError e) {
          TypeRegistry.remove(typeName);
          TypeRegistry.remove(cp.getSuperName());
          return null;
        } finally {

          if (removeRef)
            loadingClasses.remove(typeName);
        }
      }
    }
    return result;
  }

  /**
   * Entry point for a class about to be defined by classLoader. It stops early on unparseable
   * bytes, module descriptors or supertypes that can't be loaded. For versioned class names it
   * also loads the versioned name of each supertype that has a version context. Member
   * registration always follows. The dependency scan runs only if the loader has a reload group.
   */
  public static void handleClassDefinition(ClassLoader classLoader, String className, byte[] classBytes) {
    ClassMetadata cp = parseClassBytes(classBytes);
    if (cp == null)
      return;
    int access = cp.getAccess();
    // module descriptors (ACC_MODULE) are skipped
    if ((0x8000 & access) != 0) {
      return;
    }

    String internalName = ClassNameUtil.normalizeName(className);
    Map<String, Class<?>> loadedTypes = loadReferencedTypes(classLoader, cp);

    if (loadedTypes == null)
      return;

    Collection<Class<?>> superTypes = loadedTypes.values();
    VersionRegistry context = null;

    if (NameUtil.isVersionedName(className)) {
      VersionRegistry registry = VersionRegistry.forName(null, className);
      if (registry != null) {
        for (Class<?> superType : superTypes) {
          // Each supertype is looked up on its own; every one that has a context gets its
          // versioned name loaded through the same loader.
          context = registry.contextFor(superType);
          if (context != null) {
            loadClass(classLoader, context.getVersionedName(superType));
          }
        }
      }
    }
    registerTypes(superTypes);
    ReloadModuleGroup registry = ClassReloader.getRegistry(classLoader);

    // Without a reload group for this loader there is nothing to scan against; member registration
    // has already run.
    if (registry == null)
      return;
    VersionRegistry modifiedMembers = ClassReloader.getChangeSet();
    Set<String> ignoredVersions = new HashSet<String>();

    // These names seed the remapper's visited set: the class itself and its direct supertypes,
    // which loadReferencedTypes has already handled, are not loaded again.
    ignoredVersions.add(internalName);
    ignoredVersions.add(cp.getSuperName());
    ignoredVersions.addAll(Arrays.asList(cp.getInterfaces()));

    StopWatch watch = PerfTimer.start("loadDependentTypes");

    try {
      DependencyRemapper dependencyRemapper = new DependencyRemapper(registry, internalName, modifiedMembers,
          ignoredVersions);
      TypeDependencyVisitor dependencyVisitor = new TypeDependencyVisitor(new DiscardingClassVisitor(), dependencyRemapper, dependencyRemapper,
          internalName);

      // The chain ends in DiscardingClassVisitor, so the walk produces no output; its only effect
      // is the remapper's handling of each referenced type name.
      cp.accept(new DependencyClassVisitor(dependencyVisitor), 6);
    } finally {
      // Stopped in finally so the timer also ends when CyclicLoadException propagates.
      watch.stop();
    }

  }

  /**
   * Stores the bytes of a class before its first load so that it is treated as reloaded. The class
   * is marked reloaded and its bytes stored under its own name. It is added to the change set if
   * isChangedDependency says so, and the same bytes are stored again under its versioned name. It
   * is then marked reloadable and forced marking is applied for its dependency info. Callers reach
   * this when a LinkageTypeException exposes bytes from another loader.
   */
  static void promoteDependency(VersionRegistry modifiedMembers, String className, ReloadModuleGroup registry,
      byte[] classBytes) {
    String normalizedName = className.replace('/', '.');

    log.debug("Promote dependency before first load '{}' in '{}'.", normalizedName,
        MiscUtil.identityToString(registry.getClassLoader()));

    registry.markReloaded(normalizedName);
    DependencyInfo deps = ClassFileWriter.store(className, classBytes, registry);

    if (isChangedDependency(registry, normalizedName, deps)) {
      modifiedMembers.registerName(registry, normalizedName);
      log.debug("Added class '{}' in '{}' to change set.", normalizedName,
          MiscUtil.identityToString(registry.getClassLoader()));
    }
    // The versioned name comes back dotted and is turned into slash form for the store.
    ClassFileWriter.store(modifiedMembers.versionedName(normalizedName, registry).replace('.', '/'), classBytes, registry);

    ClassReloader.markReloadable(className);
    ReloadModuleGroup.markIfForced(registry, deps);
  }

  /**
   * A class counts as changed when it has no version context yet, or when its superclass or any
   * interface has a context with a higher id. Example: own id 3 and superclass id 5 gives true. If
   * every supertype has id 3 or lower, or no context, the result is false.
   */
  private static boolean isChangedDependency(ReloadModuleGroup registry, String normalizedName, DependencyInfo deps) {
    VersionRegistry myContext = VersionRegistry.getContextByName(registry, normalizedName);

    if (myContext == null)
      return true;

    VersionRegistry superContext = findVersion(registry, deps.getSuperName());

    if (superContext != null && superContext.getId() > myContext.getId()) {
      return true;
    }

    for (String i : deps.getInterfaces()) {
      VersionRegistry iVersion = findVersion(registry, i);
      if (iVersion != null && iVersion.getId() > myContext.getId()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Names with no group in this registry have no context; a name that has one is looked up in
   * dotted form.
   */
  private static VersionRegistry findVersion(ReloadModuleGroup registry, String name) {
    if (registry.groupFor(name) == null)
      return null;
    return VersionRegistry.getContextByName(registry, name.replace('/', '.'));
  }

  /**
   * True when the superclass or any direct interface of the given bytes is reloaded according to
   * isTypeReloaded; it stops at the first hit. Unparseable bytes give false.
   */
  static boolean hasReloadedSupertype(final VersionRegistry registry, final ClassLoader classLoader, byte[] classBytes) {
    ClassMetadata cp = parseClassBytes(classBytes);
    if (cp == null)
      return false;
    String superName = cp.getSuperName();
    String[] interfaces = cp.getInterfaces();

    if (isTypeReloaded(registry, classLoader, superName)) {
      return true;
    }
    for (String i : interfaces) {
      if (isTypeReloaded(registry, classLoader, i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides from the first source that knows. That is the loader's own reload group, then a group
   * it maps the name to, then the loaded Class through VmAccess. Otherwise the type is loaded
   * without initialization. A LinkageTypeException carrying another loader's bytes links that
   * loader's group in here. If those bytes in turn have a reloaded supertype, the type is promoted
   * and counts as reloaded, which recurses up the hierarchy. Missing types and linkage errors give
   * false.
   */
  private static boolean isTypeReloaded(final VersionRegistry registry, final ClassLoader classLoader, String typeName) {
    if (typeName == null || NameUtil.isIgnoredName(typeName) || ClassNameFilter.isSystemName(typeName))
      return false;

    ReloadModuleGroup localReloader = ClassReloader.getRegistry(classLoader);

    if (localReloader != null && localReloader.isReloaded(typeName)) {
      return true;
    }

    ReloadModuleGroup foreignReloader = localReloader != null
        ? localReloader.getGroup(typeName, registry != null ? registry.getId() : com.talnolio.reload.ReloadSupport.getReloadGeneration())
        : null;

    // if own algorithm has found registry then trust it
    if (foreignReloader != null)
      return foreignReloader.isReloaded(typeName);

    String normalizedName = typeName.replace('/', '.');
    Class<?> superType = ClassLoaderLookup.findLoadedClass(classLoader, normalizedName);

    if (superType != null) {
      return VmAccess.isReloaded(superType);
    } else {

      Map<String, ClassLoader> loadingClasses = loadingClassLoaders.get();
      // Unlike the catches below, CyclicLoadException is not caught here and propagates to the
      // caller.
      if (classLoader == loadingClasses.get(typeName))
        throw new CyclicLoadException(typeName);

      StopWatch watch = PerfTimer.start("isSuperReloaded");

      // Both marks are set before forName so that nested loads, DependencyRemapper and isLoading
      // see the name as in progress.
      boolean removeChecking = (checkingClassLoaders.get().put(typeName, classLoader) == null);
      boolean removeReference = (loadingClasses.put(typeName, classLoader) == null);

      try {
        superType = Class.forName(normalizedName, false, classLoader);

        if (superType != null && VmAccess.isReloaded(superType)) {
          return true;
        } else {
          return false;
        }
      } catch (LinkageTypeException e) {
        ReloadModuleGroup linkedClassLoader = ClassReloader.getRegistry(e.getLoader());

        if (linkedClassLoader != null) {
          if (localReloader != null)
            localReloader.putGroup(typeName, linkedClassLoader);

          if (hasReloadedSupertype(registry, e.getLoader(), e.getBytes())) {
            promoteDependency(registry, typeName, linkedClassLoader, e.getBytes());
            return true;
          }
        }
        return false;
      } catch (ClassNotFoundException e) {
        return false;
      } catch (LinkageError e) {
        return false;
      } finally {
        if (removeReference)
          loadingClasses.remove(typeName);

        if (removeChecking)
          checkingClassLoaders.get().remove(typeName);

        watch.stop();
      }
    }
  }

  /**
   * Walks up from typeName through supertypes not yet loaded in classLoader. When loading fails
   * with a LinkageTypeException from a loader that has a reload group, the exposed bytes are
   * checked for permitted subclasses. If there are any, the type is promoted and the same walk
   * continues with its superclass and interfaces. Types already loaded, missing or failing to link
   * end the walk without a result.
   */
  private static void loadSealedSupertypes(final VersionRegistry registry, final ClassLoader classLoader, String typeName) {
    if (typeName == null || NameUtil.isIgnoredName(typeName) || ClassNameFilter.isSystemName(typeName))
      return;

    String normalizedName = typeName.replace('/', '.');
    Class<?> superType = ClassLoaderLookup.findLoadedClass(classLoader, normalizedName);

    if (superType != null) {
      return;
    } else {

      Map<String, ClassLoader> loadingClasses = loadingClassLoaders.get();
      if (classLoader == loadingClasses.get(typeName))
        throw new CyclicLoadException(typeName);

      boolean removeChecking = (checkingClassLoaders.get().put(typeName, classLoader) == null);
      boolean removeReference = (loadingClasses.put(typeName, classLoader) == null);

      try {
        superType = Class.forName(normalizedName, false, classLoader);
      } catch (LinkageTypeException e) {
        ReloadModuleGroup linkedClassLoader = ClassReloader.getRegistry(e.getLoader());

        if (linkedClassLoader != null) {
          StopWatch watch = PerfTimer.start("checkIsSealed");

          try {
            // A one-element array lets the visitor report back through a flag it sets.
            boolean[] sealedFlag = new boolean[] { false };
            ClassMetadata cmeta = parseClassBytes(e.getBytes());
            cmeta.accept(new SealedCheckVisitor(new DiscardingClassVisitor(), sealedFlag), 7);
            if (sealedFlag[0]) {
              promoteDependency(registry, typeName, linkedClassLoader, e.getBytes());
              // The recursion runs while this type's marks are still held, so a cycle back to it
              // through the same loader throws CyclicLoadException.
              loadSealedSupertypes(registry, classLoader, cmeta.getSuperName());
              for (String i : cmeta.getInterfaces()) {
                loadSealedSupertypes(registry, classLoader, i);
              }
            }
          } finally {
            watch.stop();
          }
        }
      } catch (ClassNotFoundException e) {
      } catch (LinkageError e) {
      } finally {
        if (removeReference)
          loadingClasses.remove(typeName);

        if (removeChecking)
          checkingClassLoaders.get().remove(typeName);
      }
    }
  }

  /**
   * For each loader and name held by UnresolvedTypeRegistry, loads the class when isTypeReloaded
   * reports it reloaded against the current change set. The check uses the slash form, the load
   * the dotted name. Each entry's exception is only logged, so one failure doesn't stop the rest.
   */
  public static void loadUnresolvedTypes() {
    StopWatch watch = PerfTimer.start("loadUnresolved");

    try {
      UnresolvedTypeRegistry registry = UnresolvedTypeRegistry.getInstance();
      final VersionRegistry changes = ClassReloader.getChangeSet();
      registry.forEachUnresolved((ClassLoader classLoader, String name) -> {
        try {
          if (isTypeReloaded(changes, classLoader, name.replace('.', '/'))) {
            loadClass(classLoader, name);
          }
        } catch (Exception e) {
          log.warn("Problems loading unresolved {} in {}", name, MiscUtil.identityToString(classLoader), e);
        }
      });
    } finally {
      watch.stop();
    }
  }

  /**
   * Runs only the supertype loading step of handleClassDefinition; the loaded types are discarded.
   */
  public static void loadSupertypes(ClassLoader classLoader, byte[] clazzBytes) {
    ClassMetadata cp = parseClassBytes(clazzBytes);
    if (cp == null)
      return;
    int access = cp.getAccess();
    // module descriptors (ACC_MODULE) are skipped
    if ((0x8000 & access) != 0) {
      return;
    }
    loadReferencedTypes(classLoader, cp);
  }

  /**
   * Loads the enclosing class and the member classes listed in the InnerClasses entries, using
   * NestedTypesVisitor. On Java 16 or later, the sealed-supertype walk first runs for the class,
   * its superclass and each interface. The same set is then the visitor's visited set, so those
   * names are not loaded again as nested types.
   */
  public static void loadNestedTypes(final VersionRegistry registry, ClassLoader classLoader, String className, byte[] clazzBytes) {
    ClassMetadata cp = parseClassBytes(clazzBytes);
    if (cp == null) {
      return;
    }
    Set<String> ignoreExtended = new HashSet<String>();
    ignoreExtended.add(className);
    ignoreExtended.add(cp.getSuperName());
    ignoreExtended.addAll(Arrays.asList(cp.getInterfaces()));

    // Check sealed supertypes
    if (EnvironmentUtil.getJavaVersion() >= 16) {
      for (String type : ignoreExtended)
        loadSealedSupertypes(registry, classLoader, type);
    }

    // Example: "a/Outer" gives "a/Outer$", which matches "a/Outer$Inner" but not "a/OuterX".
    String typePrefix = className + '$';

    StopWatch watch = PerfTimer.start("loadNestedTypes");

    try {
      cp.accept(new NestedTypesVisitor(new DiscardingClassVisitor(), className, ignoreExtended, classLoader, typePrefix),
          7);
    } finally {
      watch.stop();
    }
  }

  /**
   * Keys are internal slash names, as stored by the load paths.
   */
  public static final boolean isLoaderOf(String classImpl, ClassLoader cl) {
    return cl == loadingClassLoaders.get().get(classImpl);
  }

  /**
   * Entries come from isTypeReloaded, loadSealedSupertypes, loadClassIfPresent and
   * DependencyRemapper while a load is in progress.
   */
  public static final boolean isLoading(String classImpl) {
    return checkingClassLoaders.get().get(classImpl) != null;
  }

  /**
   * Reads the method list from the class bytes, not through reflection. Returns -1 when no method
   * matches both name and descriptor, or when the bytes can't be found.
   */
  public static int findAccessFlags(Class<?> type, String name, String methodDesc) {
    List<MethodInfo> methods = readMembers(type);

    if (methods != null) {
      for (MethodInfo method : methods) {
        if (name.equals(method.getName()) && methodDesc.equals(method.getDescriptor())) {
          return method.getAccess();
        }
      }
    }
    return -1;
  }

  private static void registerTypes(Collection<Class<?>> types) {
    // Register methods whose signatures refer to reloaded types
    if (types == null)
      return;

    MemberRegistry registry = MemberRegistry.getInstance();
    // The whole hierarchy is registered, not only the direct supertypes.
    Set<Class<?>> typeHierarchy = collectHierarchy(types);

    for (Class<?> type : typeHierarchy) {
      registerMembers(type, registry);
    }
  }

  /**
   * Breadth-first over superclasses and interfaces; the set add stops revisits of shared
   * interfaces. Example: A extends B implements I, with B implementing I, gives {A, B, I, Object}.
   */
  private static Set<Class<?>> collectHierarchy(Collection<Class<?>> types) {
    Set<Class<?>> collected = new HashSet<Class<?>>();
    Deque<Class<?>> next = new ArrayDeque<Class<?>>(types);

    while (!next.isEmpty()) {
      Class<?> type = next.removeFirst();

      if (collected.add(type)) {

        if (type.getSuperclass() != null) {
          next.add(type.getSuperclass());
        }
        next.addAll(Arrays.asList(type.getInterfaces()));
      }
    }
    return collected;
  }

  /**
   * Skips types that belong to a reload module and bootstrap types. It registers each non-private,
   * non-static method whose return or parameter type is reloaded. Reflection is tried first. On a
   * LinkageError, or if the type is already in progress on this thread, the methods are read from
   * class bytes and checked by descriptor.
   */
  private static void registerMembers(Class<?> type, MemberRegistry registry) {
    if (isExcluded(type) || type.getClassLoader() == null)
      return;

    boolean ready = false;
    // Reflection-based discovery

    if (reloadingClasses.get().add(type)) {
      try {
        for (Method m : MethodLookup.methodsOf(type)) {

          if (Modifier.isPrivate(m.getModifiers()) || Modifier.isStatic(m.getModifiers()))
            continue;

          if (hasReloadedSignature(m)) {
            registry.register(m.getName(), TypeDescriptor.getMethodDescriptor(m), Modifier.isFinal(m.getModifiers()), type.isInterface());
          }
        }
        ready = true;
      } catch (LinkageError e) {
        // Fall back to reading the class bytes
      } finally {
        // Removed in finally so a LinkageError mid-loop doesn't leave the type marked on this
        // thread.
        reloadingClasses.get().remove(type);
      }
    }
    if (!ready) {
      // Fallback: read the methods from the class bytes
      List<MethodInfo> methods = readMembers(type);

      if (methods != null) {
        for (MethodInfo method : methods) {

          if (Modifier.isPrivate(method.getAccess()) || Modifier.isStatic(method.getAccess()))
            continue;
          String name = method.getName();
          String methodDesc = method.getDescriptor();

          // Type descriptor is not resolved, so need to check signature
          if (!hasReloadedType(type.getClassLoader(), methodDesc))
            continue;
          registry.register(name, methodDesc, Modifier.isFinal(method.getAccess()), type.isInterface());
        }
      }
    }
  }

  /**
   * Checks the descriptor itself and then each name variant; true on the first whose class is
   * loaded in classLoader and reloaded.
   */
  private static boolean hasReloadedType(ClassLoader classLoader, String type) {
    TypeDescriptor desc = TypeDescriptor.fromName(type);
    TypeDescriptor[] variants = TypeDescriptor.getNameVariants(type);

    if (isReloadedDescriptor(classLoader, desc)) {
      return true;
    }
    
    for (TypeDescriptor next : variants) {
      if (isReloadedDescriptor(classLoader, next)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isReloadedDescriptor(ClassLoader classLoader, TypeDescriptor desc) {
    
    // arrays are checked by their element type; only object types can be reloaded
    if (desc.getSort() == 9)
      desc = desc.getElementType();
    
    if (desc.getSort() != 10)
      return false;
    
    // A class not yet loaded in this loader counts as not reloaded; the check never triggers a
    // load.
    Class<?> referred = ClassLoaderLookup.findLoadedClass(classLoader, desc.getClassName());
    return referred != null ? VmAccess.isReloaded(referred) : false;
  }

  private static boolean hasReloadedSignature(Method method) {

    if (isReloaded(method.getReturnType())) {
      return true;
    }
    for (Class<?> paramType : method.getParameterTypes()) {
      if (isReloaded(paramType)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isReloaded(Class<?> type) {
    return VmAccess.isReloaded(type);
  }

  private static boolean isExcluded(Class<?> type) {
    return ClassReloader.getModule(type) != null;
  }

  /**
   * Looks for the bytes first as the loader's ".class" resource (system resources for bootstrap
   * types), then through the loader's resource holder. It then collects each declared method's
   * access, name and descriptor. Example: a.b.C is looked up as "a/b/C.class". Returns null when
   * no bytes are found or reading fails.
   */
  private static List<MethodInfo> readMembers(Class<?> type) {
    ClassLoader classLoader = type.getClassLoader();
    String classResource = type.getName().replace('.', '/') + ".class";
    InputStream typeIn = classLoader != null ? classLoader.getResourceAsStream(classResource) : ClassLoader
        .getSystemResourceAsStream(classResource);
    try {
      byte[] typeBytes = null;
      if (typeIn != null)
        typeBytes = IoUtil.getBytes(typeIn);
      else {
        ResourceHolder holder = ResourceLocator.findHolder(classLoader);
        if (holder != null) {
          Resource classResource2 = holder.getContainer().getResourceSource().getClassResource(type.getName());
          if (classResource2 != null)
            typeBytes = classResource2.getBytes();
        }
      }
      if (typeBytes != null) {
        final List<MethodInfo> methods = new ArrayList<MethodInfo>();
        ClassMetadata cp = parseClassBytes(typeBytes);
        cp.accept(new MethodCollectingVisitor(null, methods), 1);
        return methods;
      }
    } catch (IOException e) {

    } finally {
      IoUtil.closeStream(typeIn);
    }
    return null;
  }

  /**
   * Returns the class if it is already loaded, otherwise tries forName without initialization. It
   * gives null for a null loader, a missing class or a linkage error. Only checkingClassLoaders is
   * marked, so there is no cycle check here.
   */
  public static Class<?> loadClassIfPresent(ClassLoader classloader, String className) {
    if (classloader == null)
      return null;

    Class<?> result = ClassLoaderLookup.findLoadedClass(classloader, className);
    if (result != null)
      return result;

    String internalName = className.replace('.', '/');
    boolean removeChecking = (checkingClassLoaders.get().put(internalName, classloader) == null);

    try {
      result = Class.forName(className, false, classloader);
    } catch (ClassNotFoundException ignore) {
    } catch (LinkageError ignore) {
    } finally {
      if (removeChecking)
        checkingClassLoaders.get().remove(internalName);
    }
    return result;
  }

  /**
   * Like loadClassIfPresent, but it marks loadingClassLoaders and throws CyclicLoadException when
   * this loader is already loading the name on this thread. A missing class or linkage error gives
   * null.
   */
  static Class<?> loadClass(ClassLoader classLoader, String className) {
    Class<?> result = ClassLoaderLookup.findLoadedClass(classLoader, className);
    if (result != null) {
      return result;
    }

    String internalName = className.replace('.', '/');
    Map<String, ClassLoader> loadingClasses = loadingClassLoaders.get();

    if (classLoader == loadingClasses.get(internalName)) {
      throw new CyclicLoadException(internalName);
    }

    // Use it as a flag when we should remove it from loading types
    boolean removeRef = (loadingClasses.put(internalName, classLoader) == null);

    try {
      result = Class.forName(className, false, classLoader);
    } catch (ClassNotFoundException ignore) {
    } catch (LinkageError ignore) {
    } finally {
      if (removeRef)
        loadingClasses.remove(internalName);
    }

    return result;
  }
}
