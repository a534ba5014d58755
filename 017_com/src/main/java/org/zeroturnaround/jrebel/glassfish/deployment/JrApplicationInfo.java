/*
 * Takes two caller-supplied sets, one for EJB applications and one for web applications, with the
 * method returning nothing.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrApplicationInfo {

    void jrGetEjbAndWebApplications(Set<?> ejbApps, Set<?> webApps);
}
