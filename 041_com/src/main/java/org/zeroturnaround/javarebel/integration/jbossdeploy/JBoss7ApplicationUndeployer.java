/*
 * Undeploys one JBoss 7 deployment by name through the scanner's added __undeploy method, then
 * deletes its file. The scanner and that method are static: setTarget sets them from the scanner's
 * constructor hook, and every instance shares them. Each instance comes from the deployment unit
 * start hook, holds only its file and name, and registers itself against the file.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.ApplicationUndeployer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

public class JBoss7ApplicationUndeployer implements ApplicationUndeployer {

  private static final Logger log = LoggerFactory.getInstance();

  private final File file;
  private final String name;

  /**
   * Because these fields are static, the last scanner passed to setTarget is the one every
   * undeployer uses.
   */
  private static Object target;
  private static Method undeployMethod;

  public JBoss7ApplicationUndeployer(File file, String name) throws Exception {
    this.file = file;
    this.name = name;

    ApplicationIntegrationFactory.getInstance().registerDeployer(file, this);
  }

  public static void setTarget(Object target) throws SecurityException, NoSuchMethodException {
    JBoss7ApplicationUndeployer.target = target;
    undeployMethod = JBoss7ApplicationUndeployer.target.getClass().getDeclaredMethod("__undeploy", String.class);
    undeployMethod.setAccessible(true);
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    // undeployMethod stays null until setTarget has run, that is, until a scanner has been
    // constructed.
    if (undeployMethod == null) {
      throw new IllegalStateException("Undeploy method not set.");
    }

    log.log("Undeploying " + file);
    try {
      undeployMethod.invoke(target, name);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    // The file is deleted only after __undeploy has returned normally.
    DeployDirUtil.delete(file);
    log.log("Undeployed " + file);
  }

}
