package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Tells whether a bean definition read again still describes the same bean.
 */
public class FactoryBeanCompareUtil {

  /**
   * Compares class, factory, scope, flags, constructor arguments and property values; for
   * AbstractBeanDefinitions this is their own equals, which leaves the source resource out.
   */
  public static boolean isFactoryBeansEquals(BeanDefinition def, BeanDefinition oldDef) {
    if (def == oldDef) {
      return true;
    }
    if (def == null || oldDef == null) {
      return false;
    }
    if (!MiscUtil.objectEquals(def.getBeanClassName(), oldDef.getBeanClassName())
        || !MiscUtil.objectEquals(def.getFactoryBeanName(), oldDef.getFactoryBeanName())
        || !MiscUtil.objectEquals(def.getFactoryMethodName(), oldDef.getFactoryMethodName())) {
      return false;
    }
    return def.equals(oldDef);
  }
}
