package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.ProxySettings;

import java.net.URL;

/**
 * Facts about the IDE that hosts the remoting client: its proxy for a server and the IDE and
 * license properties sent with metrics.
 */
public interface EnvironmentOptions {

  enum Property {
    PROPERTY_IDE("ide"),
    PROPERTY_IDE_PRODUCT("ide-product"),
    PROPERTY_IDE_VERSION("ide-version"),
    PROPERTY_IDE_PLUGIN_VERSION("ide-plugin-version"),
    PROPERTY_LICENSE_GUID("guid"),
    PROPERTY_LICENSE_SOURCE("license-source"),
    PROPERTY_LICENSE_TYPE("license-type"),
    PROPERTY_REBEL_CONFIG_DIR("rebel-config-dir"),
    PROPERTY_REBEL_USER("rebel-user"),
    PROPERTY_SYNC_AUTOMATICALLY("sync-automatically");

    public static final Property[] IDE_PROPERTIES = {
        PROPERTY_IDE, PROPERTY_IDE_PRODUCT, PROPERTY_IDE_VERSION, PROPERTY_IDE_PLUGIN_VERSION };

    public static final Property[] LICENSE_PROPERTIES = {
        PROPERTY_LICENSE_GUID, PROPERTY_LICENSE_SOURCE, PROPERTY_LICENSE_TYPE };

    /** The key of the property in a metrics message. */
    public final String metricsKey;

    Property(String metricsKey) {
      this.metricsKey = metricsKey;
    }
  }

  /**
   * @return the proxy to reach the given server through, or null for a direct connection
   */
  ProxySettings getProxySettings(URL url);

  /**
   * @return the value, or null when the IDE does not know it
   */
  default String getProperty(Property property) {
    return null;
  }
}
