/*
 * Holds a collector's cumulative collection time and count at one report, so GcPerfReporter can
 * print differences.
 */
package com.talnolio.javarebel;

class GcSnapshot {
  final long collectionTime;
  final long collectionCount;

  GcSnapshot(long collectionTime, long collectionCount) {
    this.collectionTime = collectionTime;
    this.collectionCount = collectionCount;
  }
}
