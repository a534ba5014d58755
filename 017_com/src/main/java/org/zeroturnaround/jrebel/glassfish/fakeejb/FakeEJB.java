/*
 * Defines an empty class that implements the empty local interface, so it has no state or behavior
 * beyond Object.
 */
package org.zeroturnaround.jrebel.glassfish.fakeejb;

public class FakeEJB implements FakeEJBLocal {
    
}
