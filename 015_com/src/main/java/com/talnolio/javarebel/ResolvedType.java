/*
 * Pairs a type name and index with its MethodInfo2 data and owning ReloadModule. It derives the
 * slash-form name, the access flags, and a TypeDescriptor, which is remapped through
 * VersionRemapper for non-simple types when a loader is present. Equality uses identity for the
 * data and the loader.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModule;

class ResolvedType {

  final String name;
  final int index;
  final MethodInfo2 classData;
  final ReloadModule loader;

  ResolvedType(String name, int index, MethodInfo2 classData, ReloadModule loader) {
    this.name = name;
    this.index = index;
    this.classData = classData;
    this.loader = loader;
  }

  public boolean isResolvable() {
    // This assumes loader is not null; it loads the class by name and checks that FieldCompanions
    // returns a companion for it.
    return FieldCompanions.getOrCreateCompanion(loader.loadClassByName(name)) != null;
  }

  public boolean isSimpleType() {
    return ReflectionCallRewriter.isSingleCharacter(classData.getName());
  }

  public String getInternalName() {
    // For example, "a.b.C" becomes "a/b/C".
    return name.replace('.', '/');
  }

  public TypeDescriptor getType() {
    if (!isSimpleType() && loader != null) {
      // The mapping is skipped for simple types and for a null loader; both cases fall to the
      // unmapped type below.
      return (TypeDescriptor)new VersionRemapper(name, loader).mapValue(TypeDescriptor.getType(classData.getName()));
    }
    return TypeDescriptor.getType(classData.getName());
  }

  public int getFlags() {
    return classData.access;
  }

  public ReloadModule getLoader() {
    return loader;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }
    
    ResolvedType other = (ResolvedType)o;
    // classData and loader are compared by reference, so two equal-looking objects built with
    // different MethodInfo2 instances are unequal.
    return other.name.equals(name) && other.index == index && other.classData == classData && other.loader == loader;
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + index;
    result = 31 * result + (classData != null ? classData.hashCode() : 0);
    result = 31 * result + (loader != null ? loader.hashCode() : 0);
    return result;
  }
}
