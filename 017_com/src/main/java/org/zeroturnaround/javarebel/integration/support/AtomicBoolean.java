package org.zeroturnaround.javarebel.integration.support;

/**
 * A boolean that is read and updated atomically, under the name that the integrations and the code
 * that they insert into classes use.
 */
public class AtomicBoolean extends java.util.concurrent.atomic.AtomicBoolean {

  private static final long serialVersionUID = 1L;

  public AtomicBoolean(boolean initialValue) {
    super(initialValue);
  }
}
