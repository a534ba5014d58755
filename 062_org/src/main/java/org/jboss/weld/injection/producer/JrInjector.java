package org.jboss.weld.injection.producer;

/**
 * Added to Weld's DefaultInjector by DefaultInjectorCBP: reads the injectable fields and
 * initializer methods of the bean type again.
 */
public interface JrInjector {

  void jrReload();
}
