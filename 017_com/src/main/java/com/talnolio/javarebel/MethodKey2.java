/*
 * Hash key for a method built from an index of its name plus its parameter types; hash and
 * equality combine both, so overloads with one name stay distinct.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

final class MethodKey2
{
  private final int methodId;
  private final Class[] paramTypes;

  public MethodKey2(String name, Class[] paramTypes)
  {
    Integer id = StringCache.getIndex(name);
    // Names absent from the cache all get -1 and are then told apart only by their parameter
    // types.
    this.methodId = (id != null ? id.intValue() : -1);

    // A null parameter array is stored as empty, so null and no parameters give equal keys.
    this.paramTypes = (paramTypes == null ? new Class[0] : paramTypes);
  }

  public MethodKey2(Method method) {
    this(method.getName(), method.getParameterTypes());
  }

  public int hashCode()
  {
    // Example: methodId 2 with no parameters gives 31 * 2 + 1 = 63.
    return 31 * this.methodId + arrayHash(this.paramTypes);
  }

  /**
   * Uses the same element-wise 31-multiplier scheme as Arrays.hashCode, so it agrees with the
   * Arrays.equals check in equals.
   */
  private static int arrayHash(Object[] arr) {
    if (arr == null)
      return 0;
    int result = 1;

    for (int i = 0; i < arr.length; i++) {
      result = 31 * result + (arr[i] == null ? 0 : arr[i].hashCode());
    }
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MethodKey2 other = (MethodKey2)obj;
    if (this.methodId != other.methodId)
      return false;
    if (!(Arrays.equals(this.paramTypes, other.paramTypes)))
      return false;
    return true;
  }
}
