/*
 * A mutable box that the searches fill; it starts as the no-forwarding marker unless given a
 * value.
 */
package com.talnolio.javarebel;

final class ValueHolder {
  Object value;

  ValueHolder(Object value) {
    this.value = value;
  }
  
  ValueHolder() {
    this(ReflectionForwarder.getNoForwardingObject());
  }
}
