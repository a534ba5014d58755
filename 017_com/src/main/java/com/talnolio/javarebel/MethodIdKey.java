/*
 * Hash key that identifies a method by one integer index, looked up from the method's name and
 * descriptor; hash and equality rest solely on that index.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

final class MethodIdKey
{
  private final int id;

  MethodIdKey(Method method)
  {
    Integer value = SymbolTable.getOrAddIndex(method.getName(), 
      TypeDescriptor.getMethodDescriptor(method));

    // A null index maps to -1, so all keys whose lookup gave null are equal to each other.
    this.id = (value != null ? value.intValue() : -1);
  }

  public int hashCode()
  {
    return this.id;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MethodIdKey other = (MethodIdKey)obj;
    if (this.id != other.id)
      return false;
    return true;
  }
}
