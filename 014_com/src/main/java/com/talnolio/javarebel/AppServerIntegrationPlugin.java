/*
 * Wires bytecode processors and class filters into the reload integration, each processor keyed by
 * the name of the class it rewrites. preinit does all the work: processors go to the integration
 * from IntegrationFactory.getInstance(), filters go to ClassFilterRegistry, and JDK classes are
 * registered as boot classes. Three of those boot classes use TransformingBytecodeProcessor around
 * a visitor factory. The descriptive getters all return null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class AppServerIntegrationPlugin implements Plugin {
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
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // The answer is false whatever loader or resource source is passed.
    return false;
  }

  @Override
  public void preinit() {
    // Every registration below goes to this one integration object.
    Integration i = IntegrationFactory.getInstance();

    i.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ResourceLookupPatcher());
    i.addIntegrationProcessor("org.jboss.modules.log.JDKModuleLogger", new ClassDefineFailedPatcher());
    // Class filters go to ClassFilterRegistry instead of the integration and are not tied to one class
    // name.
    ClassFilterRegistry.addFilter(new ViewClassFilter());

    i.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new DefineClassMonitorProcessor());

    i.addIntegrationProcessor("org.apache.openejb.core.TempClassLoader", new ReloadSkipProcessor());

    i.addIntegrationProcessor("org.glassfish.web.loader.WebappClassLoader", new FindClassPreprocessor());

    // ClassCopierProcessor and IiopOutputStreamProcessor pass a method argument through
    // FieldStateHelper.forceStateMigrate. ObjectStreamClassProcessor passes a leading Class
    // argument through VersionResolver.getCurrentClass.
    i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new ClassCopierProcessor());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.io.ObjectStreamClass", new ObjectStreamClassProcessor());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.io.IIOPOutputStream", new IiopOutputStreamProcessor());

    ClassFilterRegistry.addFilter(new EnhancerClassFilter());

    ClassFilterRegistry.addFilter(new JavassistProxyClassFilter());

    i.addIntegrationProcessor("org.apache.cxf.service.factory.AnnotationsFactoryBeanListener",
        new SpringBeanScopeProcessor());

    i.addIntegrationProcessor("com.evermind.server.ejb.proxy.ProxyClassLoader",
        new ReloadableClassLoaderProcessor());

    // The array form registers one shared LoadClassBypassProcessor for both names, whereas every
    // other registration here creates its own processor.
    i.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.transform.AbstractClassLoader",
            "net.sf.cglib.CodeGenTestCase$1" },
        new LoadClassBypassProcessor());

    i.addIntegrationProcessor("org.codehaus.groovy.transform.GroovyProjectClassesLoader", new LoadClassGuard());

    i.addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
        new ParallelClassLoaderProcessor());

    i.addIntegrationProcessor("org.netbeans.modules.netbinox.NetbinoxLoader", new LoadClassDelegator());

    // Swing and AWT cache clearing is only installed when UI refresh is enabled
    if (FeatureSettings.isUiRefresh()) {
      // Each UI class gets a separate ClearCacheMethodProcessor; when the setting is off, neither
      // class is registered at all.
      i.addBootClassProcessor("java.awt.Window", new ClearCacheMethodProcessor());
      i.addBootClassProcessor("javax.swing.JComponent", new ClearCacheMethodProcessor());
    }

    // Each visitor factory receives this plugin but only stores it. The factory itself is the
    // Transformer handed to TransformingBytecodeProcessor, and it returns a fresh visitor on each
    // transform call.
    i.addBootClassProcessor("com.sun.beans.AppContext",
        new TransformingBytecodeProcessor(new AppContextVisitorFactory(this)));

    i.addBootClassProcessor("java.beans.ThreadGroupContext",
        new TransformingBytecodeProcessor(new ThreadGroupContextVisitorFactory(this)));

    i.addBootClassProcessor("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches",
        new TransformingBytecodeProcessor(new ObjectStreamClassCacheVisitorFactory(this)));

    // The remaining boot classes use plain processors with no visitor factory.
    i.addBootClassProcessor("com.ibm.rmi.io.IIOPInputStream", new SimpleReadObjectProcessor());
    i.addBootClassProcessor("com.ibm.rmi.io.IIOPOutputStream", new OutputClassFieldsProcessor());
    i.addBootClassProcessor("com.ibm.rmi.io.SunSerializableFactory", new CreateSerializableProcessor());
  }
}
