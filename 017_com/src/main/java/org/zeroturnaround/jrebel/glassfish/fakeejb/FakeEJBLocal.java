/*
 * Declares an empty interface with no methods, implemented by the empty class in this package.
 */
package org.zeroturnaround.jrebel.glassfish.fakeejb;

public interface FakeEJBLocal {

}
