package com.talnolio.jdi;

import com.sun.jdi.Mirror;
import com.sun.jdi.VirtualMachine;

/**
 * Base of the wrappers around JDI mirrors: keeps the wrapping VM and the wrapped mirror. Equality
 * and hash code are those of the wrapped mirror, so a wrapper equals another wrapper (or the raw
 * mirror) of the same object.
 */
public abstract class JRMirror implements Mirror {

  private final JRVirtualMachine vm;
  private final Mirror underlying;

  /**
   * vm is null only for the JRVirtualMachine itself, which is its own VM.
   */
  protected JRMirror(JRVirtualMachine vm, Mirror underlying) {
    this.vm = vm;
    this.underlying = underlying;
  }

  protected Mirror underlying() {
    return underlying;
  }

  public JRVirtualMachine jrVirtualMachine() {
    return vm != null ? vm : (JRVirtualMachine) this;
  }

  @Override
  public VirtualMachine virtualMachine() {
    return jrVirtualMachine().exposed();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && underlying.equals(JRWrapper.unwrap(obj));
  }

  @Override
  public int hashCode() {
    return underlying.hashCode();
  }

  @Override
  public String toString() {
    return underlying.toString();
  }
}
