/*
 * Records where a field lookup ended: the owning class name, its kind flags, the member, the
 * changeset it came from, and an optional remapper. InvokeRewriter builds these during resolution
 * and reads them to decide how to emit an access. AccessorKey uses them as part of its cache key.
 * getDescriptorType remaps the member's descriptor through the given remapper, or through one
 * built from the changeset's loader. It skips remapping when isStaticMember holds or there is no
 * changeset.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.Changeset;
import com.talnolio.reload.ReloadModuleGroup;

class ResolvedMember  {

  final String className;
  final int kind;
  final MemberInfo member;
  final Changeset classInfo;
  final ClassNameRemapper remapper;

  ResolvedMember(final String className, int kind, final MemberInfo member, final Changeset classInfo) {
    this(className, kind, member, classInfo, null);
  }

  ResolvedMember(final String className, int kind, final MemberInfo member, final Changeset classInfo, final ClassNameRemapper remapper) {
    this.className = className;
    this.kind = kind;
    this.member = member;
    this.classInfo = classInfo;
    this.remapper = remapper;
  }

  public boolean isOverridden() {
    // Overridden means RedirectHelper finds a redirect for this class name in its changeset.
    return RedirectHelper.findRedirect(classInfo, className) != null;
  }

  public boolean isStaticMember() {
    return TypeHelper.isWide(member.getDescriptor());
  }

  public String getInternalName() {
    // Dotted names become slash form; for example, a.b.C gives a/b/C.
    return className.replace('.', '/');
  }

  public TypeDescriptor getDescriptorType() {
    if (!isStaticMember() && classInfo != null) {
      return (TypeDescriptor)
        (remapper != null ? remapper : new ClassNameRemapper(className, classInfo.getLoader()))
          .remapObject(TypeDescriptor.fromDescriptor(member.getDescriptor()));
    } else {
      return TypeDescriptor.fromDescriptor(member.getDescriptor());
    }
  }

  public int getMemberAccess() {
    return member.access;
  }

  public int getKind() {
    return kind;
  }

  public ReloadModuleGroup getOwnerInfo() {
    return classInfo != null ? classInfo.getLoader() : null;
  }

  public Changeset getOwnerClass() {
    return classInfo;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final ResolvedMember member1 = (ResolvedMember) o;

    // member and classInfo are compared by identity and remapper is ignored, so two instances
    // match only when they share the same MemberInfo and Changeset objects.
    return member1.className.equals(className)
      && member1.kind == kind
      && member1.member == member
      && member1.classInfo == classInfo;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields equals compares, with null counted as 0.
    int result = className != null ? className.hashCode() : 0;
    result = 31 * result + kind;
    result = 31 * result + (member != null ? member.hashCode() : 0);
    result = 31 * result + (classInfo != null ? classInfo.hashCode() : 0);
    return result;
  }

}
