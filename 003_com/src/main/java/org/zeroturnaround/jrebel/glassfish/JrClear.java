/*
 * Declares a single no-argument callback, jrClear, that returns nothing.
 */
package org.zeroturnaround.jrebel.glassfish;

public abstract interface JrClear
{
  public abstract void jrClear();
}
