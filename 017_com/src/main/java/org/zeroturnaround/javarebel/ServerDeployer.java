/*
 * Declares a deployer that reports deploy support, maps strings through rename and deploys from a
 * path.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ServerDeployer {

  boolean isDeploySupported();

  String rename(String v);

  void deploy(String application, File path, String type) throws Throwable;

}
