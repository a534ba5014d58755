package com.talnolio.reload;

/**
 * Runtime exception carrying the class it concerns.
 */
public class ClassReloadException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Class<?> clazz;

  /**
   * No message or cause is set; the class is the only payload.
   */
  public ClassReloadException(Class<?> clazz) {
    this.clazz = clazz;
  }

  public Class<?> getClazz() {
    return clazz;
  }
}
