/*
 * A privileged action that builds a URL bound to a JarUrlStreamHandler for one JarEntryResource,
 * so that opening the URL reads that entry.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class JarUrlAction implements PrivilegedExceptionAction {

  final String urlSpec;
  final JarEntryResource resource;

  JarUrlAction(JarEntryResource resource, String urlSpec) {
    this.resource = resource;
    this.urlSpec = urlSpec;
  }

  public URL createUrl() throws MalformedURLException {
    // A null context means urlSpec must be absolute. The explicit handler is used instead of any
    // handler registered for the scheme.
    return new URL(null, urlSpec, new JarUrlStreamHandler(resource));
  }

  public Object run() throws Exception {
    return createUrl();
  }

}
