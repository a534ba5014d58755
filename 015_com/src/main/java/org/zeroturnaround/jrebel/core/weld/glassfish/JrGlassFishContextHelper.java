/*
 * Operations on GlassFish's current invocation context and its application environment stack,
 * called through GlassfishUtil.
 */
package org.zeroturnaround.jrebel.core.weld.glassfish;

public interface JrGlassFishContextHelper {

	Object jrGetCurrent();

	void jrEnter(Object ctx);

	void jrExit(Object ctx);

	void jrPushAppEnvironment(Object env);

	void jrPopAppEnvironment();

	Object jrPeekAppEnvironment();
}
