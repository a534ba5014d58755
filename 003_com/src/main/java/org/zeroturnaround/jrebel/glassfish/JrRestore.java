/*
 * Declares a single no-argument callback, jrRestore, that returns nothing.
 */
package org.zeroturnaround.jrebel.glassfish;

public abstract interface JrRestore
{
  public abstract void jrRestore();
}
