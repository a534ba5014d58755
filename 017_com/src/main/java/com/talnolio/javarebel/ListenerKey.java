/*
 * Map key that identifies a listener by reference. It looks through a DependencyClassEventListener
 * to its target, so a wrapper and the listener it wraps form equal keys.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

class ListenerKey
{
  private final Object target;
  
  public ListenerKey(Object target)
  {
    this.target = target;
  }
  
  public int hashCode()
  {
    // Hashes the same unwrapped object that equals compares, so the two agree.
    return ObjectUtil.identityHash(unwrap(this.target));
  }
  
  public boolean equals(Object o)
  {
    return ((o instanceof ListenerKey)) && (ObjectUtil.isSameReference(unwrap(this.target), unwrap(((ListenerKey)o).target)));
  }
  
  private static Object unwrap(Object target)
  {
    if ((target instanceof DependencyClassEventListener)) {
      return ((DependencyClassEventListener)target).getTarget();
    }
    return target;
  }
}
