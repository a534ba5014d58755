/*
 * Single operation that adds a class, passed as a raw Class, to the mapper.
 */
package org.zeroturnaround.jrebel.glassfish.jaxrs;

public interface JrMapper {
  public void jrAddClass(Class i);

}
