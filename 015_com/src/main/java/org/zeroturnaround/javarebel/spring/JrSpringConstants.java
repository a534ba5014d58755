/*
 * Holds two string markers for creation through the application context or by the servlet
 * container.
 */
package org.zeroturnaround.javarebel.spring;

public class JrSpringConstants {
  public static final String CREATED_THROUGH_APPCONTEXT = "created_through_appcontext";
  public static final String CREATED_BY_SERVLET_CONTAINER = "created_by_servlet_container";
}
