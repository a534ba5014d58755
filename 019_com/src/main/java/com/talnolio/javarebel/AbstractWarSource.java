/*
 * Presents a web application layout as one resource source. Lookups by path (find, existence,
 * bytes, URL, description, listing) go straight to the root source that a subclass supplies. Local
 * resource queries and source listings search the classes source first and then each jar source,
 * in the order the subclass's collection yields them. The only state in this class is the shared
 * enabled flag.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public abstract class AbstractWarSource implements ClassResourceSource2, ResourceSource3 {

  /**
   * Computed once, when the class is initialised, from AgentTitleCheck.isLrAgent(). The subclasses
   * shown use it as the default for whether to load jars.
   */
  protected static final boolean enabled = AgentTitleCheck.isLrAgent();

  protected abstract DirRebelSource getRootSource();
  public abstract DirRebelSource getWebinfClassesSource();
  protected abstract Collection<JarSource> getJarSources();
  
  public SourceEntry findResource(String path) {
    return getRootSource().findResource(path);
  }
  
  public boolean hasResource(String path) {
    return getRootSource().hasResource(path);
  }
  
  public byte[] getBytes(String path) {
    return getRootSource().getBytes(path);
  }
  
  public URL getUrl2(String path) {
    return getRootSource().getUrl2(path);
  }

  public String getDescription(String path) {
    return getRootSource().getDescription(path);
  }
  
  public String getPathOf(String fullPath) {
    return getRootSource().getPathOf(fullPath);
  }

  public RebelSource[] getSources() {
    return getRootSource().getSources();
  }
  
  public Set<String> getAllPaths() {
    return getRootSource().getAllPaths();
  }
  
  /**
   * The listing delegates to getSubPaths on the root source, not to a method of the same name.
   */
  public Set<String> listPaths(String path) {
    return getRootSource().getSubPaths(path);
  }
  
  /**
   * Returns the first hit: the classes source wins over any jar, and earlier jars win over later
   * ones. Returns null when nothing matches.
   */
  public Resource getLocalResource(String resourcePath) {
    Resource resource = getWebinfClassesSource().getLocalResource(resourcePath);
    if (resource != null) {
      return resource;
    }
    for(ResourceSource jar:getJarSources()) {
      resource = jar.getLocalResource(resourcePath);
      if (resource != null) {
        return resource;
      }
    }
    return null;
  }
  
  /**
   * Collects hits from the classes source and then from every jar, in that order, skipping null
   * arrays. Returns null rather than an empty array when nothing is found.
   */
  public Resource[] getLocalResources(String resourcePath) {
    List list = new ArrayList();
    Resource[] resources = getWebinfClassesSource().getLocalResources(resourcePath);
    if (resources != null) {
      list.addAll(Arrays.asList(resources));
    }
    for(ResourceSource jar:getJarSources()) {
      resources = jar.getLocalResources(resourcePath);
      if (resources != null) {
        list.addAll(Arrays.asList(resources));
      }
    }
    if (list.isEmpty()) {
      return null;
    } else {
      return (Resource[])list.toArray(new Resource[list.size()]);
    }
  }
  
  /**
   * Flattens getSourceArray of the classes source and of each jar into one array, with the classes
   * sources first. As in getLocalResources, an empty result comes back as null.
   */
  public RebelSource[] getSources2() {
    List list = new ArrayList();
    RebelSource[] sources = getWebinfClassesSource().getSourceArray();
    if (sources != null) {
      list.addAll(Arrays.asList(sources));
    }
    for (JarSource jarSource : getJarSources()) {
      sources = jarSource.getSourceArray();
      if (sources != null) {
        list.addAll(Arrays.asList(sources));
      }
    }
    if (list.isEmpty()) {
      return null;
    } else {
      return (RebelSource[])list.toArray(new RebelSource[list.size()]);
    }
  }
  
  @Override
  public String toString() {
    return "WAR [" + getRootSource().getDir().getPath() + "]";
  }
}
