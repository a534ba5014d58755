/*
 * Privileged action that builds a URL from the resource's prefixed name with a handler bound to
 * that resource, so opening the URL reaches those bytes without any globally registered protocol.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class ByteCodeUrlAction implements PrivilegedExceptionAction {

  final ByteCodeResource resource;

  ByteCodeUrlAction(ByteCodeResource resource) {
    this.resource = resource;
  }

  public URL createUrl() throws MalformedURLException {
    return new URL(null, resource.name, new ByteCodeUrlHandler(resource));
  }

  public Object run() throws Exception {
    return createUrl();
  }

}
