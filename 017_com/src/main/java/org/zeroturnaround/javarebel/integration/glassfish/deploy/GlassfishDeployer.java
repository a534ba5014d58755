package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import java.io.File;

/**
 * Deploys and undeploys applications on GlassFish.
 */
public interface GlassfishDeployer {

  /**
   * hostNames may be null; the command runner implementation then sets no virtual servers.
   */
  public void deploy(String hostNames, String path, File file );

  public void undeploy(String application);
}
