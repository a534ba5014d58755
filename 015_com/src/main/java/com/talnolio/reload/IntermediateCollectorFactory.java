/*
 * Wraps construction of IntermediateCollector as a PrivilegedAction so that
 * SecurityController.doWithoutSecurityManager can run it.
 */
package com.talnolio.reload;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class IntermediateCollectorFactory implements SecurityController.PrivilegedAction<IntermediateCollector> {

	public IntermediateCollector createCollector() {
		return new IntermediateCollector();
	}

	@Override
	public IntermediateCollector run() {
		return createCollector();
	}

}
