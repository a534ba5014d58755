/*
 * Holds one shared SecureRandom for the SHA1PRNG algorithm, created once when the class loads. If
 * creation fails the field stays null; getRandom then logs a warning when it is given a logger and
 * returns null all the same.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

import org.zeroturnaround.javarebel.Logger;

/**
 * Provider of {@link SecureRandom} recommended for the product related actions.
 */
final class SecureRandomProvider {
  private static final SecureRandom random;
  private static final String ALGORITHM = "SHA1PRNG";
  
  static {
    SecureRandom rand = null;
    try {
      rand = SecureRandom.getInstance(ALGORITHM);
    } catch (Exception exc) {
      // the instance stays null
    } finally {
      // Assigning in finally sets the final field exactly once whether or not getInstance threw.
      random = rand;
    }
  }
  
  private SecureRandomProvider() {}
  
  public static SecureRandom getRandom(Logger logger) {
    if (random == null && logger != null) {
      logger.warn("Detected <NULL> as SecureRandom instance inited for '" + ALGORITHM + "'");
    }
    return random;
  }
}
