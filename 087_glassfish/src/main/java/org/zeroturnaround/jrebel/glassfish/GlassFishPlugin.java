/*
 * Registers bytecode processors with the JRebel integration for GlassFish deployment, EJB
 * container, web container and CORBA stub classes, so that each named class is handed to its
 * processor when it loads. checkDependencies decides whether the plugin applies, by looking for a
 * GlassFish launcher class and requiring the system class loader. preinit makes every registration
 * in one pass and reads one configuration flag that adds three more processors. The remaining
 * getters return fixed descriptive strings or null.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.glassfish.deployment.ApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ArchivistCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.AutoDeployControllerImplCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.AutoDeployServiceCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.BundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.EjbDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.ModuleScannerCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.RootDeploymentDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.TldScannerCBP;
import org.zeroturnaround.jrebel.glassfish.deployment.WebBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractEjbHandlerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractLoaderCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractSingletonContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AppsManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EJBSecurityManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbOptionalIntfGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatefulSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatelessSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.UnfinalCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodeGeneratorUtilCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodegenStubBaseCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.EjbUtilsCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.IDLNameTranslatorImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.ws.WebServiceTesterServletCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.J2EEInstanceListenerCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.TomcatDeploymentConfigCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebContainerCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebModuleCBP;
import org.zeroturnaround.jrebel.glassfish.web.container.WebModuleContextConfigCBP;

/**
 * Holds no state; all behaviour is in the registrations made by preinit and the class-loader
 * check.
 */
public class GlassFishPlugin implements Plugin {

  @Override
  public void preinit() {
    // The integration singleton is fetched once and reused for every registration below.
    Integration i = IntegrationFactory.getInstance();

    // Targets are named by fully qualified string rather than by class literal, so this plugin has
    // no compile-time reference to the server classes it adapts.
    i.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    i.addIntegrationProcessor("com.sun.enterprise.server.AbstractLoader", new AbstractLoaderCBP());
    i.addIntegrationProcessor("org.glassfish.ejb.startup.EjbApplication", new EjbApplicationCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.Archivist", new ArchivistCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.annotation.impl.ModuleScanner", new ModuleScannerCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.Application", new ApplicationCBP());

    i.addIntegrationProcessor("com.sun.enterprise.deployment.BundleDescriptor", new BundleDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.EjbBundleDescriptor", new EjbBundleDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.EjbDescriptor", new EjbDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.RootDeploymentDescriptor", new RootDeploymentDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.WebBundleDescriptor", new WebBundleDescriptorCBP());

    i.addIntegrationProcessor("com.sun.ejb.containers.StatelessSessionContainer", new StatelessSessionContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.StatefulSessionContainer", new StatefulSessionContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.AbstractSingletonContainer", new AbstractSingletonContainerCBP());

    i.addIntegrationProcessor("com.sun.enterprise.web.TomcatDeploymentConfig", new TomcatDeploymentConfigCBP());
    i.addIntegrationProcessor("com.sun.enterprise.web.WebContainer", new WebContainerCBP());
    i.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
    i.addIntegrationProcessor("com.sun.enterprise.web.WebModuleContextConfig", new WebModuleContextConfigCBP());
    i.addIntegrationProcessor("com.sun.web.server.J2EEInstanceListener", new J2EEInstanceListenerCBP());

    i.addIntegrationProcessor("com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet", new WebServiceTesterServletCBP());

    // The array form binds one processor instance to both package locations of EJBSecurityManager,
    // so the same processing applies whichever of the two names the running server defines.
    i.addIntegrationProcessor(new String[] {"com.sun.enterprise.security.application.EJBSecurityManager",
                                            "org.glassfish.ejb.security.application.EJBSecurityManager"},
                              new EJBSecurityManagerCBP());

    i.addIntegrationProcessor("com.sun.enterprise.instance.AppsManager", new AppsManagerCBP());
    i.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());

    // CodeGeneratorUtil is likewise registered under both of its package paths with a single
    // shared processor.
    i.addIntegrationProcessor(new String[] {"com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
                                            "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil"},
                              new CodeGeneratorUtilCBP());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl",
                              new IDLNameTranslatorImplCBP());
    // The bcel and codegen variants of the stub base class share one processor, so either
    // code-generation backend is covered.
    i.addIntegrationProcessor(new String[] {"com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase",
                                            "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase"},
                              new CodegenStubBaseCBP());
    // The stub factory follows the same pattern as the line above, pairing the bcel and codegen
    // implementations with one processor.
    i.addIntegrationProcessor(new String[] {"com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl",
                                            "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl"},
                              new StubFactoryCodegenImplCBP());

    // The flag is read once, here in preinit. When it is true, processors are added for the first
    // anonymous inner class of AutoDeployService (the $1 suffix), the auto-deploy controller and
    // the Jasper TLD scanner. When it is false, those three classes get no processor from this
    // plugin.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.glassfish_disable_autodeploy")) {
      i.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployService$1", new AutoDeployServiceCBP());
      i.addIntegrationProcessor("com.sun.enterprise.deployment.autodeploy.AutoDeployControllerImpl", new AutoDeployControllerImplCBP());
      i.addIntegrationProcessor("org.apache.jasper.runtime.TldScanner", new TldScannerCBP());
    }

    // The EJB annotation handler base class is registered outside the flag block, so it is
    // processed regardless of the auto-deploy setting.
    i.addIntegrationProcessor("org.glassfish.ejb.deployment.annotation.handlers.AbstractEjbHandler", new AbstractEjbHandlerCBP());

    // Optional interface generator
    i.addIntegrationProcessor("com.sun.ejb.containers.EjbOptionalIntfGenerator", new EjbOptionalIntfGeneratorCBP());

  }

  /**
   * Returns true only when both conditions hold: at least one of the two launcher classes is found
   * as a resource through cl, and cl is the same instance as the system class loader. For example,
   * a child loader that can see ASMain.class through delegation still yields false, because the
   * comparison is by reference. Looking the class up as a resource avoids loading it.
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // if these classes are on classpath then integrate and classloader is system class loader
    return ( cl.getResource("com/sun/enterprise/server/PELaunch.class") != null ||
             cl.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null
           ) &&
           cl == MiscUtil.getSystemClassLoader();
  }

  @Override
  public String getDescription() {
    // This text states what the plugin is for; it does not affect which classes are processed.
    return "Supports adding new EJBs on the fly and altering the existing EJB interfaces.";
  }

  @Override
  public String getId() {
    // A fixed identifier, separate from the display name returned by getName.
    return "glassfish_plugin";
  }

  @Override
  public String getName() {
    return "GlassFish EJB Plugin";
  }

  /**
   * This getter and the three after it return null, so no author, website, supported-version or
   * tested-version text is supplied.
   */
  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    return null;
  }

  @Override
  public String getTestedVersions() {
    return null;
  }

}
