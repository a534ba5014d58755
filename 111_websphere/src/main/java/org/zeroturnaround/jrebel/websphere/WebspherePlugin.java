/*
 * Registers bytecode processors that rewrite WebSphere EJB container, metadata, class loader,
 * injection and module-deployment classes so that EJBs and their interfaces can change while the
 * server runs. The host calls checkDependencies to decide whether the plugin applies and preinit
 * to register the processors. The remaining getters only describe the plugin. The processors share
 * the log prefix declared here.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.websphere.ejb.AbstractEJBRuntimeCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ByteCodeMetaDataCBP;
import org.zeroturnaround.jrebel.websphere.ejb.DeployedModuleImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBMDOrchestratorCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSContainerCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSHomeCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EjbCompoundClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.ReferenceContextImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP;
import org.zeroturnaround.jrebel.websphere.ejb.WASAnnotationHelperCBP;

public class WebspherePlugin implements Plugin {

  /**
   * Log prefix passed to the loggers that the processors inject into rewritten server classes, so
   * their messages are grouped under one product label.
   */
  public static final String PRODUCT_PREFIX = "WebSphere-EJB";
  /**
   * Evaluated once at class initialisation. It is true when rebel.feature.websphere.addejb is
   * unset and otherwise takes the configured boolean, so the feature is on by default and setting
   * the property to false turns it off.
   */
  public static final boolean Feature_AddEjb = ConfigurationFactory.getInstance().getProperty("rebel.feature.websphere.addejb") == null || ConfigurationFactory.getInstance().getBoolean("rebel.feature.websphere.addejb");

  /**
   * Each call pairs one fully qualified server class name with the processor that rewrites that
   * class, thirteen pairs in all. A new processor instance is created for each name.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new EjbCompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.SessionBeanO", new SessionBeanOCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSContainer", new EJSContainerCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.csi.EJBModuleMetaDataImpl", new EJBModuleMetaDataImplCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", new EJSWrapperCommonCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.EJBContainerImpl", new EJBContainerImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime", new AbstractEJBRuntimeCBP());
    integration.addIntegrationProcessor("com.ibm.ws.metadata.ejb.EJBMDOrchestrator", new EJBMDOrchestratorCBP());
    integration.addIntegrationProcessor("com.ibm.ws.metadata.ejb.ByteCodeMetaData", new ByteCodeMetaDataCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSHome", new EJSHomeCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.annotation.WASAnnotationHelper", new WASAnnotationHelperCBP());
    integration.addIntegrationProcessor("com.ibm.ws.injectionengine.ReferenceContextImpl", new ReferenceContextImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedModuleImpl", new DeployedModuleImplCBP());
  }

  /**
   * Only crs is consulted and cl is ignored. A null resource for WSPreLauncher means the WebSphere
   * bootstrap is absent, and the plugin then reports unmet dependencies.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null;
  }

  public String getId() {
    return "websphere_plugin";
  }

  public String getName() {
    return "Websphere EJB Plugin";
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  /**
   * Author, website and both version getters return null, so no value is declared for them.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }

}
