package com.talnolio.javarebel;

import java.util.Enumeration;

/**
 * Read access to a configuration entry: its version, its backing resource, and its named
 * properties.
 */
public interface RebelConfig2 {
    String getVersion();

    ResourceContext getEntry();

    String getProperty(String name);

    Enumeration getPropertyNames();
}
