/*
 * Matches any class whose name starts with one of eight fixed package prefixes, whatever the
 * loader; names must use dots, since every prefix ends with a dot.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class AppServerClassIdentityFilter implements ClassIdentityFilter {
	public boolean matches(ClassLoader loader, String className) {
		return className.startsWith("weblogic.") || className.startsWith("com.evermind.") || className.startsWith("oracle.")
			|| className.startsWith("com.bea.") || className.startsWith("org.eclipse.osgi.") || className.startsWith("com.ibm.websphere.")
			|| className.startsWith("com.ibm.ws.") || className.startsWith("sun.reflect.");
	}
}
