package org.zeroturnaround.javarebel.support;

/**
 * Returned by Integration.getScanHelper for a class loader and a scanned resource path: tells a
 * container's resource scan whether an entry found under a classpath root is to be used, or is
 * hidden because the rebel.xml sources serve that path.
 */
public interface ScanHelper {

  boolean accept(String root, String resourcePath);
}
