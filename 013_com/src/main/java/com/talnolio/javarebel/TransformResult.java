package com.talnolio.javarebel;

/**
 * Result of a transform.
 */
public interface TransformResult {
}
