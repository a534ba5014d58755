package com.talnolio.javarebel;

/**
 * Each thread gets its own ReloadContext2, created on first get.
 */
final class ReloadContextThreadLocal extends ThreadLocal<ReloadContext2> {

  @Override
  protected ReloadContext2 initialValue() {
    return new ReloadContext2();
  }
}
