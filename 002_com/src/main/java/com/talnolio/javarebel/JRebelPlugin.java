/*
 * Registers the plugin's class processors and filters in preinit. Each processor is bound to one
 * fully qualified class name, through addIntegrationProcessor or addBootClassProcessor, and the
 * filters go to ClassFilterRegistry. The other Plugin methods return false or null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

public class JRebelPlugin implements Plugin {

	@Override
	public void preinit() {
		Integration i = IntegrationFactory.getInstance();
		i.addIntegrationProcessor("org.jboss.modules.log.JDKModuleLogger", new ClassDefineFailedProcessor());
		// Filters are added between processors; ViewProxyMatcher, CglibProxyMatcher,
		// JavassistProxyMatcher and ProxyClassFilter are the four registered.
		ClassFilterRegistry.addFilter(new ViewProxyMatcher());
		i.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader", new DefineClassProcessor());
		i.addIntegrationProcessor("org.jboss.marshalling.reflect.SerializableField", new UnsafeAccessProcessor());
		i.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new ClassLoaderProcessor());
		i.addIntegrationProcessor("com.oracle.classloader.PolicyClassLoader", new DefineClassInstrumenter());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.AppClassLoader", new FindClassProcessor());
		i.addIntegrationProcessor("com.ibm.ws.ras.instrument.internal.main.AlpineRuntimeTransformer", new InjectAtTransformDisabler());
		i.addIntegrationProcessor("org.apache.catalina.loader.WebappClassLoaderBase", new FindResourceProcessor());
		i.addIntegrationProcessor("org.glassfish.web.loader.WebappClassLoader", new FindClassPreprocessor());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new ObjectCopyStateProcessor());
		// The two CORBA stream classes pair up: ObjectStreamClass constructors taking a Class get
		// that argument passed through VersionFacade.getCurrentClass, and
		// IIOPOutputStream.outputClassFields sends its first argument through forceStateMigrate.
		i.addIntegrationProcessor("com.sun.corba.ee.impl.io.ObjectStreamClass", new CurrentClassStateProcessor());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.io.IIOPOutputStream", new ClassFieldsStateProcessor());
		i.addIntegrationProcessor("org.glassfish.flashlight.impl.client.ProbeProviderClassFileTransformer", new TransformInstrumentProcessor());
		ClassFilterRegistry.addFilter(new CglibProxyMatcher());
		ClassFilterRegistry.addFilter(new JavassistProxyMatcher());
		ClassFilterRegistry.addFilter(new ProxyClassFilter(this));
		i.addIntegrationProcessor("org.netbeans.modules.netbinox.NetbinoxLoader", new LoadClassProcessor());
		// These four cache processors are wrapped with withDuplicatePatchingProtection;
		// MapCacheClearProcessor, ClearCacheProcessor and BeanInfoCacheProcessor each add
		// CacheCleaner and a jrClearCache method, and Javassist cannot add the same method twice
		// to one class.
		i.addBootClassProcessor("com.sun.beans.AppContext", new MapCacheClearProcessor().withDuplicatePatchingProtection());
		i.addBootClassProcessor("com.sun.beans.util.Cache", new ClearCacheProcessor().withDuplicatePatchingProtection());
		i.addBootClassProcessor("java.beans.ThreadGroupContext", new BeanInfoCacheProcessor().withDuplicatePatchingProtection());
		i.addBootClassProcessor("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", new CacheCleanerProcessor().withDuplicatePatchingProtection());
		i.addBootClassProcessor("com.ibm.rmi.io.IIOPInputStream", new SimpleReadObjectProcessor());
		i.addBootClassProcessor("com.ibm.rmi.io.IIOPOutputStream", new OutputClassFieldsProcessor());
		i.addBootClassProcessor("com.ibm.rmi.io.SunSerializableFactory", new CreateSerializableProcessor());
		i.addBootClassProcessor("com.ibm.rmi.io.VMDeepCopier", new IbmDeepCopierProcessor());
		i.addIntegrationProcessor("org.jboss.weld.bean.proxy.EnterpriseBeanProxyMethodHandler", new InvokeMethodProcessor());
		i.addIntegrationProcessor("mockit.internal.state.CachedClassfiles", new ClassfileCacheProcessor());
	}

	@Override
	public boolean checkDependencies(ClassLoader loader, ClassResourceSource source) {
		// Returns false whatever loader or source is passed.
		return false;
	}

	/**
	 * getId, getName, getDescription, getAuthor and getWebsite each return null.
	 */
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

}
