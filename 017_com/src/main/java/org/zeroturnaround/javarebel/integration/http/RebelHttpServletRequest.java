/*
 * Interface added to instrumented request classes so a header wrapper can be attached.
 */
package org.zeroturnaround.javarebel.integration.http;

public interface RebelHttpServletRequest {
  public void addRebelWrapper(HttpServletRequestWrapper wrapper);
}
