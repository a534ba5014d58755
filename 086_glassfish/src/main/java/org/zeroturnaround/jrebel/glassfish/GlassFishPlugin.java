/*
 * Hooks GlassFish classes for the class-reloading agent. preinit registers bytecode processors
 * against the fully qualified names of GlassFish deployment, EJB container, web container, CORBA
 * stub-generation and injection classes. checkDependencies decides whether the plugin applies to a
 * given class loader. Several registrations pass an array of names, so one processor covers the
 * same class under an older com.sun and a newer org.glassfish package, or under bcel and codegen
 * variants. Three processors are registered only when a boolean configuration flag is on. The
 * remaining methods return fixed metadata, with author, website and version strings left null.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.glassfish.deployment.AnnotationProcessorImplCBP;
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
import org.zeroturnaround.jrebel.glassfish.ejb.container.AsmSerializableBeanGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EJBSecurityManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbOptionalIntfGeneratorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.InjectionManagerImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.InterceptorsHandlerCBP;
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
 * Implements the Plugin contract with no instance state. Its behaviour is the processor table
 * built in preinit and the class-loader test in checkDependencies.
 */
public class GlassFishPlugin implements Plugin {

  private static Logger LOG = LoggerFactory.getLogger("Glassfish");

  /**
   * Builds the processor table on the Integration singleton. Each call pairs a target class name,
   * or an array of alternative names, with a fresh processor instance. The names are plain strings
   * and are not checked here against any loadable class.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();

    // EJB container and deployment-descriptor classes, one processor per single class name.
    integration.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.server.AbstractLoader", new AbstractLoaderCBP());
    integration.addIntegrationProcessor("org.glassfish.ejb.startup.EjbApplication", new EjbApplicationCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.Archivist", new ArchivistCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.annotation.impl.ModuleScanner", new ModuleScannerCBP());
    // The array form registers one processor for the annotation processor class under both the
    // org.glassfish.apf and the com.sun.enterprise package names. These match the two
    // ProcessingContext types that AnnotationProcessorImplCBP looks for.
    integration.addIntegrationProcessor(new String[] {
      "org.glassfish.apf.impl.AnnotationProcessorImpl",
      "com.sun.enterprise.deployment.annotation.impl.AnnotationProcessorImpl"
    }, new AnnotationProcessorImplCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.Application", new ApplicationCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.BundleDescriptor", new BundleDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.EjbBundleDescriptor", new EjbBundleDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.EjbDescriptor", new EjbDescriptorCBP());
    // RootDeploymentDescriptor exists under two packages. ApplicationCBP resolves whichever of
    // these same two names is present in its class pool.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.enterprise.deployment.RootDeploymentDescriptor",
      "org.glassfish.deployment.common.RootDeploymentDescriptor"
    }, new RootDeploymentDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.WebBundleDescriptor", new WebBundleDescriptorCBP());

    // Stateless, stateful and singleton containers each get their own processor, in addition to
    // the one registered for BaseContainer above.
    integration.addIntegrationProcessor("com.sun.ejb.containers.StatelessSessionContainer", new StatelessSessionContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.StatefulSessionContainer", new StatefulSessionContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.AbstractSingletonContainer", new AbstractSingletonContainerCBP());

    // Web container classes, each registered under a single name.
    integration.addIntegrationProcessor("com.sun.enterprise.web.TomcatDeploymentConfig", new TomcatDeploymentConfigCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebContainer", new WebContainerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebModuleContextConfig", new WebModuleContextConfigCBP());
    integration.addIntegrationProcessor("com.sun.web.server.J2EEInstanceListener", new J2EEInstanceListenerCBP());
    // The web service tester servlet is registered under both its com.sun.enterprise and its
    // org.glassfish package names.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet",
      "org.glassfish.webservices.monitoring.WebServiceTesterServlet"
    }, new WebServiceTesterServletCBP());
 
    integration.addIntegrationProcessor(new String[] {
      "com.sun.enterprise.security.application.EJBSecurityManager",
      "org.glassfish.ejb.security.application.EJBSecurityManager"
    }, new EJBSecurityManagerCBP());
 
    integration.addIntegrationProcessor("com.sun.enterprise.instance.AppsManager", new AppsManagerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());
    // The CORBA stub code generator appears under two package layouts, and both names map to one
    // processor.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
      "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil"
    }, new CodeGeneratorUtilCBP());

    integration.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl", new IDLNameTranslatorImplCBP());
    // The bcel and codegen variants of the stub base class and of the stub factory below each
    // share a single processor.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase",
      "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase"
    }, new CodegenStubBaseCBP());
    integration.addIntegrationProcessor(new String[] {
      "com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl",
      "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl"
    }, new StubFactoryCodegenImplCBP());

    // The autodeploy service, the autodeploy controller and the Jasper TldScanner processors are
    // added only when rebel.glassfish_disable_autodeploy reads true. When the flag does not read
    // true, nothing is registered for these three classes.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.glassfish_disable_autodeploy")) {
      // AutoDeployService$1 is the binary name of an anonymous inner class of AutoDeployService,
      // so the dollar form is required.
      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployService$1", new AutoDeployServiceCBP());
      integration.addIntegrationProcessor("com.sun.enterprise.deployment.autodeploy.AutoDeployControllerImpl", new AutoDeployControllerImplCBP());
      integration.addIntegrationProcessor("org.apache.jasper.runtime.TldScanner", new TldScannerCBP());
    }

    // EJB annotation handlers, interface and bean generators, and the injection manager are
    // registered regardless of the flag above.
    integration.addIntegrationProcessor("org.glassfish.ejb.deployment.annotation.handlers.InterceptorsHandler", new InterceptorsHandlerCBP());
    integration.addIntegrationProcessor("org.glassfish.ejb.deployment.annotation.handlers.AbstractEjbHandler", new AbstractEjbHandlerCBP());
    integration.addIntegrationProcessor(new String[] {
      "com.sun.ejb.containers.EjbOptionalIntfGenerator",
      "com.sun.ejb.codegen.EjbOptionalIntfGenerator"
    }, new EjbOptionalIntfGeneratorCBP());
    integration.addIntegrationProcessor("com.sun.ejb.codegen.AsmSerializableBeanGenerator", new AsmSerializableBeanGeneratorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.container.common.impl.util.InjectionManagerImpl", new InjectionManagerImplCBP());
  }

  /**
   * Returns true only for the system class loader of a server that has PELaunch or ASMain but
   * lacks the bootstrap AppServer class. Example: the system loader with ASMain and no AppServer
   * gives true. The same loader with AppServer present gives false whatever else is there. Any
   * other loader gives false without probing resources, because && short-circuits. The
   * ClassResourceSource argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return cl == MiscUtil.getSystemClassLoader() &&
            cl.getResource("com/sun/enterprise/glassfish/bootstrap/AppServer.class") == null &&
            (cl.getResource("com/sun/enterprise/server/PELaunch.class") != null
            || cl.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null);
  }

  /**
   * Returns an HTML li fragment rather than plain text.
   */
  public String getDescription() {
    return "<li>Supports adding new EJBs on the fly and altering the existing EJB interfaces.</li>";
  }

  public String getId() {
    return "glassfish_plugin";
  }

  public String getName() {
    return "GlassFish EJB Plugin";
  }

  /**
   * Author, website and both version strings are left null, so callers of these getters must
   * tolerate null.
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
