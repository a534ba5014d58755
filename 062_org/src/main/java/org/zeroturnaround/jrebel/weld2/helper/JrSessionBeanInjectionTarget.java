package org.zeroturnaround.jrebel.weld2.helper;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;

/**
 * Added to Weld's SessionBeanInjectionTarget by SessionBeanInjectionTargetCBP, so that the reloader
 * can inject a WebLogic-managed session bean instance again.
 */
public interface JrSessionBeanInjectionTarget {

  Bean<?> getBean();

  void inject(Object instance, CreationalContext ctx);
}
