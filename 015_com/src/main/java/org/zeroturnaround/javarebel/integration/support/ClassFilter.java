package org.zeroturnaround.javarebel.integration.support;

/**
 * Accepts or rejects a class by its dotted name.
 */
public interface ClassFilter {
  boolean accept(String className);
}
