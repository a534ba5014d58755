/*
 * One chain step; returning null hands the lease to the next.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

interface LeaseUpdateStep {

  LicenseDto update(LicenseDto lease) throws LicensingException, ActivationException;
}
