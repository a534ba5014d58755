package com.talnolio.serversetup.updater.model;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * One domain of a server as stored with it: the server's info and the domain folder, null for a
 * server without domains (whose start scripts are patched instead).
 */
public class Domain {

  public final ContainerInfo containerInfo;
  public final File location;
  public Maybe<JavaVM> detectedJavaHome = Maybe.none();

  private Domain(ContainerInfo containerInfo, File location) {
    this.containerInfo = containerInfo;
    this.location = location;
  }

  public static Domain of(ContainerInfo containerInfo, File location) {
    return new Domain(containerInfo, location);
  }

  public boolean isRealDomain() {
    return location != null;
  }

  public String toString() {
    return isRealDomain() ? location.getName() : String.valueOf(containerInfo);
  }
}
