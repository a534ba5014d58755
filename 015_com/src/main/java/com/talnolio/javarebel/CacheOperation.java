/*
 * Enumerates the cache operations FIND, SET and CLEAR; no behaviour is attached.
 */
package com.talnolio.javarebel;

enum CacheOperation {
  FIND, SET, CLEAR
}
