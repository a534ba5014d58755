/*
 * Keeps in-memory class resources keyed by class file name, for example "a.b.C" becomes
 * "a/b/C.class", and serves them as local and class resources. addResource creates a
 * BytecodeResource on first use and reuses the same object afterwards. getClassResource and
 * getLocalResource read the same map, one by class name and the other by file name.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public class BytecodeResourceSource implements ClassResourceSource
{

  private final String sourceName;
  private final Map resourcesByName = Collections.synchronizedMap(new HashMap());

  public BytecodeResourceSource(String sourceName)
  {
    this.sourceName = sourceName;
  }

  public Resource addResource(String className, byte[] bytes)
  {
    String fileName = toClassFileName(className);
    // Holding the map lock across get and put keeps two threads adding the same class from
    // creating two resources.
    synchronized (resourcesByName)
    {
      BytecodeResource resource = (BytecodeResource)resourcesByName.get(fileName);
      if (resource == null)
      {
        // The resource path puts the source name before the file name, e.g. "/src/a/b/C.class".
        String path = "/" + sourceName + "/" + fileName;
        resource = new BytecodeResource(path, bytes);
        resourcesByName.put(fileName, resource);
      }
      else
      {
        // An existing entry is kept and handed the new bytes rather than replaced.
        resource.setBytes(bytes);
      }
      return resource;
    }
  }

  public Resource getClassResource(String className)
  {
    return (Resource)resourcesByName.get(toClassFileName(className));
  }

  public Resource getLocalResource(String name)
  {
    return (Resource)resourcesByName.get(name);
  }

  public Resource[] getLocalResources(String name)
  {
    Resource localResource = getLocalResource(name);
    // Returns null, not an empty array, when nothing is stored under the name.
    return localResource == null ? null : new Resource[] { localResource };
  }

  private static String toClassFileName(String className)
  {
    return className.replace('.', '/') + ".class";
  }
}
