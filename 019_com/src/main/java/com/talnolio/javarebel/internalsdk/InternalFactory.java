/*
 * Holds one Internal, made when this class initializes by loading InternalImpl by name; any
 * failure aborts initialization, so the first use surfaces it as ExceptionInInitializerError.
 */
package com.talnolio.javarebel.internalsdk;

public class InternalFactory {
  private static final Internal instance = createInternal();

  private static Internal createInternal() {
    try {
      final Class<?> implClass = Class.forName(
              "com.talnolio.javarebel.internalsdk.InternalImpl");
      return (Internal) implClass.newInstance();

    } catch (Exception e) {
      throw new RuntimeException("Could not initialize internal SDK", e);
    }
  }

  public static Internal getInstance() {
    return instance;
  }
}
