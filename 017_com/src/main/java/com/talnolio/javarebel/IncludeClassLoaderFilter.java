/*
 * Managed-class filter that matches every class of a class loader passed to register, whatever the
 * class name. The first register call initializes the class. Its static block then adds one
 * instance to the configuration.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class IncludeClassLoaderFilter implements ClassIdentityFilter {

  private IncludeClassLoaderFilter() {
  }

  private static final Set loaders = Collections
      .synchronizedSet(WeakUtil.createWeakHashSet());

  static {
    ConfigurationFactory.getInstance().addIncludeManagedFilter(
        new IncludeClassLoaderFilter());
  }

  public static void register(ClassLoader l) {
    loaders.add(l);
  }

  public boolean matches(ClassLoader classLoader, String className) {
    return loaders.contains(classLoader);
  }

}
