/*
 * Binds one bytecode resource to a URL handler, so each connection opened on such a URL reads that
 * resource through a BytecodeURLConnection.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BytecodeURLStreamHandler extends URLStreamHandler {

  final WebLogicBytecodeResource resource;
  
  BytecodeURLStreamHandler(WebLogicBytecodeResource resource) {
    this.resource = resource;
  }

  @Override
  protected URLConnection openConnection(URL u) {
    return new BytecodeURLConnection(resource, u);
  }
}
