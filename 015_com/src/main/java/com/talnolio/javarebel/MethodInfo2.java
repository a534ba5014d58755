/*
 * Describes one method, keyed by a MemberIndex entry for its name and descriptor, together with
 * its access and flag bits and an optional default value. equals and hashCode cover every part
 * except the default value.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;

public final class MethodInfo2 {

  private final int descriptorIndex;
  public final int access;
  public final int flags;
  public final Object defaultValue;

  public MethodInfo2(String name, String description, int access, int flags, Object defaultValue) {
    this.descriptorIndex = MemberIndex.indexOf(name, description);
    this.access = access;
    this.flags = flags;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return MemberIndex.nameOf(descriptorIndex);
  }

  public String getDescriptor() {
    return MemberIndex.descriptorOf(descriptorIndex);
  }

  @Override
  public boolean equals(Object aThat) {
    boolean result;
    if (this == aThat) {
      result = true;
    } else if (!(aThat instanceof MethodInfo2)) {
      result = false;
    } else {
      MethodInfo2 that = (MethodInfo2) aThat;
      result = flags == that.flags && this.access == that.access && getDescriptor().equals(that.getDescriptor()) && getName().equals(that.getName());
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which also ignores defaultValue, so two methods that differ only in
    // their default value compare equal and hash alike.
    return getDescriptor().hashCode() + 31 * getName().hashCode() + 31 * access + 31 * flags;
  }

  /**
   * True only for a one-character name, e.g. a but not ab.
   */
  public boolean hasShortName() {
    return getName().length() == 1;
  }

  public boolean isStatic() {
    return AccessFlags.isStatic(access);
  }

  public boolean isOverridable() {
    // All conditions must hold: static and final access; not a member accepted by
    // ReloadFilters.isJaveleonMember; and a name that is one character long, equals
    // ClassSetHolder.STRING_DESC, or passes AccessFlags.isBoxedType.
    return AccessFlags.isStatic(access) && AccessFlags.isFinal(access) && !ReloadFilters.isJaveleonMember(getDescriptor(), access) && (hasShortName() || getName().equals(ClassSetHolder.STRING_DESC) || AccessFlags.isBoxedType(getName()));
  }
}
