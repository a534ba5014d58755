/*
 * Lowercase names of the built-in environments; EnvironmentResolver lowercases input before
 * matching.
 */
package com.talnolio.javarebel;

public class EnvironmentNames {

  public static final String ENV_LOCAL = "local";
  public static final String ENV_STAGING = "staging";
  public static final String ENV_PRODUCTION = "production";
}
