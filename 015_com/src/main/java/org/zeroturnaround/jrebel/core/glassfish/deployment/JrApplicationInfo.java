/*
 * One void method taking two wildcard sets, ejbDescs and webDescs.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Set;

public interface JrApplicationInfo {
  public void jrGetEjbAndWebApplications(Set<?> ejbDescs, Set<?> webDescs);
}
