/*
 * Exposes a server request through the remoting request facade. It forwards header lookups, header
 * names and the body stream unchanged, so remoting code such as HeaderMap can read the request
 * without knowing the server type.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;

class RequestFacadeAdapter implements RemotingRequestFacade {

  private ServerHttpRequest request;

  public RequestFacadeAdapter(ServerHttpRequest request) {
    this.request = request;
  }

  public String getHeader(String name) {
    return request.getHeader(name);
  }

  public Enumeration getHeaderNames() {
    return request.getHeaderNames();
  }

  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }
}
