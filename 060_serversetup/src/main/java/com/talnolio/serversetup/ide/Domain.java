package com.talnolio.serversetup.ide;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;

import org.zeroturnaround.common.jvm.JavaVM;

/**
 * A domain as the IDE's server setup shows it, with the Java found for it and the one the user
 * chose. A server without domains has one domain whose location is null.
 */
public class Domain {

  private final ContainerInfo info;
  public final File location;
  public JavaVM detectedJavaHome;
  public JavaVM selectedJavaHome;

  public Domain(ContainerInfo info, File location) {
    this.info = info;
    this.location = location;
  }

  public ContainerInfo getInfo() {
    return info;
  }

  public File getLocation() {
    return location;
  }

  public JavaVM getDetectedJavaHome() {
    return detectedJavaHome;
  }

  public boolean isRealDomain() {
    return location != null;
  }

  public String toString() {
    return isRealDomain() ? location.getName() : String.valueOf(info);
  }
}
