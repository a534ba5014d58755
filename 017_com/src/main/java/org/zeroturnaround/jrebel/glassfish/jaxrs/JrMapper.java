/*
 * Interface with one method that accepts a Class object and returns nothing.
 */
package org.zeroturnaround.jrebel.glassfish.jaxrs;

public interface JrMapper {
	void jrAddClass(Class<?> cls);
}
