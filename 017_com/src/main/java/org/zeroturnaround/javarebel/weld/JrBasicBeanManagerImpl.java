/*
 * Lets a bean manager expose a list of reinjectable entries whose type is left open.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.List;

public interface JrBasicBeanManagerImpl {

    public List<?> getReinjectableJCDIs();
}
