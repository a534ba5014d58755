/*
 * Presents a server response as the remoting response facade. It forwards header writes and the
 * output stream directly to the server response so RemotingContext2 can reply through it.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class ResponseFacadeAdapter implements RemotingResponseFacade {

  private ServerHttpResponse response;
  
  ResponseFacadeAdapter(ServerHttpResponse response) {
    this.response = response;
  }

  public void setHeader(String key, String value) {
    response.setHeader(key, value);
  }

  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }
}
