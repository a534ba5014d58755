/*
 * Extends JrReinitialize with a no-argument jrNeedsReinit and a boolean query,
 * jrNeedsAnnotationProcessing.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbDescriptor extends JrReinitialize {
  public void jrNeedsReinit();

  public boolean jrNeedsAnnotationProcessing();
}
