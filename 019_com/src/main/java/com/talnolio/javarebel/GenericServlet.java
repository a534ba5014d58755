/*
 * Abstract base that wraps an HttpRequestView. process stores the view and then calls the
 * initServlet hook, and the parameter, session and path accessors forward to that view. Each
 * forwarding accessor throws IllegalStateException, with a message from the resource bundle, while
 * no view is stored. Subclasses implement transform, and logging goes through the session with the
 * path as a prefix.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.ResourceBundle;

public abstract class GenericServlet
implements ClassTransform, HttpRequestView, Serializable
{
    private static final String bundleName = "com.talnolio.bundled.javax.servlet.LocalStrings";
    private static ResourceBundle strings = ResourceBundle.getBundle("com.talnolio.bundled.javax.servlet.LocalStrings");
    /**
     * Transient, so a deserialized instance has no view until process is called again, and until
     * then its accessors throw.
     */
    private transient HttpRequestView config;

    public void close() { }
    
    public String getParameter(String name) {
      HttpRequestView c = getResult();
      if (c == null) {
        throw new IllegalStateException(strings.getString("err.servlet_config_not_initialized"));
      }
      return c.getParameter(name);
    }

    public Enumeration getParameterNames() {
      HttpRequestView c = getResult();
      if (c == null) {
        throw new IllegalStateException(strings.getString("err.servlet_config_not_initialized"));
      }
      return c.getParameterNames();
    }
    
    public HttpRequestView getResult() {
      return this.config;
    }

    public HttpSession getSession() {
      HttpRequestView c = getResult();
      if (c == null) {
        throw new IllegalStateException(strings.getString("err.servlet_config_not_initialized"));
      }
      return c.getSession();
    }

    public String getName() {
      return "";
    }
    
    /**
     * The view is stored before initServlet runs, so the hook can already use the accessors.
     */
    public void process(HttpRequestView config) throws ServletException {
      this.config = config;
      initServlet();
    }

    public void initServlet() throws ServletException { }

    public void logMessage(String msg) {
      // Output has the form path + ": " + msg; getPath and getSession both throw if no view is
      // stored.
      getSession().log(getPath() + ": " + msg);
    }
   
    public void logException(String msg, Throwable t) {
      getSession().log(getPath() + ": " + msg, t);
    }

    public abstract void transform(ServletRequest request, ServletResponse response) throws ServletException, IOException;

    public String getPath() {
        HttpRequestView c = getResult();
      if (c == null) {
        throw new IllegalStateException(strings.getString("err.servlet_config_not_initialized"));
      }
      return c.getPath();
    }
}
