/*
 * Keeps one RebelServletContext per thread. JettyContainerServiceCBP's rewritten initContext sets
 * it and then clears it with null.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContextHelper {

	private static final ThreadLocal<RebelServletContext> servletContext = new ThreadLocal<RebelServletContext>();

	public static void set(RebelServletContext rebelServletContext) {
		servletContext.set(rebelServletContext);
	}

	public static RebelServletContext get() {
		return servletContext.get();
	}
}
