/*
 * Deploy and undeploy operations, keyed by application name, that DeployerHelper hands out.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import java.io.File;

public interface GlassfishDeployer {
  public void deploy(String appName, String host, File file);
  public void undeploy(String appName);
}
