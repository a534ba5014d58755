package org.apache.wink.server.internal;

import javax.servlet.ServletContext;

/**
 * Keeps, on the servlet context, what the patched WebSphere JAXRSServletContainerInitializer
 * learned in registerApplication: the IBMRestServlet it created, the application class it was made
 * for, and whether it mapped the servlet itself (then onReload may map it anew).
 */
public class IBMRestUtil {

  private static final String SERVLET_ATTRIBUTE = IBMRestUtil.class.getName() + ".servlet";
  private static final String APPLICATION_CLASS_ATTRIBUTE = IBMRestUtil.class.getName() + ".applicationClass";
  private static final String CAN_CHANGE_MAPPING_ATTRIBUTE = IBMRestUtil.class.getName() + ".canChangeMapping";

  public static void rememberIBMRestServlet(ServletContext servletContext, Object servlet, Class<?> applicationClass) {
    servletContext.setAttribute(SERVLET_ATTRIBUTE, servlet);
    if (applicationClass != null) {
      servletContext.setAttribute(APPLICATION_CLASS_ATTRIBUTE, applicationClass);
    }
  }

  public static Object getIBMRestServlet(ServletContext servletContext) {
    return servletContext.getAttribute(SERVLET_ATTRIBUTE);
  }

  /**
   * Null when the servlet was registered for the default application.
   */
  public static Class<?> getIBMRestApplicationClass(ServletContext servletContext) {
    return (Class<?>) servletContext.getAttribute(APPLICATION_CLASS_ATTRIBUTE);
  }

  public static void setCanChangeMapping(ServletContext servletContext) {
    servletContext.setAttribute(CAN_CHANGE_MAPPING_ATTRIBUTE, Boolean.TRUE);
  }

  public static boolean canChangeMapping(ServletContext servletContext) {
    return Boolean.TRUE.equals(servletContext.getAttribute(CAN_CHANGE_MAPPING_ATTRIBUTE));
  }
}
