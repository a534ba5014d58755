package org.zeroturnaround.javarebel.spring;

import java.lang.reflect.Method;
import java.util.Set;

//interface for javarebel specific functionality in AbstractAutoProxyCreator
public interface JrAbstractAutoProxyCreator {
  Set<Method> jrGetAspectJAdviceMethodsForBean(Class<?> beanClass, String beanName);
  /**
   * The interceptors are passed untyped, and the advisors come back as a plain Object array.
   */
  Object[] jrBuildAdvisors(String aspectName, Object specificInterceptors);
}
