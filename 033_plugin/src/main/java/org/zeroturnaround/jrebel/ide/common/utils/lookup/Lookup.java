package org.zeroturnaround.jrebel.ide.common.utils.lookup;

/**
 * Hands out objects by their class.
 */
public interface Lookup {

  /** An object of the given class, null when there is none. */
  <T> T lookup(Class<T> type);
}
