/*
 * Finds which class-change record declares a field of a given name and type. The search checks the
 * class, then its interfaces depth-first, then its superclasses, and stops before a root-module
 * superclass. The field type is reduced once to its origin class and descriptor, and both are
 * reused by every lookup. A null OwnerResult means keep searching, while the empty result ends the
 * search with no record, which findOwner turns into null.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.MemberTable;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.MethodHandles;

/* default */class FieldOwnerFinder {
  private final Class<?> originClass;
  private final String fieldName;
  private final String descriptor;

  FieldOwnerFinder(String fieldName, Class<?> fieldType) {
    this.originClass = VersionFacade.getOriginClass(fieldType);
    this.fieldName = fieldName;
    this.descriptor = TypeDescriptor.getDescriptor(originClass);
  }

  /**
   * True when a lookup made for clazz finds a static getter with this name and origin type; a
   * missing or inaccessible field counts as absent.
   */
  boolean hasStaticField(Class<?> clazz) {
    MethodHandles.Lookup lookup = LookupFactory.forClass(clazz);
    try {
      lookup.findStaticGetter(clazz, fieldName, originClass);
      return true;
    } catch (NoSuchFieldException | IllegalAccessException e) {
      return false;
    }
  }

  /**
   * Matches name and descriptor through findMethod on the record's field table, or through
   * findField for non-interfaces only.
   */
  boolean declaresField(ClassChange info) {
    MemberTable members = info.getFields();
    return members.findMethod(fieldName, descriptor) != null
      || !info.isInterface() && members.findField(fieldName, descriptor) != null;
  }

  /**
   * Walks interfaces in declared order. An interface without a change record is loaded through the
   * owner's loader; if it has the static field, the search ends with the empty result. Returns
   * null when no interface settles it.
   */
  private OwnerResult searchOwner(final ClassChange class_info) {
    for (String iname : class_info.getInterfaceNames()) {
      ClassChange iface = ClassChange.findClassInfo(class_info, iname);
      if (iface == null) {
        Class<?> c = class_info.getOwner().loadClass(iname);
        if (c != null && hasStaticField(c))
          return OwnerResult.empty();
      } else {
        if (declaresField(iface)) {
          return OwnerResult.of(iface);
        }

        // Descends into the interface's own interfaces before moving on to the next sibling.
        OwnerResult iface_result = searchOwner(iface);
        if (iface_result != null) return iface_result;
      }
    }
    return null;
  }

  ClassChange findOwner(Class<?> cl) {
    // Starts from the change record of the current version of cl; an empty result also maps to
    // null.
    OwnerResult result = findOwnerRecursive(ClassChange.getClassInfo(VersionFacade.getCurrentClass(cl)));
    return result != null ? result.getOwner() : null;
  }

  private OwnerResult findOwnerRecursive(final ClassChange info) {
    // short circuit
    if (declaresField(info)) {
      return OwnerResult.of(info);
    }

    // check interfaces
    OwnerResult result = searchOwner(info);
    if (result != null) return result;

    // check superclasses
    ClassChange superClassInfo = ClassChange.getSuperClassInfo(info);
    // Superclasses in the root module are not searched; reaching one ends with the empty result.
    if (superClassInfo != null && !superClassInfo.getOwner().isRoot()) {
      return findOwnerRecursive(superClassInfo);
    }
    return OwnerResult.empty();
  }
}
