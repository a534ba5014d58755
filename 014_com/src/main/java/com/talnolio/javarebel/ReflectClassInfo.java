/*
 * Exposes a loaded Class through the ClassInfo3 API, wrapping related classes in new
 * ReflectClassInfo instances on each call.
 */
package com.talnolio.javarebel;

class ReflectClassInfo extends ClassInfo3 {

	Class<?> type;

	ReflectClassInfo(Class<?> type) {
		this.type = type;
	}

	@Override
	ClassInfo3 getSuperclass() {
		Class<?> superc = type.getSuperclass();
		// Object, interfaces and primitive types have no superclass, so null is returned for them.
		return superc != null ? new ReflectClassInfo(superc) : null;
	}

	@Override
	boolean isInterface() {
		return type.isInterface();
	}

	@Override
	ClassInfo3[] getInterfaces() {
		// Only directly declared interfaces are wrapped, and the array is empty when there are
		// none.
		Class<?>[] ifaces = type.getInterfaces();
		ClassInfo3[] result = new ClassInfo3[ifaces.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ReflectClassInfo(ifaces[i]);
		}
		return result;
	}

	@Override
	String getName() {
		return type.getName();
	}

	/**
	 * Uses reflection when the other side is backed by a loaded class as well.
	 */
	@Override
	boolean isAssignableTo(ClassInfo3 other) {
		if (other instanceof ReflectClassInfo)
			return type.isAssignableFrom(((ReflectClassInfo) other).type);
		else
			return super.isAssignableTo(other);
	}

}
