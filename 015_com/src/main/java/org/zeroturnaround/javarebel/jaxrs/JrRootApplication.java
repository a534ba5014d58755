package org.zeroturnaround.javarebel.jaxrs;

/**
 * Rebel JAX-RS extension to report application root resource changes.
 */
public interface JrRootApplication {

	/**
	 * Indicates that there was actually some change in the resources.
	 * 
	 * @return true if changes took place.
	 */
	public boolean jrHasResourceChanges();
	
}
