/*
 * Marker interface with no methods, so implementing it only tags a type.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrEjbInWarArchivist {

}
