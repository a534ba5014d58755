package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ForwardingFacade;

/**
 * Result of a field lookup across the versions of an instance (StateTransferHelper,
 * FieldStateTransfer).
 */
final class ObjectHolder {
  Object value;

  ObjectHolder(Object value) {
    this.value = value;
  }

  /**
   * Starts as the no-forwarding object: no value found yet.
   */
  ObjectHolder() {
    this(ForwardingFacade.getNoForwardingObject());
  }
}
