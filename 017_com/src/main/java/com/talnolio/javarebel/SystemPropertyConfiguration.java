/*
 * Provides configuration values straight from JVM system properties, null when unset.
 */
package com.talnolio.javarebel;

final class SystemPropertyConfiguration implements PropertyProvider {

  public String getProperty(String name) {
    return System.getProperty(name);
  }

}
