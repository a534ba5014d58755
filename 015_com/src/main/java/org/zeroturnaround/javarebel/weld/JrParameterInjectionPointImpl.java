/*
 * Parameter injection point that can also return its cached bean.
 */
package org.zeroturnaround.javarebel.weld;

import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;

public interface JrParameterInjectionPointImpl extends JrInjectionPoint {

    Object jrGetCachedBean();
}
