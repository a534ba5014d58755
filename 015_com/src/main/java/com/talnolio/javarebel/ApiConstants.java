package com.talnolio.javarebel;

/**
 * API_VERSION equals 9 << 16 = 589824; the lower 16 bits are zero.
 */
public interface ApiConstants {
  // API level 9 in the upper 16 bits
  public static final int API_VERSION = 589824;
}
