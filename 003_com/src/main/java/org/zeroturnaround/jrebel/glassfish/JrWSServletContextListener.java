/*
 * Declares one reload method that takes an untyped object argument and returns nothing.
 */
package org.zeroturnaround.jrebel.glassfish;

public abstract interface JrWSServletContextListener
{
  public abstract void reload(Object paramObject);
}
