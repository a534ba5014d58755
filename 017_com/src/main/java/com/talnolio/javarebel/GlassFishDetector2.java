/*
 * Determines once, at class initialization, whether the server integration reports the name
 * "glassfish", logs the result and keeps it in GLASSFISH.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * GlassFish detection
 */
class GlassFishDetector2 {

	public static final boolean GLASSFISH = detectGlassFish();

	private static boolean detectGlassFish() {
		boolean glassFish = "glassfish".equals(SDKServerIntegrationImpl.getServerName());
		LoggerFactory.getInstance().log("GlassFish detected: " + glassFish);
		return glassFish;
	}

}
