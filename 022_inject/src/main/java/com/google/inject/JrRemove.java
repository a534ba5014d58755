package com.google.inject;

/**
 * Added to the injector and its stores by the class bytecode processors: drops what is cached for
 * a reloaded class so that the next lookup builds it again.
 */
public interface JrRemove {
  void jrremove(Object o);
}
