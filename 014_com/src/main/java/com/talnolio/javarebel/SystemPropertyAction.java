/*
 * Wraps one System.getProperty read as a PrivilegedAction so RebelProperties can run it through
 * SecurityController.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {

  final String propertyName;

  SystemPropertyAction(String key) {
    this.propertyName = key;
  }

  public String readProperty() {
    return System.getProperty(propertyName);
  }

  public Object run() {
    return readProperty();
  }

}
