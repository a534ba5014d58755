/*
 * Empty class that implements the empty FakeEJBLocal interface and carries no state or behaviour.
 */
package org.zeroturnaround.jrebel.glassfish.fakeejb;

public class FakeEJB implements FakeEJBLocal {
}
