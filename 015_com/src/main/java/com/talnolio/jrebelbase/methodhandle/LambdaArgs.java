/*
 * Pairs marker interface types with bridge method types, as returned by
 * LambdaSupport.parseLambdaArgs for rebuilding a lambda.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.JavaType;

public class LambdaArgs {

	public final JavaType[] markers;

	public final JavaType[] bridges;

	public LambdaArgs(JavaType[] markers, JavaType[] bridges) {
		this.markers = markers;
		this.bridges = bridges;
	}
}
