/*
 * Lets a component be told the class name marking the caller boundary.
 */
package com.talnolio.jrebel.bundled.org.slf4j.spi;

public interface CallerBoundaryAware {
   void setCallerBoundary(String fqcn);
}
