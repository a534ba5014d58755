/*
 * Declares a setter and getter for a dispatcher servlet object.
 */
package org.zeroturnaround.javarebel.spring.mvc;

public interface JrDispatcherServletAware {

  public void jrSetDispatcherServlet(Object dispatcherServlet);

  public Object jrGetDispatcherServlet();

}
