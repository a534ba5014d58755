/*
 * Holds one collector's cumulative collection time in milliseconds and its count.
 */
package com.talnolio.javarebel;

class GcSnapshot {
  final long timeMs;
  final long count;

  GcSnapshot(long timeMs, long count) {
    this.timeMs = timeMs;
    this.count = count;
  }
}
