package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import com.talnolio.javarebel.internalsdk.ExtendedIntegration;
import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Singleton registry of which classes reference members of which other classes. References are
 * first stored by owner class name and class loader, then moved into classReferences under the
 * loaded Class once it can be found.
 */
public class DependencyManager {

  private static final Logger2 log = Logger2.getLogger("DependencyManager");

  private static final DependencyManager instance = new DependencyManager();

  public static DependencyManager getInstance() {
    return instance;
  }

  /**
   * Weak keys let unloaded classes drop out. Every access synchronizes on this map, because a
   * WeakHashMap is not thread-safe by itself.
   */
  private final Map<Class<?>, MemberReferences> classReferences = new WeakHashMap<>();
  /**
   * Keyed by the dotted owner class name, then by the loader of the referencing class, compared by
   * identity and held weakly. The inner maps are synchronized wrappers too.
   */
  private final Map<String, Map<ClassLoader, MemberReferences>> nameReferences = Collections.synchronizedMap(new HashMap<>());

  /**
   * Owner names arrive in internal form, so "a/b/C" is stored as "a.b.C" to match Class.getName().
   * The inner key is the referencing class's loader, not the owner's.
   */
  public void addReference(Class<?> clazz, MemberReference memberReference) {
    String name = memberReference.getOwner().replace('/', '.');
    ClassLoader cl = clazz.getClassLoader();

    Map<ClassLoader, MemberReferences> refs = nameReferences.computeIfAbsent(name, n -> Collections.synchronizedMap(new WeakIdentityHashMap<>()));
    MemberReferences memReferences = refs.computeIfAbsent(cl, cl_ -> new MemberReferences());
    memReferences.addReference(clazz, memberReference);
  }

  /**
   * For each recorded owner name, drops entries for loaders that are no longer registered or have
   * reload detection off. When the owner is not loaded yet but one of its fields is already
   * referenced, it hands the owner to classProcessor.
   */
  public void processDependents(ClassProcessor classProcessor) {
    ExtendedIntegration integration = InternalFactory.getInstance().getExtendedIntegration();
    // Prepare for concurrent modification by copying the content. All operations in the loop are safe against concurrent modification,
    // but iteration itself could break underneath.
    for (Map.Entry<String, Map<ClassLoader, MemberReferences>> entry : nameReferences.entrySet().toArray(new Map.Entry[0])) {
      String className = entry.getKey();
      Map<ClassLoader, MemberReferences> refs = entry.getValue();

      StopWatch lookupTimer = PerfTimer.start("Dependents#LookupStaticFields");
      try {
        // Field descriptor of the owner itself, e.g. "a.b.C" gives "La/b/C;". Fields of the
        // owner's own type do not trigger processing.
        String typeName = "L" + className.replace('.', '/') + ";";
        // Prepare for concurrent modification by copying the content. All operations in the loop are safe against concurrent modification,
        // but iteration itself could break underneath.
        for (Map.Entry<ClassLoader, MemberReferences> entry2 : refs.entrySet().toArray(new Map.Entry[0])) {
          ClassLoader cl = entry2.getKey();
          if (!integration.isRegisteredClassLoader(cl) || integration.isReloadDetectionDisabled(cl)) {
            refs.remove(cl);
            continue;
          }

          Map<Integer, Collection<Class<?>>> specialRefs = entry2.getValue().specialRefs;
          // Locked because MemberReferences.addReference can add to this map from another thread.
          synchronized (specialRefs) {
            if (specialRefs.size() == 0) {
              continue;
            }
            // Null means this loader has not loaded the owner yet.
            Class<?> clazz = LoadedClassFinder.findLoadedClass(cl, className);
            if (clazz == null) {
              for (Integer referenceIndex : specialRefs.keySet()) {
                String referenceType = SymbolTable.getThirdPart(referenceIndex);
                // A descriptor starting with "(" is a method descriptor; only field references
                // count here.
                if (referenceType.startsWith("(")) {
                  continue;
                }
                // A real field was referenced (as opposed to a static method call)
                if (typeName.equals(referenceType)) {
                  continue;
                }
                String fieldName = SymbolTable.getSecondPart(referenceIndex);
                if (fieldName.startsWith("$SwitchMap$")
                    || fieldName.startsWith("$SWITCH_TABLE$")
                    || fieldName.startsWith("$EnumSwitchMapping$")) {
                  // switch lookup tables are skipped
                  continue;
                }
                // we have the dependency, let's reload the class
                log.info("Someone references {}.{} typed {} from {}", className, fieldName, referenceType, MiscUtil.identityToString(cl));
                // One qualifying field is enough; the loop stops after the first processClass
                // call.
                classProcessor.processClass(cl, className);
                // no need to continue
                break;
              }
              continue;
            }
            // Clears only specialRefs. The loader entry is dropped only when normalRefs is empty
            // too, so normal references survive.
            if (!ReloaderFactory.getInstance().isReloadableClass(clazz)) {
              // the named class is not reloadable, don't bother
              specialRefs.clear();
              Map<Integer, Collection<Class<?>>> normalRefs = entry2.getValue().normalRefs;
              synchronized (normalRefs) {
                if (normalRefs.size() == 0) {
                  refs.remove(cl);
                }
              }
            }
          }
        }
        if (refs.isEmpty()) {
          // at least at the moment of checking it was empty
          nameReferences.remove(className);
        }
      } finally {
        lookupTimer.stop();
      }
    }
  }

  /**
   * Accepts internal or dotted names. References already moved into classReferences by
   * migrateReferences are no longer listed. Returns a new set, or an immutable empty list when the
   * name is unknown.
   */
  public Collection<String> getDependents(String className) {
    className = className.replace('/', '.');
    Map<ClassLoader, MemberReferences> refs = nameReferences.get(className);

    if (refs != null) {
      Collection<String> out = new HashSet<>();
      // Prepare for concurrent modification by copying the content. All operations in the loop are safe against concurrent modification,
      // but iteration itself could break underneath.
      for (Map.Entry<ClassLoader, MemberReferences> entry : refs.entrySet().toArray(new Map.Entry[0])) {
        Map<Integer, Collection<Class<?>>> normalRefs = entry.getValue().normalRefs;
        synchronized (normalRefs) {
          Set<Integer> referenceIndexes = normalRefs.keySet();
          for (Integer referenceIndex : referenceIndexes) {
            String fieldOrType = SymbolTable.getThirdPart(referenceIndex);
            // ";" is the descriptor addNamedReference uses for whole-class references, so those
            // are left out.
            if (fieldOrType.startsWith("(") || ";".equals(fieldOrType)) {
              continue; // we only want fields and we only want classes, not methods or package members
            }
            String fqcn = SymbolTable.getSecondPart(referenceIndex) + "." + fieldOrType;
            out.add(fqcn);
          }
        }

        // From the special references only method descriptors are taken, the reverse of the filter
        // above.
        Map<Integer, Collection<Class<?>>> specialRefs = entry.getValue().specialRefs;
        synchronized (specialRefs) {
          Set<Integer> referenceIndexes = specialRefs.keySet();
          for (Integer referenceIndex : referenceIndexes) {
            String fieldOrType = SymbolTable.getThirdPart(referenceIndex);
            if (!fieldOrType.startsWith("(")) {
              continue; // we only want methods
            }
            String fqcn = SymbolTable.getSecondPart(referenceIndex) + "." + fieldOrType;
            out.add(fqcn);
          }
        }
      }
      return out;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Records a dependency on the whole class: an empty name and ";" descriptor, the same key
   * getAllReferences looks up.
   */
  public void addNamedReference(Class<?> clazz, String resource) {
    addReference(clazz, new MemberReference(resource, "", ";", false));
  }

  /**
   * Moves the references recorded by class name over to the loaded class instances.
   */
  private void migrateReferences(Class<?> clazz) {
    // Class.getName() gives the dotted form that addReference stores names under.
    String name = clazz.getName();
    Map<ClassLoader, MemberReferences> refs = nameReferences.get(name);
    if (refs == null || refs.isEmpty()) {
      return;
    }

    // Prepare for concurrent modification by copying the content. All operations in the loop are safe against concurrent modification,
    // but iteration itself could break underneath.
    for (Map.Entry<ClassLoader, MemberReferences> entry : refs.entrySet().toArray(new Map.Entry[0])) {
      ClassLoader cl = entry.getKey();
      MemberReferences nameRefs = entry.getValue();
      // Entries whose class is not yet loaded by that loader stay under the name for a later call.
      Class<?> referencedClazz = LoadedClassFinder.findLoadedClass(cl, name);
      if (referencedClazz != null) {
        synchronized (classReferences) {
          MemberReferences classRefs = classReferences.get(referencedClazz);
          if (classRefs != null) {
            classRefs.mergeFrom(nameRefs);
          } else {
            // The name-keyed instance itself is adopted rather than copied; the removal below
            // leaves classReferences as its only holder.
            classReferences.put(referencedClazz, nameRefs);
          }
          refs.remove(cl);
        }
      }
    }
    if (refs.isEmpty()) {
      nameReferences.remove(name);
    }
  }

  /**
   * Migrates first, so references recorded before the class was loaded are included. Returns null
   * when there are none; the result is the live object, not a copy.
   */
  public MemberReferences getClassReferences(Class<?> clazz) {
    migrateReferences(clazz);
    synchronized (classReferences) {
      return classReferences.get(clazz);
    }
  }

  /**
   * Base type to a weak set of direct subtypes, guarded by synchronizing on the map.
   */
  private final Map<Class<?>, Collection<Class<?>>> subtypes = new WeakHashMap<>();
  private final Set<String> registeredClassNames = Collections.synchronizedSet(new HashSet<>());


  /**
   * Records only the direct superclass and directly declared interfaces, so getSubtypes never
   * returns indirect subtypes.
   */
  public void registerClass(Class<?> clazz) {
    registeredClassNames.add(clazz.getName());
    addSubtype(clazz.getSuperclass(), clazz);
    for (Class<?> i : clazz.getInterfaces()) {
      addSubtype(i, clazz);
    }
  }

  private void addSubtype(Class<?> baseType, Class<?> subType) {
    if (!ReloaderFactory.getInstance().isReloadableClass(baseType)) {
      // Don't track base types that are not reloadable.
      return;
    }
    synchronized (subtypes) {
      Collection<Class<?>> coll = subtypes.computeIfAbsent(baseType, type -> WeakUtil.createWeakHashSet());
      coll.add(subType);
    }
  }

  public Collection<Class<?>> getSubtypes(Class<?> type) {
    synchronized (subtypes) {
      Collection<Class<?>> types = subtypes.get(type);
      if (types != null) {
        // A copy, so callers can iterate without holding the lock.
        return new HashSet<>(types);
      } else {
        return Collections.emptyList();
      }
    }
  }

  public boolean isRegistered(String className) {
    return registeredClassNames.contains(className);
  }

}
