/*
 * Serves in-memory class bytes as resources keyed by class-file path such as a/B.class. addClass
 * creates one ByteCodeResource per file name, or updates the existing one so holders of that
 * Resource see the new bytes and a higher lastModified. The lookup methods read the same map.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public class ByteCodeResourceSource implements ClassResourceSource {

  private final String rootPath;

  private final Map<String, ByteCodeResource> resources = Collections.synchronizedMap(new HashMap<String, ByteCodeResource>());

  public ByteCodeResourceSource(String rootPath) {
    this.rootPath = rootPath;
  }

  public Resource addClass(String className, byte[] bytes) {
    String filename = classFileName(className);
    // Locking the synchronized map itself makes the get-then-put atomic, so two concurrent adds
    // for one class cannot create two resources.
    synchronized (resources) {
      ByteCodeResource resource = resources.get(filename);
      if (resource == null) {
        // Root gen and class a.B give /gen/a/B.class, which ByteCodeResource then prefixes.
        String path = '/' + rootPath + '/' + filename;
        resource = new ByteCodeResource(path, bytes);
        resources.put(filename, resource);
      } else {
        resource.update(bytes);
      }
      return resource;
    }
  }

  public Resource getClassResource(String name) {
    return (Resource) resources.get(classFileName(name));
  }

  public Resource getLocalResource(String localName) {
    // Local names are used as keys directly, so they must already be in the a/B.class form that
    // addClass stores.
    return (Resource) resources.get(localName);
  }

  public Resource[] getLocalResources(String localName) {
    Resource resource = getLocalResource(localName);
    // Null rather than an empty array when nothing matches.
    return resource == null ? null : new Resource[] { resource };
  }

  private static String classFileName(String name) {
    return name.replace('.', '/') + ".class";
  }

}
