/*
 * Thread-local Boolean that starts out as FALSE in every thread.
 */
package com.talnolio.javarebel;

final class FalseThreadLocal extends ThreadLocal<Boolean> {
  protected Boolean computeDefault() {
    return Boolean.FALSE;
  }

  @Override
  protected Boolean initialValue() {
    return computeDefault();
  }
}
