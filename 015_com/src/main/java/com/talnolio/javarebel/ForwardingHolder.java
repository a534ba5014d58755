/*
 * Mutable holder for a target object, defaulting to ReflectionForwarder's no-forwarding object.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReflectionForwarder;

final class ForwardingHolder {
  Object target;

  ForwardingHolder(Object target) {
    this.target = target;
  }
  
  ForwardingHolder() {
    this(ReflectionForwarder.getNoForwardingObject());
  }

}
