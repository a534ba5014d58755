/*
 * Computes the supertypes shared by a set of types by reading their class files as resources from
 * the given loader. Each type's supertypes are gathered recursively from cached super and
 * interface names, and the per-type sets are intersected in order. Array types are handled through
 * their element type plus Object arrays. Unless a single type is passed, java.lang.Object itself
 * never appears in the results.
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

/**
 * Finds common super types by reading class files through a ClassLoader.
 */
class SuperTypeResolver {
  private static final Logger2 LOG = Logger2.getLogger("Array");
  private static final TypeDescriptor objectType = TypeDescriptor.getType(Object.class);
  /**
   * Only successful reads are cached; a class that cannot be read is looked up again on each
   * request.
   */
  private final Map<TypeDescriptor, ClassInfo> infoCache = new HashMap<TypeDescriptor, ClassInfo>();
  private final ClassLoader loader;

  public SuperTypeResolver(ClassLoader loader) {
    this.loader = loader;
  }

  /**
   * Takes the first entry of the common set, in order: for classes that is the first type itself,
   * then its superclasses nearest first, then its interfaces. Two types that share only Object
   * give an empty set and so the exception.
   */
  TypeDescriptor commonSuperType(Set<TypeDescriptor> types) {
    Set<TypeDescriptor> result = commonSuperTypes(types);
    if (!result.isEmpty()) {
      return result.iterator().next();
    }
    throw new IllegalStateException("expected at least on type");
  }

  Set<TypeDescriptor> commonSuperTypes(Set<TypeDescriptor> types) {
    // A single type is returned as its own answer, and no class file is read.
    if (types.size() == 1) {
      return types;
    }
    Set<TypeDescriptor> common = new LinkedHashSet<TypeDescriptor>();
    boolean first = true;
    for (TypeDescriptor type : types) {
      Set<TypeDescriptor> supers = supertypesOf(type);
      if (first) {
        common.addAll(supers);
      } else {
        // retainAll keeps the first type's ordering.
        common.retainAll(supers);
      }
      first = false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Find common super types for " + types + "-> " + common);
    }
    return common;
  }

  private Set<TypeDescriptor> supertypesOf(TypeDescriptor type) {
    // A null type gives an empty set, which empties the whole intersection.
    if (type == null) {
      return Collections.emptySet();
    }
    TypeDescriptor initial = type;
    String dimensions = "";
    boolean isArray = false;
    if (type.getSort() == TypeDescriptor.ARRAY) {
      isArray = true;
      // For a primitive element type only Object arrays of one dimension fewer apply; for example
      // int[][] gives just Object[].
      if (type.getElementType().getDescriptor().length() == 1) { // primitive
        return arrayTypes(type.getDimensions() - 1);
      }
      // The leading brackets, for example [[ for a two-dimensional array.
      dimensions = type.getDescriptor().substring(0, type.getDimensions());
      type = type.getElementType();
    }
    Set<TypeDescriptor> result = allSupertypes(type);
    if (!isArray) {
      return result;
    }
    Set<TypeDescriptor> arrayResult = new LinkedHashSet<TypeDescriptor>();
    for (TypeDescriptor subtype : result) {
      // Example for String[][]: each supertype of String gets the [[ prefix, then Object[][] and
      // Object[] are added, since the element supertypes never include Object.
      arrayResult.add(TypeDescriptor.getType(dimensions + subtype.getDescriptor()));
    }
    arrayResult.addAll(arrayTypes(initial.getDimensions()));
    return arrayResult;
  }

  /**
   * Object array types for each dimension count from the given one down to one.
   */
  private Set<TypeDescriptor> arrayTypes(int dimensions) {
    LinkedHashSet<TypeDescriptor> result = new LinkedHashSet<TypeDescriptor>();
    for (int i = dimensions; i > 0; i--) {
      result.add(TypeDescriptor.of(StringUtil.repeat("[", i) + ConstantHolder.OBJECT_DESCRIPTOR));
    }
    return result;
  }

  private Set<TypeDescriptor> allSupertypes(TypeDescriptor type) {
    // Object has no supertypes here, and its own type is not added either.
    if (type == null || type.equals(objectType)) {
      return Collections.emptySet();
    }
    LinkedHashSet<TypeDescriptor> supertypes = new LinkedHashSet<TypeDescriptor>();
    LinkedHashSet<TypeDescriptor> interfaces = new LinkedHashSet<TypeDescriptor>();
    collectSupertypes(type, supertypes, interfaces);
    Set<TypeDescriptor> result = new LinkedHashSet<TypeDescriptor>();
    // Order: the type, then its superclass chain, then every interface found.
    result.add(type);
    result.addAll(supertypes);
    result.addAll(interfaces);
    return result;
  }

  private void collectSupertypes(TypeDescriptor type, Set<TypeDescriptor> supertypes, Set<TypeDescriptor> interfaces) {
    if (type == null || type.equals(objectType)) {
      return;
    }
    ClassInfo info = cachedInfo(type);
    if (info != null) {
      // Object is never recorded as a superclass, but the recursion below still reaches it and
      // stops there.
      if (!ConstantHolder.JAVA_LANG_OBJECT.equals(info.getSuperName())) {
        supertypes.add(TypeDescriptor.getObjectType(info.getSuperName()));
      }
      String[] types = info.getInterfaces();
      for (String interfaceName : types) {
        interfaces.add(TypeDescriptor.getObjectType(interfaceName));
      }
      // Recursing into interfaces as well pulls in their superinterfaces; repeated names collapse
      // in the sets.
      collectSupertypes(TypeDescriptor.getObjectType(info.getSuperName()), supertypes, interfaces);
      String[] interfaceNames = info.getInterfaces();
      for (String interfaceName : interfaceNames) {
        collectSupertypes(TypeDescriptor.getObjectType(interfaceName), supertypes, interfaces);
      }
    }
  }

  private ClassMetadata readClassInfo(TypeDescriptor type) {
    if (type == null) {
      return null;
    }

    final StopWatch sw = MonitorRegistry.startWatch("array#typeInfo");
    try {
      ClassLoader currentLoader = this.loader;
      String resource = type.getInternalName() + ".class";
      // Without a loader, the absolute resource name is resolved through Object's class.
      InputStream stream = currentLoader != null
        ? currentLoader.getResourceAsStream(resource)
        : Object.class.getResourceAsStream("/" + resource);

      if (stream == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not find '{}' from '{}'.", type.getInternalName(), MiscUtil.identityToString(currentLoader));
        }
        return null;
      }

      try {
        return new ClassFileReader(IoUtil.getBytesAndClose(stream));
      }
      catch (RuntimeException e) {
        return null;
      }
    }
    finally {
      sw.stop();
    }

  }

  private ClassInfo cachedInfo(TypeDescriptor type) {
    ClassInfo info = infoCache.get(type);
    if (info == null) {
      ClassMetadata meta = readClassInfo(type);
      if (meta != null) {
        info = new ClassInfo(meta);
        infoCache.put(type, info);
      }
    }
    return info;
  }
}
