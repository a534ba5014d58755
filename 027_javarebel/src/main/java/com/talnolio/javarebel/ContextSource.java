package com.talnolio.javarebel;

/**
 * Object that provides the KeyBase it belongs to.
 */
public interface ContextSource {
	/**
	 * Get the KeyBase to which the current object belongs.
	 */
    KeyBase getSource();
}
