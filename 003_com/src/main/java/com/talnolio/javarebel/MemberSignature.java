/*
 * Pairs a modifier mask with an Integer id that SelectorUtil.register hands out for a name and
 * descriptor. The name and descriptor are read back through that id rather than stored here.
 * Equality and hashing use only the id, so two signatures that differ only in modifiers are equal.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class MemberSignature {
  
  private int modifiers;
  private final Integer signatureId;
  
  public MemberSignature(final int modifiers, final String name, final String desc) {
    this.modifiers = modifiers;
    this.signatureId = SelectorUtil.register(name, desc);
  }
  
  public String getName() {
    return SelectorUtil.nameOf(this.signatureId);
  }
  
  public String getDescriptor() {
    return SelectorUtil.descriptorOf(this.signatureId);
  }
  
  public int getModifiers() {
    return this.modifiers;
  }

  public String toString() {
    return Modifier.toString(this.modifiers) + " " + getName() + " " + getDescriptor();
  }
  
  /**
   * The hash comes from the id alone, which keeps it consistent with equals, where the modifiers
   * are ignored.
   */
  public int hashCode() {
    return signatureId.hashCode();
  }
  
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    MemberSignature other = (MemberSignature) obj;
    if (signatureId == null) {
      if (other.signatureId != null) return false;
    } else if (!signatureId.equals(other.signatureId)) return false;
    return true;
  }
}
