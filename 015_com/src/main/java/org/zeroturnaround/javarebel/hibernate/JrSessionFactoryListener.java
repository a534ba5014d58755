/*
 * Callback run after a session factory has been created.
 */
package org.zeroturnaround.javarebel.hibernate;

public interface JrSessionFactoryListener {
  void __afterSessionFactoryCreation();
}
