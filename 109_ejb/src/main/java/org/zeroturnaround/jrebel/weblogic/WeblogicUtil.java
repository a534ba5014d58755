package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * Helpers shared by the WebLogic processors. The redeploy calls are made from the code that the
 * EJB deployer and web application processors generate, around the re-setup of reloaded beans.
 */
public class WeblogicUtil {

  /**
   * How deep the current thread is inside such re-setups; the calls nest.
   */
  private static final ThreadLocal<int[]> redeployDepth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  private WeblogicUtil() {
  }

  /**
   * WebLogic 10 deploys EJB 3 beans with an EjbComponentCreator, which the deployer's
   * setupBeanInfos takes as its third argument.
   */
  public static boolean isWeblogic10(ClassPool cp) {
    return cp.getOrNull("weblogic.ejb.container.injection.EjbComponentCreator") != null;
  }

  public static void enterRedeploy() {
    redeployDepth.get()[0]++;
  }

  public static void exitRedeploy() {
    int[] depth = redeployDepth.get();
    if (depth[0] > 0) {
      depth[0]--;
    }
  }
}
