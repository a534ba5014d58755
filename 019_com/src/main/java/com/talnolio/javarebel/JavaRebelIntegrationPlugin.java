/*
 * In preinit, registers processors keyed by class names with the Integration instance from
 * IntegrationFactory, and adds three ClassDefiner3 handlers. Integration processors are keyed by
 * container and library class names, and boot class processors by runtime class names. Two of the
 * boot registrations happen only when FeatureFlags.isUiRefresh() is true at the moment preinit
 * runs. Three boot registrations wrap a ClassBytecodeRewriter around a factory constructed with
 * this plugin.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Core integration plugin. Registers the integration and boot class processors
 * for the class loaders and runtime classes of supported containers.
 */
public class JavaRebelIntegrationPlugin implements Plugin {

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
  public boolean checkDependencies(ClassLoader loader, ClassResourceSource source) {
    return false;
  }

  @Override
  public void preinit() {
    Integration i = IntegrationFactory.getInstance();
    i.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new JBossConcurrentClassLoaderProcessor());
    i.addIntegrationProcessor("org.jboss.modules.log.JDKModuleLogger", new JBossModuleLoggerProcessor());
    // ClassDefiner3 handlers are added One, Two, Three across this method; keep that sequence when
    // moving lines.
    ClassDefiner3.addHandler(new ClassDefineHandlerOne());
    // WebLogic
    i.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new DefineClassMonitorInjector());
    // OpenEJB
    i.addIntegrationProcessor("org.apache.openejb.core.TempClassLoader", new OpenEjbTempClassLoaderProcessor());
    i.addIntegrationProcessor("org.glassfish.web.loader.WebappClassLoader", new GlassFishWebappClassLoaderProcessor());
    // CORBA serialization
    i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new DoCopyInstrumenter());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.io.ObjectStreamClass", new ClassConstructorInstrumenter());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.io.IIOPOutputStream", new OutputClassFieldsInstrumenter());
    ClassDefiner3.addHandler(new ClassDefineHandlerTwo());

    ClassDefiner3.addHandler(new ClassDefineHandlerThree());


    i.addIntegrationProcessor("org.apache.cxf.service.factory.AnnotationsFactoryBeanListener", new SetScopeInstrumenter());
    i.addIntegrationProcessor("com.evermind.server.ejb.proxy.ProxyClassLoader", new EvermindProxyClassLoaderProcessor());
    // A single LoadClassInstrumenter instance is registered for both class names in the array.
    i.addIntegrationProcessor(new String[] { "net.sf.cglib.transform.AbstractClassLoader", "net.sf.cglib.CodeGenTestCase$1" }, new LoadClassInstrumenter());
    i.addIntegrationProcessor("org.codehaus.groovy.transform.GroovyProjectClassesLoader", new GroovyProjectClassesLoaderProcessor());
    i.addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager", new ParallelLoaderFieldInjector());
    i.addIntegrationProcessor("org.netbeans.modules.netbinox.NetbinoxLoader", new NetbeansNetbinoxLoaderProcessor());

    // The flag is read only here, during preinit; when it is false, neither UI class gets a
    // ClearCacheInjector from this method.
    if (FeatureFlags.isUiRefresh()) {
      // Each of the two classes gets its own ClearCacheInjector instance, so the registrations
      // share no processor object.
      i.addBootClassProcessor("java.awt.Window", new ClearCacheInjector());
      i.addBootClassProcessor("javax.swing.JComponent", new ClearCacheInjector());
    }

    // ClassBytecodeRewriter receives a factory rather than a visitor. PluginProcessorFactory, for
    // instance, wraps whatever next visitor it is handed in a new AppContextCleanerAdapter.
    i.addBootClassProcessor("com.sun.beans.AppContext", new ClassBytecodeRewriter(new PluginProcessorFactory(this)));
    i.addBootClassProcessor("java.beans.ThreadGroupContext", new ClassBytecodeRewriter(new ThreadGroupCleanerFactory(this)));
    // This rewriter gets an AppContextCleanerFactory, a different factory type from the one used
    // for the AppContext registration above, even though PluginProcessorFactory also wraps with an
    // AppContextCleanerAdapter.
    i.addBootClassProcessor("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", new ClassBytecodeRewriter(new AppContextCleanerFactory(this)));

    // IIOP stuff (IBM runtime)
    i.addBootClassProcessor("com.ibm.rmi.io.IIOPInputStream", new IbmIiopInputStreamProcessor());
    i.addBootClassProcessor("com.ibm.rmi.io.IIOPOutputStream", new IbmIiopOutputStreamProcessor());

    i.addBootClassProcessor("com.ibm.rmi.io.SunSerializableFactory", new CurrentClassInjector());

  }

}
