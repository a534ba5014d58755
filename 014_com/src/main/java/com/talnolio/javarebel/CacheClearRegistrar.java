/*
 * Hands the given Reloadable to the CacheClearManager singleton for registration.
 */
package com.talnolio.javarebel;

public class CacheClearRegistrar {

	public static void registerJaveleonClearCache(Reloadable clearCache) {		
		CacheClearManager.getInstance().register(clearCache);
	}
}
