/*
 * Plugin that, during preinit, registers bytecode processors for the class loaders and module
 * classes of several servers and frameworks, keyed by fully qualified class name. preinit logs a
 * start message, gets the Integration instance and hands it to each patch method in turn. Each
 * patch method maps one class name, or an array of names, to a processor instance.
 * checkDependencies always returns false and the descriptive getters all return null.
 */
package org.zeroturnaround.javarebel.integration.base;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.base.glassfish.EJBClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.FelixBundleWiringImplBaseCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.FelixModuleClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.FelixModuleImplBaseCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.WebModuleBaseCBP;
import org.zeroturnaround.javarebel.integration.base.jboss4.RepositoryClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.jboss5.BaseClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.jboss7.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.base.jboss7.ModuleClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.jboss7.ModuleLoaderCBP;
import org.zeroturnaround.javarebel.integration.base.tomcat.WebappClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleRevisionImplCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyWebAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.AvoidDuplicatePatchingCBP;

public class BaseIntegrationPlugin implements Plugin {
  
  public void preinit() {
    LoggerFactory.getLogger("Integration-Base").log("Started BaseIntegrationPlugin."); //$NON-NLS-1$ //$NON-NLS-1$
    Integration i = IntegrationFactory.getInstance();
    patchStandardClassLoaders(i);
    patchTomcat(i);
    patchGlassfish(i);
    patchJetty(i);
    patchJBoss(i);
  }

  /**
   * Returns false for every class loader and resource source, without looking at either argument.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return false;
  }

  private void patchStandardClassLoaders(Integration i) {
    // One FindClassBaseCBP instance serves all six class names; the array form registers a single
    // processor for several names.
    i.addIntegrationProcessor(new String[]{"org.apache.catalina.loader.StandardClassLoader", "org.mortbay.jetty.webapp.WebAppClassLoader", "com.evermind.naming.ContextClassLoader", "org.objectweb.jonas_lib.loader.EjbJarClassLoader", "com.sun.jnlp.JNLPClassLoader", "org.aspectj.weaver.bcel.ExtensibleURLClassLoader"}, new FindClassBaseCBP()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
  }

  private void patchTomcat(Integration i) {
    // Four web application loader class names, one of them in a GlassFish package, share one
    // WebappClassLoaderBaseCBP.
    i.addIntegrationProcessor(new String[]{"org.apache.catalina.loader.WebappClassLoader", "org.apache.catalina.loader.WebappClassLoaderBase", "org.glassfish.web.loader.WebappClassLoader", "de.hybris.tomcat.HybrisWebappClassLoader60"}, new WebappClassLoaderBaseCBP()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  private void patchGlassfish(Integration i) {
    i.addIntegrationProcessor(new String[]{"com.sun.enterprise.loader.EJBClassLoader", "com.sun.enterprise.loader.ASURLClassLoader"}, new EJBClassLoaderBaseCBP()); //$NON-NLS-1$ //$NON-NLS-2$
    i.addIntegrationProcessor("com.sun.enterprise.web.WebApplication", new WebApplicationCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP()); //$NON-NLS-1$
    // Both names are listed so that the Felix class is matched in either the searchpolicy package
    // or the framework package; the nested ModuleClassLoader below follows the same pattern.
    i.addIntegrationProcessor(new String[]{"org.apache.felix.framework.searchpolicy.ModuleImpl","org.apache.felix.framework.ModuleImpl"}, new FelixModuleImplBaseCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor(new String[]{"org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader","org.apache.felix.framework.ModuleImpl$ModuleClassLoader"}, new FelixModuleClassLoaderBaseCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl", new FelixBundleWiringImplBaseCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("org.apache.felix.framework.BundleRevisionImpl", new FelixBundleRevisionImplCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleBaseCBP());
  }

  private void patchJetty(Integration i) {
    i.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader", new JettyWebAppClassLoaderCBP()); //$NON-NLS-1$
  }

  private void patchJBoss(Integration i) {
    // The two older JBoss loaders are wrapped in AvoidDuplicatePatchingCBP, while the JBoss
    // Modules classes below get their processors directly.
    i.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader", new AvoidDuplicatePatchingCBP(new RepositoryClassLoaderBaseCBP())); //$NON-NLS-1$
    i.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new AvoidDuplicatePatchingCBP(new BaseClassLoaderBaseCBP())); //$NON-NLS-1$ 
    i.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ConcurrentClassLoaderCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader", new ModuleClassLoaderBaseCBP()); //$NON-NLS-1$
    i.addIntegrationProcessor("org.jboss.modules.ModuleLoader", new ModuleLoaderCBP()); //$NON-NLS-1$
    
    // Besides processors, JBoss patching also adds this nested loader class name to the
    // configuration's exclude filter.
    ConfigurationFactory.getInstance().addExcludeFilter("org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader"); //$NON-NLS-1$
  }

  /**
   * The descriptive getters from here to the end all return null.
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

}
