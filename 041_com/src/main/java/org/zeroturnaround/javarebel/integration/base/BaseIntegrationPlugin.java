/*
 * Registers bytecode processors with the shared Integration, each keyed by fully qualified names
 * of class loaders and related container classes for Tomcat, GlassFish with Felix, Jetty and
 * JBoss. preinit logs a start message, gets the Integration from IntegrationFactory and passes it
 * to five patch methods in a fixed order. Each addIntegrationProcessor call binds either one class
 * name or a name array to a single processor instance. The descriptive Plugin getters return null
 * and checkDependencies returns false. The JBoss step also adds an exclude filter to the global
 * configuration.
 */
package org.zeroturnaround.javarebel.integration.base;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.base.glassfish.EJBClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.glassfish.FelixBundleRevisionImplBaseCBP;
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
import org.zeroturnaround.javarebel.integration.base.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.base.tomcat.WebappClassLoaderBaseCBP;

public class BaseIntegrationPlugin implements Plugin {

  public String getAuthor() {
    return null;
  }

  /**
   * Returns false whatever loader or resource source is passed in; the ClassLoader and
   * ClassResourceSource arguments are not read.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return false;
  }

  public String getDescription() {
    return null;
  }

  public String getId() {
    return null;
  }

  public String getName() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  /**
   * All five patch methods receive the same Integration instance. They only register processors,
   * so their order decides only the order in which registrations are made.
   */
  public void preinit() {
    LoggerFactory.getLogger("Integration-Base").log("Started BaseIntegrationPlugin.");
    Integration integration = IntegrationFactory.getInstance();

    patchStandardClassLoaders(integration);
    patchTomcat(integration);
    patchGlassfish(integration);
    patchJetty(integration);
    patchJBoss(integration);
  }

  /**
   * One FindClassBaseCBP instance is shared by all six loader names in the array, so it is applied
   * to each of those classes.
   */
  private void patchStandardClassLoaders(Integration integration) {
    // Apache Catalina and others
    integration.addIntegrationProcessor(new String[] {
        "org.apache.catalina.loader.StandardClassLoader",
        "com.talnolio.bundled.org.mortbay.jetty.webapp.WebAppClassLoader",
        "com.evermind.naming.ContextClassLoader",
        "org.objectweb.jonas_lib.loader.EjbJarClassLoader",
        "com.sun.jnlp.JNLPClassLoader",
        "org.aspectj.weaver.bcel.ExtensibleURLClassLoader"
      },
      new FindClassBaseCBP());
  }


  /**
   * Tomcat's loader, GlassFish's loader of the same simple name and a Tomcat-derived loader all
   * share one WebappClassLoaderBaseCBP.
   */
  private void patchTomcat(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
        "org.apache.catalina.loader.WebappClassLoader",
        "org.glassfish.web.loader.WebappClassLoader",
        "de.hybris.tomcat.HybrisWebappClassLoader60"
      },
      new WebappClassLoaderBaseCBP());
  }

  /**
   * Where a Felix class is listed under both the searchpolicy package and the framework package,
   * both spellings map to the same processor. That way either package layout of the framework is
   * matched.
   */
  private void patchGlassfish(Integration integration) {
    integration.addIntegrationProcessor(new String[] {
        "com.sun.enterprise.loader.EJBClassLoader",
        "com.sun.enterprise.loader.ASURLClassLoader"
      },
      new EJBClassLoaderBaseCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebApplication", new WebApplicationCBP());

    // Apache Felix - glassfish
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl",
        new FelixContentLoaderImplCBP());

    integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl",
        "org.apache.felix.framework.ModuleImpl"
      },
      new FelixModuleImplBaseCBP());

    // Nested classes are named in binary form with "$", as in ModuleImpl$ModuleClassLoader.
    integration.addIntegrationProcessor(new String[] {
        "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
        "org.apache.felix.framework.ModuleImpl$ModuleClassLoader"
      },
      new FelixModuleClassLoaderBaseCBP());

    integration.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl",
        new FelixBundleWiringImplBaseCBP());

    integration.addIntegrationProcessor("org.apache.felix.framework.BundleRevisionImpl",
        new FelixBundleRevisionImplBaseCBP());

    integration.addIntegrationProcessor("com.sun.enterprise.web.WebModule",
        new WebModuleBaseCBP());

  }

  private void patchJetty(Integration integration) {
    integration.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
  }

  /**
   * Registers processors for three JBoss loader families: the mx.loading repository loader, the
   * classloader.spi base loader, and the jboss-modules loaders plus ModuleLoader.
   */
  private void patchJBoss(Integration integration) {
    integration.addIntegrationProcessor(
        "org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderBaseCBP());
    integration.addIntegrationProcessor(
        "org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderBaseCBP());

    integration.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader",
        new ConcurrentClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader",
        new ModuleClassLoaderBaseCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleLoader", new ModuleLoaderCBP());

    // This nested CacheClassLoader is not patched. Instead its binary name, spelled "Heirarchical"
    // as given, is added as an exclude filter on the global configuration.
    ConfigurationFactory.getInstance().addExcludeFilter("org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader");
  }
}
