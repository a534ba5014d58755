package com.talnolio.javarebel.internalsdk;

/**
 * Core lookups that the agent's helpers reach through the internal SDK (Internal.getInternalIntegration).
 */
public interface InternalIntegration {

  /**
   * The class of this name that the loader has already loaded, or null (ClassLoader.findLoadedClass).
   */
  Class<?> findLoadedClass(ClassLoader loader, String name);
}
