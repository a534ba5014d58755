/*
 * Identifies a method by a single Integer computed from its name and the key MemberKeys gives for
 * it. Equality and hashing depend only on that value, so two methods that yield the same Integer
 * count as the same.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

class MethodFingerprint {

	private MethodFingerprint(Method m) {
		this.signatureHash = MemberNames.idOf(m.getName(), MemberKeys.keyOf(m));
	}

	private Integer signatureHash;

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31, because 31 * 1 + 0 = 31.
		result = prime * result + ((signatureHash == null) ? 0 : signatureHash.hashCode());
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
		MethodFingerprint other = (MethodFingerprint)obj;
		if(signatureHash == null) {
			if(other.signatureHash != null) {
				return false;
			}
		} else if(!signatureHash.equals(other.signatureHash)) {
			return false;
		}
		return true;
	}

}
