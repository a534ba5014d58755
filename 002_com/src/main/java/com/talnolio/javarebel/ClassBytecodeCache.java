/*
 * In-memory class source holding one BytecodeResource per class, keyed by resource path. For
 * example, 'com.x.Foo' becomes 'com/x/Foo.class', and with root 'r' the resource is created with
 * '/r/com/x/Foo.class'.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.util.BytecodeResource;

public class ClassBytecodeCache
  implements ClassResourceSource {

  private final String root;
  private final Map<String, BytecodeResource> resourcesByPath = Collections.synchronizedMap(new HashMap<String, BytecodeResource>());

  public ClassBytecodeCache(String root) {
    this.root = root;
  }

  public Resource cacheResource(String className, byte[] bytes) {
    String resourcePath = toClassResourcePath(className);
    // The lock is held across get and put, so concurrent calls for one class create a single
    // resource. A repeat call updates that resource's bytes in place, so references returned
    // earlier see the new bytes.
    synchronized (resourcesByPath) {
      BytecodeResource resource = resourcesByPath.get(resourcePath);
      if (resource == null) {
        resource = new BytecodeResource('/' + root + '/' + resourcePath, bytes);
        resourcesByPath.put(resourcePath, resource);
      }
      else {
        resource.setBytes(bytes);
      }
      return resource;
    }
  }

  public Resource getClassResource(String className) {
    return resourcesByPath.get(toClassResourcePath(className));
  }

  public Resource getLocalResource(String resourceName) {
    // Takes an already formed path such as 'com/x/Foo.class', not a class name.
    return resourcesByPath.get(resourceName);
  }

  public Resource[] getLocalResources(String resourceName) {
    Resource resource = getLocalResource(resourceName);
    return resource == null ? null : new Resource[] {resource};
  }

  private static String toClassResourcePath(String className) {
    return className.replace('.', '/') + ".class";
  }
}
