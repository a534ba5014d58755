/*
 * Identity filter that accepts every class name from every loader.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class AcceptAllClassIdentityFilter implements ClassIdentityFilter {
	public boolean matches(ClassLoader loader, String className) {
		return true;
	}
}
