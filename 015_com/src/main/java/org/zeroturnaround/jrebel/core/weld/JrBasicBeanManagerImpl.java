/*
 * Lets a bean manager mark a class dirty and list its reinjectable JCDIs.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.List;

public interface JrBasicBeanManagerImpl {

  void markDirty(Class<?> clazz);

  List<?> getReinjectableJCDIs();

}
