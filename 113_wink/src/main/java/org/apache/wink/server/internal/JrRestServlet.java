package org.apache.wink.server.internal;

/**
 * Added to Wink's RestServlet by RestServletCBP, and to WebSphere's IBMRestServlet by
 * IBMRestServletCBP: runs before each request and rebuilds the servlet's application when a reload
 * was asked for.
 */
public interface JrRestServlet {

  void checkAndReload();
}
