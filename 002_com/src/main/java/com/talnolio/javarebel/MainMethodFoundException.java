package com.talnolio.javarebel;

/**
 * Fail fast for {@link MainMethodDetector}.
 */
class MainMethodFoundException extends RuntimeException {
  /**
   * Carries no state; it only unwinds the scan in MainMethodTransformer.hasMainMethod.
   */
  private static final long serialVersionUID = 1L;
}
