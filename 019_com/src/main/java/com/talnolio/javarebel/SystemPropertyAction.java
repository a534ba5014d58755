/*
 * Wraps a single System.getProperty lookup as a PrivilegedAction so FilePropertyResolver can run
 * it through SecurityController.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {
  final String propertyName;

  SystemPropertyAction(String propertyName) {
    this.propertyName = propertyName;
  }

  public String readSystemProperty() {
    return System.getProperty(propertyName);
  }

  public Object run() {
    return readSystemProperty();
  }
}
