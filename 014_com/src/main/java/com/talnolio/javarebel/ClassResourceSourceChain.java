/*
 * Combines several class resource sources into one that asks them in array order: single lookups
 * stop at the first non-null result, while the plural lookup merges every source's hits.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * This class represents simple source chain.
 */
public final class ClassResourceSourceChain implements ClassResourceSource
{
  private final ClassResourceSource[] sources;

  /**
   * Keeps the caller's array itself, so its order sets lookup priority and a null array fails on
   * the first lookup.
   */
  public ClassResourceSourceChain(ClassResourceSource[] sources) {
    this.sources = sources;
  }

  // Impl ----------------------------------------------------------------------------------------

  public Resource getLocalResource(String name)
  {
    for (int i = 0; i < sources.length; i++)
    {
      Resource ret = sources[i].getLocalResource(name);

      if (ret != null)
      {
        return ret;
      }
    }

    return null;
  }

  /**
   * Concatenates the non-empty results in source order; gives null, not an empty array, when no
   * source has a match.
   */
  public Resource[] getLocalResources(String localClassName)
  {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++)
    {
      Resource[] res = sources[i].getLocalResources(localClassName);
      if (res != null && res.length > 0) {
        list.addAll(Arrays.asList(res));
      }
    }
    if (list.isEmpty()) return null;
    return (Resource[]) list.toArray(new Resource[list.size()]);
  }

  /**
   * Same first-hit rule as getLocalResource.
   */
  public Resource getClassResource(String localClassName)
  {
    for (int i = 0; i < sources.length; i++)
    {
      Resource ret = sources[i].getClassResource(localClassName);

      if (ret != null)
      {
        return ret;
      }
    }

    return null;
  }
}
