/*
 * Undeploys one deployment, identified by its URL, by reflectively calling the server object's
 * undeploy(URL) and then deleting the deployed file. Constructing an instance registers it with
 * the application integration against that file, so creating it is enough to make it reachable.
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

public class JBoss4ApplicationUndeployer implements ApplicationUndeployer {

  private static final Logger log = LoggerFactory.getInstance();

  private final Object target;
  private final URL url;
  private final File file;
  private final Method undeployMethod;

  public JBoss4ApplicationUndeployer(Object target, URL url) throws Exception {
    this.target = target;
    this.url = url;
    this.undeployMethod = target.getClass().getDeclaredMethod("undeploy", URL.class);
    // The file derived from the URL serves both as the registration key and as the deletion
    // target.
    this.file = ResourceUtils.getFile(url);

    ApplicationIntegrationFactory.getInstance().registerDeployer(file, this);
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    log.log("Undeploying " + url);
    try {
      undeployMethod.invoke(target, url);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    // The file is deleted only if the server's undeploy returned normally, because an exception
    // above leaves the method first.
    DeployDirUtil.delete(file);
    log.log("Undeployed " + url);
  }

}
