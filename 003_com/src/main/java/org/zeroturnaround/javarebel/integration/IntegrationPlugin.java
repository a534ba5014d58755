/*
 * Hooks integration support into the reloading runtime in preinit. It first adds an
 * IntegrationClassEventListener as a class reload listener on the ReloaderFactory instance. It
 * then attaches ClassBytecodeProcessor instances to classes of many application servers, IDEs and
 * libraries, each target named by its fully qualified binary name. Every registration uses the
 * name-based addIntegrationProcessor overloads, none of which takes a ClassLoader, so no processor
 * is tied to one loader. preinit holds all of the behavior, and the other methods return
 * constants.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.google.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.google.GwtCompilingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverCBP;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverElCommonsCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.UnifiedLoaderRepository3CBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomcat.StandardContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.weblogic.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBJarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderClassBytecodeProcessor;

public class IntegrationPlugin implements Plugin {

  public String getId() {
    return null;
  }
  
  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  /**
   * Performs every registration in one pass with no guard against repetition, so a second call
   * would pass the listener and each processor to the factories again; what happens then depends
   * on those factories.
   */
  public void preinit() {
    // Registered through addClassReloadListener, not addClassLoadListener, so the listener
    // receives the events the Reloader sends to reload listeners. The listener then skips event
    // type 0 and, for any other type, flushes Introspector caches and clears $callSiteArray.
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());
        
    // The String[] overload adds one shared FindClassClassBytecodeProcessor instance for all six
    // names at once, which the Integration interface describes as adding the processor for each
    // named class. Tomcat's StandardClassLoader is handled here by this generic processor, while
    // Tomcat's WebappClassLoader gets a dedicated processor below.
    IntegrationFactory.getInstance().addIntegrationProcessor(new String[] {
      "org.apache.catalina.loader.StandardClassLoader",
      "org.mortbay.jetty.webapp.WebAppClassLoader",
      "com.sun.enterprise.loader.EJBClassLoader",
      "com.evermind.naming.ContextClassLoader",
      "com.ibm.ws.bootstrap.ExtClassLoader",
      "org.objectweb.jonas_lib.loader.EjbJarClassLoader"
      },
      new FindClassClassBytecodeProcessor());
    
    // Tomcat
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.catalina.loader.WebappClassLoader", new WebappClassLoaderClassBytecodeProcessor());
    
    // StandardContext is not a class loader, because targets are chosen purely by class name. Any
    // class can be given a processor, as the later logger, exception, deployment and EL resolver
    // registrations also show.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.catalina.core.StandardContext", new StandardContextCBP());
    
    // Jetty
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.eclipse.jetty.webapp.WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
    
    // GlassFish
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.glassfish.web.loader.WebappClassLoader", new GlassfishWebappClassLoaderCBP());
    
    // Felix
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP());
    // Each single-name call constructs a new processor object, so the four Felix targets get four
    // separate instances of four distinct processor types, unlike the shared instance in the
    // String[] call above.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ModuleImpl", new FelixModuleImplCBP());
    // The nested class is written in binary form, ModuleImpl$ModuleClassLoader, which is the name
    // the JVM gives it; the source form ModuleImpl.ModuleClassLoader is a different string.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader", new FelixModuleClassLoaderCBP());
    
    // WebSphere
    IntegrationFactory.getInstance().addIntegrationProcessor(
      "com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderClassBytecodeProcessor());
    
    // Eclipse
    IntegrationFactory.getInstance().addIntegrationProcessor(
      "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader", new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    // All targets are plain strings that the compiler does not check, so a misspelt or renamed
    // class name here is not caught at build time.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.eclipse.osgi.baseadaptor.loader.ClasspathManager", new EquinoxClassPathManagerClassBytecodeProcessor());
    // This DefaultClassLoader shares its simple name with the one registered above but lives in
    // another package, so only the full name separates the two registrations and their distinct
    // processors.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader", new Eclipse301DefaultClassLoaderClassBytecodeProcessor());
    
    // JBoss 4
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderCBP());
    // The repository class is registered next to the class loader above, and each has its own
    // processor type.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.jboss.mx.loading.UnifiedLoaderRepository3", new UnifiedLoaderRepository3CBP());
    
    // JBoss 5
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    // The same pattern repeats here, with BaseClassLoaderDomain registered separately from
    // BaseClassLoader.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());
    
    // Oracle Application Server
    IntegrationFactory.getInstance().addIntegrationProcessor(
      "oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    // Headings group by product, not by package root: this com.evermind class sits with the
    // oracle.* loader, and com.evermind.naming.ContextClassLoader is already covered by the
    // generic list at the top.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());

    // WebLogic
    IntegrationFactory.getInstance().addIntegrationProcessor(
      "weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    // Counting the registration above, this group has seven targets, the most of any group: two
    // class loaders plus archive, EJB, compiler and two logging classes.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "weblogic.application.io.Ear", new EarCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "weblogic.ejb.spi.EJBJar", new EJBJarCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
    // com.bea.logging.BaseLogger falls outside the weblogic.* packages but is grouped here; the
    // heading comments only aid reading and change no behavior.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.bea.logging.BaseLogger", new BaseLoggerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());
    
    // Resin
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.server.resin.Resin", new ResinCBP());
    // The six targets in this group cover the server class, its dynamic loader, two watchdog
    // classes, deployment control and a configuration exception.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.boot.ResinWatchdog", new ResinWatchdogCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.boot.WatchdogProcess", new WatchdogProcessCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.caucho.config.LineConfigException", new LineConfigExceptionCBP());
    
    // Google App Engine
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());

    // GWT
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.google.gwt.dev.shell.CompilingClassLoader", new GwtCompilingClassLoaderCBP());

    // SAP
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
    // SapResourceLoaderCBP is constructed a second time for ApplicationLoader, so this class and
    // ResourceLoader above each get their own instance of the same processor type.
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());

    // IntelliJ IDEA
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());

    // Confluence
    IntegrationFactory.getInstance().addIntegrationProcessor(
        "com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());

    // Plexus Classworlds
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
    
    // NetBeans
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
    // The two org.netbeans loaders are registered one by one, and each is bound only to the name
    // passed with it.
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());

    // JSTL and Commons EL bean info managers
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    // Both bean info managers have the simple name BeanInfoManager, so only their packages tell
    // the two registrations apart.
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());

    // javax.el
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "javax.el.BeanELResolver", new BeanELResolverCBP());
    // The nested BeanProperties class again uses the $ binary form and is paired with
    // BeanELResolverElCommonsCBP, a processor type distinct from the BeanELResolverCBP used on the
    // outer resolver class.
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "javax.el.BeanELResolver$BeanProperties", new BeanELResolverElCommonsCBP());

    // StreamBase
    IntegrationFactory.getInstance().addIntegrationProcessor(
            "com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());
  }

  /**
   * Ignores both arguments and returns false for every loader and resource source.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    return false;
  }
}
