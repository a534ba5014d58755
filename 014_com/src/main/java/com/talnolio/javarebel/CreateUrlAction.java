/*
 * Builds a resource's URL with its own stream handler inside a privileged action, since passing a
 * handler to the URL constructor needs a permission under a security manager.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class CreateUrlAction implements PrivilegedExceptionAction {

  final BytecodeResource resource;

  CreateUrlAction(BytecodeResource resource) {
    this.resource = resource;
  }

  public URL createUrl() throws MalformedURLException {
    return new URL(null, resource.name, new BytecodeURLStreamHandler(resource));
  }

  public Object run() throws Exception {
    return createUrl();
  }

}
