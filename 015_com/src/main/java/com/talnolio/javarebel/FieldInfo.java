/*
 * Describes one field. Its name and descriptor are stored only as an index into MemberIndex and
 * are looked up again on each access, alongside the access and flag bits. Equality covers all
 * four. An optional string value can be attached for later matching, and isReloadableType checks
 * the field's types against the module registry, caching only a positive answer.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public final class FieldInfo {

  private final int descriptorIndex;
  public final int access;

  public final int flags;

  /**
   * Only a true result is cached. A false answer is recomputed on each call, so a type that
   * becomes tracked later is still picked up.
   */
  private volatile boolean reloadableCache = false;

  /**
   * Set through setValue; LambdaTable.score compares these values between two lambda
   * implementation entries.
   */
  private volatile String cachedValue = null;

  FieldInfo(String name, String description, int access, int flags) {
    this.descriptorIndex = MemberIndex.indexOf(name, description);
    this.access = access;
    this.flags = flags;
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
    } else if (!(aThat instanceof FieldInfo)) {
      result = false;
    } else {
      FieldInfo that = (FieldInfo) aThat;
      result = flags == that.flags && this.access == that.access && getDescriptor().equals(that.getDescriptor()) && getName().equals(that.getName());
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Uses the same four parts as equals, so equal instances get equal hashes. Integer overflow
    // simply wraps.
    return getDescriptor().hashCode() + 31 * getName().hashCode() + 31 * access + 31 * flags;
  }

  public boolean isStatic() {
    return AccessFlags.isStatic(access);
  }

  public boolean isFinal() {
    return AccessFlags.isFinal(access);
  }

  public boolean isPrivate() {
    return AccessFlags.isPrivate(access);
  }

  public String getValue() {
    return cachedValue;
  }

  public void setValue(String value) {
    cachedValue = value;
  }

  public boolean isReloadableType() {
    if (reloadableCache) {
      return true;
    }
    if (referencesLoader(TypeDescriptor.getType(getName()))) {
      reloadableCache = true;
      return true;
    }
    // Reached only when the first check fails. Each argument type is tried in order, and the first
    // hit ends the loop.
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(getName());
    for (TypeDescriptor td : types) {
      if (referencesLoader(td)) {
        reloadableCache = true;
        return true;
      }
    }
    return false;
  }

  // unwraps array types, then checks whether the object type is tracked
  private static boolean referencesLoader(TypeDescriptor type) {
    while (type.getSort() == 9) {
      type = type.getElementType();
    }
    return (type.getSort() == 10) && ModuleRegistry.isTrackedClass(type.getClassName());
  }
}
