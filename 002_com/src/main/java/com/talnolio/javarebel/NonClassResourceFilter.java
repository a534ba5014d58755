/*
 * Class filter that matches resources whose path does not end in .class. The path is taken from
 * the file for a FileResource, from the name for a VirtualResource, and otherwise from the URL.
 * Example: /app/messages.properties matches, while /app/Foo.class does not.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

class NonClassResourceFilter implements ClassFilter {
  public boolean matches(ClassLoader cl, String className, Resource res) {
    String resPathString = null;
    if (res instanceof FileResource) {
      resPathString = ((FileResource) res).getFile().getPath();
    } else if (res instanceof VirtualResource) {
      resPathString = ((VirtualResource) res).getName();
    } else {
      resPathString = res.toURL().getPath();
    }


    return !resPathString.endsWith(".class");
  }
}
