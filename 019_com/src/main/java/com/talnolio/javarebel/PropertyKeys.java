package com.talnolio.javarebel;

/**
 * Marker interface for interfaces holding property keys.
 */
public interface PropertyKeys {
}
