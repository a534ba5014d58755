package com.talnolio.javarebel;

/**
 * Marker interface for cipher parameters.
 */
public interface KeyParameters {
}
