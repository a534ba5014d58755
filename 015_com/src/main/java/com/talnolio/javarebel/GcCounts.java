/*
 * Immutable pair holding one collector's cumulative collection time and count, saved between
 * reports.
 */
package com.talnolio.javarebel;

class GcCounts {
  final long collectionTime;
  final long collectionCount;

  GcCounts(long collectionTime, long collectionCount) {
    this.collectionTime = collectionTime;
    this.collectionCount = collectionCount;
  }
}
