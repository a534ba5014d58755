/*
 * Bundles a lambda method's ResolvedMethod with its MethodType and the ClassMeta of its owner,
 * which ClassMeta.forClass looks up or creates at construction. The name and ref kind come from
 * the ResolvedMethod, and the parameter and return types come from the MethodType.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.invoke.MethodType;

/** Convenience metadata holder class */
class LambdaMethodInfo {
	
	private final ClassMeta meta;
	
	private final MethodType methodType;
	private final ResolvedMethod methodInfo;

	LambdaMethodInfo(Class<?> owner, ResolvedMethod methodInfo, MethodType type) {
		this.meta = ClassMeta.forClass(owner);
		this.methodInfo = methodInfo;
		this.methodType = type;
	}

	public String getName() {
		return methodInfo.getName();
	}
	
	public Class<?>[] getParameterTypes() {
		return methodType.parameterArray();
	}
	
	public Class<?> getReturnType() {
		return methodType.returnType();
	}

	public int getRefKind() {
		return methodInfo.index;
	}
	
	public ClassMeta getMeta() {
		return meta;
	}
}
