/*
 * Holds the marker interfaces and bridge types that LambdaHelper2 reads from lambda bootstrap
 * arguments.
 */
package com.talnolio.javarebel;

public class LambdaMarkers {
	public final TypeDescriptor[] markerInterfaces;
	public final TypeDescriptor[] bridges;

	public LambdaMarkers(TypeDescriptor[] markerInterfaces, TypeDescriptor[] bridges) {
		this.markerInterfaces = markerInterfaces;
		this.bridges = bridges;
	}
}
