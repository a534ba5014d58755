/*
 * Runtime notified with descriptor maps from before and after a class replacement.
 */
package com.talnolio.javarebel;

public interface RebelRuntimeListenerApi extends RebelRuntimeApi {
	public void notifyClassReplaced(DescriptorMap beforeReload, DescriptorMap afterReload, boolean roleAssumed);
}
