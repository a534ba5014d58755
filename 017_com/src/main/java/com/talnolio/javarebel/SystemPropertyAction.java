/*
 * Wraps a read of one named system property as a PrivilegedAction; run returns
 * System.getProperty's value, or null when unset.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {

	final String propertyName;
	
	SystemPropertyAction(String propertyName) {
		this.propertyName = propertyName;
	}
	
	public String readProperty() {
		return System.getProperty(propertyName);
	}
	
    public Object run() {
        return this.readProperty();
    }
	
}
