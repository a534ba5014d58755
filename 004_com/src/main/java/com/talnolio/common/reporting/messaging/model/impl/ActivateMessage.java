/*
 * Track message named activate. Its properties add the version, IDE and project name to the
 * license fields. The setters return this so they can be chained.
 */
package com.talnolio.common.reporting.messaging.model.impl;

import org.zeroturnaround.javarebel.Licensing;

public class ActivateMessage extends LicenseIdBased {
  protected String ide;
  private String projectName;
  private String jrebelVersion;

  public ActivateMessage(Licensing.SDKLicenseInfo license) {
    super(license);
  }

  @Override
  public String getName() {
    return "activate";
  }

  @Override
  public METHOD getMethod() {
    return METHOD.TRACK;
  }

  public ActivateMessage setIde(String ide) {
    this.ide = ide;
    return this;
  }

  public ActivateMessage setProjectName(String project) {
    this.projectName = project;
    return this;
  }

  public ActivateMessage setJrebelVersion(String jrebelVersion) {
    this.jrebelVersion = jrebelVersion;
    return this;
  }

  /**
   * Setter values are read only when getProperties first runs, so setters called after that do not
   * change the map. Unset fields are stored as null.
   */
  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("jrebel-version", jrebelVersion);
    addValue("ide", ide);
    addValue("project-name", projectName);
  }
}
