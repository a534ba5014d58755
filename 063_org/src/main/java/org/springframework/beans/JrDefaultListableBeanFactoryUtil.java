package org.springframework.beans;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;

/**
 * Finds the patched bean factory behind a registry or a definition reader, and backs the
 * singleton lookups of JrDefaultListableBeanFactory.
 */
public class JrDefaultListableBeanFactoryUtil {

  /**
   * The factory itself, the registry of a reader, or the factory of an application context that
   * serves as registry; null when there is none.
   */
  public static JrDefaultListableBeanFactory getBeanFactory(Object registry) {
    if (registry instanceof BeanDefinitionReader) {
      registry = ((BeanDefinitionReader) registry).getRegistry();
    }
    if (registry instanceof JrDefaultListableBeanFactory) {
      return (JrDefaultListableBeanFactory) registry;
    }
    if (registry == null) {
      return null;
    }
    try {
      Method m = registry.getClass().getMethod("getBeanFactory");
      Object bf = m.invoke(registry);
      return bf instanceof JrDefaultListableBeanFactory ? (JrDefaultListableBeanFactory) bf : null;
    } catch (NoSuchMethodException e) {
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Singletons that have a definition, keyed by bean name, each with its merged definition.
   */
  public static Map getSingletons(JrDefaultListableBeanFactory bf) {
    Map result = new LinkedHashMap();
    String[] names = bf.getSingletonNames();
    for (int i = 0; i < names.length; i++) {
      Object bean = bf.getSingleton(names[i]);
      if (bean == null || !bf.containsBeanDefinition(names[i])) {
        continue;
      }
      try {
        BeanDefinition bd = bf.getMergedBeanDefinition(names[i]);
        if (bd instanceof RootBeanDefinition) {
          result.put(names[i], new BeanWithDefinition((RootBeanDefinition) bd, bean));
        }
      } catch (NoSuchBeanDefinitionException e) {
        // removed meanwhile
      }
    }
    return result;
  }

  public static boolean hasSingletonClass(JrDefaultListableBeanFactory bf, Class klass) {
    String[] names = bf.getSingletonNames();
    for (int i = 0; i < names.length; i++) {
      Object bean = bf.getSingleton(names[i]);
      if (bean != null) {
        Object target = JrBeanWrapper.unwrap(bean);
        if (klass.isInstance(bean) || (target != null && klass.isInstance(target))) {
          return true;
        }
      }
    }
    return false;
  }
}
