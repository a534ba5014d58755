/*
 * Extends the JBoss 4 deployer with access to the server object's contextMap field, so that
 * undeployment can remove a deployment's entry. The most recently constructed instance is kept
 * statically for the JBoss 5 undeployer to find.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.zeroturnaround.javarebel.HostIntegrationFactory;

public class JBoss5ApplicationDeployer extends JBoss4ApplicationDeployer {

  private static JBoss5ApplicationDeployer instance;

  public static JBoss5ApplicationDeployer getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Deployer not found.");
    }
    return instance;
  }

  private Field contextMapField;

  public JBoss5ApplicationDeployer(Object target) throws Exception {
    super(target);

    contextMapField = target.getClass().getDeclaredField("contextMap");
    contextMapField.setAccessible(true);

    // Each construction replaces the previous instance, and getInstance throws until one
    // constructor has completed.
    instance = this;
    HostIntegrationFactory.getInstance().setUseDefaultDeployerForAllHosts(true);
  }

  public void onUndeploy(File file) throws Exception {
    // The key removed is the file's URI-based URL. Map.remove uses equality, so an entry stored
    // under a different URL form stays in the map.
    onUndeploy(file.toURI().toURL());
  }

  private void onUndeploy(URL url) throws Exception {
    // Remove the deployment's URL from the target's context map.
    getContextMap().remove(url);
  }

  private Map getContextMap() throws Exception {
    return (Map) contextMapField.get(target);
  }

}
