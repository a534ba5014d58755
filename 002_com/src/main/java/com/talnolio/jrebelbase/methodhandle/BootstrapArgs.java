/*
 * Holds the marker interface and bridge descriptors that LambdaSupport.parseBootstrap reads from a
 * lambda bootstrap call.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.TypeDescriptor;

public class BootstrapArgs {
	public final TypeDescriptor[] markerInterfaces;
	public final TypeDescriptor[] bridges;
	
	public BootstrapArgs(TypeDescriptor[] markerInterfaces, TypeDescriptor[] bridges) {
		this.markerInterfaces = markerInterfaces;
		this.bridges = bridges;
	}
}
