package org.zeroturnaround.jrebel.glassfish.weld;

// This interface should be implemented by classes that manage Interceptor Chain.
public interface JrInterceptorManager {

	// This should provide the appropriate interceptor chain associated with
	// specified method-key. the call-site object, should be provided in order
	// to create chain-instance(aka interceptor-chain container)
	Object jrGetAroundInvokeChain(Object methodKey, Object caller);
}
