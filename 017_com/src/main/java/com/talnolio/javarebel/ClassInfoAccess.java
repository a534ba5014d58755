package com.talnolio.javarebel;

public interface ClassInfoAccess extends RebelRuntimeApi {
	/**
	 * Combines a runtime's loader access with a single ClassFileEntry.
	 */
	public ClassFileEntry getClassInfo();
}
