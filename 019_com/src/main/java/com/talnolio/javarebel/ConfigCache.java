package com.talnolio.javarebel;

import java.net.URL;

/**
 * Allows to keep a cache of RebelXmlConfig objects separately from
 * servlet contexts.
 * 
 *
 */
public interface ConfigCache {

    /**
     * Lookup keyed by the URL the rebel.xml was read from.
     */
    RebelXmlConfig getConfig(URL url);
    
    void putConfig(URL url, RebelXmlConfig config);
    
}
