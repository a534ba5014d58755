/*
 * Resolves and preloads the types a class depends on, given its classfile bytes, so that reloaded
 * supertypes can be detected, their virtual methods registered and deferred classes promoted into
 * the current change set. Class bytes are parsed with ClassReader, supertypes are loaded through
 * Class.forName without initialization, and references inside method bodies are resolved by
 * visiting the bytes with DependencyLoadingVisitor. Each nested load records its name and loader
 * in per-thread maps and removes only the entries it added. This lets isLoadingWith and isLoading
 * report loads in progress, and a repeat load of one name by the same loader throws
 * RecursiveLoadException instead of looping.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ClassVersion;
import com.talnolio.reload.ReloadModuleGroup;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ClassLoadHelper {

  private static final Logger2 log = Logger2.getLogger("Core");

  /**
   * Per thread, maps each internal name being loaded to the loader loading it. A repeat request
   * for the same name and loader throws RecursiveLoadException, and only the call that added an
   * entry removes it.
   */
  static final ThreadLocal<Map<String, ClassLoader>> loadingLoaders = new ThreadLocalLoaderMap();
  /**
   * Classes whose methods registerMembers is currently reflecting over on this thread; a
   * re-entrant call for the same class falls back to parsing its classfile.
   */
  private static final ThreadLocal<Set<Class<?>>> inspectedClasses = new ThreadLocalClassSet();
  /**
   * Per thread, names with a load in progress, read by isLoading. Unlike loadingLoaders, it is
   * also filled by loadClassOrNull, which does no recursion check.
   */
  static final ThreadLocal<Map<String, ClassLoader>> nestedLoaders = new ThreadLocalNestedLoaderMap();

  /**
   * Returns null instead of throwing when the bytes cannot be parsed, so callers stop on malformed
   * input.
   */
  private static final ClassReader parseClassReader(byte[] classfileBuffer) {
    try {
      return new ClassReader(classfileBuffer);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Loads the direct superclass and interfaces named in the classfile through cl without
   * initializing them. It returns a map keyed by internal name, or null if any of them fails to
   * load. Types already loaded are taken as they are, and a type whose load recurses back here is
   * left out of the map.
   */
  private static final Map<String, Class<?>> loadTypesByName(ClassLoader cl, ClassReader reader) {
    Map<String, Class<?>> types = new HashMap<>();

    String[] classNameList = reader.getInterfaces();
    // A set, so a name listed as both superclass and interface is loaded once; the superclass may
    // be null, which the loop skips.
    Set<String> types_1 = new HashSet<>(classNameList.length + 1);
    types_1.add(reader.getSuperName());
    Map<String, ClassLoader> cv = loadingLoaders.get();

    for (String clazz : classNameList) {
      types_1.add(clazz);
    }

    for (String classNameRaw : types_1) {
      if (classNameRaw == null || ClassNameUtils.isIgnored(classNameRaw) || TypeExclusions.isExcluded(classNameRaw)) {
        continue;
      }

      String className = classNameRaw.replace('/', '.');

      // A type already defined in cl needs no recursion bookkeeping and is recorded directly.
      Class<?> clz = LoadedClasses.find(cl, className);
      if (clz != null) {
        types.put(classNameRaw, clz);
        LoadTracker.recordLoaded(className, clz);
        continue;
      }

      // The same loader is already loading this name further up this thread's stack; throwing
      // here, before the map is touched, stops an endless cycle and propagates to the caller.
      if (cl == cv.get(classNameRaw)) {
        throw new RecursiveLoadException(classNameRaw);
      }

      // True only when this call added the entry, so the finally block never removes an entry
      // owned by an outer load of the same name.
      boolean mutated_1 = cv.put(classNameRaw, cl) == null;

      try {
        Class<?> clz1 = Class.forName(className, false, cl);
        types.put(classNameRaw, clz1);
        LoadTracker.recordLoaded(className, clz1);
      } catch (RecursiveLoadException e) {
        // Already being loaded further up the stack; skip this type.
      } catch (ClassNotFoundException | LinkageError e) {
        // Both the supertype and the class being examined are marked failed, and null tells
        // callers to give up on this class.
        LoadTracker.recordFailed(classNameRaw);
        LoadTracker.recordFailed(reader.getClassName());
        return null;
      } finally {
        if (mutated_1) {
          cv.remove(classNameRaw);
        }
      }
    }

    return types;
  }

  /**
   * Preloads what a newly seen class depends on: its supertypes, the next versions of those
   * supertypes when the class name carries a version, the virtual methods of the whole supertype
   * hierarchy and, when cl has a reload group, each type referenced from the class body. It
   * returns early on unparsable bytes, on classes with the 0x8000 access bit set, or when a
   * supertype fails to load.
   */
  public static void loadDependents(
    ClassLoader cl,
    String classNameRaw,
    byte[] classfileBuffer) {

    final ClassReader reader = parseClassReader(classfileBuffer);
    if (reader == null) {
      return;
    }

    if ((reader.getAccess() & 0x8000) != 0) {
      return;
    }

    String className = NameFilter.toClassName(classNameRaw);
    Map<String, Class<?>> types = loadTypesByName(cl, reader);
    if (types == null) {
      // An error occurred while loading some of the types; no use to continue processing with this class.
      return;
    }
    Collection<Class<?>> resolveAll = types.values();

    ClassVersion classVers = null;
    // For a versioned class name, each supertype's next version, if there is one, is force-loaded
    // by its versioned name through cl.
    if (NameFilter.isVersionedName(classNameRaw)) {
      classVers = ClassVersion.forClassName(classNameRaw);
      if (classVers != null) {
        for (Class<?> clz : resolveAll) {
          ClassVersion stamped = classVers.getNextVersion(clz);
          if (stamped != null) {
            forceLoad(cl, stamped.getClassNameFor(clz));
          }
        }
      }
    }

    // Registers overridable methods of the whole supertype hierarchy whose signatures mention
    // reloaded types.
    reloadAll(resolveAll);

    ReloadModuleGroup group = com.talnolio.reload.ReloadController.getReloaderForLoader(cl);
    if (group == null) {
      // No reloader registered.
      return;
    }

    ClassVersion ver = com.talnolio.reload.ReloadController.getCurrentChangeSet();

    // Seeded with the class itself and its direct supertypes, which were handled above, so the
    // visitor skips them.
    Set<String> alreadyVisited = new HashSet<>();
    alreadyVisited.add(className);
    alreadyVisited.add(reader.getSuperName());
    alreadyVisited.addAll(Arrays.asList(reader.getInterfaces()));

    StopWatch t = PerfTimer.start("loadDependentTypes");
    try {
      // The same visitor serves as both name mapper and state, so instruction owners set by
      // OwnerMethodAdapter steer which loader resolves each referenced name.
      final DependencyLoadingVisitor sVisitor = new DependencyLoadingVisitor(group, className, ver, alreadyVisited);
      final DependencyClassAdapter tAdapter = new DependencyClassAdapter(new EmptyClassBuilder(), sVisitor, sVisitor, className);
      final ClassVisitorBridge apiClassVisitor = new ClassVisitorBridge(tAdapter);

      reader.accept(apiClassVisitor, 6);
    } finally {
      t.stop();
    }
  }

  /**
   * Pulls a class whose load was deferred into the change set ver. The group marks it promoted,
   * its bytes are registered under both the plain internal name and the name ver maps it to, and
   * the class joins ver only when isChangedSinceLoaded finds it stale. The first registration must
   * come before that check, which reads superclass and interface names from the returned context.
   */
  static void promoteDependency(ClassVersion ver, String internalName, ReloadModuleGroup group, byte[] content) {

    String className = internalName.replace('/', '.');
    log.debug("Promote dependency before first load '{}' in '{}'.", className, ClassPathUtils.identityToString(group.getLoader()));

    group.markPromoted(className);

    ClassContext ctx = ClassContexts.register(internalName, content, group);
    if (isChangedSinceLoaded(group, className, ctx)) {
      ver.addClass(group, className);
      log.debug("Added class '{}' in '{}' to change set.", className, ClassPathUtils.identityToString(group.getLoader()));
    }

    // Converted back to slash form for the second registration under the mapped name.
    String mappedName = ver.mapName(className, group);
    ClassContexts.register(mappedName.replace('.', '/'), content, group);

    com.talnolio.reload.ReloadController.notifyPromoted(internalName);

    ReloadModuleGroup.markAffected(group, ctx);
  }

  /**
   * A class counts as changed when no version is recorded for it, or when its loaded superclass or
   * any loaded interface has a higher version id. For example, a class recorded at id 3 whose
   * superclass is at id 5 is changed; supertypes not loaded in the group are ignored.
   */
  private static boolean isChangedSinceLoaded(ReloadModuleGroup group, String className, ClassContext ctx) {
    ClassVersion state = ClassVersion.getByName(group, className);
    if (state == null) {
      return true;
    }

    ClassVersion parentState = getLoadedVersion(group, ctx.getSuperName());
    if (parentState != null) {
      if (parentState.getId() > state.getId()) {
        return true;
      }
    }

    for (String parentName : ctx.getInterfaces()) {
      parentState = getLoadedVersion(group, parentName);
      if (parentState != null) {
        if (parentState.getId() > state.getId()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Null unless the type is already loaded in the group; the group lookup takes the internal name
   * while the version registry takes the dotted one.
   */
  private static com.talnolio.reload.ClassVersion getLoadedVersion(ReloadModuleGroup group, String internalName) {
    Class<?> clz = group.getLoadedClass(internalName);
    if (clz == null) {
      return null;
    }

    String className = internalName.replace('/', '.');
    return ClassVersion.getByName(group, className);
  }

  /**
   * True when the superclass or any interface in the given classfile is reloaded per
   * isReloadedType; unparsable bytes count as not reloaded. Through isReloadedType this can
   * recurse up a chain of deferred supertypes.
   */
  static boolean hasReloadedSuperType(ClassVersion ver, ClassLoader cl, byte[] classfileBuffer) {
    final ClassReader reader = parseClassReader(classfileBuffer);
    if (reader == null) {
      return false;
    }

    String superName = reader.getSuperName();
    String[] interfaces = reader.getInterfaces();

    if (isReloadedType(ver, cl, superName)) {
      return true;
    }

    for (String interfaceName : interfaces) {
      if (isReloadedType(ver, cl, interfaceName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Decides in order. Ignored or skipped names are not reloaded. Otherwise it asks the reload
   * group of cl, then a group linked to the name at the change set's generation (or the current
   * reload generation when ver is null), whose answer is final. Next comes the VM flag of a class
   * already loaded in cl, and last a fresh load. A deferred load is linked to its loader's group
   * and counts as reloaded only if its own supertypes are, in which case it is promoted into ver.
   */
  private static boolean isReloadedType(ClassVersion ver, ClassLoader cl, String internalName) {
    if (internalName == null || ClassNameUtils.isIgnored(internalName) || ClassNameUtils.isSkippedSuperType(internalName)) {
      return false;
    }

    ReloadModuleGroup reloader = com.talnolio.reload.ReloadController.getReloaderForLoader(cl);
    if (reloader != null && reloader.isTypeReloaded(internalName)) {
      return true;
    }

    ReloadModuleGroup reloaderGroup = null;
    if (reloader != null) {
      int gen = ver != null ? ver.getId() : com.talnolio.reload.ReloadController.getReloadGeneration();
      reloaderGroup = reloader.findLinkedGroup(internalName, gen);
    }

    if (reloaderGroup != null) {
      return reloaderGroup.isTypeReloaded(internalName);
    }

    final String className = internalName.replace('/', '.');

    Class<?> c = LoadedClasses.find(cl, className);
    if (c != null) {
      if (VmAccess.isReloaded(c)) {
        return true;
      }
      return false;
    } else {
      // Same recursion guard as loadTypesByName, but the name is also registered in nestedLoaders
      // so isLoading reports it during the load.
      Map<String, ClassLoader> cv = loadingLoaders.get();
      if (cl == cv.get(internalName)) {
        throw new RecursiveLoadException(internalName);
      }

      final StopWatch isSuperReloadedTimer = PerfTimer.start("isSuperReloaded");
      boolean mutated_2 = nestedLoaders.get().put(internalName, cl) == null;
      boolean mutated_1 = cv.put(internalName, cl) == null;
      try {
        c = Class.forName(className, false, cl);
        if (c != null && VmAccess.isReloaded(c)) {
          return true;
        }

        return false;
      } catch (DeferredLoadException clfe) {
        ReloadModuleGroup reloader_1 = com.talnolio.reload.ReloadController.getReloaderForLoader(clfe.getLoader());
        if (reloader_1 != null) {
          if (reloader != null) {
            reloader.linkGroup(internalName, reloader_1);
          }
          if (hasReloadedSuperType(ver, clfe.getLoader(), clfe.getBytes())) {
            promoteDependency(ver, internalName, reloader_1, clfe.getBytes());
            return true;
          }
        }
        return false;
      } catch (ClassNotFoundException | LinkageError e) {
        return false;
      } finally {
        if (mutated_1) {
          cv.remove(internalName);
        }
        if (mutated_2) {
          nestedLoaders.get().remove(internalName);
        }
        isSuperReloadedTimer.stop();
      }
    }
  }

  /**
   * Walks up from a type that cl defers. If its classfile lists permitted subclasses, it is
   * promoted into ver and its superclass and interfaces get the same check through cl, so a chain
   * of sealed supertypes is promoted together. Types already loaded, ignored, unloadable or
   * deferred by a loader without a reload group are left alone.
   */
  private static void loadIfSealed(ClassVersion ver, ClassLoader cl, String internalName) {
    if (internalName == null || ClassNameUtils.isIgnored(internalName) || ClassNameUtils.isSkippedSuperType(internalName)) {
      return;
    }

    final String className = internalName.replace('/', '.');

    Class<?> c = LoadedClasses.find(cl, className);
    if (c != null) {
      return;
    } else {
      Map<String, ClassLoader> cv = loadingLoaders.get();
      if (cl == cv.get(internalName)) {
        throw new RecursiveLoadException(internalName);
      }

      boolean mutated_2 = nestedLoaders.get().put(internalName, cl) == null;
      boolean mutated_1 = cv.put(internalName, cl) == null;
      try {
        Class.forName(className, false, cl);
      } catch (DeferredLoadException clfe) {
        ReloadModuleGroup reloader = com.talnolio.reload.ReloadController.getReloaderForLoader(clfe.getLoader());
        if (reloader != null) {
          final StopWatch checkIsSealed = PerfTimer.start("checkIsSealed");
          try {
            // One-element array so SealedCheckAdapter can report back from its callback.
            final boolean[] sealed = new boolean[]{ false };
            final ClassReader reader = parseClassReader(clfe.getBytes());
            reader.accept(new SealedCheckAdapter(new EmptyClassBuilder(), sealed), 7);

            if (sealed[0]) {
              promoteDependency(ver, internalName, reloader, clfe.getBytes());
              loadIfSealed(ver, cl, reader.getSuperName());
              String interfaceNames[] = reader.getInterfaces();
              for (String interfaceName : interfaceNames) {
                loadIfSealed(ver, cl, interfaceName);
              }
            }
          } finally {
            checkIsSealed.stop();
          }
        }
      } catch (ClassNotFoundException | LinkageError e) {
      } finally {
        if (mutated_1) {
          cv.remove(internalName);
        }
        if (mutated_2) {
          nestedLoaders.get().remove(internalName);
        }
      }
    }
  }

  /**
   * For each loader and class name held by UnresolvedClassRegistry, force-loads the class if it
   * now resolves to a reloaded type under the current change set. A failure is logged per entry so
   * the rest still load.
   */
  public static void loadUnresolved() {
    StopWatch loadUnresolved = PerfTimer.start("loadUnresolved");
    try {
      UnresolvedClassRegistry cache = UnresolvedClassRegistry.getInstance();
      final com.talnolio.reload.ClassVersion v = com.talnolio.reload.ReloadController.getCurrentChangeSet();
      cache.forEach((cclo, ctName) -> {
        try {
          if (isReloadedType(v, cclo, ctName.replace('.', '/'))) {
            forceLoad(cclo, ctName);
          }
        } catch (Exception e) {
          log.error("Problems loading unresolved {} in {}", ctName, ClassPathUtils.identityToString(cclo), e);
        }
      });
    } finally {
      loadUnresolved.stop();
    }
  }

  /**
   * Loads the direct supertypes only for their effects on LoadTracker and the loaders; the
   * returned map, or null on failure, is discarded.
   */
  public static void collectDependencies(ClassLoader cl, byte[] classfileBuffer) {
    final ClassReader reader = parseClassReader(classfileBuffer);
    if (reader == null) {
      return;
    }

    if ((reader.getAccess() & 0x8000) != 0) {
      return;
    }

    loadTypesByName(cl, reader);
  }

  /**
   * On Java 16 or later, first checks the class and its direct supertypes for sealing, then loads
   * related types named in the InnerClasses data through NestedTypeAdapter. The visited set,
   * seeded with the class and its direct supertypes and shared with the adapter, keeps each name
   * from loading twice.
   */
  public static void loadNestedTypesOf(ClassVersion ver, ClassLoader cl, String className, byte[] classfileBuffer) {
    final ClassReader reader = parseClassReader(classfileBuffer);
    if (reader == null) {
      return;
    }

    final Set<String> alreadyVisited = new HashSet<>();
    alreadyVisited.add(className);
    alreadyVisited.add(reader.getSuperName());
    alreadyVisited.addAll(Arrays.asList(reader.getInterfaces()));

    if (EnvironmentUtil.getJavaVersion() >= 16) for (String v : alreadyVisited) {
      loadIfSealed(ver, cl, v);
    }

    // Nested classes of a/B are named a/B$..., so this prefix selects them; for example, a/B$C and
    // a/B$C$D both match a/B$.
    final String dollarPrefix = className + '$';
    StopWatch t = PerfTimer.start("loadNestedTypes");
    try {
      reader.accept(new NestedTypeAdapter(new EmptyClassBuilder(), className, alreadyVisited, cl, dollarPrefix), 7);
    } finally {
      t.stop();
    }
  }

  /**
   * True only if this thread is loading the name through exactly this loader, the same condition
   * that makes the guarded loads throw RecursiveLoadException.
   */
  public static final boolean isLoadingWith(String internalName, ClassLoader cl) {
    return cl == loadingLoaders.get().get(internalName);
  }

  /**
   * True if any loader on this thread is loading the name, including loads started by
   * loadClassOrNull.
   */
  public static final boolean isLoading(String internalName) {
    return nestedLoaders.get().get(internalName) != null;
  }

  /**
   * Looks up a method's access flags by name and descriptor in the type's classfile, reading the
   * bytes anew on each call. Returns -1 when the method is absent or the bytes cannot be found or
   * read.
   */
  public static int getMemberAccess(Class<?> type, String name, String descriptor) {
    List<MemberInfo> members = readMembers(type);
    if (members != null) {
      for (MemberInfo m : members) {
        if (name.equals(m.getName()) && descriptor.equals(m.getDescriptor())) {
          return m.getAccess();
        }
      }
    }
    return -1;
  }

  private static void reloadAll(Collection<Class<?>> types) {
    if (types == null) {
      return;
    }

    final VirtualMethodRegistry vMap = VirtualMethodRegistry.getInstance();
    Set<Class<?>> hierarchy = collectSupertypes(types);
    for (Class<?> type : hierarchy) {
      registerMembers(type, vMap);
    }
  }

  private static Set<Class<?>> collectSupertypes(Collection<Class<?>> types) {
    Set<Class<?>> hierarchy = new HashSet<>();
    Deque<Class<?>> checklist = new ArrayDeque<>(types);
    while (!checklist.isEmpty()) {
      Class<?> current = checklist.removeFirst();
      if (!hierarchy.add(current)) {
        continue;
      }

      if (current.getSuperclass() != null) {
        checklist.add(current.getSuperclass());
      }
      checklist.addAll(Arrays.asList(current.getInterfaces()));
    }

    return hierarchy;
  }

  /**
   * Registers with vMap each non-private, non-static method of superType whose return or parameter
   * types are reloaded, noting whether it is final and whether superType is an interface. Types
   * with a reload module or loaded by the bootstrap loader are skipped. Reflection is tried first;
   * if it throws LinkageError, or the type is already being reflected on this thread, the methods
   * are read from the classfile instead.
   */
  private static void registerMembers(final Class<?> superType, final VirtualMethodRegistry vMap) {
    if (hasChangeSet(superType) || superType.getClassLoader() == null) {
      return;
    }

    boolean reflectionDone = false;
    // add returns false when an outer call on this thread is already reflecting over this type,
    // which sends a re-entrant call straight to the classfile path.
    if (inspectedClasses.get().add(superType)) {
      try {
        Method[] methods = ReflectionHelper.getDeclaredMethods(superType);
        for (Method m : methods) {
          if (Modifier.isPrivate(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || !hasReloadedSignature(m)) {
            continue;
          }

          vMap.register(m.getName(), JavaType.getMethodDescriptor(m), Modifier.isFinal(m.getModifiers()), superType.isInterface());
        }

        reflectionDone = true;
      } catch (LinkageError le) {
        // Fall back to classfile parsing below.
      } finally {
        // Removed even on error, so the guard covers only the span of this reflection.
        inspectedClasses.get().remove(superType);
      }
    }

    if (reflectionDone == false) {
      List<MemberInfo> members = readMembers(superType);
      if (members != null) {
        MemberInfo member;
        for (Iterator<MemberInfo> it = members.iterator(); it.hasNext();) {
          member = it.next();
          if (Modifier.isPrivate(member.getAccess()) || Modifier.isStatic(member.getAccess())) {
            continue;
          }

          String methodName = member.getName();
          String descriptor = member.getDescriptor();
          // Only types already loaded by the declaring class's loader are checked, so this path
          // does not trigger a load.
          if (!hasReloadedType(superType.getClassLoader(), descriptor)) {
            continue;
          }

          vMap.register(methodName, descriptor, Modifier.isFinal(member.getAccess()), superType.isInterface());
        }
      }
    }
  }

  /**
   * Checks the return type, then each argument type, stopping at the first reloaded one.
   */
  private static boolean hasReloadedType(ClassLoader cl, String descriptor) {
    JavaType returnType = JavaType.getReturnType(descriptor);
    JavaType[] parameterTypes = JavaType.getArgumentTypes(descriptor);
    if (isReloadedClass(cl, returnType)) {
      return true;
    }
    for (JavaType pt : parameterTypes) {
      if (isReloadedClass(cl, pt)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Primitives, and object types not yet loaded in cl, count as not reloaded.
   */
  private static boolean isReloadedClass(ClassLoader cl, JavaType pt) {
    // Sort 9 is an array, sort 10 an object type.
    if (pt.getSort() == 9) {
      pt = pt.getElementType();
    }
    if (pt.getSort() == 10) {
      Class<?> pc = LoadedClasses.find(cl, pt.getClassName());
      if (pc != null) {
        return VmAccess.isReloaded(pc);
      }
    }
    return false;
  }

  /**
   * Reflective counterpart of hasReloadedType; the Class objects are already resolved, so no
   * lookup by name is needed.
   */
  private static boolean hasReloadedSignature(Method m) {
    if (isReloaded(m.getReturnType())) {
      return true;
    }
    Class<?>[] parameterTypes = m.getParameterTypes();
    for (Class<?> c : parameterTypes) {
      if (isReloaded(c)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isReloaded(Class<?> c) {
    return VmAccess.isReloaded(c);
  }

  private static boolean hasChangeSet(Class<?> type) {
    return com.talnolio.reload.ReloadController.getModuleFor(type) != null;
  }

  /**
   * Reads the classfile of type as a resource of its own loader, or as a system resource for the
   * bootstrap loader; a.b.C becomes a/b/C.class. When no resource is found, it asks the loader's
   * catalog class finder. Returns the collected methods, or null if no bytes were found or reading
   * failed.
   */
  private static List<MemberInfo> readMembers(Class<?> type) {
    ClassLoader cl = type.getClassLoader();
    String name = type.getName().replace('.', '/') + ".class";
    InputStream is = cl != null ? cl.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
    try {
      byte[] content = null;

      if (is != null) {
        content = IoUtil.getBytes(is);
      } else {
        LoaderCatalog arcatalog = LoaderCatalogs.forLoader(cl);
        if (arcatalog != null) {
          Resource res = arcatalog.getClassSource().getClassFinder().getClassResource(type.getName());
          if (res != null) {
            content = res.getBytes();
          }
        }
      }

      if (content != null) {
        List<MemberInfo> result = new ArrayList<>();
        final ClassReader reader = new ClassReader(content);
        reader.accept(new MemberCollectingAdapter(null, result), 1);
        return result;
      }
    } catch (IOException e) {
    } finally {
      IoUtil.closeStream(is);
    }
    return null;
  }

  /**
   * Best-effort load through cl without initialization, returning null for a null loader or when
   * loading fails. The name is marked in nestedLoaders only, so isLoading sees it but no recursion
   * check is made.
   */
  public static Class<?> loadClassOrNull(ClassLoader cl, String className) {
    if (cl == null) {
      return null;
    }
    Class<?> c = LoadedClasses.find(cl, className);
    if (c != null) {
      return c;
    }

    final String internalName = className.replace('.', '/');

    // Removed below only if added here, leaving an outer caller's entry in place.
    boolean registered = nestedLoaders.get().put(internalName, cl) == null;

    try {
      return Class.forName(className, false, cl);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    } finally {
      if (registered) {
        nestedLoaders.get().remove(internalName);
      }
    }
  }

  /**
   * Returns the class if cl already has it; otherwise loads it without initialization under the
   * loadingLoaders guard. Returns null on load failure and throws RecursiveLoadException when this
   * thread is already loading the name with cl.
   */
  static Class<?> forceLoad(ClassLoader cl, String className) {
    Class<?> c = LoadedClasses.find(cl, className);
    if (c != null) {
      return c;
    } else {
      String internalName = className.replace('.', '/');
      Map<String, ClassLoader> cv = loadingLoaders.get();
      if (cl == cv.get(internalName)) {
        throw new RecursiveLoadException(internalName);
      }

      boolean mutated_1 = cv.put(internalName, cl) == null;

      try {
        return Class.forName(className, false, cl);
      } catch (ClassNotFoundException | LinkageError e) {
        return null;
      } finally {
        if (mutated_1) {
          cv.remove(internalName);
        }
      }
    }
  }
}
