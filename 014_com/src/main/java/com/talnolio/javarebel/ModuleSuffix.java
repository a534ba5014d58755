/*
 * Names three module kinds, each with its name suffix.
 */
package com.talnolio.javarebel;

public enum ModuleSuffix {
	SYSTEM(".s"), UPDATABLE(".u"), UPDATABLE2(".u2");
	
	private final String suffix;
	
	/**
	 * An unstable module is always SYSTEM whatever noUpdate says; a stable one is UPDATABLE when
	 * noUpdate is true, else UPDATABLE2.
	 */
	public static ModuleSuffix select(boolean stable, boolean noUpdate) {
		if (!stable)
			return SYSTEM;
		
		return noUpdate ? UPDATABLE : UPDATABLE2;
	}

	private ModuleSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public String getSuffix() {
		return suffix;
	}
}
