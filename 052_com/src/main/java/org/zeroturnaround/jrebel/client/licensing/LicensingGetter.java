package org.zeroturnaround.jrebel.client.licensing;

/**
 * Hands out the licensing of the agent that the IDE uses.
 */
public interface LicensingGetter {

  JRebelLicensing getLicensing();

  JRebelLicensing getLicensing2();
}
