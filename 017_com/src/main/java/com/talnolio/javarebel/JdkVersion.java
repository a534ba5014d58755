package com.talnolio.javarebel;

/**
 * Which old Java release the running JVM is, read once from java.specification.version ("1.4",
 * "1.5", "1.6"). All are false on later releases.
 */
public class JdkVersion {
  private static final String SPEC_VERSION = System.getProperty("java.specification.version", "");

  public static final boolean isJava4 = SPEC_VERSION.equals("1.4");

  public static final boolean isJava5 = SPEC_VERSION.equals("1.5");

  public static final boolean isJava6 = SPEC_VERSION.equals("1.6");
}
