/*
 * Immutable log-queue entry holding a tagged byte dump and whether logging was initialized when it
 * was queued.
 */
package com.talnolio.javarebel;

class DumpTask extends com.talnolio.javarebel.LogTask {

  final String tag;

  final byte[] data;

  final boolean initialized;

  DumpTask(String tag, byte[] data, boolean initialized) {
    this.tag = tag;
    this.data = data;
    this.initialized = initialized;
  }
}
