package org.springframework.core;

/**
 * A property source that can read its properties again.
 */
public interface JrReloadablePropertySource {

  /**
   * Reads the properties again if their source changed; true when they were reloaded.
   */
  boolean jrReloadProps();
}
