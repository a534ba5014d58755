/*
 * Lookup key of owner class, member name, descriptor and a strict flag; two keys are equal only
 * when all four match, nulls matching nulls, so a member looked up with and without the flag gets
 * two separate cache entries.
 */
package com.talnolio.javarebel;

class MethodKey {
  final Class owner;

  final String name;

  final String descriptor;

  final boolean strict;

  public MethodKey(Class owner, String name, String descriptor, boolean strict) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
    this.strict = strict;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    // The flag adds 1231 for true or 1237 for false, the constants Boolean.hashCode uses; keys
    // that differ only in strict end up 6*31*31 = 5766 apart in their hash.
    result = prime * result + (strict ? 1231 : 1237);
    result = prime * result + ((owner == null) ? 0 : owner.hashCode());
    result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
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
    MethodKey other = (MethodKey) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (strict != other.strict)
      return false;
    if (owner == null) {
      if (other.owner != null)
        return false;
    } else if (!owner.equals(other.owner))
      return false;
    if (descriptor == null) {
      if (other.descriptor != null)
        return false;
    } else if (!descriptor.equals(other.descriptor))
      return false;
    return true;
  }
}
