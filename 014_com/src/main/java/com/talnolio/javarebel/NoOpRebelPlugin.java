/*
 * Adds no members, so it inherits all its behavior from ServletIntegrationImpl.
 */
package com.talnolio.javarebel;

public class NoOpRebelPlugin extends ServletIntegrationImpl {
}
