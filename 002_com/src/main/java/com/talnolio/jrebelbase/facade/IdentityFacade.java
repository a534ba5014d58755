/*
 * Decides reference identity in a way that holds across class reloads. ifAcmp returns true when
 * two references should count as different. Before reload it is plain !=. After reload, two
 * references still count as the same when they share an origin: the same _jr$gOrg() object for
 * versioned objects, the same origin class for Class values, or the same ArrayForwarder original
 * for Object arrays. compareObject and compareClass answer the positive question, and
 * ifAcmpInternal negates them.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedBase;

public class IdentityFacade {

	public static boolean ifAcmp(Object leftOperand, Object rightOperand) {
		return ifAcmpInternal(leftOperand, rightOperand);

	}

	public static boolean trueEquals(Object leftOperand, Object rightOperand) {
		return leftOperand == rightOperand;
	}

	public static boolean ifAcmpInternal(Object leftOperand, Object rightOperand) {

		if (ReloadState.beforeReload()) {
			return (leftOperand != rightOperand);
		}

		if (leftOperand == rightOperand) {
			return false;
		}
		if (leftOperand instanceof VersionedBase && rightOperand instanceof VersionedBase) {
			return !compareObject((VersionedBase)leftOperand, (VersionedBase)rightOperand);
		}
		if (leftOperand instanceof Class && rightOperand instanceof Class) {
			return !compareClass((Class<?>)leftOperand, (Class<?>)rightOperand);
		}

		if (isObjectArray(leftOperand) && isObjectArray(rightOperand)) {
			return !sameArrayOrigin((Object[])leftOperand, (Object[])rightOperand);
		}

		return (leftOperand != rightOperand);
	}

	private static boolean isObjectArray(Object obj) {
		return (obj instanceof Object[]);
	}

	private static boolean sameArrayOrigin(final Object[] leftOperand, final Object[] rightOperand) {
		return ArrayForwarder.arrayOriginal(leftOperand) == ArrayForwarder.arrayOriginal(rightOperand);
	}

	public static boolean compareObject(VersionedBase obj1, VersionedBase obj2) {
		if (ReloadState.beforeReload()) {
			return (obj1 == obj2);
		}
		if (obj1 == obj2) {
			return true;
		}
		// The origin object is only compared when obj1's _jr$iUpd() is true. Otherwise a Class
		// pair falls back to compareClass, and any other distinct pair is unequal.
		if (obj1._jr$iUpd()) {
			return sameOrigin(obj1, obj2);
		}
		if ((Object)obj1 instanceof Class && (Object)obj2 instanceof Class) {
			return compareClass((Class<?>)(Object)obj1, (Class<?>)(Object)obj2);
		}

		return false;
	}

	private static boolean sameOrigin(VersionedBase obj1, VersionedBase obj2) {
		return obj1._jr$gOrg() == obj2._jr$gOrg();
	}

	public static boolean compareClass(Class<?> leftOperand, Class<?> rightOperand) {
		// Two different versions of a class compare equal when their origin classes are the same.
		return leftOperand == rightOperand ||
				VersionFacade.getOriginClass(leftOperand) == VersionFacade.getOriginClass(rightOperand);
	}
}
