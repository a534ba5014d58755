package com.talnolio.javarebel.internalsdk;

/**
 * Interface for providing some JavaRebel version information.
 */
public interface RuntimeIntegration {
  String getVersion();
  /**
   * The implementation reads RebelProductInfo, which sets the unit.
   */
  long getJvmStarted();
}
