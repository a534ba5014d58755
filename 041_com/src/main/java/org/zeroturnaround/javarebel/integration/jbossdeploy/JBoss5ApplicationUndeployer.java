/*
 * Undeploys one deployment named by a URL string. It first drops the deployment from the
 * deployer's context map, then calls the server object's undeploy(String[]) reflectively, and
 * finally deletes the file with retries. Construction registers the instance against that file.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.ApplicationUndeployer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class JBoss5ApplicationUndeployer implements ApplicationUndeployer {

  private static final Logger log = LoggerFactory.getInstance();

  private final Object target;
  private final String name;
  private final File file;
  private final Method undeployMethod;

  public JBoss5ApplicationUndeployer(Object target, String name) throws Exception {
    this.target = target;
    this.name = name;
    this.undeployMethod = target.getClass().getDeclaredMethod("undeploy", String[].class);
    // The name must parse as a URL; otherwise new URL throws MalformedURLException and
    // construction fails.
    this.file = ResourceUtils.getFile(new URL(name));

    ApplicationIntegrationFactory.getInstance().registerDeployer(file, this);
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    log.log("Undeploying " + file);

    // Let the deployer drop the deployment from its context map
    JBoss5ApplicationDeployer.getInstance().onUndeploy(file);

    try {
      // The outer Object[] makes the String[] a single argument; passing the String[] alone would
      // be taken as the argument array itself.
      undeployMethod.invoke(target, new Object[] { new String[] { name }});
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    // Unlike the JBoss 4 and 7 undeployers, this uses the retrying delete.
    DeployDirUtil.deleteWithRetry(file, 60, 1000);
    log.log("Undeployed " + file);
  }

}
