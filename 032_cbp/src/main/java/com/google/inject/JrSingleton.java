package com.google.inject;

/**
 * A binding that tells whether it is singleton scoped; such implicit bindings are kept when a
 * class is reloaded.
 */
public interface JrSingleton {
  boolean isSingleton();
}
