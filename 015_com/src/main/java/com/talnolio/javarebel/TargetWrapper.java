/*
 * Gives identity-based hashing and equality over the unwrapped target, where a
 * DependencyClassEventListener stands for its getTarget() result. A wrapper holding such a
 * listener and a wrapper holding its target therefore compare equal and hash alike.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

import com.talnolio.jrebelbase.ObjectIdentity;

final class TargetWrapper
{
  private final Object target;
  
  public TargetWrapper(Object target)
  {
    this.target = target;
  }
  
  @Override
  public int hashCode()
  {
    return ObjectIdentity.identityHash(unwrapTarget(this.target));
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return ((obj instanceof TargetWrapper)) && 
      (ObjectIdentity.isSameRef(unwrapTarget(this.target), unwrapTarget(((TargetWrapper)obj).target)));
  }
  
  private static Object unwrapTarget(Object listener)
  {
    if ((listener instanceof DependencyClassEventListener)) {
      return ((DependencyClassEventListener)listener).getTarget();
    }
    return listener;
  }
}
