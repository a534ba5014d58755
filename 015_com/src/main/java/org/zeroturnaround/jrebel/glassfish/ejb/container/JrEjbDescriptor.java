/*
 * Extends JrReinitialize with a call to mark the descriptor for reinitialization and a query about
 * annotation processing.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbDescriptor extends JrReinitialize {
  void jrNeedsReinit();
  
  boolean jrNeedsAnnotationProcessing();
}
