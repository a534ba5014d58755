/*
 * Serves a class's bytes through a URLConnection whose stream and length come from the wrapped
 * source of a WebLogicBytecodeResource. connect is empty, so getInputStream opens the stream
 * directly.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytecodeURLConnection extends URLConnection {

  final WebLogicBytecodeResource resource;

  protected BytecodeURLConnection(WebLogicBytecodeResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  public void connect() throws IOException {
    
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return resource.wrapped.getInputStream();
  }
  
  public int getContentLength() {
    long length = resource.wrapped.length();
    // A length outside the int range makes this throw an IllegalArgumentException, so a truncated
    // length is never returned.
    if (Integer.MAX_VALUE >= length && length >= Integer.MIN_VALUE) {
      return (int) length;
    } else {
      throw new IllegalArgumentException("Not safe to cast from long to int"); 
    }
  }
}
