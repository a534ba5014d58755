/*
 * Empty interface with no methods, implemented by FakeEJB in this package.
 */
package org.zeroturnaround.jrebel.glassfish.fakeejb;

public interface FakeEJBLocal {
  
}
