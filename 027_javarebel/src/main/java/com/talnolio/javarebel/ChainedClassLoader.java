/*
 * Layers a loader over ClassLoaderBase so that each lookup, change and reset runs locally first
 * and is then forwarded to the chained parent, if one is set. Lookups attach the parent's answer
 * to the local ClassEntry as its parentInfo, so the results nest in the same order as the chain.
 */
package com.talnolio.javarebel;

/**
 * Handles requests locally and then passes them on to the chained parent, if any.
 */
public final class ChainedClassLoader extends ClassLoaderBase implements ChainableLoader
{

  /** {@inheritDoc} */
  public final Annotations findClassInfo(String clazzCanonicalName, boolean includeData)
  {
    Annotations classInfo = super.findClassInfo(clazzCanonicalName, includeData);
    if (parent != null)
    {
      ((ClassEntry) classInfo).parentInfo = parent.findClassInfo(clazzCanonicalName, includeData);
    }
    return classInfo;
  }

  /** {@inheritDoc} */
  public final void applyChange(Attributes attributes)
  {
    super.applyChange(attributes);

    if (parent != null)
    {
      parent.applyChange(attributes);
    }
  }

  public final void reset()
  {
    super.reset();

    if (parent != null)
    {
      parent.reset();
    }
  }

  protected ChainableLoader parent;

}
