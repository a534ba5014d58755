/*
 * Named int constants for 0, 1 and 2, such as local variable slots.
 */
package com.talnolio.javarebel;

final class IntConstants {

  // Common int constants
  public static final int VALUE_ZERO = 0;
  public static final int VALUE_ONE  = 1;
  public static final int VALUE_TWO  = 2;

}
