/*
 * Identity key for a reflected field, built from its declaring class, a HashUtil hash of its name
 * and its type, so fields can be looked up by value in hash maps.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class FieldKey {

  private Class declaringClass;
  private Integer name;
  private Class type;

  public FieldKey(Field field) {
    this.declaringClass = field.getDeclaringClass();
    this.name = HashUtil.hash(field.getName());
    this.type = field.getType();
  }

  /**
   * Combines the three parts with the usual multiply-by-31 fold; a null part adds 0.
   */
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ((name == null) ? 0 : name.hashCode());
    result = PRIME * result + ((declaringClass == null) ? 0 : declaringClass.hashCode());
    result = PRIME * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  /**
   * Two keys match only when all three parts match, with null equal only to null; since exact
   * classes are compared, a subclass instance never equals a FieldKey.
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final FieldKey other = (FieldKey) obj;
    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;
    if (declaringClass == null) {
      if (other.declaringClass != null) return false;
    } else if (!declaringClass.equals(other.declaringClass)) return false;
    if (type == null) {
      if (other.type != null) return false;
    } else if (!type.equals(other.type)) return false;
    return true;
  }
}
