/*
 * Value key for caching a member lookup by owner class, name and descriptor; equals and hashCode
 * both cover all three fields and treat a null field as equal only to another null, so equal keys
 * always hash alike in a HashMap.
 */
package com.talnolio.javarebel;

class MemberKey3 {
  final Class owner;

  final String name;

  final String descriptor;

  public MemberKey3(Class owner, String name, String descriptor) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Fields fold in descriptor, name, owner order with multiplier 31; with all three null the
    // result is 31*(31*(31*1+0)+0)+0 = 29791.
    result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((owner == null) ? 0 : owner.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MemberKey3 other = (MemberKey3) obj;
    if (descriptor == null) {
      if (other.descriptor != null)
        return false;
    } else if (!descriptor.equals(other.descriptor))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (owner == null) {
      if (other.owner != null)
        return false;
    } else if (!owner.equals(other.owner))
      return false;
    return true;
  }

}
