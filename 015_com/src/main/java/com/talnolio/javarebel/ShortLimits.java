/*
 * Five values at the top of the unsigned 16-bit range, 0xFFFB (65531) through 0xFFFF (65535); the
 * alias names reuse two of them.
 */
package com.talnolio.javarebel;

public interface ShortLimits {
  int RESERVED_0 = 0xFFFB;
  int RESERVED_1 = 0xFFFC;
  int RESERVED_2 = 0xFFFD;
  int RESERVED_3 = 0xFFFE;
  int SHORT_MAX = 0xFFFF;

  int RESERVED_ALIAS_0 = RESERVED_0;
  int SHORT_MAX_ALIAS = SHORT_MAX;
}
