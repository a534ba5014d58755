/*
 * Loads classes and resources from a JarResourceSource built from one URL. loadClass first returns
 * an already loaded class, then defines the class from that source's bytes, and only defers to
 * standard parent delegation when the source lacks the class file. loadClass is synchronized, so
 * concurrent callers cannot define the same name twice. findResource looks only in that source and
 * returns null when it has no match.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JRebelClassLoader extends ClassLoader {
  private JarResourceSource resourceSource;

  public JRebelClassLoader(URL resource) {
    resourceSource = new JarResourceSource(resource);
  }

  public synchronized Class loadClass(String name) throws ClassNotFoundException {
    Class c = findLoadedClass(name);
    if (c != null) {
      return c;
    }
    Resource resource = ResourceUtil.getClassResource(resourceSource, name);

    if (resource != null) {
      byte[] classData = resource.getBytes();

      return defineClass(name, classData, 0, classData.length);
    } else {
      return super.loadClass(name);
    }
  }

  public URL findResource(String name) {
    Resource resource = resourceSource.getLocalResource(name);
    if (resource != null) {
      return resource.toURL();
    }

    return null;
  }

  public ResourceSource getResourceSource() {
    return resourceSource;
  }
}
