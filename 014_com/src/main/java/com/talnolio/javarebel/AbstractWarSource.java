/*
 * Presents a web application as one source built from three parts supplied by subclasses: a
 * web-root directory source, a classes directory source and a collection of library jar sources.
 * Every path, byte and URL lookup on the VirtualSource side goes straight to the web-root source.
 * Class-path style lookups search the classes source first, then each jar in the collection's
 * iteration order, so a resource in the classes directory hides a jar resource of the same name.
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

public abstract class AbstractWarSource implements ExtendedResourceSource, VirtualSource {

  protected static final boolean debug = false;

  /**
   * Web root that answers every VirtualSource call below; toString also reads its directory.
   */
  protected abstract DirectoryRebelSource getWarDirSource();

  public abstract DirectoryRebelSource getClassesSource();

  protected abstract Collection<JarSource> getLibSources();

  // VirtualSource

  public VirtualResource getResource2(String name) {
    return getWarDirSource().getResource2(name);
  }

  public boolean exists(String name) {
    return getWarDirSource().exists(name);
  }

  public byte[] readBytes2(String name) {
    return getWarDirSource().readBytes2(name);
  }

  public URL findURL(String name) {
    return getWarDirSource().findURL(name);
  }

  public String getRealPath3(String name) {
    return getWarDirSource().getRealPath3(name);
  }

  public String getLocalPath(String resource) {
    return getWarDirSource().getLocalPath(resource);
  }

  public RebelSource[] getSources() {
    return getWarDirSource().getSources();
  }

  public Set<String> getAllPaths() {
    return getWarDirSource().getAllPaths();
  }

  /**
   * The VirtualSource name findPaths maps onto the directory source's listPaths.
   */
  public Set<String> findPaths(String subPath) {
    return getWarDirSource().listPaths(subPath);
  }

  // ResourceSource

  public Resource getLocalResource(String resource) {
    // The first match wins: the classes source is asked before any jar, and the loop stops at the
    // first jar that returns a resource. Null means no part had it.
    Resource r = getClassesSource().getLocalResource(resource);
    if (r != null)
      return r;

    for (ResourceSource s : getLibSources()) {
      r = s.getLocalResource(resource);
      if (r != null)
        return r;
    }

    return null;
  }

  public Resource[] getLocalResources(String resource) {
    List<Resource> resources = new ArrayList<Resource>();

    // Results from every part are appended in search order, classes first. A part returning null
    // adds nothing, and when nothing is found the method returns null rather than an empty array.
    Resource[] r = getClassesSource().getLocalResources(resource);

    if (r != null) {
      resources.addAll(Arrays.asList(r));
    }


    for (ResourceSource s : getLibSources()) {
      r = s.getLocalResources(resource);
      if (r != null)
        resources.addAll(Arrays.asList(r));
    }

    if (resources.isEmpty())
      return null;

    return resources.toArray(new Resource[resources.size()]);
  }

  // ExtendedResourceSource

  public RebelSource[] getSources2() {
    // Follows the same rule as getLocalResources: classes source first, then each jar, with null
    // when the combined list is empty.
    List<RebelSource> sources = new ArrayList<RebelSource>();

    RebelSource[] dirSources = getClassesSource().getSources2();
    if (dirSources != null) {
      sources.addAll(Arrays.asList(dirSources));
    }

    for (JarSource source : getLibSources()) {
      RebelSource[] jarSources = source.getSources2();
      if (jarSources != null) {
        sources.addAll(Arrays.asList(jarSources));
      }
    }
    if (sources.isEmpty())
      return null;
    return (RebelSource[]) sources.toArray(new RebelSource[sources.size()]);
  }

  @Override
  public String toString() {
    return "WAR [" + getWarDirSource().getDir().getPath() + "]";
  }

}
