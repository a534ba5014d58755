/*
 * Contract for building a TransformResult for a named resource of a given size.
 */
package com.talnolio.javarebel;

/**
 * Creates transforms for resources.
 */
public interface TransformFactory {
	TransformResult createTransform(RebelSession pSession, String pResource,
		int pSize, boolean pStandalone) throws RebelDefaultBase;
}
