package com.talnolio.javarebel;

public interface ClassInfoAccess extends RebelRuntimeApi {
	/**
	 * Combines a runtime's loader access with a single ClassInfo.
	 */
	public ClassInfo getClassInfo();
}
