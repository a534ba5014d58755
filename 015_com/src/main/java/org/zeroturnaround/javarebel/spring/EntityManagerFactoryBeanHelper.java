/*
 * Holds a per-thread current JrEntityManagerFactoryBean. setCurrent stores it for the calling
 * thread and logs its identity at trace level. getCurrent returns what that same thread stored, or
 * null if it stored nothing.
 */
package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class EntityManagerFactoryBeanHelper {

  private static final ThreadLocal<JrEntityManagerFactoryBean> currentEntityManagerFactoryBean = new ThreadLocal<JrEntityManagerFactoryBean>();

  private static final Logger logger = LoggerFactory.getLogger("SpringOrm");

  public static void setCurrent(JrEntityManagerFactoryBean entityManagerFactoryBean) {
    logger.trace("EntityManagerFactoryBeanHelper.setCurrent, entityManagerFactoryBean={}", MiscUtil.identityToString(entityManagerFactoryBean));
    // Passing null clears the value, so later getCurrent calls on this thread return null.
    currentEntityManagerFactoryBean.set(entityManagerFactoryBean);
  }

  public static JrEntityManagerFactoryBean getCurrent() {
    return currentEntityManagerFactoryBean.get();
  }
}
