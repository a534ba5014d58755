package com.talnolio.javarebel;

/**
 * In essence, identifies a component which allows to check updates of
 * the state.
 */
public interface Revisable {
  /**
   * Reloads state of the object.
   */
  void refresh();

  /**
   * Returns revision value of the underlying resource.
   *
   * @return current revision
   */
  long getLastModified();

}
