/*
 * State derived from the tracker's pending count: BUILDING when the count is positive, otherwise
 * UNKNOWN.
 */
package com.talnolio.javarebel;

enum BuildState {
  BUILDING, UNKNOWN
}
