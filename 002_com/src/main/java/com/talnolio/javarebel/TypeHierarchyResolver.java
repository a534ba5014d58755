/*
 * Finds the supertypes that several types have in common by reading superclass and interface names
 * from class files found through a class loader, without loading the classes. getCommonSuperTypes
 * intersects, in order, the supertype sets built by getSuperTypes, and getSuperTypes walks the
 * hierarchy with collectSupertypes, which fetches each class through getClassInfo, a per-instance
 * cache of ClassInfo5 filled by readClassFile. For array types it works out the supertypes of the
 * element type and then adds the array dimensions back. ArrayFrameFixer calls getCommonSuperType
 * to settle a value that the analysis saw with several types.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class TypeHierarchyResolver {

  private static final Logger2 log = Logger2.getLogger("Array");
  private static final TypeDescriptor objectType = TypeDescriptor.getType(Object.class);

  /**
   * Only classes that were read successfully are stored, so a class that cannot be found is looked
   * up again on every request.
   */
  private final Map<TypeDescriptor, ClassInfo5> classInfoCache = new HashMap<TypeDescriptor, ClassInfo5>();

  private final ClassLoader classLoader;

  public TypeHierarchyResolver(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /*
   * Returns the first of the common super types of the given types.
   */
  TypeDescriptor getCommonSuperType(Set<TypeDescriptor> types) {
    // The result is the first entry in the order of the first type's supertype set, so the type
    // itself or its nearest superclass comes before interfaces. Non-array classes never include
    // Object, so two unrelated classes give an empty set and this throws.
    Set<TypeDescriptor> commonTypes = getCommonSuperTypes(types);
    if (!commonTypes.isEmpty()) {
      return commonTypes.iterator().next();
    }
    throw new IllegalStateException("expected at least on type");
  }

  Set<TypeDescriptor> getCommonSuperTypes(Set<TypeDescriptor> types) {
    // A single type is returned as given, without reading any class file.
    if (types.size() == 1) {
      return types;
    }
    Set<TypeDescriptor> common = new LinkedHashSet<TypeDescriptor>();
    boolean isInitial = true;
    // The first type seeds the set and later types only remove entries, so the first type's order
    // is kept. For example, with A extends B and C extends B, retaining {C, B} in {A, B} leaves
    // {B}. An empty input leaves the set empty.
    for (TypeDescriptor type : types) {
      Set<TypeDescriptor> supers = getSuperTypes(type);
      if (isInitial) {
        common.addAll(supers);
      }
      else {
        common.retainAll(supers);
      }
      isInitial = false;
    }
    if (log.isInfoEnabled()) {
      log.info("Find common super types for " + types + "-> " + common);
    }
    return common;
  }

  private Set<TypeDescriptor> getSuperTypes(TypeDescriptor type) {
    if (type == null) {
      return Collections.emptySet();
    }
    // In case we are called with an array, then we have to generate the same
    // type of supertypes with the supertypes of the basetype.

    boolean isArray = false;
    TypeDescriptor baseType = type;
    String dimensionPrefix = "";
    // For example, with [[Ljava/lang/String; the prefix is [[, each supertype of String gets that
    // prefix, and then the two- and one-dimensional Object arrays are appended.
    if (type.getSort() == TypeDescriptor.ARRAY) {
      isArray = true;
      // A one-character descriptor is a primitive element, so int[][] yields only Object[] and
      // int[] yields nothing.
      if (type.getElementType().getDescriptor().length() == 1) {
        // primitive arrays only get the Object array types
        return getObjectArrayTypes(type.getDimensions() - 1);
      }
      dimensionPrefix = type.getDescriptor().substring(0, type.getDimensions());
      type = type.getElementType();
    }

    Set<TypeDescriptor> supers = getAllSuperTypes(type);
    if (!isArray) {
      return supers;
    }

    // Convert the TypeDescriptors to arrays types
    LinkedHashSet<TypeDescriptor> result = new LinkedHashSet<TypeDescriptor>();
    for (TypeDescriptor t : supers) {
      result.add(TypeDescriptor.getType(dimensionPrefix + t.getDescriptor()));
    }

    // add arraytypes of java.lang.Object
    result.addAll(getObjectArrayTypes(baseType.getDimensions()));

    return result;
  }

  /**
   * Builds Object array types from the given dimension count down to one; zero gives an empty set.
   */
  private Set<TypeDescriptor> getObjectArrayTypes(int dimensions) {
    LinkedHashSet<TypeDescriptor> result = new LinkedHashSet<TypeDescriptor>();
    for (int i = dimensions; i > 0; i--)
      result.add(TypeDescriptor.getType(StringUtils.repeat("[", i) + ClassSetHolder.OBJECT_DESC));
    return result;
  }

  private Set<TypeDescriptor> getAllSuperTypes(TypeDescriptor type) {
    // Object is left out of every non-array result, which is why unrelated classes end up with no
    // common type.
    if (type == null || type.equals(objectType)) {
      return Collections.emptySet();
    }
    else {
      LinkedHashSet<TypeDescriptor> superclasses = new LinkedHashSet<TypeDescriptor>();
      LinkedHashSet<TypeDescriptor> interfaces = new LinkedHashSet<TypeDescriptor>();

      collectSupertypes(type, superclasses, interfaces);

      // Order the returned set.
      Set<TypeDescriptor> result = new LinkedHashSet<TypeDescriptor>();
      result.add(type); // the type itself goes first
      result.addAll(superclasses);
      result.addAll(interfaces); // interfaces go last

      return result;
    }
  }

  /**
   * A class whose file cannot be read ends the walk on that branch without error, so its own
   * supertypes are missing from the result. The sets drop interfaces reached along several paths.
   */
  private void collectSupertypes(TypeDescriptor type, Set<TypeDescriptor> superclasses, Set<TypeDescriptor> interfaces) {
    if (type == null || type.equals(objectType)) return;
    ClassInfo5 find = getClassInfo(type);
    if (find != null) {
      // Object is not listed as a superclass, and the recursive call below returns at once for it.
      if (!ClassSetHolder.OBJECT_NAME.equals(find.getSuperName())) {
        superclasses.add(TypeDescriptor.getObjectType(find.getSuperName()));
      }
      for (String superIntf : find.getInterfaces()) {
        interfaces.add(TypeDescriptor.getObjectType(superIntf));
      }

      // Recursively call on each direct superclass and superinterface.
      // The direct superclass goes before the interfaces on each level.
      collectSupertypes(TypeDescriptor.getObjectType(find.getSuperName()), superclasses, interfaces);
      for (String superIntf : find.getInterfaces()) {
        collectSupertypes(TypeDescriptor.getObjectType(superIntf), superclasses, interfaces);
      }
    }
  }

  private ClassReader readClassFile(TypeDescriptor type) {
    if (type == null) return null;
    StopWatch s = PerfTimer.start("array#typeInfo");
    try {
      ClassLoader cl = this.classLoader;
      String name = type.getInternalName() + ".class";
      // With no loader, the absolute path makes the lookup go through Object's own class.
      InputStream input = cl != null ? cl.getResourceAsStream(name) : Object.class.getResourceAsStream("/" + name);
      if (input == null) {
        if (log.isInfoEnabled()) {
          log.info("Could not find '{}' from '{}'.", type.getInternalName(), MiscUtil.identityToString(cl));
        }
        return null;
      }
      // A class file that the reader cannot parse is treated the same as a missing one.
      try {
        return new ClassReader(IoUtil.getBytesAndClose(input));
      }
      catch (RuntimeException ex) {
        return null;
      }
    }
    finally {
      s.stop();
    }
  }

  private ClassInfo5 getClassInfo(TypeDescriptor type) {
    ClassInfo5 find = classInfoCache.get(type);
    if (find == null) {
      ClassReader cr = readClassFile(type);
      if (cr != null) {
        find = new ClassInfo5(cr);
        classInfoCache.put(type, find);
      }
    }
    return find;
  }

}
