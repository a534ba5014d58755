/*
 * Outcomes of Stamp.compare, from an unchanged timestamp to real difference.
 */
package com.talnolio.reload;

enum Comparison {
  SAME,
  SAME_SIMPLE_HASH,
  SAME_NORMALIZED_HASH,
  DIFFERENT,
}
