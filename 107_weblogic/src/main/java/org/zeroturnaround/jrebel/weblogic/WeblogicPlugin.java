/*
 * Hooks a set of WebLogic classes into JRebel by registering bytecode processors under the
 * WebLogic class names they patch, so those classes are changed as they load. checkDependencies
 * decides whether the plugin applies to a given class loader, and preinit does all the
 * registration. Two public static flags are read from JRebel configuration when the class
 * initializes, and preinit may turn EXPERIMENTAL off before it uses it to pick the processors. The
 * static class cache and the classForName and rethrow helpers exist only to look up this class's
 * own loader.
 */
package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EJBCompilerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EjbCodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.VersionHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.BeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompEnvCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompositeMBeanDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbDescriptorReaderImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.StubLifecycleHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.WebAppServletContextCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ApplicationContextImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBModuleCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb20ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb3SessionBeanInfoImpCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorBrokerImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JavaURLContextFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.MBeanDeploymentInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.SessionBeanInfoImpCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.BaseComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.EjbComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.J2eeComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.Jsr250MetadataCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.WebComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicRuntimeDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.CodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.DescriptorManagerCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ReloadableGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ServerHelperCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubInfoCBP;

/**
 * Each plugin method is independent of the others; the only state is the static fields, so
 * repeated preinit calls would register the same processors again.
 */
public class WeblogicPlugin implements Plugin {

  /**
   * Not final because preinit clears it on WebLogic 12c; anything reading it before preinit runs
   * sees only the configured value.
   */
  public static boolean EXPERIMENTAL = isExperimental();
  /**
   * Read once at class initialization, so later configuration changes are not picked up.
   */
  public static boolean FORCE_GENERATION = ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.force_generation");


  /**
   * True when the property is absent, otherwise the property's boolean value: unset gives true,
   * "false" gives false, "true" gives true.
   */
  private static boolean isExperimental() {
    return ConfigurationFactory.getInstance().getProperty("rebel.weblogic.experimental") == null
        || ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.experimental");
  }

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    Logger log = LoggerFactory.getInstance();
    // Uses the cached Class object when set, otherwise loads and caches it; the resulting loader
    // is the one probed below for WebLogic resources.
    final ClassLoader cl = (weblogicPluginClass == null ? weblogicPluginClass = classForName("org.zeroturnaround.jrebel.weblogic.WeblogicPlugin") : weblogicPluginClass).getClassLoader();
    // Probes by resource lookup rather than loading the class, so no WebLogic class is initialized
    // just to detect the version.
    final boolean isWl12c = cl.getResource("weblogic/servlet/security/internal/ServletSecurityContext.class") != null;
    // This flag is only logged; registration below does not depend on it.
    final boolean enableEJB3 = cl.getResource("weblogic/ejb/container/interfaces/Ejb3SessionBeanInfo.class") != null;
    // On 12c the experimental processors are skipped whatever the property says, because the flag
    // is cleared before the check at the next block.
    if (isWl12c) {
      EXPERIMENTAL = false;
    }
    log.log("Weblogic-EJB: Enable EJB 3.x support: "+ enableEJB3);
    log.log("Weblogic-EJB: Enable EJB experimental support: "+ EXPERIMENTAL);
    log.log("Weblogic-EJB: weblogic 12c: "+isWl12c);

    // Annotation, descriptor, injection and servlet processors are registered only in experimental
    // mode; everything after this block is registered unconditionally.
    if (EXPERIMENTAL) {
      integration.addIntegrationProcessor("weblogic.ejb.container.dd.xml.EjbAnnotationProcessor", new EjbAnnotationProcessorCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl", new EjbDescriptorReaderImplCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.deployer.BeanInfoImpl", new BeanInfoImplCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.deployer.CompositeMBeanDescriptor", new CompositeMBeanDescriptorCBP());
      integration.addIntegrationProcessor("weblogic.j2ee.injection.BaseComponentContributor", new BaseComponentContributorCBP());
      integration.addIntegrationProcessor("weblogic.j2ee.injection.J2eeComponentContributor", new J2eeComponentContributorCBP());
      integration.addIntegrationProcessor("com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata", new Jsr250MetadataCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.injection.EjbComponentContributor", new EjbComponentContributorCBP());
      integration.addIntegrationProcessor("weblogic.servlet.internal.CompEnv", new CompEnvCBP());
      integration.addIntegrationProcessor("weblogic.servlet.internal.StubLifecycleHelper", new StubLifecycleHelperCBP());
      integration.addIntegrationProcessor("weblogic.servlet.internal.WebAppServletContext", new WebAppServletContextCBP());
      integration.addIntegrationProcessor("weblogic.servlet.internal.WebComponentContributor", new WebComponentContributorCBP());

      integration.addIntegrationProcessor("com.bea.core.repackaged.springframework.jee.spi.EjbComponentCreatorBrokerImpl", new EjbComponentCreatorBrokerImplCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.injection.EjbComponentCreatorImpl", new EjbComponentCreatorImplCBP());
    }

    // The array form registers one processor under both the ejb20 and ejb.container class names,
    // so whichever package layout the server ships is patched.
    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.ejbc.EJBCompiler", "weblogic.ejb.container.ejbc.EJBCompiler"}, new EJBCompilerCBP());
    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.ejbc.VersionHelper", "weblogic.ejb.container.ejbc.VersionHelperImpl"}, new VersionHelperCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.EjbCodeGenerator", new EjbCodeGeneratorCBP());

    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.deployer.EJBDeployer", "weblogic.ejb.container.deployer.EJBDeployer"}, new EJBDeployerCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.EJBModule", new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.MBeanDeploymentInfoImpl", new MBeanDeploymentInfoImplCBP());
    integration.addIntegrationProcessor("weblogic.application.internal.ApplicationContextImpl", new ApplicationContextImplCBP());
    integration.addIntegrationProcessor("weblogic.jndi.factories.java.javaURLContextFactory", new JavaURLContextFactoryCBP());

    // Two bean-info class names get different processor classes here instead of one shared
    // processor under an array of names.
    integration.addIntegrationProcessor("weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl", new Ejb20ClientDrivenBeanInfoImplCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl", new ClientDrivenBeanInfoImplCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl", new Ejb3SessionBeanInfoImpCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.SessionBeanInfoImpl", new SessionBeanInfoImpCBP());

    integration.addIntegrationProcessor("weblogic.rmi.internal.BasicRuntimeDescriptor", new BasicRuntimeDescriptorCBP());
    integration.addIntegrationProcessor("weblogic.utils.classfile.utils.CodeGenerator", new CodeGeneratorCBP());
    // Both generators get their own instance of the same processor class.
    integration.addIntegrationProcessor("weblogic.rmi.internal.CBVWrapperGenerator", new ReloadableGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.rmi.internal.SkelGenerator", new ReloadableGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.rmi.internal.DescriptorManager", new DescriptorManagerCBP());
    integration.addIntegrationProcessor("weblogic.rmi.extensions.server.ServerHelper", new ServerHelperCBP());
    integration.addIntegrationProcessor("weblogic.rmi.internal.StubGenerator", new StubGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.rmi.internal.StubInfo", new StubInfoCBP());


  }

  /**
   * Both conditions must hold: the appc marker resource is visible and the loader is the system
   * class loader, so any other loader, even one that sees WebLogic classes, is rejected.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource) {
    return cl.getResource("weblogic/appc.class") != null && cl == MiscUtil.getSystemClassLoader();
  }

  public String getId() {
    return "weblogic_plugin";
  }

  public String getName() {
    return "Weblogic EJB Plugin";
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  /**
   * Metadata methods from here down return null, meaning no value is supplied.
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

  /*GENERATED*/
  static Class weblogicPluginClass;

  /**
   * Turns ClassNotFoundException into a NoClassDefFoundError that keeps the original as its cause;
   * the outer catch then passes that, or any other throwable, to rethrow.
   */
  static Class classForName(String name) {
    try {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException ex) {
        // initCause returns Throwable, so the result can only be thrown because the outer catch
        // accepts any Throwable.
        throw new NoClassDefFoundError().initCause(ex);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
