/*
 * Registers bytecode processors with the shared Integration for the class loaders, deployers,
 * proxy generators and framework classes of many application servers, OSGi containers and
 * libraries, and adds a few class-loader exclusion filters to the Configuration. Control enters
 * only through preinit. It first runs the base plugin's preinit and adds a class reload listener,
 * then hands one Integration instance to each patch method in a fixed sequence. The patch methods
 * share no state besides the static TEST_MODE flag and settings read from ConfigurationFactory,
 * which decide whether some registrations happen at all. The remaining Plugin methods return fixed
 * values and do no work.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.ant.AntClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.base.BaseIntegrationPlugin;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.classworlds.RealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerFacesCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.DirBundleFileCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxContainerCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleRevisionImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixResolverImplCBP;
import org.zeroturnaround.javarebel.integration.felix.R4SearchPolicyCoreCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.WebXmlCBP;
import org.zeroturnaround.javarebel.integration.gemini.BundleWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.GeronimoDeploymentLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.MultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.XbeanEquinoxBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.DeploymentContextImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.DeploymentUtilsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ClassCopierOrdinaryImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ClassInfoCacheCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.DefaultClassCopierFactoriesCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ObjectStreamClassCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.groovy.GrAgentCheck;
import org.zeroturnaround.javarebel.integration.groovy.GroovyClassCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.UnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.DelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JbossAbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JbossDeploymentInfoCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JbossEJBDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JbossMainDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.AbstractVirtualFileHandlerCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.jboss5.RealmBaseCBP;
import org.zeroturnaround.javarebel.integration.jboss5.VFSClassLoaderPolicyCBP;
import org.zeroturnaround.javarebel.integration.jboss5.ZipEntryContextCBP;
import org.zeroturnaround.javarebel.integration.jboss5.ZipEntryHandlerCBP;
import org.zeroturnaround.javarebel.integration.jboss6.DisableHDScanningProfileCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReferenceCacheCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jenkins.AntClassLoader2CBP;
import org.zeroturnaround.javarebel.integration.jpf.StandardPluginClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jsf.FacesFactoryFinderCBP;
import org.zeroturnaround.javarebel.integration.mx4j.DefaultMBeanRepositoryCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.TopSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.oc4j.ClassPathAccessorCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.openejb.OpenEjbTempClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.openejb.PersistenceClassLoaderHandlerImplCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.IndicesCallbackFilterCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ProxyConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.UndeclaredThrowableStrategyCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinEnvironmentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogManagerCBP;
import org.zeroturnaround.javarebel.integration.resin.StartAutoRedeployAutoStrategyCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogClientCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.BundleDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.InstrumentationLoadTimeWeaverCBP;
import org.zeroturnaround.javarebel.integration.spring.OverridingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.AvoidDuplicatePatchingCBP;
import org.zeroturnaround.javarebel.integration.tcat.TcatClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.tk.WebAppMigrationLauncherCBP;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tomee.OpenEJBContextConfigCBP;
import org.zeroturnaround.javarebel.integration.tomee.OpenejbAbstractSecurityServiceCBP;
import org.zeroturnaround.javarebel.integration.tomee.TomcatWebAppBuilderCBP;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.vaadin.VaadinApplicationServletCBP;
import org.zeroturnaround.javarebel.integration.virgo.CoreBundleActivatorCBP;
import org.zeroturnaround.javarebel.integration.virgo.FindResourceDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.virgo.KernelBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.virgo.SnapServletContextCBP;
import org.zeroturnaround.javarebel.integration.virgo.VirgoThrowAwayClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DirectoryClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.hacks.CDIAppDeploymentExtensionCBP;
import org.zeroturnaround.javarebel.integration.weblogic.hacks.GenericAppPollerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.hacks.J2EEUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.hacks.WarUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.CodeGeneratorCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.CompilerInvokerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.logging.T3SrvrLoggerCBP;
import org.zeroturnaround.javarebel.integration.websphere.ApplicationMgrImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.ContainerClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.DirectoryUpdateMonitorCBP;
import org.zeroturnaround.javarebel.integration.websphere.SmartClassPathImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.WASWebServicesServerMetaDataImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasUnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.BeansXmlProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j.JBossAppenderHandlerCBP;

/**
 * Holds no instance fields, so every instance behaves the same. What gets registered depends only
 * on configuration values read while preinit runs and on the static flag, which is fixed once the
 * class is initialized.
 */
public class IntegrationPlugin implements Plugin {

  /**
   * Read once when the class is initialized, not on each preinit call, so a later change to
   * rebel.enable_test_hacks has no effect here. When true, the Tomcat, WebSphere, WildFly, JBoss,
   * WebLogic, Resin, App Engine, Geronimo and misc patch methods each add extra registrations
   * guarded by this flag. The GlassFish, Equinox, Felix and library methods do not consult it.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  public static final String SYSPROP_EJB_INTEGRATION = "rebel.ejb";

  /**
   * Does all of the plugin's work in one pass. The base plugin's preinit runs first and a reload
   * listener is attached to the reloader; only after that are processors attached. The patch
   * methods return nothing, and each only adds registrations or filters.
   */
  public void preinit() {
    // A fresh BaseIntegrationPlugin is created just to run its preinit, and the instance is not
    // kept afterwards.
    new BaseIntegrationPlugin().preinit();

    // The listener is created here and handed to the reloader singleton; this class keeps no
    // reference to it.
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());

    // Fetched once and passed to every patch method, so all registrations go to the same
    // Integration object.
    Integration integration = IntegrationFactory.getInstance();

    // Each patch method groups the registrations for one product family, while patchMisc collects
    // the rest along with the exclusion filters.
    patchStandardClassLoaders(integration);
    patchTomcat(integration);
    patchGlassfish(integration);
    patchWAS(integration);
    patchEquinox(integration);
    patchFelix(integration);
    patchJBoss(integration);
    patchWildFly(integration);
    patchOC4J(integration);
    patchWeblogic(integration);
    patchResin(integration);
    patchGoogleAppEngine(integration);
    patchGemini(integration);
    patchGuice2(integration);
    patchNetweaver(integration);
    patchNetbeans(integration);
    patchCglib(integration);
    patchJavassist(integration);
    patchGeronimo(integration);
    patchFreemarker(integration);
    // patchMisc runs last, so its exclude filters and the JasperLoader check come after every
    // processor registered by the methods above.
    patchMisc(integration);
  }

  /**
   * Returns false for any loader and source without inspecting either argument.
   */
  public boolean checkDependencies(ClassLoader loader, ClassResourceSource source) {
    return false;
  }

  /**
   * Returns null, as do all of the descriptive getters that follow, so the plugin supplies no
   * description, id, name, author, website or version text.
   */
  public String getDescription() {
    return null;
  }

  public String getId() {
    return null;
  }

  public String getName() {
    return null;
  }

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


  /**
   * Loaders from several products that all take StandardClassLoaderCBP, with one instance shared
   * by every name in the array. The Jetty entry is the copy bundled under com.talnolio, not
   * Jetty's own package.
   */
  private void patchStandardClassLoaders(Integration integration) {

    // Another loader that needs this same treatment is added by putting its name in this array
    // rather than writing a new call, and it then shares the single processor instance too.
    integration.addIntegrationProcessor(new String[] {
      "org.apache.catalina.loader.StandardClassLoader",
      "com.talnolio.bundled.org.mortbay.jetty.webapp.WebAppClassLoader",
      "com.evermind.naming.ContextClassLoader", // Oracle AS
      "org.objectweb.jonas_lib.loader.EjbJarClassLoader", // JOnAS
      "com.sun.jnlp.JNLPClassLoader", // Java Web Start
      "org.aspectj.weaver.bcel.ExtensibleURLClassLoader" // AspectJ
    }, new StandardClassLoaderCBP());
  }

  /**
   * Covers the web application class loaders, with two further registrations that depend on
   * settings.
   */
  private void patchTomcat(Integration integration) {
    // Three WebappClassLoader variants share one processor instance: the Catalina class, the
    // GlassFish web loader copy and a hybris subclass.
    integration.addIntegrationProcessor(new String[] {
      "org.apache.catalina.loader.WebappClassLoader",
      "org.glassfish.web.loader.WebappClassLoader",
      "de.hybris.tomcat.HybrisWebappClassLoader60"
    }, new WebappClassLoaderClassBytecodeProcessor());
    // The directory-context processor is added only when the rebel.tomcat.cache setting reads
    // false. With that setting on, ProxyDirContext gets no processor from this plugin.
    if (!ConfigurationFactory.getInstance().getBoolean("rebel.tomcat.cache")) {
      integration.addIntegrationProcessor("org.apache.naming.resources.ProxyDirContext", new ProxyDirContextCBP());
    }

    // The mx4j MBean repository is not in a Tomcat package, but it is registered here, and only
    // under TEST_MODE.
    if (TEST_MODE) {
      integration.addIntegrationProcessor("mx4j.server.DefaultMBeanRepository", new DefaultMBeanRepositoryCBP());
    }
  }
  
  private void patchGlassfish(Integration integration) {
    // Both GlassFish loader classes share one EJBClassLoaderCBP, and their nested
    // DelegatingClassLoader classes get a separate processor in the next call.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.enterprise.loader.EJBClassLoader",
      "com.sun.enterprise.loader.ASURLClassLoader"
    }, new EJBClassLoaderCBP());
 
    // Nested classes are named with a dollar sign, the JVM binary-name form. The names here must
    // match that form, and a dotted source spelling would not match.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.enterprise.loader.EJBClassLoader$DelegatingClassLoader",
      "com.sun.enterprise.loader.ASURLClassLoader$DelegatingClassLoader"
    }, new GlassfishDelegatingClassLoaderCBP());
    
    // The web service tool class is listed under two packages, com.sun.tools.ws and
    // com.sun.tools.internal.ws, so either packaging is processed by the same instance.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.tools.ws.wscompile.WsgenTool",
      "com.sun.tools.internal.ws.wscompile.WsgenTool"
    }, new WsgenToolCBP());
    
    // Uses the same two-package pairing as the tool class above, here for its Options class.
    integration.addIntegrationProcessor(new String[] {
      "com.sun.tools.ws.wscompile.Options",
      "com.sun.tools.internal.ws.wscompile.Options"
    }, new GlassfishWsOptionsCBP());

    integration.addIntegrationProcessor("com.sun.enterprise.deployment.backend.DeploymentUtils", new DeploymentUtilsCBP());
    
    // The DeploymentUtils helper and the DeploymentContextImpl class are each registered singly,
    // with a processor of their own.
    integration.addIntegrationProcessor("org.glassfish.deployment.common.DeploymentContextImpl", new DeploymentContextImplCBP());
    //CORBA integration:
    integration.addIntegrationProcessor( "com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new ClassCopierOrdinaryImplCBP());
    integration.addIntegrationProcessor( "com.sun.corba.ee.impl.orbutil.copyobject.DefaultClassCopierFactories", new DefaultClassCopierFactoriesCBP());
    // The name targets the CORBA copy under com.sun.corba.ee.impl.io, not
    // java.io.ObjectStreamClass. Names are exact strings, so the JDK class is not matched by this
    // entry.
    integration.addIntegrationProcessor( "com.sun.corba.ee.impl.io.ObjectStreamClass", new ObjectStreamClassCBP());
    integration.addIntegrationProcessor( "com.sun.corba.ee.impl.orbutil.ClassInfoCache", new ClassInfoCacheCBP());

  }
  
  /**
   * WebSphere: the classic CompoundClassLoader and the loaders under
   * com.ibm.ws.classloading.internal each take a dedicated processor.
   */
  private void patchWAS(Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.classloading.internal.UnifiedClassLoader", new WasUnifiedClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.classloading.internal.AppClassLoader", new WasAppClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.classloading.internal.ContainerClassLoader", new ContainerClassLoaderCBP());
    // SmartClassPathImpl is nested in ContainerClassLoader and gets its own processor, separate
    // from the outer class registered just above.
    integration.addIntegrationProcessor("com.ibm.ws.classloading.internal.ContainerClassLoader$SmartClassPathImpl", new SmartClassPathImplCBP());

    // The file monitor, application manager and web service metadata processors are added only
    // when TEST_MODE is on.
    if (TEST_MODE) {
      integration.addIntegrationProcessor("com.ibm.ws.kernel.filemonitor.internal.DirectoryUpdateMonitor", new DirectoryUpdateMonitorCBP());
      integration.addIntegrationProcessor("com.ibm.ws.runtime.component.ApplicationMgrImpl", new ApplicationMgrImplCBP());
      integration.addIntegrationProcessor("com.ibm.ws.webservices.metadata.WASWebServicesServerMetaDataImpl", new WASWebServicesServerMetaDataImplCBP());
    }
  }

  private void patchWildFly(Integration integration) {
    // Both Weld deployment processors under org.jboss.as.weld are registered regardless of
    // settings. Only the log4j appender handler below waits for TEST_MODE.
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.BeansXmlProcessor", new BeansXmlProcessorCBP());
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP());

    if (TEST_MODE) {
      integration.addIntegrationProcessor("org.apache.log4j.JBossAppenderHandler", new JBossAppenderHandlerCBP());
    }
  }

  private void patchEquinox(Integration integration) {
    // The Equinox default loader and the Geronimo OSGi hook loader share one processor instance.
    integration.addIntegrationProcessor(new String[] {
      "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
      "org.apache.geronimo.hook.equinox.GeronimoClassLoader" // Geronimo OSGi hook
    }, new EquinoxDefaultClassLoaderClassBytecodeProcessor());

    // The paired names cover the baseadaptor and storage package layouts of DirBundleFile. The
    // ClasspathManager, older DefaultClassLoader and BundleLoader pairs below follow the same
    // pattern of one shared processor per pair.
    integration.addIntegrationProcessor(new String[] {
      "org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile",
      "org.eclipse.osgi.storage.bundlefile.DirBundleFile"
    }, new DirBundleFileCBP());

    integration.addIntegrationProcessor(new String[] {
      "org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
      "org.eclipse.osgi.internal.loader.classpath.ClasspathManager"
    }, new EquinoxClassPathManagerClassBytecodeProcessor());

    integration.addIntegrationProcessor(new String[] {
      "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
      "org.eclipse.osgi.framework.adaptor.core.DefaultClassLoader"
    }, new Eclipse301DefaultClassLoaderClassBytecodeProcessor());
    
    integration.addIntegrationProcessor(new String[] {
      "org.eclipse.osgi.internal.loader.BundleLoader",
      "org.eclipse.osgi.framework.internal.core.BundleLoader"
    }, new BundleLoaderCBP());
    
    // Single-name Equinox classes, each with its own processor: the container, the framework core,
    // the launcher's framework class loader and the bundle class loader.
    integration.addIntegrationProcessor("org.eclipse.osgi.internal.framework.EquinoxContainer", new EquinoxContainerCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxFWClassLoaderCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.internal.loader.EquinoxClassLoader", new EquinoxClassLoaderCBP());
  
  }
  
  private void patchFelix(Integration integration) {
      // Felix classes appear under both the searchpolicy package and the framework package, so the
      // module and module class loader processors below are each registered for both spellings.
      integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP());
      integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl",
        "org.apache.felix.framework.ModuleImpl"
      }, new FelixModuleImplCBP());
      integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
        "org.apache.felix.framework.ModuleImpl$ModuleClassLoader"
      }, new FelixModuleClassLoaderCBP());
      // BundleWiringImpl$BundleClassLoader is a nested class, so the dollar form is needed for the
      // name to match.
      integration.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl$BundleClassLoader", new FelixBundleClassLoaderCBP());
      integration.addIntegrationProcessor("org.apache.felix.framework.BundleRevisionImpl", new FelixBundleRevisionImplCBP());
      integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.R4SearchPolicyCore", new R4SearchPolicyCoreCBP());
      integration.addIntegrationProcessor("org.apache.felix.framework.resolver.ResolverImpl", new FelixResolverImplCBP());
  }

  /**
   * Processors from the jboss3, jboss4, jboss5, jboss6 and jboss7 integration packages are
   * registered side by side, each keyed by its own class name.
   */
  private void patchJBoss(Integration integration) {
    
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedClassLoader", new UnifiedClassLoaderCBP());
    // AbstractWebContainer receives AbstractWebContainerCBP here and JbossAbstractWebContainerCBP
    // a few calls later. This class name therefore carries two registrations with two different
    // processors.
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer", new AbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebDeployer", new AbstractWebDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderCBP());
    
    integration.addIntegrationProcessor("org.jboss.util.loading.DelegatingClassLoader", new DelegatingClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.deployment.DeploymentInfo", new JbossDeploymentInfoCBP());
    integration.addIntegrationProcessor("org.jboss.deployment.MainDeployer", new JbossMainDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer", new JbossAbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.ejb.EJBDeployer", new JbossEJBDeployerCBP());

    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());
    // The JBoss Modules Module and ModuleClassLoader take the jboss7 processors, and they sit next
    // to the jboss5 BaseClassLoader pair.
    integration.addIntegrationProcessor("org.jboss.modules.Module", new ModuleCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader", new ModuleClassLoaderCBP());
    
    // Virtual file system classes under org.jboss.virtual; the zip entry handler processor below
    // is shared by ZipEntryHandler and DelegatingHandler.
    integration.addIntegrationProcessor("org.jboss.virtual.plugins.context.AbstractVirtualFileHandler", new AbstractVirtualFileHandlerCBP());
    integration.addIntegrationProcessor("org.jboss.virtual.plugins.context.zip.ZipEntryContext", new ZipEntryContextCBP());
    // The trailing comma after the second name is legal in a Java array initializer and adds no
    // element, so the array holds exactly two names.
    integration.addIntegrationProcessor(new String[] {
      "org.jboss.virtual.plugins.context.zip.ZipEntryHandler",
      "org.jboss.virtual.plugins.context.DelegatingHandler",
    }, new ZipEntryHandlerCBP());

    
    // WarDeploymentProcessor is processed only when rebel.jboss7_deploy_hack is true.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.jboss7_deploy_hack")) {
      integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor", new WarDeploymentProcessorCBP());
    }
    
    // HDScanningProfile, Catalina's RealmBase and the VFS class loader policy are processed only
    // in test mode. RealmBase is a Catalina class registered here with a jboss5 processor.
    if (TEST_MODE) {
      integration.addIntegrationProcessor("org.jboss.profileservice.profile.HDScanningProfile", new DisableHDScanningProfileCBP());
      integration.addIntegrationProcessor("org.apache.catalina.realm.RealmBase", new RealmBaseCBP());
      integration.addIntegrationProcessor("org.jboss.classloading.spi.vfs.policy.VFSClassLoaderPolicy", new VFSClassLoaderPolicyCBP());
    }
  }
  
  /**
   * Oracle OC4J: the policy class loader, EJB package deployment and class path accessor each get
   * a dedicated processor.
   */
  private void patchOC4J(Integration integration){
    integration.addIntegrationProcessor("oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    integration.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());
    integration.addIntegrationProcessor("oracle.classloader.ClassPathAccessor", new ClassPathAccessorCBP());
    
    
  }
  
  
  //IP for BEA/weblogic
  private void patchWeblogic(Integration integration) {

    // Class loader and class finder processors come first, then persistence unit handling,
    // logging, compilers and CDI deployment. Each call is an independent registration.
    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.FilteringClassLoader", new FilteringClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder", new DirectoryClassFinderCBP());
    // JDeveloper's JRLClassLoader gets the generic FindClassClassBytecodeProcessor rather than a
    // WebLogic-specific processor.
    integration.addIntegrationProcessor("oracle.jdeveloper.java.util.JRLClassLoader", new FindClassClassBytecodeProcessor());
    
    integration.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils", new PersistenceUtilsCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());

    // Logger classes from com.bea.logging, weblogic.diagnostics and weblogic.kernel each get a
    // processor from the weblogic.logging integration package.
    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());
    integration.addIntegrationProcessor("weblogic.kernel.T3SrvrLogger", new T3SrvrLoggerCBP());
    
    // The JDT compiler, code generator and compiler invoker processors also come from the
    // weblogic.logging package. CDIAppDeploymentExtensionCBP comes from weblogic.hacks.
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator", new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker", new CompilerInvokerCBP());
    integration.addIntegrationProcessor("com.oracle.injection.integration.CDIAppDeploymentExtension", new CDIAppDeploymentExtensionCBP());
    
    // The J2EE utility, WAR utility and application poller processors, all from weblogic.hacks,
    // are added only in test mode.
    if(TEST_MODE) {
		integration.addIntegrationProcessor("weblogic.j2ee.J2EEUtils", new J2EEUtilsCBP());
		integration.addIntegrationProcessor("weblogic.servlet.utils.WarUtils", new WarUtilsCBP());
		integration.addIntegrationProcessor("weblogic.management.deploy.GenericAppPoller", new GenericAppPollerCBP());
	}
  }

  private void patchResin(Integration integration){
    // Resin: the server class, loaders, watchdog classes, deployment controller and configuration
    // exception, with one test-only strategy at the end.
    integration.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
    // Each of the two Resin loader processors is wrapped in its own AvoidDuplicatePatchingCBP, and
    // the wrapper is what gets registered. Each wrapper holds a separate inner processor instance.
    integration.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader", new AvoidDuplicatePatchingCBP(new ResinDynamicClassLoaderCBP()));
    integration.addIntegrationProcessor("com.caucho.loader.EnvironmentClassLoader", new AvoidDuplicatePatchingCBP(new ResinEnvironmentClassLoaderCBP()));
    integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdog", new ResinWatchdogCBP());
    // WatchdogProcess and WatchdogChildProcess share a single WatchdogProcessCBP.
    integration.addIntegrationProcessor(new String[] {
      "com.caucho.boot.WatchdogProcess",
      "com.caucho.boot.WatchdogChildProcess"}, new WatchdogProcessCBP());
    // Exactly one of the two watchdog processors is registered: WatchdogConfig when the javeleon
    // setting is true, ResinWatchdogManager otherwise.
    if (ConfigurationFactory.getInstance().getBoolean("javeleon")){
      integration.addIntegrationProcessor("com.caucho.boot.WatchdogConfig", new WatchdogConfigCBP());
    } else {
      integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdogManager", new ResinWatchdogManagerCBP());
    }
    integration.addIntegrationProcessor("com.caucho.boot.WatchdogClient", new WatchdogClientCBP());
    integration.addIntegrationProcessor("com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP());
    integration.addIntegrationProcessor("com.caucho.config.LineConfigException", new LineConfigExceptionCBP());
    
    // StartAutoRedeployAutoStrategy is processed only in test mode.
    if(TEST_MODE) {
    	integration.addIntegrationProcessor("com.caucho.env.deploy.StartAutoRedeployAutoStrategy", new StartAutoRedeployAutoStrategyCBP());
    }
  }

  private void patchGoogleAppEngine(Integration integration){
    integration.addIntegrationProcessor("com.google.appengine.tools.KickStart", new KickStartCBP());
    // The development server's DevAppServerClassLoader takes the processor named
    // RestrictedUrlClassLoaderCBP.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.JettyContainerService", new JettyContainerServiceCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader", new IsolatedAppClassLoaderCBP());
    // ProxyPolicy and CustomSecurityManager are nested classes, so their names use the dollar
    // form.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());

    if(TEST_MODE) {
      // The WebXml configuration processor is only registered in test mode.
      integration.addIntegrationProcessor("com.google.apphosting.utils.config.WebXml", new WebXmlCBP());
    }
  }

  private void patchGemini(Integration integration){
    // Gemini Web
    integration.addIntegrationProcessor("org.eclipse.gemini.web.tomcat.internal.loading.BundleWebappClassLoader", new BundleWebappClassLoaderCBP());
  }
  
  private void patchGuice2(Integration integration){
    // Google Guice 2.0
    integration.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader", new GuiceBridgeClassLoaderCBP());
  }
  
  private void patchNetweaver(Integration integration){
    //Netweaver
    integration.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
    // ResourceLoader and ApplicationLoader each get a separate SapResourceLoaderCBP instance, so
    // any state inside one processor is not seen by the other.
    integration.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());

    // The two boot loaders in com.sap.engine.boot.loader use different processors even though they
    // share a package.
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.MultiParentClassLoader", new SapMultiParentClassLoaderCBP());
  }

  private void patchNetbeans(Integration integration){
    // NetBeans
    integration.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
    integration.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
    // Besides the two NetBeans class loaders, the NetBeans security manager also takes a
    // processor.
    integration.addIntegrationProcessor("org.netbeans.TopSecurityManager", new TopSecurityManagerCBP());
  }
  
  private void patchCglib(Integration integration){
    // The core cglib classes are listed under five packagings: net.sf.cglib, three Guice
    // repackagings (one with $-prefixed class names) and Spring's org.springframework.cglib. Each
    // array shares one processor instance across all of its names.
    integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.core.AbstractClassGenerator",
        "com.google.inject.cglib.core.AbstractClassGenerator",
        "com.google.inject.internal.cglib.core.AbstractClassGenerator",
        "com.google.inject.internal.cglib.core.$AbstractClassGenerator",
        "org.springframework.cglib.core.AbstractClassGenerator"
      }, new AbstractClassGeneratorCBP());
      integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.proxy.Enhancer",
        "com.google.inject.cglib.proxy.Enhancer",
        "com.google.inject.internal.cglib.proxy.Enhancer",
        "com.google.inject.internal.cglib.proxy.$Enhancer",
        "org.springframework.cglib.proxy.Enhancer"
      }, new EnhancerCBP());
      // FastClass$Generator is nested, so every packaging spells it with a dollar sign. In the
      // $-prefixed Guice variant the outer class name itself also starts with a dollar.
      integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.reflect.FastClass$Generator",
        "com.google.inject.cglib.reflect.FastClass$Generator",
        "com.google.inject.internal.cglib.reflect.FastClass$Generator",
        "com.google.inject.internal.cglib.reflect.$FastClass$Generator",
        "org.springframework.cglib.reflect.FastClass$Generator"
      }, new FastClassGeneratorCBP());
      integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.reflect.FastMethod",
        "com.google.inject.cglib.reflect.FastMethod",
        "com.google.inject.internal.cglib.reflect.FastMethod",
        "com.google.inject.internal.cglib.reflect.$FastMethod",
        "org.springframework.cglib.reflect.FastMethod"
      }, new FastMethodCBP());
      integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.reflect.FastConstructor",
        "com.google.inject.cglib.reflect.FastConstructor",
        "com.google.inject.internal.cglib.reflect.FastConstructor",
        "com.google.inject.internal.cglib.reflect.$FastConstructor",
        "org.springframework.cglib.reflect.FastConstructor"
      }, new FastConstructorCBP());
      // The IndicesCallbackFilter, ProxyFactory and ProxyConstructor entries exist only for Guice,
      // under both com.google.inject.internal and com.google.inject.
      integration.addIntegrationProcessor(new String[] {
        "com.google.inject.internal.ProxyFactory$IndicesCallbackFilter",
        "com.google.inject.ProxyFactory$IndicesCallbackFilter"
      }, new IndicesCallbackFilterCBP());
      integration.addIntegrationProcessor(new String[] {
        "com.google.inject.internal.ProxyFactory",
        "com.google.inject.ProxyFactory"
      }, new ProxyFactoryCBP());
      integration.addIntegrationProcessor(new String[] {
        "com.google.inject.internal.ProxyFactory$ProxyConstructor",
        "com.google.inject.ProxyFactory$ProxyConstructor"
      }, new ProxyConstructorCBP());
      // UndeclaredThrowableStrategy is listed for three packagings and leaves out the
      // com.google.inject.internal names used above.
      integration.addIntegrationProcessor(new String[] {
        "net.sf.cglib.transform.impl.UndeclaredThrowableStrategy",
        "com.google.inject.cglib.transform.impl.UndeclaredThrowableStrategy",
        "org.springframework.cglib.transform.impl.UndeclaredThrowableStrategy"
      }, new UndeclaredThrowableStrategyCBP());

  }

  private void patchJavassist(Integration integration){
    // The Javassist ProxyFactoryCBP is written fully qualified because the simple name
    // ProxyFactoryCBP is already imported from the cglib package, and importing both would not
    // compile. One instance serves Javassist's own ProxyFactory, the Seam copy and the bundled
    // copy.
    integration.addIntegrationProcessor(new String[] {
        "javassist.util.proxy.ProxyFactory",
        "org.jboss.seam.util.ProxyFactory",
        "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory"
      }, new org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP());

  }
  
  private void patchGeronimo(Integration integration){
    // Geronimo
   integration.addIntegrationProcessor(new String[] {
     "org.apache.geronimo.kernel.classloader.JarFileClassLoader",
     "org.apache.xbean.classloader.JarFileClassLoader"
   }, new JarFileClassLoaderCBP());

     // Follows the two JarFileClassLoader names from Geronimo's kernel and from xbean, which share
     // one processor above.
     integration.addIntegrationProcessor("org.apache.geronimo.kernel.config.MultiParentClassLoader", new MultiParentClassLoaderCBP());

    // Xbean's Equinox bundle class loader takes its own geronimo processor, separate from the
    // Equinox processors registered in patchEquinox.
    integration.addIntegrationProcessor("org.apache.xbean.osgi.bundle.util.equinox.EquinoxBundleClassLoader", new XbeanEquinoxBundleClassLoaderCBP());
    
    // The OpenEJB DeploymentLoader is processed with a Geronimo processor only under TEST_MODE.
    if (TEST_MODE) {
      integration.addIntegrationProcessor("org.apache.openejb.config.DeploymentLoader", new GeronimoDeploymentLoaderCBP());
    }
  }

  
  
  private void patchFreemarker(Integration integration) {
    // FreeMarker
    integration.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration", new FreemarkerJavaRebelIntegrationCBP());

    // The class name sits in a local constant that is used once. The BeansWrapper processor and
    // the JavaRebelIntegration processor above are separate registrations.
    final String CLASS_NAME = "freemarker.ext.beans.BeansWrapper";
    integration.addIntegrationProcessor(CLASS_NAME, new BeansWrapperCBP());

  }
  
  private void patchMisc(Integration integration) {
    // Fetched once and used for the exclude filters and the jasper_plugin check further down,
    // while TEST_MODE still comes from the static flag.
    Configuration config = ConfigurationFactory.getInstance();
    
    // IntelliJ
    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());
    
    /***** Atlassian products *****/
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
  
    // Maven ClassWorlds
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
    // The older org.codehaus.classworlds loaders are covered alongside the plexus ClassRealm
    // above, each with its own processor.
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader", new RealmClassLoaderCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader", new UberJarRealmClassLoaderCBP());

    // JSTL EL BeanInfoManager
    integration.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    // Commons EL and JSF EL BeanInfoManager
    integration.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
    // Three BeanInfoManager copies, from JSTL, Commons EL and the JSF implementation, each take a
    // separate processor.
    integration.addIntegrationProcessor("com.sun.faces.el.impl.BeanInfoManager", new BeanInfoManagerFacesCBP());
    // JavaEE EL BeanELResolver
    integration.addIntegrationProcessor("javax.el.BeanELResolver", new BeanELResolverCBP());
    // BeanELResolver and its nested BeanProperties class get different processors.
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties", new BeanELResolverBeanPropertiesCBP());

    //Streambase
    integration.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());

    //JBoss EL
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil", new ReflectionUtilCBP());
    // The JBoss EL reflection utility and reference cache each get their own processor.
    integration.addIntegrationProcessor("org.jboss.el.util.ReferenceCache", new ReferenceCacheCBP());
    
    //Apache Commons Beanutils
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtilsBean", new PropertyUtilsBeanCBP());
    // PropertyUtilsBean, the PropertyUtils facade and the com.sun repackaged PropertyUtils all use
    // PropertyUtilsBeanCBP, but each registration creates its own instance.
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtils", new PropertyUtilsBeanCBP());
    integration.addIntegrationProcessor("com.sun.org.apache.commons.beanutils.PropertyUtils", new PropertyUtilsBeanCBP());

    // Reflections library
    integration.addIntegrationProcessor("org.reflections.util.ClasspathHelper", new ClasspathHelperCBP());
      
    //Exclusions of unsupported class loaders
    config.addExcludeFilter("com.bea.security.OESIsolationClassLoader");
    // Exclude Scala compiler internal ClassLoaders
    config.addExcludeFilter("scala.tools.nsc.util.ScalaClassLoader$URLClassLoader");
    // TCAT
    config.addExcludeFilter(new TcatClassLoaderFilter());
    
    /***** Spring framework  *****/

    //Spring DMS
    integration.addIntegrationProcessor("org.springframework.osgi.util.BundleDelegatingClassLoader", new BundleDelegatingClassLoaderCBP());
    
    // Spring's TomcatInstrumentableClassLoader, ShadowingClassLoader, OverridingClassLoader and
    // InstrumentationLoadTimeWeaver each get a dedicated processor, like the Spring DM loader
    // above.
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader", new TomcatInstrumentableClassLoaderCBP());

    integration.addIntegrationProcessor("org.springframework.instrument.classloading.ShadowingClassLoader", new ShadowingClassLoaderCBP());

    integration.addIntegrationProcessor("org.springframework.core.OverridingClassLoader", new OverridingClassLoaderCBP());
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.InstrumentationLoadTimeWeaver", new InstrumentationLoadTimeWeaverCBP());

    // JasperLoader is excluded unless jasper_plugin is enabled
    if (!config.isPluginEnabled("jasper_plugin")) {
      // addExcludeFilter takes either a class name string, as here, or a filter object such as the
      // TcatClassLoaderFilter above. JasperLoader is excluded only while jasper_plugin is not
      // enabled.
      config.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }
    
    //clojure
    integration.addIntegrationProcessor("clojure.lang.DynamicClassLoader", new ClojureDynamicClassLoaderCBP());
    
    //Vaadin Web Framework
    integration.addIntegrationProcessor(new String[] {
        "com.vaadin.terminal.gwt.server.ApplicationServlet",
        "com.vaadin.server.VaadinServlet"
    }, new VaadinApplicationServletCBP());

    //Virgo
    integration.addIntegrationProcessor("org.eclipse.virgo.web.tomcat.support.FindResourceDelegatingClassLoader", new FindResourceDelegatingClassLoaderCBP());
    integration.addIntegrationProcessor("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader", new KernelBundleClassLoaderCBP());
    // KernelBundleClassLoader and its nested ThrowAwayClassLoader get different processors, and
    // the nested one needs the dollar form.
    integration.addIntegrationProcessor("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader$ThrowAwayClassLoader", new VirgoThrowAwayClassLoaderCBP());
    integration.addIntegrationProcessor("org.eclipse.virgo.snaps.core.internal.webapp.SnapServletContext", new SnapServletContextCBP());

    // The kernel and nano variants of CoreBundleActivator share one processor, and only in test
    // mode.
    if (TEST_MODE) {
      integration.addIntegrationProcessor(new String[] {
          "org.eclipse.virgo.kernel.core.internal.CoreBundleActivator",
          "org.eclipse.virgo.nano.core.internal.CoreBundleActivator"
        }, new CoreBundleActivatorCBP());
    }

    /***** Groovy *****/
    if ((MiscUtil.isJava5() && GrAgentCheck.isGroovyDebugAgentEnabled())) {
      // Unlike every other registration here, this call names no class and passes true as a second
      // argument. It runs only when MiscUtil.isJava5() and
      // GrAgentCheck.isGroovyDebugAgentEnabled() both return true, and the && skips the agent
      // check when the first returns false.
      integration.addIntegrationProcessor(new GroovyClassCBP(), true);
    }
      
    /***** JavaEE *****/
    
    //TomEE or Apache TomEE
    integration.addIntegrationProcessor("org.apache.tomee.catalina.TomcatWebAppBuilder", new TomcatWebAppBuilderCBP());
    // The TomEE web app builder, OpenEJB security service and OpenEJB context config each get
    // their own processor.
    integration.addIntegrationProcessor("org.apache.openejb.core.security.AbstractSecurityService", new OpenejbAbstractSecurityServiceCBP());
    integration.addIntegrationProcessor("org.apache.tomee.catalina.OpenEJBContextConfig", new OpenEJBContextConfigCBP());
    
    //java.plugin (jpf)
    integration.addIntegrationProcessor("org.java.plugin.standard.StandardPluginClassLoader", new StandardPluginClassLoaderCBP());
    
    // Tacit Knowledge migration launchers
    integration.addIntegrationProcessor(new String[] {
      "com.tacitknowledge.util.migration.jdbc.WebAppMigrationLauncher",
      "com.tacitknowledge.util.migration.jdbc.WebAppJNDIMigrationLauncher"
    }, new WebAppMigrationLauncherCBP());
    
    //Open EJB
    integration.addIntegrationProcessor("org.apache.openejb.assembler.classic.Assembler$PersistenceClassLoaderHandlerImpl", new PersistenceClassLoaderHandlerImplCBP());

    // OpenEJB's TempClassLoader is registered apart from the nested
    // Assembler$PersistenceClassLoaderHandlerImpl above, with a different processor.
    integration.addIntegrationProcessor("org.apache.openejb.core.TempClassLoader", new OpenEjbTempClassLoaderCBP());
    
    /***** Other application servers, frameworks and tools associated with Java.  *****/

    integration.addIntegrationProcessor("org.apache.tools.ant.AntClassLoader", new AntClassLoaderCBP());
    // The Jenkins AntClassLoaderCBP is written fully qualified because the simple name
    // AntClassLoaderCBP is already imported for the Apache Ant loader.
    integration.addIntegrationProcessor("jenkins.util.AntClassLoader", new org.zeroturnaround.javarebel.integration.jenkins.AntClassLoaderCBP());
    // Hudson's nested ClassicPluginStrategy$AntClassLoader2 takes a third processor from the
    // jenkins package, separate from the two Ant loader processors above.
    integration.addIntegrationProcessor("hudson.ClassicPluginStrategy$AntClassLoader2", new AntClassLoader2CBP());
    
    if (TEST_MODE) {
      // The JSF FactoryFinder processor is the last registration in preinit and is added only in
      // test mode.
      integration.addIntegrationProcessor("javax.faces.FactoryFinder", new FacesFactoryFinderCBP());
    }
  }

}
