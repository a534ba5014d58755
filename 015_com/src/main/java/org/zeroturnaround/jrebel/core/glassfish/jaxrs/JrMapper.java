/*
 * One void method, jrAddClass, which receives a Class object.
 */
package org.zeroturnaround.jrebel.core.glassfish.jaxrs;

public interface JrMapper {
  public void jrAddClass(Class<?> clazz);
}
