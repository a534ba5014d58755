/*
 * Declares an empty marker interface with no methods, so implementing it adds only the type.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrEjbInWarArchivist {
}
