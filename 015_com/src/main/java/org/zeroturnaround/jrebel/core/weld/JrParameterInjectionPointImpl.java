/*
 * Injection point for a parameter that also exposes a cached bean object.
 */
package org.zeroturnaround.jrebel.core.weld;

import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;

public interface JrParameterInjectionPointImpl extends JrInjectionPoint {

  Object jrGetCachedBean();

}
