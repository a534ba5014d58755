package org.zeroturnaround.jrebel.glassfish.weld;

/**
 * Implemented by around-invoke chains whose interceptor chain can be updated.
 */
public interface JrAroundInvokeChainImpl {

	/**
	 * It sets the appropriate interceptor chain to the method's call-site.
	 * 
	 * @param jrInterceptorManager interceptor manager to provide interceptor chain
	 * @param methodKey method-id for which the interceptor chain is updated
	 * @param caller call-site object to set the chain
	 */
	void prepareUpdate(JrInterceptorManager jrInterceptorManager, Object methodKey, Object caller);
}
