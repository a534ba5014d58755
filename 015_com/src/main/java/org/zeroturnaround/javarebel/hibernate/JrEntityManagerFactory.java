/*
 * Entity manager factory that can expose its metadata and be reconfigured from it.
 */
package org.zeroturnaround.javarebel.hibernate;

public interface JrEntityManagerFactory {

  default Object jrGetMetadata() {
    return null;
  }
  
  void jrReconfigure(Object metadata);
}
