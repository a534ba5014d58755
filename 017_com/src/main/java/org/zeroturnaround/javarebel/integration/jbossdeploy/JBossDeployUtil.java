/*
 * Builds a JBoss web deployment descriptor and passes directory deployment preparation on to
 * DeployUtil. prepareAndMoveDeployment forwards its arguments together with a fixed "ROOT" value
 * and one shared descriptor-info object. That object tells DeployUtil where the descriptor lives
 * inside the deployment and produces its XML text.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.integration.util.DeployUtil;
import org.zeroturnaround.javarebel.integration.util.DeployUtil.DeployDescriptorInfo;

public class JBossDeployUtil {
 
  /**
   * A single stateless instance is reused by every call, since its methods depend only on their
   * arguments.
   */
  private static final DeployDescriptorInfo DESCRIPTOR_INFO = new JBossDeployDescriptorInfo(); 
  
  /**
   * Prepares a directory deployment with JBoss custom deployment descriptor,
   * and returns the deployment. 
   */
  static File prepareAndMoveDeployment(File classes, File deployment, String virtualHost, String contextRoot) throws IOException {
    return DeployUtil.prepareAndMoveDeployment(classes, deployment, virtualHost, contextRoot, "ROOT", DESCRIPTOR_INFO);
  }

  public static class JBossDeployDescriptorInfo implements DeployDescriptorInfo {

    /**
     * The constructor is protected, so code outside this package and its subclasses uses the
     * shared DESCRIPTOR_INFO instead of creating its own.
     */
    protected JBossDeployDescriptorInfo() {}
    
    public String getDeployDescriptorPath() {
      return "WEB-INF/jboss-web.xml";
    }

    /**
     * Each element is emitted only for a non-null argument. For example, contextRoot "/app" with
     * virtualHost null yields a jboss-web element holding only the context-root line. With both
     * null, the jboss-web element is empty.
     */
    public String getDescriptorContent(String virtualHost, String contextRoot) {
      String contextRootConfig="";
      if(contextRoot!=null){
        contextRootConfig="   <context-root>"+contextRoot+"</context-root>\n";
      }
      String virtualHostConfig ="";
      if(virtualHost!=null){
        virtualHostConfig="   <virtual-host>"+virtualHost+"</virtual-host>\n";
      }
      return "<!DOCTYPE jboss-web PUBLIC\n" +
        "   \"-//JBoss//DTD Web Application 5.0//EN\"\n" +
        "   \"http://www.jboss.org/j2ee/dtd/jboss-web_5_0.dtd\">\n" +
        "\n" +
        "<jboss-web>\n"+
        contextRootConfig+
        virtualHostConfig+
        "</jboss-web>";
    }

  }
  
}
