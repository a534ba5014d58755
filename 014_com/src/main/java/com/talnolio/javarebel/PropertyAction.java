/*
 * Wraps System.getProperty in a PrivilegedAction so that SapAuthenticator can read a property
 * through AccessController.doPrivileged; run returns null for an unset property.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class PropertyAction implements PrivilegedAction {

  final String propertyName;


  PropertyAction(String propertyName) {
    this.propertyName = propertyName;
  }

  public Object run() {
    return System.getProperty(this.propertyName);
  }
}
