/*
 * Declares one callback that takes an untyped context object and returns nothing.
 */
package org.zeroturnaround.javarebel.catalina;

public interface JrMapper {
	void internalRemapWrapper(Object context);
}
