/*
 * Hooks a binding offers to swap its provider and refresh.
 */
package com.google.inject;

public interface JrBindingImpl {
  void jrSetProvider(Provider<?> provider);
  boolean jrRefresh();
}
