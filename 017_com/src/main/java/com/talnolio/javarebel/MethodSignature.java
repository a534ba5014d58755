/*
 * Value key for a method, built from an Integer id for its name plus its ordered parameter types.
 * equals and hashCode both cover these two parts, so the key can be used in hash-based maps and
 * sets.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Method signature (name and parameter types)
 * <p>
 * Container for storing method signature *without* the class name and owner.
 */
class MethodSignature {

	public MethodSignature(String methodName, Class[] paramTypes) {
		this.nameHash = ConstantPoolStats.idOf(methodName);
		// A null array becomes an empty one, so a no-argument signature compares equal whether it
		// was built from null or from an empty array.
		this.paramTypes = paramTypes != null ? paramTypes : new Class[0];
	}

	public MethodSignature(Method m) {
		this(m.getName(), m.getParameterTypes());
	}

	private final Integer nameHash;
	private final Class[] paramTypes;

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nameHash == null) ? 0 : nameHash.hashCode());
		// hashArray computes the same values as Arrays.hashCode, which keeps hashCode consistent
		// with the Arrays.equals check in equals.
		result = prime * result + hashArray(paramTypes);
		return result;
	}

	private static int hashArray(Object[] arr) {
		final int prime = 31;
		if(arr == null) {
			return 0;
		}
		int result = 1;
		for(int i = 0; i < arr.length; i++) {
			result = prime * result + ((arr[i] == null) ? 0 : arr[i].hashCode());
		}
		return result;
	}

	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		MethodSignature other = (MethodSignature)obj;
		if(nameHash == null) {
			if(other.nameHash != null) {
				return false;
			}
		} else if(!nameHash.equals(other.nameHash)) {
			return false;
		}
		// Parameter classes are compared in order with Class.equals, which is identity. Same-named
		// classes from different class loaders therefore differ.
		if(!Arrays.equals(paramTypes, other.paramTypes)) {
			return false;
		}
		return true;
	}

}
