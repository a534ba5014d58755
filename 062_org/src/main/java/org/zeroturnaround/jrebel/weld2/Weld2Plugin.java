/*
 * Registers class processors with the host plugin framework for Weld classes, for org.jboss.as
 * Weld deployment classes and for com.oracle and weblogic injection classes, each keyed by one or
 * more fully qualified class names. preinit first builds a single IntegrationWithImplicitImport
 * that carries a fixed list of implicit import names. It then tries to start a symlink resolver on
 * Java 7 and later, and makes every registration on that one integration object, most of them with
 * this plugin's own class loader. checkDependencies gates the plugin on two Weld classes being
 * present, and the remaining methods return fixed metadata strings or null.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractContainerEventCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractDiscoveryStrategyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractExecutorServicesCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractServletListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractSharedContextCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AnnotatedTypeIdentifierCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BasicInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanArchiveBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentArchiveMappingCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerProxyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanStoreCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeansXmlImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClassTransformerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.CommonBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ConcurrentValidatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultBeanArchiveScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInjectorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DeploymentVisitorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbDescriptorsCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbSupportCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EnhancedAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FieldInjectionPointCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileSystemBeanArchiveHandlerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileSystemBeanArchiveHandlerDirectoryEntryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.GlobalEnablementBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptionModelInitializerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptorApplyingInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InternalEjbDescriptorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.JandexFileSystemBeanArchiveHandlerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.JandexIndexBeanArchiveHandlerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ParameterInjectionPointImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProcessAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProcessProducerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProducerMethodIdentifierCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProxyFactoryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.RIBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ReflectionsCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ScanningPredicateCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SessionBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SessionBeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SpecializationAndEnablementRegistryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.UnbackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanArchiveScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldInitialListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldResourceLoaderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldRuntimeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldStartupCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldTerminalListenerCBP;
import org.zeroturnaround.jrebel.weld.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ContainerLifecycleEventPreloaderCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldAnnotationDiscoveryCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldClassFileServicesCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.BasicBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.CDIUtilsCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.EjbModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.InjectionArchiveInfoCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.LibInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.ManagedInstanceCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.ModuleExtensionContextImplCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.WebModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.WeldBeanManagerCBP;

/**
 * Implements the host's Plugin interface and keeps no instance fields. Each call to preinit
 * therefore builds a fresh integration object, creates new processor instances and repeats every
 * registration.
 */
public class Weld2Plugin implements Plugin {

  /**
   * Serves as the logger name when the symlink resolver cannot be started in
   * initSymlinkResolverJava7.
   */
  public static final String PRODUCT_PREFIX = "Weld2";

  /**
   * Does all setup in one pass: it builds the integration object, attempts the symlink resolver,
   * then registers processors. A failure in the resolver step is caught and logged inside the
   * helper, so it never stops the registrations that follow.
   */
  public void preinit() {
    // The loader that loaded this plugin class. Most registrations pass it along with the target
    // name, and the symlink resolver is looked up by name through it.
    ClassLoader cl = Weld2Plugin.class.getClassLoader();

    // Built before any registration because every addIntegrationProcessor call below goes through
    // this object. It already holds the implicit import list when it is returned.
    IntegrationWithImplicitImport integration = getIntegrationWithImplicitImport();
    // Runs before the processors are registered. On Java 6 or lower it does nothing, and on newer
    // versions any error is logged rather than thrown.
    initSymlinkResolverJava7(cl);

    // Each call pairs a target class name, given as a plain string, with a newly created
    // processor. Nothing at this point requires the target class to be on the classpath.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.CommonBean", new CommonBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
    // The array form shares one SessionBeanCBP instance across three names: two SessionBeanImpl
    // classes in different packages and SessionBean. Whichever of them is present gets the same
    // processor.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.bean.SessionBeanImpl", "org.jboss.weld.module.ejb.SessionBeanImpl", "org.jboss.weld.bean.SessionBean"}, new SessionBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.RIBean", new RIBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ProducerMethodIdentifier", new ProducerMethodIdentifierCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeploymentArchiveMapping", new BeanDeploymentArchiveMappingCBP());
    // WeldStartup, WeldBootstrap and WeldRuntime each get their own processor. The implicit import
    // list also names JrWeldBootstrap and JrWeldRuntime.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldStartup", new WeldStartupCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldRuntime", new WeldRuntimeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier", new AnnotatedTypeIdentifierCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ProcessAnnotatedTypeImpl", new ProcessAnnotatedTypeImplCBP());
    // Targets the servlet environment's deployment archive and scanner. Other environments are
    // covered further down by separate scanner and discovery processors.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanArchiveScanner", new WebAppBeanArchiveScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.DefaultBeanArchiveScanner", new DefaultBeanArchiveScannerCBP());
    // Two names share WeldResourceLoaderCBP: a concrete WeldResourceLoader and the
    // AbstractClassLoaderResourceLoader in org.jboss.weld.resources.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.environment.deployment.WeldResourceLoader", "org.jboss.weld.resources.AbstractClassLoaderResourceLoader"}, new WeldResourceLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive", new WeldBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.AbstractDiscoveryStrategy", new AbstractDiscoveryStrategyCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler", new FileSystemBeanArchiveHandlerCBP());
    // Uses the JVM binary name, with '$', for the nested DirectoryEntry class of
    // FileSystemBeanArchiveHandler. The outer class is registered separately on the line above.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler$DirectoryEntry", new FileSystemBeanArchiveHandlerDirectoryEntryCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder", new BeanArchiveBuilderCBP());
    // Two classes share the simple name URLScanner, one in the servlet package and one in the se
    // package, and they get different processors. The se processor is written fully qualified
    // because the servlet URLScannerCBP is the one imported.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.se.discovery.url.URLScanner", new org.zeroturnaround.jrebel.weld2.se.cbp.URLScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry", new SpecializationAndEnablementRegistryCBP());
    // Three listener class names in different packages share one WeldInitialListenerCBP instance.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.module.web.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldListener"}, new WeldInitialListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.servlet.WeldTerminalListener", new WeldTerminalListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.servlet.api.helpers.AbstractServletListener", new AbstractServletListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AbstractContainerEvent", new AbstractContainerEventCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.DeploymentVisitor", new DeploymentVisitorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
    // BeanDeployer and ConcurrentBeanDeployer share one processor. ConcurrentBeanDeployer is also
    // one of the two classes that checkDependencies requires.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.bootstrap.BeanDeployer", "org.jboss.weld.bootstrap.ConcurrentBeanDeployer"}, new BeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInjector", new DefaultInjectorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptorApplyingInstantiator", new InterceptorApplyingInstantiatorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BasicInjectionTarget", new BasicInjectionTargetCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.resources.ClassTransformer", new ClassTransformerCBP());
    // EnhancedAnnotatedTypeImpl and the backed and unbacked slim annotated types each get their
    // own processor. The implicit import list includes JrEnhancedAnnotatedType and
    // JrSlimAnnotatedType in the same packages.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.enhanced.jlr.EnhancedAnnotatedTypeImpl", new EnhancedAnnotatedTypeImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.backed.BackedAnnotatedType", new BackedAnnotatedTypeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.unbacked.UnbackedAnnotatedType", new UnbackedAnnotatedTypeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptionModelInitializer", new InterceptionModelInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BeanInjectionTarget", new BeanInjectionTargetCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.enablement.GlobalEnablementBuilder", new GlobalEnablementBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", new AfterBeanDiscoveryImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInstantiator", new DefaultInstantiatorCBP());
    // ParameterInjectionPointImpl is registered here, while FieldInjectionPoint gets its processor
    // later, after the org.jboss.as group.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.ParameterInjectionPointImpl", new ParameterInjectionPointImplCBP());


    //JBoss
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl", new JbossBeanDeploymentArchiveCBP().withDuplicatePatchingProtection());
    // Unlike the calls above, the org.jboss.as registrations pass no class loader, and each
    // processor is wrapped with withDuplicatePatchingProtection before registering.
    // BeanArchiveProcessorCBP and JbossBeanDeploymentArchiveCBP are imported from the
    // weld.jboss.cbp package rather than weld2. The two names here are BeanArchiveProcessor and
    // its nested ResourceRootHandler.
    integration.addIntegrationProcessor(new String[] {"org.jboss.as.weld.deployment.processors.BeanArchiveProcessor", "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor$ResourceRootHandler"}, new BeanArchiveProcessorCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldAnnotationDiscovery", new WeldAnnotationDiscoveryCBP().withDuplicatePatchingProtection());
    // WeldClassFileServicesCBP covers both the org.jboss.as WeldClassFileServices and Weld's own
    // JandexClassFileServices, under one wrapped instance.
    integration.addIntegrationProcessor(new String[]{"org.jboss.as.weld.discovery.WeldClassFileServices", "org.jboss.weld.environment.deployment.discovery.jandex.JandexClassFileServices"}, new WeldClassFileServicesCBP().withDuplicatePatchingProtection());
    // These two target org.jboss.weld event classes and go back to the class-loader form without
    // the duplicate patching wrapper.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ContainerLifecycleEventPreloader", new ContainerLifecycleEventPreloaderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ProcessProducerImpl", new ProcessProducerImplCBP());


    // ProxyFactory and FieldInjectionPoint are core Weld classes and are registered with the
    // plugin's class loader like the first group.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.proxy.ProxyFactory", new ProxyFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.FieldInjectionPoint", new FieldInjectionPointCBP());


    //WebLogic

    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.BasicBeanDeploymentArchive", new BasicBeanDeploymentArchiveCBP());
    // The com.oracle.injection and weblogic targets use the same class-loader form as the core
    // Weld registrations. No wrapper is applied to them.
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.WebModuleInjectionArchive", new WebModuleInjectionArchiveCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.InjectionArchiveInfo", new InjectionArchiveInfoCBP());
    // One LibInjectionArchiveCBP instance serves both the WEB-INF lib and the embedded library
    // injection archive classes.
    integration.addIntegrationProcessor(cl, new String[] {"com.oracle.injection.integration.WebInfLibInjectionArchive", "com.oracle.injection.integration.EmbeddedLibraryInjectionArchive"}, new LibInjectionArchiveCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIUtils", new CDIUtilsCBP());
    // BeansXmlImpl is an org.jboss.weld class, even though it sits among the com.oracle
    // registrations.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.metadata.BeansXmlImpl", new BeansXmlImplCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.WeldBeanManager", new WeldBeanManagerCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.ManagedInstance", new ManagedInstanceCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.EjbModuleInjectionArchive", new EjbModuleInjectionArchiveCBP());
    // The one target here under the weblogic.ejb package. The related EJB module archive is
    // registered on the line above.
    integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.ModuleExtensionContextImpl", new ModuleExtensionContextImplCBP());

    // Two SessionBeanInjectionTarget names, one under module.ejb and one under
    // injection.producer.ejb, share one processor instance.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.module.ejb.SessionBeanInjectionTarget", "org.jboss.weld.injection.producer.ejb.SessionBeanInjectionTarget"}, new SessionBeanInjectionTargetCBP());
    // InternalEjbDescriptor is registered under both its org.jboss.weld.ejb and module.ejb names.
    // EjbDescriptors follows the same pattern further down.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.ejb.InternalEjbDescriptor", "org.jboss.weld.module.ejb.InternalEjbDescriptor"}, new InternalEjbDescriptorCBP());

    //Test hacks
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      // Runs only when the configuration flag rebel.enable_test_hacks reads true. Otherwise
      // org.jboss.weld.Weld and ConcurrentValidator get no processor from this plugin.
      integration.addIntegrationProcessor(cl, "org.jboss.weld.Weld", new WeldCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.ConcurrentValidator", new ConcurrentValidatorCBP());
    }
    // Registrations are unconditional again from here on, whatever the test flag says.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.util.reflection.Reflections", new ReflectionsCBP());
    // The context and contexts package spellings of AbstractSharedContext share one processor, and
    // BeanStore on the next line follows the same pattern.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.context.AbstractSharedContext", "org.jboss.weld.contexts.AbstractSharedContext"}, new AbstractSharedContextCBP());
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.context.beanstore.BeanStore", "org.jboss.weld.contexts.beanstore.BeanStore"}, new BeanStoreCBP());
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.ejb.EjbDescriptors", "org.jboss.weld.module.ejb.EjbDescriptors"}, new EjbDescriptorsCBP());
    // EjbSupportImpl is registered only under the module.ejb name, unlike the paired EJB names
    // around it.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.module.ejb.EjbSupportImpl", new EjbSupportCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.metadata.ScanningPredicate", new ScanningPredicateCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.builtin.BeanManagerProxy", new BeanManagerProxyCBP());

    // Targets Weld's shared executor services base class. Subclasses are not named here.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.executor.AbstractExecutorServices", new AbstractExecutorServicesCBP());


    // The two Jandex-based archive handlers get separate processors from the plain
    // FileSystemBeanArchiveHandler registered earlier.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.jandex.JandexFileSystemBeanArchiveHandler", new JandexFileSystemBeanArchiveHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.jandex.JandexIndexBeanArchiveHandler", new JandexIndexBeanArchiveHandlerCBP());

  }

  /**
   * Starts a symlink resolver by loading its class by name through the given loader and
   * constructing one instance. It runs only when the running Java version is above 6.
   */
  private void initSymlinkResolverJava7(ClassLoader cl) {
    // Java versions 7 and above pass this check. On 6 or below the class is never looked up, so
    // nothing here can fail.
    if (EnvironmentUtil.getJavaVersion() > 6) {
      try {
        // The class is named as a string, so it is resolved only when this line runs, and only
        // after the version check has passed.
        Class<?> clazz = cl.loadClass("org.zeroturnaround.javarebel.weld.SymlinkResolverJava7");
        // The new instance is discarded; only running its constructor matters here. newInstance
        // requires an accessible no-argument constructor.
        clazz.newInstance();
      } catch (Exception e) {
        // Any Exception is logged under PRODUCT_PREFIX and swallowed, so preinit continues with
        // the registrations. This covers a missing class, failed construction or an exception
        // thrown by the constructor.
        LoggerFactory.getLogger(PRODUCT_PREFIX).error("Could not init SymlinkResolverJava7", e);
      }
    }
  }


  /**
   * Returns a new IntegrationWithImplicitImport preloaded with a fixed array of class names.
   * preinit calls it exactly once and makes every processor registration on the returned object.
   */
  private IntegrationWithImplicitImport getIntegrationWithImplicitImport() {
    // The names are grouped into weblogic, com.oracle, org.jboss and Jr-prefixed sets. Several of
    // them, such as BeanManagerImpl, ClassTransformer, ProcessProducerImpl and
    // AnnotatedTypeIdentifier, are also targets of registrations in preinit. The rest include
    // helper classes from this plugin's own weld2 packages.
    String[] list = {
            //WL
            "org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos",
            "weblogic.utils.jars.VirtualJarFile",
            "weblogic.utils.classloaders.DirectoryClassFinder",
            "weblogic.utils.classloaders.MultiClassFinder",
            "weblogic.application.ApplicationContextInternal",
            "weblogic.application.utils.annotation.ClassInfoFinder",
            "weblogic.application.utils.annotation.ClassInfoFinderFactory",

            //Oracle
            "com.oracle.injection.integration.InjectionArchiveInfo",

            //Jboss
            "org.jboss.weld.WebAppBeanDeploymentArchiveUtil",
            "org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier",
            "org.jboss.weld.annotated.slim.SlimAnnotatedType",
            "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
            "org.jboss.weld.bean.AbstractBean",
            "org.jboss.weld.bean.attributes.BeanAttributesFactory",
            "org.jboss.weld.bean.proxy.DecoratorProxy",
            "org.jboss.weld.bootstrap.events.AbstractProcessProducerBean",
            "org.jboss.weld.bootstrap.events.ProcessBeanInjectionTarget",
            "org.jboss.weld.bootstrap.events.ProcessProducerImpl",
            "org.jboss.weld.bootstrap.spi.BeansXml",
            "org.jboss.weld.context.beanstore.BoundBeanStore",
            "org.jboss.weld.interceptor.spi.model.InterceptionModel",
            "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy",
            "org.jboss.weld.injection.InjectionPointFactory",
            "org.jboss.weld.manager.api.WeldManager",
            "org.jboss.weld.manager.BeanManagerImpl",
            "org.jboss.weld.resources.ClassTransformer",
            "org.jboss.weld.util.BeanMethods",
            "org.jboss.weld.util.reflection.DeclaredMemberIndexer",
            "org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl",
            "org.jboss.as.weld.deployment.ExplicitBeanArchiveMetadata",
            "org.jboss.vfs.VirtualFile",

            //JR
            "org.jboss.weld.bean.JrCommonBean",
            "org.jboss.weld.bootstrap.JbossJrDirScanner",
            "org.jboss.weld.bootstrap.JrBeanDeployerEnvironment",
            "org.jboss.weld.bootstrap.JrBeanDeployment",
            "org.jboss.weld.bootstrap.JrBeanDeploymentArchive",
            "org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping",
            "org.jboss.weld.bootstrap.JrBeanManagerImpl",
            "org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive",
            "org.jboss.weld.bootstrap.JrReloadable",
            "org.jboss.weld.bootstrap.JrWeldBootstrap",
            "org.jboss.weld.bootstrap.JrWeldRuntime",
            "org.jboss.weld.annotated.slim.JrSlimAnnotatedType",
            "org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType",
            "org.zeroturnaround.jrebel.weld2.Weld2Reloader",
            "org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrBeanRescanCallback",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchive",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveCompanion",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveInfo",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager",
            "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveInfo",
            "org.zeroturnaround.jrebel.weld2.weblogic.WLUtils"
    };
    // A fresh object per call, so nothing is shared between separate preinit runs.
    IntegrationWithImplicitImport r = new IntegrationWithImplicitImport();
    // The whole array is handed over in one call, including the repeated JrInjectionArchiveInfo
    // entry exactly as listed.
    r.addImplicidImports(list);
    return r;
  }

  /**
   * Reports whether the plugin applies by looking up two class resources through crs. The class
   * loader parameter is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both lookups must return non-null for a true result. Because && short-circuits, the
    // ConcurrentBeanDeployer lookup is skipped when org.jboss.weld.Container is absent, and the
    // result is then false.
    return crs.getClassResource("org.jboss.weld.Container") != null &&
            crs.getClassResource("org.jboss.weld.bootstrap.ConcurrentBeanDeployer") != null;
  }

  /**
   * Returns null, so no author is supplied.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * Returns an HTML list item fragment rather than plain text.
   */
  public String getDescription() {
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  /**
   * Fixed identifier string for this plugin, distinct from the display name returned by getName.
   */
  public String getId() {
    return "weld2_plugin";
  }

  /**
   * Human-readable plugin name.
   */
  public String getName() {
    return "Weld 2 plugin";
  }

  /**
   * Returns null, so no website is supplied.
   */
  public String getWebsite() {
    return null;
  }
}
