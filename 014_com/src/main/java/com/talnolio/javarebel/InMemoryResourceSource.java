/*
 * Stores class bytes in memory and serves them as resources keyed in path form, a.b.C becoming
 * a/b/C.class.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Provides access to in-memory resources.
 */
public class InMemoryResourceSource implements ClassResourceSource {

  private final String prefix;
  private final Map<String, BytecodeResource> resources = Collections.synchronizedMap(new HashMap<String, BytecodeResource>());

  public InMemoryResourceSource(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Updating an existing entry keeps the same Resource object and bumps its version instead of
   * replacing it. Example: prefix gen and class a.B give key a/B.class and resource name
   * jrbytecode:/gen/a/B.class.
   */
  public Resource addResource(String className, byte[] bytes) {
    String name = toResourceName(className);
    synchronized (resources) {
      BytecodeResource resource = resources.get(name);
      if (resource == null) {
        String resourceUrl = '/' + prefix + '/' + name;
        resource = new BytecodeResource(resourceUrl, bytes);
        resources.put(name, resource);
      } else {
        resource.setBytes(bytes);
      }
      return resource;
    }
  }

  public Resource getClassResource(String className) {
    return (Resource)resources.get(toResourceName(className));
  }

  /**
   * name must already be in key form, such as a/B.class.
   */
  public Resource getLocalResource(String name) {
    return (Resource)resources.get(name);
  }

  public Resource[] getLocalResources(String name) {
    Resource r = getLocalResource(name);
    // Returns null rather than an empty array when nothing is stored.
    return r == null ? null : new Resource[]{r};
  }

  private static String toResourceName(String className) {
    return className.replace('.', '/') + ".class";
  }

}
