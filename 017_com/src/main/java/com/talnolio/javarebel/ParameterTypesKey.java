/*
 * Turns a constructor's parameter types into a map key with value equality: two keys are equal
 * when their Class arrays match element by element, and the hash is built from the same elements.
 * A null array is stored as an empty one, so it equals the key of a no-argument constructor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.Arrays;

final class ParameterTypesKey {
  private final Class[] parameterTypes;

  ParameterTypesKey(Constructor constructor) {
    this(constructor.getParameterTypes());
  }

  ParameterTypesKey(Class[] parameterTypes) {
    this.parameterTypes = parameterTypes == null ? new Class[0] : parameterTypes;
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    for (int i = 0; i < parameterTypes.length; i++) {
      result = prime * result + parameterTypes[i].hashCode();
    }
    return result;
  }

  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    ParameterTypesKey other = (ParameterTypesKey)obj;
    if(!Arrays.equals(parameterTypes, other.parameterTypes)) return false;
    return true;
  }
}
