package org.zeroturnaround.jrebel.client.hostenv;

/**
 * Facts about the IDE that hosts the plug-in, handed to the remoting and metrics code.
 */
public interface EnvironmentOptions {

  enum Property {
    PROPERTY_IDE,
    PROPERTY_IDE_PRODUCT,
    PROPERTY_IDE_VERSION,
    PROPERTY_IDE_PLUGIN_VERSION,
    PROPERTY_LICENSE_GUID,
    PROPERTY_LICENSE_SOURCE,
    PROPERTY_LICENSE_TYPE,
    PROPERTY_REBEL_CONFIG_DIR,
    PROPERTY_SYNC_AUTOMATICALLY
  }

  /**
   * @return the value, or null when the IDE does not know it.
   */
  String getProperty(Property property);
}
