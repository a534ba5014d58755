/*
 * Pairs a cached value with its expiry time, fixed at creation.
 */
package com.talnolio.javarebel;

class TimedEntry<S> {

  final long expiresAt;
  final S value;

  TimedEntry(S value) {
    this.expiresAt = System.currentTimeMillis() + TimedCache.TTL_MILLIS;
    this.value = value;
  }
}
