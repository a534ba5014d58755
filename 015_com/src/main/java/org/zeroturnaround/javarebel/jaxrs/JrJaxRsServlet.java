package org.zeroturnaround.javarebel.jaxrs;

import java.lang.ref.WeakReference;

/**
 * Class to store JAX-RS Servlet Applications in memory. Applications description can
 * be found in class attribute {@code applicationClass}
 *
 * @see JrJaxRsServletRegistry
 */
public class JrJaxRsServlet {

  /**
   * Servlet context where the application is registered. Held weakly, because the registry keys
   * its weak map by this context and a strong reference here would keep the entry forever.
   */
  protected WeakReference<Object> servletContext;
  /**
   * Servlet name to register application
   */
  protected String servletName;
  /**
   * Description of the application if present
   */
  protected Class applicationClass;

  /**
   * False until setCanChangeMapping is called; the constructor never sets it.
   */
  private boolean canChangeMapping;

  /**
   * Outside this package only subclasses such as JrJerseyServlet can call this; the builder calls
   * it from within the package.
   */
  protected JrJaxRsServlet(Object servletContext, String servletName, Class applicationClass) {
    this.servletContext = new WeakReference<Object>(servletContext);
    this.servletName = servletName;
    this.applicationClass = applicationClass;
  }

  /**
   * Retrieves servlet context description associated with application
   * @return object, or null once the context has been collected
   */
  public Object getServletContext() {
    return servletContext.get();
  }

  /**
   * Returns servlet name associated with application
   * @return string
   */
  public String getServletName() {
    return servletName;
  }

  /**
   * Returns application description class
   * @return class
   */
  public Class getApplicationClass() {
    return applicationClass;
  }

  /**
   * Checks if Servlet mapping could be changed
   * @return boolean
   */
  public boolean isCanChangeMapping() {
    return canChangeMapping;
  }

  /**
   * Sets if Servlet mapping could be changed
   * @param canChangeMapping boolean
   */
  public void setCanChangeMapping(boolean canChangeMapping) {
    this.canChangeMapping = canChangeMapping;
  }

}
