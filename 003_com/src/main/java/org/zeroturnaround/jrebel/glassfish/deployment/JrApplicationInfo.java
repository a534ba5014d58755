/*
 * One method taking two caller-supplied sets, named for EJB and web applications, and returning
 * nothing.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrApplicationInfo {
  void jrGetEjbAndWebApplications(Set<?> ejbApplications, Set<?> webApplications);
}
