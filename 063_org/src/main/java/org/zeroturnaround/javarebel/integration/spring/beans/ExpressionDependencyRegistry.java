package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records which beans an expression refers to (PropertyOrFieldReferenceCBP reports each name)
 * against the bean whose expression is being evaluated on the current thread.
 */
public class ExpressionDependencyRegistry {

  private final ThreadLocal activeBean = new ThreadLocal();

  /** Bean name to the set of bean names its expressions refer to. */
  private final Map dependencies = Collections.synchronizedMap(new HashMap());

  public void registerBeanNameAsDependencyToActiveBean(String beanName) {
    String active = (String) activeBean.get();
    if (active == null || active.equals(beanName)) {
      return;
    }
    synchronized (dependencies) {
      Set set = (Set) dependencies.get(active);
      if (set == null) {
        dependencies.put(active, set = new LinkedHashSet());
      }
      set.add(beanName);
    }
  }
}
