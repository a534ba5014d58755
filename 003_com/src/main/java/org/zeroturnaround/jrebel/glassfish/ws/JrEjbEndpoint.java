package org.zeroturnaround.jrebel.glassfish.ws;

public interface JrEjbEndpoint {
	boolean jrIsSecure();
	String jrGetContextRoot();
}
