/*
 * Hook whose getHeader result replaces the header value an instrumented request returns.
 */
package org.zeroturnaround.javarebel.integration.http;

public interface HttpServletRequestWrapper {
  public String getHeader(String name, String headerValue);
}
