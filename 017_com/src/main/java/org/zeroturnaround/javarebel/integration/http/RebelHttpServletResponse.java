/*
 * Interface added to instrumented response classes so a response wrapper can be attached.
 */
package org.zeroturnaround.javarebel.integration.http;

public interface RebelHttpServletResponse {
  public void addRebelWrapper(HttpServletResponseWrapper wrapper);
}
