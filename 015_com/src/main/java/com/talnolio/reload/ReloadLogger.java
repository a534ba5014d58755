package com.talnolio.reload;

import com.talnolio.javarebel.JrLogger;

public class ReloadLogger {

	/**
	 * A single logger shared by all module tracking code, under the "Modules" category.
	 */
	public static final JrLogger log = JrLogger.getLogger("Modules");
}
