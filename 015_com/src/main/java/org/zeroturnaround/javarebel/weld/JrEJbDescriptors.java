/*
 * Accepts a raw Iterable of descriptors to add in bulk.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrEJbDescriptors {

    void addAll(Iterable descriptors);
}
