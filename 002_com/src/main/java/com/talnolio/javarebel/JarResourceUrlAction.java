/*
 * Privileged action that builds a jrjar URL with a JarResourceStreamHandler attached;
 * JarResource.toURL runs it through SecurityController, and run simply delegates to createUrl.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class JarResourceUrlAction implements SecurityController.PrivilegedDirectExceptionAction {
  final String urlString;
  final JarResource resource;

  JarResourceUrlAction(JarResource resource, String urlString) {
    this.resource = resource;
    this.urlString = urlString;
  }

  public URL createUrl() throws MalformedURLException {
    // With a null context, urlString is parsed as an absolute URL.
    return new URL(null, urlString, new JarResourceStreamHandler(resource));
  }

  @Override
  public Object run() throws Exception {
    return createUrl();
  }
}
