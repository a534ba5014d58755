/*
 * Immutable carrier for a first-success chain of update steps: starting pending, steps run until
 * one returns a non-null lease, and later steps are then skipped.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

class LeaseUpdateChain {

  private final LicenseDto lease;
  private final boolean done;

  private static LeaseUpdateChain completed(LicenseDto lease) {
    return new LeaseUpdateChain(lease, true);
  }

  static LeaseUpdateChain pending(LicenseDto lease) {
    return new LeaseUpdateChain(lease, false);
  }

  private LeaseUpdateChain(LicenseDto lease, boolean done) {
    this.lease = lease;
    this.done = done;
  }

  private boolean isDone() {
    return done;
  }

  final LicenseDto getLease() {
    return lease;
  }

  final LeaseUpdateChain applyUpdate(LeaseUpdateStep step) throws LicensingException, ActivationException {
    if (isDone()) {
      return this;
    }

    LicenseDto updatedLease = step.update(lease);
    // A null result lets the input lease pass unchanged to the next step.
    if (updatedLease == null) {
      return this;
    }

    return completed(updatedLease);
  }

}
