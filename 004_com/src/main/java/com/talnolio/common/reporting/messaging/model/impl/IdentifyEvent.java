/*
 * Identify message carrying the common license properties, plus tools.optimizer when the utility
 * reports a version.
 */
package com.talnolio.common.reporting.messaging.model.impl;

import org.zeroturnaround.javarebel.reporting.EclipseOptimizerUtil;

import org.zeroturnaround.javarebel.Licensing;

public class IdentifyEvent extends LicenseIdBased {

  public IdentifyEvent(Licensing.SDKLicenseInfo license) {
    super(license);
  }

  @Override
  public String getName() {
    return "identify";
  }

  @Override
  public METHOD getMethod() {
    return METHOD.IDENTIFY;
  }

  @Override
  protected void fillValues() {
    super.fillValues();

    String eclipseOptimizerVersion = EclipseOptimizerUtil.getEclipseOptimizerVersion();
    // A null version leaves the key out rather than storing null.
    if (eclipseOptimizerVersion != null) {
      addValue("tools.optimizer", eclipseOptimizerVersion);
    }
  }
}
