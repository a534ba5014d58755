/*
 * Holds a resolved field: its owner name, flags, member info, the owner's version context and an
 * optional remapper. FieldAccessRewriter builds these while resolving fields and also uses them in
 * cache keys.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;

/**
 * Result of resolving a field.
 */
class ResolvedMember {

    final String name;
    final int flags;
    final MemberInfo2 member;
    final MarkerContext ownerInfo;
    final ClassRemapper remapper;

    ResolvedMember(String name, int flags, MemberInfo2 member, MarkerContext ownerInfo, ClassRemapper remapper) {
        this.name = name;
        this.flags = flags;
        this.member = member;
        this.ownerInfo = ownerInfo;
        this.remapper = remapper;
    }

    ResolvedMember(String name, int flags, MemberInfo2 member, MarkerContext ownerInfo) {
        this(name, flags, member, ownerInfo, null);
    }

  public boolean hasBridge() {
    // Tries to load the owner's companion class on every call and answers true when one exists.
    return CompanionClassLoader.loadCompanionClass(ownerInfo, name) != null;
  }

  public boolean needsWrap() {
    return BytecodeHelper.isSingleChar(member.getDescriptor());
  }

  public String internalOwner() {
    // Converts a dotted owner name to internal form, for example "p.A" becomes "p/A".
    return name.replace('.', '/');
  }

  public TypeDescriptor getReturnType() {
    // Non-wrapped field types are remapped through the owner's loader when an owner context
    // exists, and a remapper is built from the name and loader if none was given. Wrapped types
    // and members without an owner return the descriptor's type unchanged.
    if (!needsWrap()) {
      if (ownerInfo == null) {
        return TypeDescriptor.getType(member.getDescriptor());
      }
      ClassRemapper cr = remapper != null ? remapper : new ClassRemapper(name, ownerInfo.getLoader());
      return (TypeDescriptor)cr.mapValue(TypeDescriptor.getType(member.getDescriptor()));
    }

    return TypeDescriptor.getType(member.getDescriptor());
  }

  public int getMemberAccess() {
    return member.access;
  }

  public int getFlags() {
    return flags;
  }

  public ReloadModuleGroup getClassInfo() {
    return ownerInfo != null ? ownerInfo.getLoader() : null;
  }

  public MarkerContext getOwnerInfo() {
    return ownerInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !getClass().equals(o.getClass())) return false;
    ResolvedMember that = (ResolvedMember) o;
    // The name is compared by value and the flags numerically, but the member and owner context by
    // reference, so copies with equal content from separate lookups are distinct keys.
    return that.name.equals(name) && that.flags == flags && that.member == member && this.ownerInfo == that.ownerInfo;
  }

  @Override
  public int hashCode() {
    // A null name, member or owner context hashes as zero.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + flags;
    result = 31 * result + (member != null ? member.hashCode() : 0);
    result = 31 * result + (ownerInfo != null ? ownerInfo.hashCode() : 0);
    return result;
  }
}
