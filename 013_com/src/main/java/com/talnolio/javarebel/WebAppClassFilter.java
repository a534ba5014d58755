/*
 * Accepts classes for reloading in a web application: fallback resources, classes in the
 * org.apache.jsp package, and classes whose resource URL path contains one of the markers checked
 * below. Every other class is rejected.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FallbackClassResource;

class WebAppClassFilter implements ClassFilter {

  private final SDKConfigurationImpl config;

  WebAppClassFilter(SDKConfigurationImpl config) {
    this.config = config;
  }

  public boolean matches(ClassLoader classLoader,
                         String className,
                         Resource classResource) {
    if(classResource instanceof FallbackClassResource) {
      return true;
    }

    // JSP classes compiled by Jasper
    if(className.startsWith("org.apache.jsp.")) {
      return true;
    }

    // Reached only for non-fallback resources; the path is matched by substring, so a marker
    // anywhere in the path matches.
    URL resourceURL = classResource.toURL();
    String path = resourceURL.getPath();
    if (path.indexOf(".wlnotdelete") != -1) {
      return true;
    }

    if (path.indexOf("_pages") != -1 || path.indexOf("jsp_servlet") != -1) {
      return true;
    }

    return false;
  }
}
