package org.zeroturnaround.javarebel;

import java.util.Set;

/**
 * Added to servlet container initializers (e.g. those of JAX-RS frameworks), so that they can be run again when
 * classes are reloaded.
 */
public interface RebelServletContainerInitializer {

  /**
   * @param classes the classes handed to the initializer for the given context.
   * @param context the servlet context.
   */
  void onReload(Set<Class<?>> classes, RebelServletContext context);

}
