/*
 * Enum mapping a constant to a fully qualified class name, which getName returns.
 */
package org.zeroturnaround.jrebel.weld1;

public enum SpecialClasses {

  IMPLICIT_SERVLET_OBJECT_HOLDER("org.jboss.solder.servlet.event.ImplicitServletObjectsHolder");

  private String className;

  private SpecialClasses(String className) {
    this.className = className;
  }

  public String getName() {
    return className;
  }
}
