/*
 * Looks up the owner's ClassMeta once at construction. It then answers name, modifiers and member
 * index from the ResolvedMethod, and parameter and return classes from the MethodType.
 * ForwardHelper.forwardInvoke passes the owner meta and index to forward a call.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.invoke.MethodType;

/**
 * Joins the owner's meta, a ResolvedMethod giving name and access flags, and a MethodType giving
 * parameter and return classes.
 */
class MethodSignature {

	private final ClassMeta ownerMeta;
	private final MethodType methodType;
	private final ResolvedMethod descriptor;

	MethodSignature(Class<?> owner, ResolvedMethod descriptor, MethodType methodType) {
		this.ownerMeta = ClassMeta.forClass(owner);
		this.descriptor = descriptor;
		this.methodType = methodType;
	}

	public String getMethodName() {
		return descriptor.getName();
	}

	public Class<?>[] getParameterTypes() {
		return methodType.parameterArray();
	}

	public Class<?> getReturnType() {
		return methodType.returnType();
	}

	public int getModifiers() {
		return descriptor.access;
	}

	public int getIndex() {
		return descriptor.index;
	}

	public ClassMeta getOwnerMeta() {
		return ownerMeta;
	}

}
