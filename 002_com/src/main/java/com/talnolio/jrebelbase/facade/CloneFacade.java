/*
 * After reload, returns a fresh ArrayForwarder clone for object arrays; otherwise returns result
 * unchanged.
 */
package com.talnolio.jrebelbase.facade;

public class CloneFacade {

	public static Object clone(Object target, Object result) {
		if (ReloadState.beforeReload()) {
			return result;
		}
		if (target instanceof Object[]) {
			return ArrayForwarder.cloneArray(target);
		}
		return result;
	}

}
