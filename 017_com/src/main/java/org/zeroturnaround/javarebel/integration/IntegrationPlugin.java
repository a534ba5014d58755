/*
 * Wires processor objects for many server, framework and library classes into the runtime's
 * Integration object when the plugin's preinit runs, then probes the system class path to report
 * which server is starting. preinit is the single entry point: it adds a class reload listener,
 * fetches the Integration once and passes it through each patch method in a fixed sequence. Each
 * patch method only calls addIntegrationProcessor, with either one fully qualified class name or
 * an array of names plus a new processor instance. patchJBoss and patchMisc also read
 * Configuration, to gate registrations on flags and to add exclude filters. handleServerStart runs
 * last and uses hasSystemResource to look for marker class files, firing a server-init event and
 * adding up to four server-specific processors for the first marker found.
 */
package org.zeroturnaround.javarebel.integration;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.ServerIntegration;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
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
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gemini.BundleWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.MultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gigaspaces.ServiceClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationInfoCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationLoaderServiceCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.AutoDeployerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.CommandRunnerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleRevisionImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleWiringImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GrizzlyServiceCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ServerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.VirtualServerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebContainerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebContainerStarterCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebModuleCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.UnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.DelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JBossMainCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerImplCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerPluginCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.HDScanningProfileCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.HotDeploymentRepositoryCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.URLDeploymentScannerCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyServerCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.ApplicationServerCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.Oc4jLauncherCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinEnvironmentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogArgsCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogClientCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tcat.TcatClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vaadin.VaadinApplicationServletCBP;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CodeGeneratorCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerInvokerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DirectoryClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBJarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBModuleCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EarClassLoaderFlowCBP;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.J2EEApplicationContainerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.WeblogicServerCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.DeployedApplicationImplCBP;

/**
 * The class has no instance fields. Everything it touches lives in objects obtained from the
 * ReloaderFactory, IntegrationFactory, ConfigurationFactory, ServerIntegrationFactory and
 * LoggerFactory getInstance methods, so repeated calls to preinit would register everything again
 * rather than replace it.
 */
public class IntegrationPlugin implements Plugin {

  public static final  String SYSPROP_EJB_INTEGRATION = "rebel.ejb";

  /**
   * Does all registration in one pass: the reload listener first, then every patch method with the
   * same Integration, then handleServerStart. Only patchJBoss, patchMisc and handleServerStart
   * contain branches; every other patch method registers its classes unconditionally.
   */
  @Override
  public void preinit() {
    // Register a class reload listener
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());
    // Held in a local and handed to every patch method, so all registrations and the server hooks
    // below go to this same Integration object.
    Integration integration = IntegrationFactory.getInstance();
    patchStandardClassLoaders(integration);
    patchTomcat(integration);
    patchJetty(integration);
    patchGlassfish(integration);
    patchWAS(integration);
    patchEquinox(integration);
    // Of the patch methods, only this one and patchMisc read Configuration, and each fetches it
    // separately.
    patchJBoss(integration);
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
    patchMisc(integration);
    
    // Placed after all patch calls. By the time it calls fireServerInit, and fireServerRunning for
    // an unrecognised server, every processor from the patch methods above has already been passed
    // to addIntegrationProcessor.
    handleServerStart(integration);
  }

  @Override
  public String getId() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  /**
   * Answers false whatever class loader or resource source is given; neither argument is read.
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return false;
  }

  /**
   * One FindClassClassBytecodeProcessor instance is passed together with all six loader names, so
   * the six classes share a single processor object rather than getting one each.
   */
  private void patchStandardClassLoaders(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
        "org.apache.catalina.loader.StandardClassLoader",
        "org.mortbay.jetty.webapp.WebAppClassLoader",
        "com.evermind.naming.ContextClassLoader",
        "org.objectweb.jonas_lib.loader.EjbJarClassLoader",
        "com.sun.jnlp.JNLPClassLoader",
        "org.aspectj.weaver.bcel.ExtensibleURLClassLoader"
    }, new FindClassClassBytecodeProcessor());
  }

  /**
   * The array passes three loader class names with one shared
   * WebappClassLoaderClassBytecodeProcessor. Two of them have the simple name WebappClassLoader in
   * different packages, so both fully qualified names must be listed. ProxyDirContext gets its own
   * processor in a separate single-name call.
   */
  private void patchTomcat(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
        "org.apache.catalina.loader.WebappClassLoader",
        "org.glassfish.web.loader.WebappClassLoader",
	"de.hybris.tomcat.HybrisWebappClassLoader60"
    }, new WebappClassLoaderClassBytecodeProcessor());
    integration.addIntegrationProcessor("org.apache.naming.resources.ProxyDirContext", new ProxyDirContextCBP());
  }
  
  /**
   * Only the org.eclipse.jetty loader is registered here. The org.mortbay.jetty WebAppClassLoader
   * is already covered by patchStandardClassLoaders, with a different processor type.
   */
  private void patchJetty(Integration integration) {
    integration.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
  }

  /**
   * Registers the server's admin, deployment, loader and web classes plus the org.apache.felix
   * framework classes. Several calls pass two names for one processor because the same class
   * exists under the older searchpolicy package and the newer framework package. Names containing
   * $ are nested classes written in binary form.
   */
  private void patchGlassfish(Integration integration) {
    integration.addIntegrationProcessor("org.glassfish.internal.data.ApplicationInfo", new ApplicationInfoCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.v3.services.impl.GrizzlyService", new GrizzlyServiceCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.v3.admin.CommandRunnerImpl", new CommandRunnerCBP());
    // EJBClassLoader and ASURLClassLoader share one EJBClassLoaderCBP. Their nested
    // DelegatingClassLoader classes, in the next call, share a separate
    // GlassfishDelegatingClassLoaderCBP.
    integration.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.loader.EJBClassLoader",
        "com.sun.enterprise.loader.ASURLClassLoader"
    }, new EJBClassLoaderCBP());
    integration.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.loader.EJBClassLoader$DelegatingClassLoader",
        "com.sun.enterprise.loader.ASURLClassLoader$DelegatingClassLoader"
    }, new GlassfishDelegatingClassLoaderCBP());
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.WsgenTool", new WsgenToolCBP());
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.Options", new GlassfishWsOptionsCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebApplication", new WebApplicationCBP());
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP());
    integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl",
        "org.apache.felix.framework.ModuleImpl"
    }, new FelixModuleImplCBP());
    integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
        "org.apache.felix.framework.ModuleImpl$ModuleClassLoader"
    }, new FelixModuleClassLoaderCBP());
    // The BundleWiringImpl family is registered one name per call, each with a fresh processor,
    // unlike the two-package ModuleImpl pairs above.
    integration.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl", new FelixBundleWiringImplCBP());
    integration.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl$BundleClassLoader", new FelixBundleClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.felix.framework.BundleRevisionImpl", new FelixBundleRevisionImplCBP());
    
    // These deployment and web classes are registered whichever server handleServerStart later
    // detects. The com.sun.enterprise.deployment.autodeploy.AutoDeployer here differs by package
    // from the org.glassfish.deployment.autodeploy.AutoDeployer that handleServerStart pairs with
    // ServerCBP.
    integration.addIntegrationProcessor("com.sun.enterprise.server.ApplicationManager", new ApplicationManagerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.autodeploy.AutoDeployer", new AutoDeployerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.VirtualServer", new VirtualServerCBP());
  }

  /**
   * Two unconditional single-name registrations. Nothing here depends on the marker probes in
   * handleServerStart.
   */
  private void patchWAS(Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl", new DeployedApplicationImplCBP());
  }

  /**
   * The first array pairs the OSGi internal DefaultClassLoader with a class under
   * org.apache.geronimo.hook.equinox, so both share one
   * EquinoxDefaultClassLoaderClassBytecodeProcessor. The defaultadaptor DefaultClassLoader two
   * calls down gets the separate Eclipse301 processor instead.
   */
  private void patchEquinox(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
        "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
        "org.apache.geronimo.hook.equinox.GeronimoClassLoader"
    }, new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    integration.addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager", new EquinoxClassPathManagerClassBytecodeProcessor());
    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader", new Eclipse301DefaultClassLoaderClassBytecodeProcessor());
    // BundleLoader exists under both the internal.loader and framework.internal.core packages;
    // both names share one BundleLoaderCBP instance.
    integration.addIntegrationProcessor(new String[] {
        "org.eclipse.osgi.internal.loader.BundleLoader",
        "org.eclipse.osgi.framework.internal.core.BundleLoader"
    }, new BundleLoaderCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxFWClassLoaderCBP());
  }
  
  /**
   * Registers loader and module classes from the org.jboss.mx.loading, org.jboss.util.loading,
   * org.jboss.classloader.spi.base and org.jboss.modules packages. It then adds the optional
   * WarDeploymentProcessor, and finally the deployer and scanner classes through patchJBossDeploy.
   */
  private void patchJBoss(Integration integration) {
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedClassLoader", new UnifiedClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer", new AbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebDeployer", new AbstractWebDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.util.loading.DelegatingClassLoader", new DelegatingClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());
    integration.addIntegrationProcessor("org.jboss.modules.Module", new ModuleCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader", new ModuleClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ConcurrentClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleLoader", new ModuleLoaderCBP());

    // Configuration is read here only to check one boolean flag; patchMisc fetches it again on its
    // own.
    Configuration cfg = ConfigurationFactory.getInstance();
    // WarDeploymentProcessorCBP is registered only when the rebel.jboss7_deploy_hack flag reads
    // true. Otherwise this plugin adds no processor for that class.
    if (cfg.getBoolean("rebel.jboss7_deploy_hack")) {
      integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor", new WarDeploymentProcessorCBP());
    }
    
    // Called after the flag check and outside it, so the deployer and scanner classes are
    // registered whether or not the flag is set.
    patchJBossDeploy(integration);
  }
 
  /**
   * Covers deployer entry points and the URL and hot-deployment scanners across the
   * org.jboss.deployment, org.jboss.deployers, org.jboss.system.server.profileservice and
   * org.jboss.profileservice packages, each with its own processor instance.
   */
  private void patchJBossDeploy(Integration integration) {
    integration.addIntegrationProcessor("org.jboss.deployment.MainDeployer", new MainDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.deployers.plugins.main.MainDeployerImpl", new MainDeployerImplCBP());
    integration.addIntegrationProcessor("org.jboss.system.server.profileservice.deployers.MainDeployerPlugin", new MainDeployerPluginCBP());
    integration.addIntegrationProcessor("org.jboss.deployment.scanner.URLDeploymentScanner", new URLDeploymentScannerCBP());
    integration.addIntegrationProcessor("org.jboss.system.server.profileservice.repository.HotDeploymentRepository", new HotDeploymentRepositoryCBP());
    integration.addIntegrationProcessor("org.jboss.profileservice.profile.HDScanningProfile", new HDScanningProfileCBP());
  }

  
  /**
   * Three single-name registrations. This server's ApplicationServerLauncher is not registered
   * here but in handleServerStart, and only when one of its two marker resources is found.
   */
  private void patchOC4J(Integration integration) {
    integration.addIntegrationProcessor("oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    integration.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());
    integration.addIntegrationProcessor("com.evermind.server.ApplicationServer", new ApplicationServerCBP());
  }
  
  /**
   * Fifteen single-name registrations spanning class loaders, persistence, EJB deployment, logging
   * and code generation and compilation classes. They cover the weblogic packages and
   * com.bea.logging. The server main class T3Srvr is left to handleServerStart.
   */
  private void patchWeblogic(Integration integration) {
    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.FilteringClassLoader", new FilteringClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder", new DirectoryClassFinderCBP());
    integration.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils", new PersistenceUtilsCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());
    integration.addIntegrationProcessor("weblogic.j2ee.J2EEApplicationContainer", new J2EEApplicationContainerCBP());
    integration.addIntegrationProcessor("weblogic.ejb20.deployer.EJBModule", new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.application.internal.flow.EarClassLoaderFlow", new EarClassLoaderFlowCBP());
    integration.addIntegrationProcessor("weblogic.ejb.spi.EJBJar", new EJBJarCBP());
    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger",
        new DebugLoggerCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT",
        new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator",
        new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker",
        new CompilerInvokerCBP());
    
  }

  /**
   * Registers server, loader, watchdog, deployment and config-exception classes. Two calls pair
   * related classes under one processor (WatchdogProcess with WatchdogChildProcess, WatchdogArgs
   * with ResinWatchdogManager); every other call uses one new processor per name.
   */
  private void patchResin(Integration integration) {
    integration.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
    integration.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    integration.addIntegrationProcessor("com.caucho.loader.EnvironmentClassLoader", new ResinEnvironmentClassLoaderCBP());
    integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdog", new ResinWatchdogCBP());
    integration.addIntegrationProcessor(new String[] {
      "com.caucho.boot.WatchdogProcess",
      "com.caucho.boot.WatchdogChildProcess"
    }, new WatchdogProcessCBP());
    integration.addIntegrationProcessor(new String[] {
      "com.caucho.boot.WatchdogArgs",
      "com.caucho.boot.ResinWatchdogManager"
    }, new WatchdogArgsCBP());
    integration.addIntegrationProcessor("com.caucho.boot.WatchdogClient", new WatchdogClientCBP());
    integration.addIntegrationProcessor("com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP());
    integration.addIntegrationProcessor("com.caucho.config.LineConfigException", new LineConfigExceptionCBP());

  }

  /**
   * Registers the development server's launcher, loaders, container service and security classes.
   * The processor paired with DevAppServerClassLoader is RestrictedUrlClassLoaderCBP.
   */
  private void patchGoogleAppEngine(Integration integration) {
    integration.addIntegrationProcessor("com.google.appengine.tools.KickStart", new KickStartCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.JettyContainerService", new JettyContainerServiceCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader", new IsolatedAppClassLoaderCBP());
    // ProxyPolicy and CustomSecurityManager are nested classes, named by their binary form with $
    // so the string matches the runtime class name.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());
  }

  private void patchGemini(Integration integration) {
    integration.addIntegrationProcessor("org.eclipse.gemini.web.tomcat.internal.loading.BundleWebappClassLoader", new BundleWebappClassLoaderCBP());
  }

  /**
   * Registers only the nested BridgeClassLoader of BytecodeGen. The cglib copies bundled under
   * com.google.inject are registered separately in patchCglib.
   */
  private void patchGuice2(Integration integration) {
    integration.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader", new GuiceBridgeClassLoaderCBP());
  }

  /**
   * ResourceLoader and ApplicationLoader each receive their own new SapResourceLoaderCBP. One
   * processor type thus serves two unrelated class names without sharing an object.
   */
  private void patchNetweaver(Integration integration) {
    integration.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());
  }
  
  /**
   * Two loader classes under org.netbeans, each registered with its own processor.
   */
  private void patchNetbeans(Integration integration) {
    integration.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
    integration.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
  }
  
  /**
   * Each of the five calls lists one cglib class under four package spellings: the net.sf.cglib
   * original and three repackaged copies, the last of which prefixes the simple name with $. One
   * processor instance is shared by the four names in each array, giving five processors for
   * twenty names.
   */
  private void patchCglib(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
      "net.sf.cglib.core.AbstractClassGenerator",
      // guice bundles
      "com.google.inject.cglib.core.AbstractClassGenerator",
      "com.google.inject.internal.cglib.core.AbstractClassGenerator",
      "com.google.inject.internal.cglib.core.$AbstractClassGenerator"
    }, new AbstractClassGeneratorCBP());
    integration.addIntegrationProcessor(new String[] {
      "net.sf.cglib.proxy.Enhancer",
      // guice bundles
      "com.google.inject.cglib.proxy.Enhancer",
      "com.google.inject.internal.cglib.proxy.Enhancer",
      "com.google.inject.internal.cglib.proxy.$Enhancer"
    }, new EnhancerCBP());
    integration.addIntegrationProcessor(new String[] {
      "net.sf.cglib.reflect.FastClass$Generator",
      // guice bundles
      "com.google.inject.cglib.reflect.FastClass$Generator",
      "com.google.inject.internal.cglib.reflect.FastClass$Generator",
      "com.google.inject.internal.cglib.reflect.$FastClass$Generator"
    }, new FastClassGeneratorCBP());
    integration.addIntegrationProcessor(new String[] {
      "net.sf.cglib.reflect.FastMethod",
      // guice bundles
      "com.google.inject.cglib.reflect.FastMethod",
      "com.google.inject.internal.cglib.reflect.FastMethod",
      "com.google.inject.internal.cglib.reflect.$FastMethod"
    }, new FastMethodCBP());
    integration.addIntegrationProcessor(new String[] {
      "net.sf.cglib.reflect.FastConstructor",
      // guice bundles
      "com.google.inject.cglib.reflect.FastConstructor",
      "com.google.inject.internal.cglib.reflect.FastConstructor",
      "com.google.inject.internal.cglib.reflect.$FastConstructor"
    }, new FastConstructorCBP());
  }
  
  /**
   * One ProxyFactoryCBP is shared by three ProxyFactory classes: the javassist one, a copy under
   * org.jboss.seam.util and a bundled copy under org.zeroturnaround.bundled.
   */
  private void patchJavassist(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
      "javassist.util.proxy.ProxyFactory",
      "org.jboss.seam.util.ProxyFactory",
      "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory"
    }, new ProxyFactoryCBP());
  }
  
  /**
   * Two kernel loader classes, each with its own processor. A further class under
   * org.apache.geronimo is registered with the Equinox processors in patchEquinox.
   */
  private void patchGeronimo(Integration integration) {
    integration.addIntegrationProcessor("org.apache.geronimo.kernel.classloader.JarFileClassLoader", new JarFileClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.geronimo.kernel.config.MultiParentClassLoader", new MultiParentClassLoaderCBP());
  }
  
  /**
   * Two classes in freemarker.ext.beans, each registered with its own processor instance.
   */
  private void patchFreemarker(Integration integration) {
    integration.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration", new FreemarkerJavaRebelIntegrationCBP());
    integration.addIntegrationProcessor("freemarker.ext.beans.BeansWrapper", new BeansWrapperCBP());
  }
  
  /**
   * Mixes two kinds of setup: addIntegrationProcessor calls on the Integration object, and
   * addExcludeFilter calls on the Configuration fetched first. addExcludeFilter is given either a
   * plain class-name string or a TcatClassLoaderFilter object. The only conditional step is the
   * Jasper loader exclusion.
   */
  private void patchMisc(Integration integration) {
    Configuration cfg = ConfigurationFactory.getInstance();
    // IntelliJ
    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());
    // Atlassian
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
    // Maven
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
    // The two older org.codehaus.classworlds loaders get their own processors, alongside the
    // plexus ClassRealm registered just above.
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader", new RealmClassLoaderCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader", new UberJarRealmClassLoaderCBP());
    // JSTL
    integration.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    // Commons EL
    integration.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
    // JSF
    integration.addIntegrationProcessor("com.sun.faces.el.impl.BeanInfoManager", new BeanInfoManagerFacesCBP());
    // Unified EL
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties", new BeanELResolverBeanPropertiesCBP());
    // StreamBase
    integration.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());
    // JBoss EL
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil", new ReflectionUtilCBP());
    // The nested MethodCache is registered by its binary name, separately from its enclosing
    // ReflectionUtil and with a different processor type.
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil$MethodCache", new ReflectionUtilMethodCacheCBP());
    
    // PropertyUtilsBean
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtilsBean", new PropertyUtilsBeanCBP());
    // PropertyUtils under two packages, plus PropertyUtilsBean above, each get a separate
    // PropertyUtilsBeanCBP instance rather than one shared object.
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtils", new PropertyUtilsBeanCBP());
    integration.addIntegrationProcessor("com.sun.org.apache.commons.beanutils.PropertyUtils", new PropertyUtilsBeanCBP());

    // Reflections
    integration.addIntegrationProcessor("org.reflections.util.ClasspathHelper", new ClasspathHelperCBP());
    
    // Passed to addExcludeFilter as a class-name string instead of being given a processor.
    cfg.addExcludeFilter("com.bea.security.OESIsolationClassLoader");
    
    // Tcat
    cfg.addExcludeFilter(new TcatClassLoaderFilter());
    
    // Spring instrument tomcat
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader", new TomcatInstrumentableClassLoaderCBP());
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.ShadowingClassLoader", new ShadowingClassLoaderCBP());
    // Exclude the Jasper loader unless the Jasper plugin is enabled
    if (!cfg.isPluginEnabled("jasper_plugin")) {
      // Reached only when isPluginEnabled("jasper_plugin") returns false. With the plugin enabled,
      // JasperLoader gets neither this filter nor a processor from this method.
      cfg.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }

    // Clojure
    integration.addIntegrationProcessor("clojure.lang.DynamicClassLoader", new ClojureDynamicClassLoaderCBP());
    
    // GigaSpaces
    integration.addIntegrationProcessor("org.jini.rio.boot.ServiceClassLoader", new ServiceClassLoaderCBP());
    
    // Vaadin
    integration.addIntegrationProcessor("com.vaadin.terminal.gwt.server.ApplicationServlet", new VaadinApplicationServletCBP());
  }
  
  /**
   * Probes the system class path for one marker class file per server, in a fixed order, and acts
   * only on the first hit because the branches form an if/else-if chain. For example, a class path
   * holding both org/jboss/Main.class and org/apache/catalina/startup/Bootstrap.class takes the
   * jboss branch and never registers the StandardServer processor. Each matched branch calls
   * fireServerInit with a server name string and a null second argument, then adds processors for
   * that server's startup classes.
   */
  private void handleServerStart(Integration integration) {
    ServerIntegration si = ServerIntegrationFactory.getInstance();

    // Checked first, so it wins over every other marker that may also be present.
    if (hasSystemResource("org/jboss/Main.class")) {
      si.fireServerInit("jboss", null);
      integration.addIntegrationProcessor("org.jboss.Main", new JBossMainCBP());

    } else if (hasSystemResource("org/apache/catalina/startup/Bootstrap.class")) {
      si.fireServerInit("tomcat", null);
      // ServerStartCBP has no import, so it resolves to a class in this same package. It is reused
      // below for org.eclipse.jetty.server.Server.
      integration.addIntegrationProcessor("org.apache.catalina.core.StandardServer", new ServerStartCBP());
      
    } else if (hasSystemResource("org/mortbay/start/Main.class")) {
      // Two markers both report "jetty". The org.mortbay start class hooks
      // org.mortbay.jetty.Server with JettyServerCBP, while the org.eclipse.jetty start class
      // below hooks org.eclipse.jetty.server.Server with ServerStartCBP.
      si.fireServerInit("jetty", null);
      integration.addIntegrationProcessor("org.mortbay.jetty.Server", new JettyServerCBP());
    
    } else if (hasSystemResource("org/eclipse/jetty/start/Main.class")) {
      si.fireServerInit("jetty", null);
      integration.addIntegrationProcessor("org.eclipse.jetty.server.Server", new ServerStartCBP());
      
    } else if (hasSystemResource("com/evermind/server/OC4JServer.class")) {
      // This branch and the next differ only in the marker checked. Both fire "oc4j" and register
      // Oc4jLauncherCBP for ApplicationServerLauncher, and the else-if chain ensures at most one
      // of them runs.
      si.fireServerInit("oc4j", null);
      integration.addIntegrationProcessor("com.evermind.server.ApplicationServerLauncher", new Oc4jLauncherCBP());

    } else if (hasSystemResource("oracle/oc4j/loader/boot/BootStrap.class")) {
      si.fireServerInit("oc4j", null);
      integration.addIntegrationProcessor("com.evermind.server.ApplicationServerLauncher", new Oc4jLauncherCBP());

    } else if (hasSystemResource("weblogic/Server.class")) {
      // The marker is weblogic/Server.class, but the processor is registered for a different
      // class, weblogic.t3.srvr.T3Srvr.
      si.fireServerInit("weblogic", null);
      integration.addIntegrationProcessor("weblogic.t3.srvr.T3Srvr", new WeblogicServerCBP());
      
    } else if (hasSystemResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class")) {
      // The only branch adding more than one processor. Its four class names do not overlap any
      // name already registered in patchGlassfish.
      si.fireServerInit("glassfish", null);
      integration.addIntegrationProcessor("com.sun.enterprise.v3.services.impl.WebContainerStarter", new WebContainerStarterCBP());
      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployer", new ServerCBP());
      integration.addIntegrationProcessor("com.sun.enterprise.web.WebContainer", new WebContainerCBP());
      integration.addIntegrationProcessor("com.sun.enterprise.v3.server.ApplicationLoaderService", new ApplicationLoaderServiceCBP());
    
    } else {
      // Fallback when no marker is found, including when every probe threw and hasSystemResource
      // returned false. No processor is added, and unlike the other branches both
      // fireServerInit("unknown", null) and fireServerRunning are called at once.
      LoggerFactory.getInstance().log("No server lifecycle hook added.");
      si.fireServerInit("unknown", null);
      si.fireServerRunning();
    }
  }
  
  /**
   * Returns true if the system class loader finds the given resource.
   */
  private static boolean hasSystemResource(String s) {
    // The argument is a slash-separated resource path ending in .class. The system class loader
    // therefore locates the class file as a resource without loading or initialising the class.
    try {
      URL url = ClassLoader.getSystemResource(s);
      // A null URL means the system class loader cannot see the resource, and false is returned
      // without any log line, so unmatched markers leave no trace.
      if (url == null) {
        return false;
      }
      // Because handleServerStart stops at the first true answer, this line logs at most one found
      // marker per run, naming both the path and the URL it resolved to.
      LoggerFactory.getInstance().log(
          "System class loader found a resource '" + s + "' from '" + url + "'.");
      return true;
    } catch (Throwable e) {
      // Any Throwable, including Errors, is logged and treated as not found. A failing probe thus
      // makes handleServerStart move on to the next marker or the fallback instead of aborting
      // preinit.
      LoggerFactory.getInstance().error(e);
      return false;
    }
  }

}
