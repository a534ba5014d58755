/*
 * Finds which class in a type's hierarchy declares a named field, comparing by name and by the
 * descriptor of the field type's origin class. resolveOwner checks the class itself, then
 * searchOwner walks its super names depth first, then resolveOwner moves on to the superclass.
 * Results have three states: null means keep searching, an empty result stops the search with no
 * owner, and a filled result names the owner. findOwner maps both null and empty to null.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ClassInfo;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.TypeDescriptors;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.MethodHandles;

class FieldOwnerResolver {

  /**
   * Field type, as origin class.
   */
  private final Class<?> originClass;
  private final String fieldName;
  private final String fieldDescriptor;
  
  FieldOwnerResolver(String fieldName, Class<?> fieldType) {
    this.originClass = ReloadVersions.getOriginClass(fieldType);
    this.fieldName = fieldName;
    this.fieldDescriptor = TypeDescriptors.descriptorOf(originClass);
  }

  /**
   * Reports whether a static field with this name and origin type can be read through the class's
   * lookup; a missing field and a failed access both count as absent.
   */
  boolean hasStaticField(Class<?> c) {
    MethodHandles.Lookup lookup = LookupFactory.getLookup(c);
    try {
      lookup.findStaticGetter(c, fieldName, originClass);
      return true;
    } catch (NoSuchFieldException |IllegalAccessException e) {
      return false;
    }
  }

  boolean declaresField(ClassInfo declaringClass) {
    FieldTable typeInfo = declaringClass.getFields();
    if (typeInfo.findField(fieldName, fieldDescriptor) != null) {
      return true;
    } else if (!declaringClass.skipsPrivateFields()) {
      // Test private fields.
      return typeInfo.findPrivateField(fieldName, fieldDescriptor) != null;
    } else {
      return false;
    }
  }

  private FieldOwnerResult searchOwner(ClassInfo declaringClass) {
    for (String parent : declaringClass.getSuperNames()) {
      ClassInfo c = ClassInfo.resolve(declaringClass, parent);
      // A parent with no ClassInfo is loaded as a Class instead. A static field found there ends
      // the whole search with an empty result, while a parent that cannot be loaded is simply
      // passed over.
      if (c == null) {
        Class<?> parentType = declaringClass.getLoader().findClass(parent);
        if (parentType != null) {
          // If this parent type has a static field with that name, we stop searching.
          if (hasStaticField(parentType)) {
            return FieldOwnerResult.empty();
          }
        }
      } else if (declaresField(c)) {
        return FieldOwnerResult.of(c);
      } else {
        FieldOwnerResult r = searchOwner(c);
        if (r != null) {
          return r;
        }
      }
    }
    return null;
  }

  ClassInfo findOwner(Class<?> thisType) {
    FieldOwnerResult ownerResult = resolveOwner(ClassInfo.forClass(ReloadVersions.getCurrentClass(thisType)));
    return ownerResult != null ? ownerResult.getOwner() : null;
  }

  private FieldOwnerResult resolveOwner(ClassInfo declaringClass) {
    // First search this type.
    if (declaresField(declaringClass)) {
      return FieldOwnerResult.of(declaringClass);
    }
    FieldOwnerResult searchParentClasses = searchOwner(declaringClass);
    // If we found empty, return empty
    if (searchParentClasses != null) {
      return searchParentClasses;
    } else {
      // We search owner from superclass
      ClassInfo superclass = ClassInfo.superclassOf(declaringClass);
      // Stops with an empty result at the top of the hierarchy, or when the superclass's loader is
      // disabled.
      if (superclass == null || superclass.getLoader().isDisabled()) {
        return FieldOwnerResult.empty();
      } else {
        return resolveOwner(superclass);
      }
    }
  }

}
