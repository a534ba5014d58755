/*
 * Holds a method's name, return type and parameter types so methods can be compared by signature,
 * for example as hash keys. The declaring class is not stored, so methods in different classes
 * with the same name and types are equal. hashCode and equals read the same three fields, so equal
 * signatures always hash alike.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 *
 * Fingerprinting for methods
 *
 */
class MethodSignature {
    private String name;
    private Class returnType;
    private Class[] parameterTypes;

    public MethodSignature(Method m) {
        this.name = m.getName();
        this.returnType = m.getReturnType();
        this.parameterTypes = m.getParameterTypes();
    }

    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((name == null) ? 0 : name.hashCode());
        // Parameter order changes the hash, matching Arrays.equals, which compares the arrays
        // element by element in order.
        for (int i = 0; i < parameterTypes.length; i++) {
            result = PRIME * result + parameterTypes[i].hashCode();
        }
        result = PRIME * result + ((returnType == null) ? 0 : returnType.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MethodSignature other = (MethodSignature) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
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
