/*
 * A reflected method's name, return type and ordered parameter types make up an equality key, so
 * methods with matching signatures compare equal even when declared in different classes. The
 * declaring class plays no part in either `equals` or `hashCode`.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

final class MethodSignature4 {
  private String name;
  private Class returnType;
  private Class[] parameterTypes;
  public MethodSignature4(Method m) {
    name = m.getName();
    returnType = m.getReturnType();
    parameterTypes = m.getParameterTypes();
  }

  /**
   * The hash folds the same three fields `equals` compares, using multiplier 31, so equal
   * signatures always hash alike.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    // Parameter types are folded in order, so swapping (int, String) to (String, int) normally
    // changes the hash.
    for (int i = 0; i < parameterTypes.length; i++) {
      Class c = parameterTypes[i];
      result = prime * result + c.hashCode();
    }
    result = prime * result + ((returnType == null) ? 0 : returnType.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MethodSignature4 other = (MethodSignature4)obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    // Arrays are compared element by element in order, so the same types in a different order are
    // not equal.
    if (!Arrays.equals(parameterTypes, other.parameterTypes))
      return false;
    if (returnType == null) {
      if (other.returnType != null)
        return false;
    } else if (!returnType.equals(other.returnType))
      return false;
    return true;
  }
}
