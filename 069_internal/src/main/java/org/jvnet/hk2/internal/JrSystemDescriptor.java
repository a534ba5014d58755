package org.jvnet.hk2.internal;

/**
 * Added to SystemDescriptor by SystemDescriptorCBP, so that a descriptor can be reified again.
 */
public interface JrSystemDescriptor {

  void setReified(boolean reified);
}
