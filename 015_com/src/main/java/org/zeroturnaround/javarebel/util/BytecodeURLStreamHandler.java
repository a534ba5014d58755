package org.zeroturnaround.javarebel.util;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Bound to one BytecodeResource; every URL it opens, whatever its spec, gets a connection over
 * that resource's bytes.
 */
class BytecodeURLStreamHandler extends URLStreamHandler {
  final BytecodeResource resource;

  BytecodeURLStreamHandler(BytecodeResource resource) {
    this.resource = resource;
  }

  @Override
  protected URLConnection openConnection(URL url) {
    return new BytecodeURLConnection(resource, url);
  }
}
