package org.zeroturnaround.jrebel.glassfish.ws;

public interface JrWebServicesApplication {
	public void jrReinitialize();
}
