/*
 * Collects servlet settings through chained setters that each return the builder. A terminal
 * method then builds a record and adds it to JrJaxRsServletRegistry under the given scope.
 * buildAndRegister passes only the context, name and application class. jerseyBuildAndRegister
 * also passes the registration, mapping and config to a JrJerseyServlet. Unset fields are passed
 * as null. Fields keep their values after registering, so each further terminal call adds another
 * new record.
 */
package org.zeroturnaround.javarebel.jaxrs;

import org.zeroturnaround.javarebel.jersey.JrJerseyServlet;

/**
 * Builder for JrJaxRsServlet. The built servlet is registered
 * at {@code JrJaxRsServletRegistry} under the given scope.
 *
 * @see JrJaxRsServlet
 * @see JrJaxRsServletRegistry
 */
public class JrJaxRsServletBuilder {

  private Object servletContext;
  private String servletName;
  private Object servletRegistration;
  private String mapping;
  private Class<?> applicationClass;
  private Object config;

  public JrJaxRsServletBuilder servletContext(Object jaxRsServletContext) {
    servletContext = jaxRsServletContext;
    return this;
  }

  public JrJaxRsServletBuilder servletName(String jaxRsServletName) {
    servletName = jaxRsServletName;
    return this;
  }

  public JrJaxRsServletBuilder servletRegistration(Object jaxRsServletRegistration) {
    servletRegistration = jaxRsServletRegistration;
    return this;
  }

  public JrJaxRsServletBuilder mapping(String jaxRsMapping) {
    mapping = jaxRsMapping;
    return this;
  }

  public JrJaxRsServletBuilder applicationClass(Class<?> jaxRsClass) {
    applicationClass = jaxRsClass;
    return this;
  }

  public JrJaxRsServletBuilder config(Object jaxRsConfig) {
    config = jaxRsConfig;
    return this;
  }

  public Class<?> getApplicationClass() {
    return applicationClass;
  }

  /**
   * This is a non-chaining alternative to applicationClass(...) that writes the same field.
   */
  public void setApplicationClass(Class<?> applicationClass) {
    this.applicationClass = applicationClass;
  }

  public void jerseyBuildAndRegister(String scope) {
    // Within the scope, the registry groups the record by the servlet context that was given here.
    JrJaxRsServletRegistry.addRegistration(new JrJerseyServlet(servletContext, servletName, applicationClass, servletRegistration, mapping, config), scope);
  }

  public void buildAndRegister(String scope) {
    JrJaxRsServletRegistry.addRegistration(new JrJaxRsServlet(servletContext, servletName, applicationClass), scope);
  }

}
