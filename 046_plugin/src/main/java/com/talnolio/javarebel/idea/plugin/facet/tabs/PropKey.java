package com.talnolio.javarebel.idea.plugin.facet.tabs;

/**
 * Keys of the properties shared between the facet tabs.
 */
public enum PropKey {

  /** Whether the config file location overrides the default one. */

  KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION,

  /** Path to config file location. */
  KEY_TEXT_PATH_CONFIG_FILE_LOCATION,

  /** Is JRebel enabled. */
  KEY_JREBEL_ENABLED,
}
