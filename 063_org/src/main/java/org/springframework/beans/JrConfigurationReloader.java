package org.springframework.beans;

import java.util.Set;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Rebuilds the singletons and bean definitions that come from configuration: destroys singletons
 * whose definition changed and parses the factory's @Configuration classes again while
 * JrBeanReloader reloads bean definitions, so changed @Bean methods register their new
 * definitions.
 */
public class JrConfigurationReloader {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final String CONFIGURATION_CLASS_POST_PROCESSOR = "org.springframework.context.annotation.ConfigurationClassPostProcessor";

  private static final JrConfigurationReloader instance = new JrConfigurationReloader();

  public static JrConfigurationReloader getInstance() {
    return instance;
  }

  public void destroyBean(JrDefaultListableBeanFactory bf, String beanName) {
    log.debug("Destroying singleton '{}' of {}", beanName, MiscUtil.identityToString(bf));
    ((DefaultSingletonBeanRegistry) bf).destroySingleton(beanName);
  }

  /**
   * A fresh ConfigurationClassPostProcessor has not processed the factory yet, so it parses every
   * configuration class again; the definitions it registers pass through
   * JrBeanReloader.beforeRegisterBeanDefinition. Without spring-context there is nothing to do.
   */
  public void runPostProcessor(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    ClassLoader cl = bf.getBeanClassLoader();
    Class ppClass;
    try {
      // Loaded beside spring-beans, so that it implements the same BeanDefinitionRegistryPostProcessor.
      ppClass = Class.forName(CONFIGURATION_CLASS_POST_PROCESSOR, true, BeanDefinitionRegistryPostProcessor.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      return;
    } catch (LinkageError e) {
      return;
    }
    try {
      BeanDefinitionRegistryPostProcessor pp = (BeanDefinitionRegistryPostProcessor) ppClass.newInstance();
      if (pp instanceof BeanClassLoaderAware && cl != null) {
        ((BeanClassLoaderAware) pp).setBeanClassLoader(cl);
      }
      log.debug("Reprocessing configuration classes of {}", reloader.getId());
      pp.postProcessBeanDefinitionRegistry((BeanDefinitionRegistry) bf);
    } catch (Exception e) {
      log.error("Failed to reprocess configuration classes of " + reloader.getId(), e);
    }
  }

  public void beansChanged(JrDefaultListableBeanFactory bf, Set beanNames) {
    if (!beanNames.isEmpty()) {
      log.debug("Configured beans changed in {}: {}", MiscUtil.identityToString(bf), beanNames);
    }
  }
}
