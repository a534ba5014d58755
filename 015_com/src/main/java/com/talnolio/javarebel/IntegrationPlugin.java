/*
 * In preinit, registers the processors and class filters this plugin contributes.
 * addIntegrationProcessor binds a processor to one or more target class names,
 * addBootClassProcessor does the same for JDK and other runtime classes, and ClassFilterRegistry
 * receives the proxy and view filters. Two groups depend on configuration: one processor is added
 * only when rebel.enable_test_hacks is true, and the two UI processors only when the
 * rebel.ui_refresh setting is true. Each call creates a fresh processor or filter instance, so
 * targets that share a processor type still get separate objects.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class IntegrationPlugin implements Plugin {

  /**
   * Read once when this class is initialized, so changing the property later has no effect on what
   * preinit registers.
   */
  private static final boolean enableTestHacks = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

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

  @Override
  public String getSupportedVersions() {
    return null;
  }

  @Override
  public String getTestedVersions() {
    return null;
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return false;
  }

  /**
   * Registration only: each call hands a new processor or filter to the integration or to the
   * filter registry, and nothing here returns a value or checks the outcome.
   */
  @Override
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();

    // Each addIntegrationProcessor call binds a new processor to the fully qualified target class
    // name it is given.
    integration.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ResourceLookupProcessor());
    integration.addIntegrationProcessor("org.jboss.modules.log.JDKModuleLogger", new ClassDefineFailedProcessor());
    ClassFilterRegistry.addFilter(new ViewClassFilter());

    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new ClassLoaderProcessor());
    integration.addIntegrationProcessor("com.ibm.ws.classloading.internal.AppClassLoader", new FindClassProcessor());
    integration.addIntegrationProcessor("com.ibm.ws.ras.instrument.internal.main.AlpineRuntimeTransformer", new InjectAtTransformProcessor());

    integration.addIntegrationProcessor("org.glassfish.web.loader.WebappClassLoader", new BytecodePreprocessorProcessor());

    // These three processors cover the CORBA object-copy class and two IIOP stream classes;
    // OutputClassFieldsProcessor is used again further down for another output-stream class
    // through addBootClassProcessor.
    integration.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new ObjectCopyStateProcessor());
    integration.addIntegrationProcessor("com.sun.corba.ee.impl.io.ObjectStreamClass", new CurrentClassStateProcessor());
    integration.addIntegrationProcessor("com.sun.corba.ee.impl.io.IIOPOutputStream", new OutputClassFieldsProcessor());

    integration.addIntegrationProcessor("org.glassfish.flashlight.impl.client.ProbeProviderClassFileTransformer", new TransformAcceptFlagProcessor());

    // Proxy criteria support
    ClassFilterRegistry.addFilter(new CglibProxyClassFilter());
    // Proxy filters go to ClassFilterRegistry rather than to the integration object.
    ClassFilterRegistry.addFilter(new JavassistProxyClassFilter());
    // This filter keeps a reference to this plugin.
    ClassFilterRegistry.addFilter(new AriesProxyClassFilter(this));

    // CXF integration
    integration.addIntegrationProcessor("org.apache.cxf.service.factory.AnnotationsFactoryBeanListener", new CxfSpringBeanFactoryProcessor());

    // Oracle EJB     
    integration.addIntegrationProcessor("com.evermind.server.ejb.proxy.ProxyClassLoader", new ClassResourceSourceProcessor());
    
    // cglib class loaders
    integration.addIntegrationProcessor(new String[]{"net.sf.cglib.transform.AbstractClassLoader", "net.sf.cglib.CodeGenTestCase$1"}, new ReloadClassLoaderProcessor());

    // Groovy
    integration.addIntegrationProcessor("org.codehaus.groovy.transform.GroovyProjectClassesLoader", new LoadClassTwoArgProcessor());

    // EclipseRT/Virgo support testing
    if (enableTestHacks) {
      // Registered only when rebel.enable_test_hacks was true at class initialization.
      integration.addIntegrationProcessor("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader", new ParallelCapableProcessor());
    }
    
    //NETBEANS specific
    integration.addIntegrationProcessor("org.netbeans.modules.netbinox.NetbinoxLoader", new LoadClassBodyProcessor());

    // AWT related code, for clearing caches
    if (PluginConfig.getSetting("rebel.ui_refresh", false)) {
      // Each UI class gets its own CacheClearingClassProcessor, and only when the rebel.ui_refresh
      // setting is present and true; a missing setting counts as false.
      integration.addBootClassProcessor("java.awt.Window", new CacheClearingClassProcessor());
      integration.addBootClassProcessor("javax.swing.JComponent", new CacheClearingClassProcessor());
    }

    // Each processor makes the target class a cache cleaner that registers its instances.
    integration.addBootClassProcessor("com.sun.beans.AppContext", new MapCacheClearProcessor().withDuplicatePatchingProtection());
    integration.addBootClassProcessor("java.beans.ThreadGroupContext", new BeanInfoCacheProcessor().withDuplicatePatchingProtection());
    integration.addBootClassProcessor("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", new CacheCleanerProcessor().withDuplicatePatchingProtection());

    // Three classes of one stream package get three different processor types, one of them the
    // same type already used for the earlier output-stream class.
    integration.addBootClassProcessor("com.ibm.rmi.io.IIOPInputStream", new SimpleReadObjectProcessor());
    integration.addBootClassProcessor("com.ibm.rmi.io.IIOPOutputStream", new OutputClassFieldsProcessor());
    integration.addBootClassProcessor("com.ibm.rmi.io.SunSerializableFactory", new CreateSerializableProcessor());

    // WELD
    integration.addIntegrationProcessor("org.jboss.weld.bean.proxy.EnterpriseBeanProxyMethodHandler", new InvokeProcessor());

    // JMockit
    integration.addIntegrationProcessor("mockit.internal.state.CachedClassfiles", new CachedClassfileProcessor());
  }
}
