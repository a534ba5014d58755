/*
 * Hooks an instrumented response calls to substitute its output stream, writer and content length,
 * and to supply an injection manager.
 */
package org.zeroturnaround.javarebel.integration.http;

public interface HttpServletResponseWrapper {
  public Object getOutputStream(Object outputStream);
  public Object getWriter(Object writer);
  public Long setContentLength(long length);
  public InjectionManager getInjectionManager();
}
