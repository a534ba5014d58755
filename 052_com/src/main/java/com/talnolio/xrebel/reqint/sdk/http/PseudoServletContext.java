package com.talnolio.xrebel.reqint.sdk.http;

/**
 * The context that request events are fired in where the server has no servlet context (Vert.x):
 * a context path and the path that it maps.
 */
public class PseudoServletContext {

  private final String contextPath;
  private final String path;

  public PseudoServletContext() {
    this("/", "/");
  }

  public PseudoServletContext(String contextPath, String path) {
    this.contextPath = contextPath;
    this.path = path;
  }

  public String getContextPath() {
    return contextPath;
  }

  public String getPath() {
    return path;
  }
}
