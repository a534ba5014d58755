/*
 * Declares the no-argument jrReinitialize callback; GlassFishReloader's Weld EJB refreshers
 * implement it.
 */
package org.zeroturnaround.jrebel.glassfish;

public abstract interface JrReinitialize
{
  public abstract void jrReinitialize();
}
