/*
 * Gives access to an untyped list from getReinjectableJCDIs.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.List;

public interface JrBasicBeanManagerImpl {

    List<?> getReinjectableJCDIs();
}
