package com.talnolio.javarebel;

/**
 * Simple holder class of final result.
 */
/* internal */final class ResultHolder {
  Object value;

  ResultHolder(Object value) {
    this.value = value;
  }

  /**
   * Starts as the no-forwarding object, meaning no value has been found yet.
   */
  ResultHolder() {
    this(ReflectionForwarder.getNoForwardingObject());
  }
}
