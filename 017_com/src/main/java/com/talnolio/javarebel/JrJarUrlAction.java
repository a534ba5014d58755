/*
 * Privileged action that builds a URL from the stored string, with a JrJarStreamHandler for the
 * given resource. Opening that URL is therefore routed to the resource, and run simply delegates
 * to createUrl.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class JrJarUrlAction implements PrivilegedExceptionAction {
  final String url;
  final JrJarResource resource;

  JrJarUrlAction(JrJarResource parent, String jarUrl) {
    resource = parent;
    url = jarUrl;
  }

  public URL createUrl()
      throws MalformedURLException {
    return new URL(null, url, new JrJarStreamHandler(resource));
  }

  public Object run()
      throws Exception {
    return createUrl();
  }
}
