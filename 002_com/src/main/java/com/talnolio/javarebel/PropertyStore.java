/*
 * Property source backed by JVM system properties, serving both single lookups and the whole
 * property set.
 */
package com.talnolio.javarebel;

import java.util.Properties;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Property source which works on System.getProperty
 */
public class PropertyStore extends PropertySource {

  public PropertyStore() {}

  /* (non-Javadoc)
   * @see com.talnolio.javarebel.PropertySource#getProperty(java.lang.String)
   */
  @Override
  public String getProperty(final String key) {
    // Without a security manager the plain call is enough; otherwise the read goes through
    // SecurityController.doWithoutSecurityManager, and getProperties below follows the same rule.
    if (System.getSecurityManager() == null) {
      return System.getProperty(key);
    }
    return SecurityController.doWithoutSecurityManager(() -> System.getProperty(key));
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talnolio.javarebel.PropertySource#getProperties()
   */
  @Override public Properties getProperties() {
    if (System.getSecurityManager() == null) {
      return System.getProperties();
    }
    return SecurityController.doWithoutSecurityManager(System::getProperties);
  }
}
