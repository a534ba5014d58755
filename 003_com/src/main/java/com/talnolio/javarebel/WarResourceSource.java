/*
 * Base for WAR resource lookups, where subclasses supply a primary container, a local container
 * and a collection of roots. Every lookup method from findEntry through getEntriesFor forwards
 * unchanged to the primary container. The two local-resource methods resolve names through
 * ResourceUtil against the local container and the roots. toString shows the primary container's
 * location path.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Collection;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Searches resources from the given WAR.
 */
public abstract class WarResourceSource implements ResourceLookup, ResourceSource
{
  /**
   * Read once when the class initializes, so later changes to the live setting are not seen by
   * this flag.
   */
  protected static final boolean LIVE = com.talnolio.javarebel.live.LiveRebelConfig.isEnabled();
  
  protected abstract ResourceContainer getPrimarySource();

  protected abstract ResourceContainer getLocalSource();

  protected abstract Collection getRoots();

  public ResourceEntry findEntry(String resource)
  {
    return getPrimarySource().findEntry(resource);
  }

  public boolean hasResource(String resource)
  {
    return getPrimarySource().hasResource(resource);
  }

  public byte[] getResourceBytes(String resource)
  {
    return getPrimarySource().getResourceBytes(resource);
  }

  public URL getResourceUrl(String resource) {
    return getPrimarySource().getResourceUrl(resource);
  }

  public String getResourceText(String resource)
  {
    return getPrimarySource().getResourceText(resource);
  }

  public String mapResourceName(String name)
  {
    return getPrimarySource().mapResourceName(name);
  }

  public Set getAllEntries() {
    return getPrimarySource().getAllEntries();
  }

  public Set getEntriesFor(String name)
  {
    return getPrimarySource().getEntriesFor(name);
  }

  public Resource[] getLocalResources(String name)
  {
    // Returns all matches, where getLocalResource returns a single one.
    return ResourceUtil.getResources(getLocalSource(), getRoots(), name);
  }

  public Resource getLocalResource(String name)
  {
    return ResourceUtil.getResource(getLocalSource(), getRoots(), name);
  }

  public String toString() {
    return "WAR [" + getPrimarySource().getLocation().getPath() + "]";
  }
}
