package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry;
import org.jboss.weld.interceptor.spi.metadata.InterceptorClassMetadata;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;

/**
 * The bookkeeping that BeanManagerImplCBP adds to Weld's BeanManagerImpl: which beans use which
 * interceptor and decorator classes, and which old beans a rescan replaces.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BeanManagerImplUtil {

  /**
   * Records the interceptor classes of a bean type's interception model and the key the model is
   * registered under.
   */
  public static void registerInterceptorModel(Object beanType, InterceptionModel model, Map beansByInterceptorClassName,
      Map registryKeyByBeanClass) {
    Class<?> beanClass = beanType instanceof AnnotatedType ? ((AnnotatedType) beanType).getJavaClass() : (Class<?>) beanType;
    registryKeyByBeanClass.put(beanClass, beanType);
    for (InterceptorClassMetadata<?> interceptor : model.getAllInterceptors()) {
      String name = interceptor.getJavaClass().getName();
      synchronized (beansByInterceptorClassName) {
        Set<Class<?>> beans = (Set<Class<?>>) beansByInterceptorClassName.get(name);
        if (beans == null) {
          beans = Collections.synchronizedSet(new HashSet<Class<?>>());
          beansByInterceptorClassName.put(name, beans);
        }
        beans.add(beanClass);
      }
    }
  }

  /**
   * Records a bean under the class name of each of its decorators.
   */
  public static void registerDecorators(Object bean, List decorators, Map beansByDecoratorClass) {
    for (Object decorator : decorators) {
      String name = ((Bean<?>) decorator).getBeanClass().getName();
      synchronized (beansByDecoratorClass) {
        Set<Object> beans = (Set<Object>) beansByDecoratorClass.get(name);
        if (beans == null) {
          beans = Collections.synchronizedSet(new HashSet<Object>());
          beansByDecoratorClass.put(name, beans);
        }
        beans.add(bean);
      }
    }
  }

  /**
   * The deployed beans that the new beans replace: those of the same kind and bean class, and the
   * beans that a new bean specializes.
   */
  public static Set<Object> getBeansToRemove(JrSpecializationAndEnablementRegistry registry, Set<?> deployedBeans, Iterable<?> newBeans) {
    Set<Object> result = new HashSet<Object>();
    for (Object newBean : newBeans) {
      if (!(newBean instanceof Bean)) {
        continue;
      }
      Bean<?> bean = (Bean<?>) newBean;
      for (Object deployed : deployedBeans) {
        if (deployed != newBean && deployed.getClass() == newBean.getClass() && ((Bean<?>) deployed).getBeanClass() == bean.getBeanClass()) {
          result.add(deployed);
        }
      }
      if (registry != null) {
        result.addAll(registry.jrResolveSpecializedBeans(newBean));
      }
    }
    return result;
  }
}
