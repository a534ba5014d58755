/*
 * Adapts an HttpRequest to RemotingRequestFacade by passing header lookups, header names and the
 * body stream straight through, so the remoting integration and HeaderMap read the request through
 * one interface.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

class ServletRequestFacade implements RemotingRequestFacade {

  private HttpRequest request;

  public ServletRequestFacade(HttpRequest request) {
    this.request = request;
  }

  public String getHeader(String name) {
    return request.getHeader(name);
  }

  public Enumeration<String> getHeaderNames() {
    return request.getHeaderNames();
  }

  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }
}
