/*
 * Exposes read accessors for an HTTP request: URL and URI, method, query string, headers,
 * attributes, servlet path and path info.
 */
package org.zeroturnaround.javarebel;

import java.util.Enumeration;

public interface RebelHttpServletRequest {

  StringBuffer getRequestURL();

  String getRequestURI();

  String getMethod();

  String getQueryString();

  String getHeader(String name);

  Enumeration<String> getHeaderNames();

  Object getAttribute(String name);

  String getServletPath();

  String getPathInfo();
}
