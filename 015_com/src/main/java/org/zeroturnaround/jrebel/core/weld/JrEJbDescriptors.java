/*
 * Accepts a batch of EJB descriptor items through a raw Iterable.
 */
package org.zeroturnaround.jrebel.core.weld;

public interface JrEJbDescriptors {

  void addAll(Iterable items);
}
