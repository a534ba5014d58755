package com.talnolio.javarebel;

/**
 * Interface that must be implemented by all classes capable of
 * providing a named property value
 */
public interface PropertyProvider {

  /**
   * Nothing here fixes the result for an unknown key.
   */
  public String getProperty(String key);

}
