/*
 * Chooses whether a hierarchy search reads, writes or resets a matching field.
 */
package com.talnolio.javarebel;

enum StateOperation {
  FIND,
  SET,
  CLEAR;
}
