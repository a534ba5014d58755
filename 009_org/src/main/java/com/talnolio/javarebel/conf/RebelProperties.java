package com.talnolio.javarebel.conf;

/**
 * Marker for the classes that give the agent's configuration properties (RebelConf, ConfigKeys).
 */
public interface RebelProperties {
}
