/*
 * Finds which class in a ClassChange hierarchy supplies a method with a given name and descriptor.
 * It checks the class itself, then recursively walks superclasses, stopping at one whose loader
 * has multiple versions, and then makes a depth-first walk through the class's interfaces. The
 * first match is returned as a ResolveResult, or the shared empty result if there is none. Each
 * instance holds the name and descriptor for the length of one recursive search.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ResolvedMethod;
import java.lang.reflect.Modifier;

class MethodResolver {

  private final String methodName;
  private final String methodDescriptor;

  private MethodResolver(String methodName, String methodDescriptor) {
    this.methodName = methodName;
    this.methodDescriptor = methodDescriptor;
  }

  static ResolveResult resolve(ClassChange origin, String methodName, String methodDescriptor) {
    MethodResolver resolver = new MethodResolver(methodName, methodDescriptor);
    // Null here means nothing matched anywhere, and it is turned into the empty result so callers
    // never get null.
    ResolveResult target = resolver.searchHierarchy(origin);
    return target != null ? target : ResolveResult.empty();
  }

  // depth-first search through the implemented interfaces
  private ResolveResult searchSupertypes(ClassChange origin) {
    for (ClassChange info : ClassChange.getInterfaceInfos(origin)) {
      ResolvedMethod info_ = findMember(info, methodName, methodDescriptor);
      // Only non-static, non-private interface members stop the search here; any other match is
      // searched past.
      if (info_ != null && !info_.isStatic() && !Modifier.isPrivate(info_.access)) {
        return ResolveResult.of(info);
      }
      // A superinterface is searched fully before the next sibling interface is tried.
      ResolveResult result = searchSupertypes(info);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  // the class itself, then its superclasses, then its interfaces
  private ResolveResult searchHierarchy(ClassChange origin) {
    // Any match on the class itself wins, including static or private ones; only interface matches
    // are filtered.
    if (hasMember(origin, methodName, methodDescriptor)) {
      return ResolveResult.of(origin);
    }
    ClassChange superClass = ClassChange.getSuperClassInfo(origin);
    // A superclass whose loader has multiple versions is not searched at all, including its own
    // interfaces.
    if (superClass != null && !superClass.getOwner().getLoader().hasMultipleVersions()) {
      ResolveResult target = searchHierarchy(superClass);
      if (target != null) {
        return target;
      }
    }
    ResolveResult target = searchSupertypes(origin);
    if (target != null) {
      return target;
    }
    return null;
  }

  private static ResolvedMethod findMember(ClassChange info, String name, String descriptor) {
    return info.getMethods().findMember(name, descriptor);
  }

  private static boolean hasMember(ClassChange info, String name, String descriptor) {
    return findMember(info, name, descriptor) != null;
  }

}
