package com.talnolio.javarebel;

/**
 * Looks up a property value by key. PropertyReader treats a null result as absent.
 */
public interface PropertySource {
    String getValue(String key);
}
