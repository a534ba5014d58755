/*
 * Plugin entry point for Weld support in the host's reloading integration. checkDependencies
 * inspects class resources to report whether the plugin applies: a Weld Container class must be
 * present, and the Weld and ConcurrentBeanDeployer classes must be absent. preinit registers class
 * processors (the CBP classes) with the shared Integration, each keyed by one or more fully
 * qualified names of Weld, servlet-environment or application-server classes. The remaining
 * methods return fixed identity and description values.
 */
package org.zeroturnaround.jrebel.weld1;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractAttributeBackedBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractContextCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractInjectorCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractMapBackedBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractMapContextCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractWeldAnnotatedCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AttributeBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeansClosureCBP;
import org.zeroturnaround.jrebel.weld1.cbp.FieldInjectionPointCBP;
import org.zeroturnaround.jrebel.weld1.cbp.HttpPassThruSessionBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.InterceptedSubclassFactoryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.InterceptorRegistryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ManagedBeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ProducerMethodCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ProxyFactoryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.RIBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.SharedObjectFacadeCBP;
import org.zeroturnaround.jrebel.weld1.cbp.TypeInitializingAbstractBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.TypeSafeBeanResolverCBP;
import org.zeroturnaround.jrebel.weld1.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldClassImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldEEInjectionCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.DeploymentContextImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.DeploymentImplCBP;
import org.zeroturnaround.jrebel.weld.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishDeploymentImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishInjectionServicesImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.JCDIServiceImplCBP;
import org.zeroturnaround.jrebel.weld.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.JBossSessionObjectReferenceCBP;
import org.zeroturnaround.jrebel.weld.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.TCCLSingletonCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.BasicBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.BeanLoaderUtilsCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIAppDeploymentExtensionCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIModuleExtensionCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIUtilsCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.EjbBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.EjbModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.InstanceManagerCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.ModuleContainerIntegrationServiceCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.ModuleExtensionContextImplCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.RootBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WebInfLibInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WebModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WeldBeanManagerCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WeldEjbBeanManagerCBP;

public class WeldPlugin implements Plugin {

  /**
   * Holds "Weld", the same name WeldHelper gives its logger.
   */
  public static final String PRODUCT_PREFIX = "Weld";

  @Override
  public void preinit() {
    // The plugin's own class loader is passed to the loader-bound registrations below. The
    // registrations that omit it, which the existing comments mark for two server groups, are not
    // tied to this loader.
    ClassLoader cl = WeldPlugin.class.getClassLoader();
    // Every registration in this method goes through this one Integration instance from
    // IntegrationFactory.
    Integration integration = IntegrationFactory.getInstance();

    // The array overload shares one processor instance across three bean classes.
    // AbstractClassBean also gets AbstractClassBeanCBP two lines below, so two processors are
    // registered for that class.
    integration.addIntegrationProcessor( cl, new String[] { "org.jboss.weld.bean.AbstractClassBean", "org.jboss.weld.bean.AbstractProducerBean",
        "org.jboss.weld.bean.DisposalMethod" }, new TypeInitializingAbstractBeanCBP() );
    // Processors for the base classes of Weld's bean hierarchy, keyed by their exact binary names.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.AbstractBean", new AbstractBeanCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP() );

    // These target the concrete bean types, including ManagedBean and RIBean, which WeldHelper's
    // lookups compare and return.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.RIBean", new RIBeanCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.ProducerMethod", new ProducerMethodCBP() );

    // Weld's introspection classes for annotated types, then the servlet-environment annotation
    // processor and injector.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.introspector.jlr.AbstractWeldAnnotated", new AbstractWeldAnnotatedCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.introspector.jlr.WeldClassImpl", new WeldClassImplCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.environment.tomcat.WeldAnnotationProcessor", new WeldAnnotationProcessorCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.environment.servlet.inject.AbstractInjector", new AbstractInjectorCBP() );
    // Bootstrap, deployer environment and bean manager classes, followed by the context and
    // bean-store classes from here down to the session bean store.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImplCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.context.AbstractContext", new AbstractContextCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.context.beanstore.AttributeBeanStore", new AttributeBeanStoreCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.context.AbstractMapContext", new AbstractMapContextCBP() );
    integration
        .addIntegrationProcessor( cl, "org.jboss.weld.context.beanstore.AbstractAttributeBackedBeanStore", new AbstractAttributeBackedBeanStoreCBP() );
    // The same simple class name appears in two packages, so the array overload covers the class
    // under either name with one processor.
    integration.addIntegrationProcessor(
        cl,
        new String[] { "org.jboss.weld.context.api.helpers.AbstractMapBackedBeanStore", "org.jboss.weld.context.beanstore.AbstractMapBackedBeanStore" },
        new AbstractMapBackedBeanStoreCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.servlet.HttpPassThruSessionBeanStore", new HttpPassThruSessionBeanStoreCBP() );
    // BeanDeployment is the value type of the archive map that WeldHelper.markBdasAsProcessed
    // takes.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP() );
    // Resolution, interceptor registry, proxy and subclass factories, and the shared-object facade
    // each get their own processor.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.resolution.TypeSafeBeanResolver", new TypeSafeBeanResolverCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.interceptor.registry.InterceptorRegistry", new InterceptorRegistryCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.proxy.ProxyFactory", new ProxyFactoryCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.proxy.InterceptedSubclassFactory", new InterceptedSubclassFactoryCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.resources.SharedObjectFacade", new SharedObjectFacadeCBP() );
    // Both the concrete and the abstract bean deployer are registered, along with the
    // after-bean-discovery event.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.BeanDeployer", new BeanDeployerCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", new AfterBeanDiscoveryImplCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP() );
    // A nested class is named with "$", as Class.getName() gives it, so the dotted form would not
    // name this class. The same rule applies to every other "$" name in this method.
    integration.addIntegrationProcessor( cl, "org.jboss.weld.bean.ManagedBean$ManagedBeanInjectionTarget", new ManagedBeanInjectionTargetCBP() );
    integration.addIntegrationProcessor( cl, "org.jboss.weld.injection.FieldInjectionPoint", new FieldInjectionPointCBP() );

    // Glassfish CBPs should not be dependent on CL
    integration.addIntegrationProcessor( "org.glassfish.weld.BeanDeploymentArchiveImpl", new GlassfishBeanDeploymentArchiveCBP() );
    // DeploymentImpl is registered twice, with DeploymentImplCBP here and
    // GlassfishDeploymentImplCBP three lines below; both calls are made.
    integration.addIntegrationProcessor( "org.glassfish.weld.DeploymentImpl", new DeploymentImplCBP() );
    integration.addIntegrationProcessor( "org.glassfish.weld.services.JCDIServiceImpl", new JCDIServiceImplCBP() );
    integration.addIntegrationProcessor( "org.glassfish.weld.services.InjectionServicesImpl", new GlassfishInjectionServicesImplCBP() );
    integration.addIntegrationProcessor( "org.glassfish.weld.DeploymentImpl", new GlassfishDeploymentImplCBP() );

    // Jboss CBPs should not be dependent on CL
    integration.addIntegrationProcessor( "org.jboss.as.weld.injection.WeldEEInjection",
        new WeldEEInjectionCBP().withDuplicatePatchingProtection() );
    // Both processors in this group are registered through their withDuplicatePatchingProtection
    // form rather than as bare instances.
    integration.addIntegrationProcessor( "org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl",
        new JbossBeanDeploymentArchiveCBP().withDuplicatePatchingProtection() );

    // Also registered without a class loader, like the two groups above.
    integration.addIntegrationProcessor( "org.glassfish.deployment.common.DeploymentContextImpl", new DeploymentContextImplCBP() );

    // Keyed by the nested class TCCLSingleton inside ModuleGroupSingletonProvider.
    integration.addIntegrationProcessor( "org.jboss.as.weld.services.ModuleGroupSingletonProvider$TCCLSingleton", new TCCLSingletonCBP() );

    // The two archive-processing deployment processors, registered without a class loader.
    integration.addIntegrationProcessor( "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor", new BeanArchiveProcessorCBP() );
    integration.addIntegrationProcessor( "org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP() );

    // Session object reference class, again registered without a class loader.
    integration.addIntegrationProcessor( "org.jboss.weld.integration.ejb.JBossSessionObjectReference", new JBossSessionObjectReferenceCBP() );

    // test hacks
    if ( ConfigurationFactory.getInstance().getBoolean( "rebel.enable_test_hacks" ) ) {
      // Registered only when the configuration flag rebel.enable_test_hacks reads true; otherwise
      // this plugin registers nothing for BeansClosure.
      integration.addIntegrationProcessor( cl, "org.jboss.weld.util.BeansClosure", new BeansClosureCBP() );
    }

    // Weblogic CBPs
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.CDIUtils", new CDIUtilsCBP() );
    // Unlike the two earlier server groups, this group passes the plugin's class loader.
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.CDIModuleExtension", new CDIModuleExtensionCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.CDIAppDeploymentExtension", new CDIAppDeploymentExtensionCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.BasicBeanDeploymentArchive", new BasicBeanDeploymentArchiveCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.EjbBeanDeploymentArchive", new EjbBeanDeploymentArchiveCBP() );
    // Nested archive and manager classes in this group are named with "$" for the same reason as
    // above.
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.BasicDeployment$RootBeanDeploymentArchive", new RootBeanDeploymentArchiveCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.WebModuleInjectionArchive", new WebModuleInjectionArchiveCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.CDIModuleExtension$WebInfLibInjectionArchive", new WebInfLibInjectionArchiveCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.BeanLoaderUtils", new BeanLoaderUtilsCBP() );
    // The bean manager classes and the instance manager nested in WeldBeanManager.
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.WeldEjbBeanManager", new WeldEjbBeanManagerCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.WeldBeanManager", new WeldBeanManagerCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.provider.weld.WeldBeanManager$InstanceManager", new InstanceManagerCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.EjbModuleInjectionArchive", new EjbModuleInjectionArchiveCBP() );
    // The one class in this group outside the injection packages that the other entries use: an
    // EJB container deployer context.
    integration.addIntegrationProcessor( cl, "weblogic.ejb.container.deployer.ModuleExtensionContextImpl", new ModuleExtensionContextImplCBP() );
    integration.addIntegrationProcessor( cl, "com.oracle.injection.integration.ModuleContainerIntegrationService", new ModuleContainerIntegrationServiceCBP() );

  }

  /**
   * Returns true only when Container is found and neither Weld nor ConcurrentBeanDeployer is. For
   * example, a classpath holding both Container and ConcurrentBeanDeployer gives false. A null
   * resource is read as absence.
   */
  @Override
  public boolean checkDependencies( ClassLoader cl, ClassResourceSource crs ) {
    return crs.getClassResource( "org.jboss.weld.Container" ) != null
         && crs.getClassResource( "org.jboss.weld.Weld" ) == null
         && crs.getClassResource( "org.jboss.weld.bootstrap.ConcurrentBeanDeployer" ) == null;
  }

  /**
   * No author is reported; null is returned.
   */
  @Override
  public String getAuthor() {
    return null;
  }

  /**
   * The text is an HTML list item fragment, meant to be placed inside a list.
   */
  @Override
  public String getDescription() {
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  /**
   * Fixed identifier by which this plugin is known to the host.
   */
  @Override
  public String getId() {
    return "weld_plugin";
  }

  @Override
  public String getName() {
    return "Weld plugin";
  }

  /**
   * No website is reported; null is returned.
   */
  @Override
  public String getWebsite() {
    return null;
  }
}
