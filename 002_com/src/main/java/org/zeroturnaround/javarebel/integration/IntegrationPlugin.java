/*
 * Registers class-name-keyed processors, boot-class processors, exclude filters, a class reload
 * listener and an after-main callback with the shared Integration and Configuration singletons,
 * all from the plugin's preinit step. preinit fetches the Integration once and passes it through a
 * fixed sequence of private patch methods, each of which only registers objects for the class
 * names it lists and returns. Some registrations depend on configuration flags read at that
 * moment, or on the TEST_MODE constant fixed at class initialization. No class bytes are read or
 * changed in this file; the registered processors and the Integration that stores them do that
 * later.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.ant.AntClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.apdplat.SystemListenerCBP;
import org.zeroturnaround.javarebel.integration.aries.AriesProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.arjuna.ArjunaTransactionManagerImpleCBP;
import org.zeroturnaround.javarebel.integration.aspectj.LangUtilCBP;
import org.zeroturnaround.javarebel.integration.aspectj.NonCachingClassLoaderRepositoryCBP;
import org.zeroturnaround.javarebel.integration.atg.AtgReusableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.atg.ServicesManifestClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.atmosphere.AtmosphereFrameworkCBP;
import org.zeroturnaround.javarebel.integration.atmosphere.DefaultAnnotationProcessorCBP;
import org.zeroturnaround.javarebel.integration.atmosphere.DefaultAnnotationProcessorServletContainerInitializerAnnotationProcessorCBP;
import org.zeroturnaround.javarebel.integration.camel.CamelExtensionCBP;
import org.zeroturnaround.javarebel.integration.classgraph.ClasspathOrderCBP;
import org.zeroturnaround.javarebel.integration.classmate.ClassMateTypeResolverCBP;
import org.zeroturnaround.javarebel.integration.classmate.ResolvedTypeCacheCBP;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.classworlds.RealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.dorado.MethodAutoMatchingUtilsCBP;
import org.zeroturnaround.javarebel.integration.drools.KModuleBeanFactoryPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.dropwizard.ApplicationCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerFacesCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.enterprise.JrInjectionPointCBP;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.DirBundleFileCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxContainerCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxModuleClassLoader;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.equinox.ResolverImplCBP;
import org.zeroturnaround.javarebel.integration.equinox.ZipBundleEntryCBP;
import org.zeroturnaround.javarebel.integration.equinox.ZipBundleFileCBP;
import org.zeroturnaround.javarebel.integration.felix.ActivatorCBP;
import org.zeroturnaround.javarebel.integration.felix.CommandProcessorImplCBP;
import org.zeroturnaround.javarebel.integration.felix.DirectoryWatcherCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleRevisionImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixBundleWiringImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.felix.FelixResolverImplCBP;
import org.zeroturnaround.javarebel.integration.felix.R4SearchPolicyCoreCBP;
import org.zeroturnaround.javarebel.integration.flyway.FlywayCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerClassIntrospectorCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerConfigurationCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerTemplateCacheCBP;
import org.zeroturnaround.javarebel.integration.gae.DevAppServerImplCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeTransformerCBP;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.WebXmlCBP;
import org.zeroturnaround.javarebel.integration.gae.XmlUtilsCBP;
import org.zeroturnaround.javarebel.integration.gemini.BundleWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gemini.GeminiBundleDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gemini.GeminiBundleEntryCBP;
import org.zeroturnaround.javarebel.integration.gemini.GeminiChainedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.GeronimoContextConfigCBP;
import org.zeroturnaround.javarebel.integration.geronimo.GeronimoDeploymentLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.MultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.XbeanEquinoxBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gigaspaces.ClassLoaderContextCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ConfigProviderResolverSyncCBP;
import org.zeroturnaround.javarebel.integration.glassfish.DeploymentContextImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.DeploymentUtilsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishPersistenceUnitInfoImpl;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ItemCheckerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.LoggingOutputStreamCBP;
import org.zeroturnaround.javarebel.integration.glassfish.RecoveryManagerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebModuleCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ClassCopierOrdinaryImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ClassInfoCacheCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ConcurrentSoftCacheCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.DefaultClassCopierFactoriesCBP;
import org.zeroturnaround.javarebel.integration.glassfish.corba.ObjectStreamClassCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.groovy.CachedClassCBP;
import org.zeroturnaround.javarebel.integration.groovy.ClosureMetaClassCBP;
import org.zeroturnaround.javarebel.integration.groovy.GrAgentCheck;
import org.zeroturnaround.javarebel.integration.groovy.GroovyClassCBP;
import org.zeroturnaround.javarebel.integration.groovy.GroovyProjectClassesLoaderCBP;
import org.zeroturnaround.javarebel.integration.groovy.MetaClassImplCBP;
import org.zeroturnaround.javarebel.integration.guava.ThrowablesCBP;
import org.zeroturnaround.javarebel.integration.helidon.ClassDefiningClCBP;
import org.zeroturnaround.javarebel.integration.hybris.ConfigUtilCBP;
import org.zeroturnaround.javarebel.integration.hybris.RegistryCBP;
import org.zeroturnaround.javarebel.integration.hybris.WidgetClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.ide.IDECallbackClassEventListener;
import org.zeroturnaround.javarebel.integration.intellij.ClassPathCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJPluginClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJURLClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.PluginManagerCBP;
import org.zeroturnaround.javarebel.integration.jackson.JsonFactoryCBP;
import org.zeroturnaround.javarebel.integration.javac.JavacBaseFileManagerCBP;
import org.zeroturnaround.javarebel.integration.javacas.Cas20ProxyReceivingTicketValidationFilterCBP;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverCBP;
import org.zeroturnaround.javarebel.integration.javaxel.SoftConcurrentHashMapCBP;
import org.zeroturnaround.javarebel.integration.jaxb.AccessorInjectorCBP;
import org.zeroturnaround.javarebel.integration.jaxb.JAXBContextImplCBP;
import org.zeroturnaround.javarebel.integration.jboss.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss.DeploymentScannerAddCBP;
import org.zeroturnaround.javarebel.integration.jboss.ModuleCBP;
import org.zeroturnaround.javarebel.integration.jboss.ModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss.ModuleLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss.PathUtilsCBP;
import org.zeroturnaround.javarebel.integration.jboss.SerializableClassRegistryCBP;
import org.zeroturnaround.javarebel.integration.jboss.UnsafeFieldsManagerCBP;
import org.zeroturnaround.javarebel.integration.jboss.VFSResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss.VirtualFileCBP;
import org.zeroturnaround.javarebel.integration.jboss.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.jboss.classfilewriter.ClassAnnotationCBP;
import org.zeroturnaround.javarebel.integration.jboss.classfilewriter.EnumAnnotationValueCBP;
import org.zeroturnaround.javarebel.integration.jboss.classfilewriter.StringAnnotationValueCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReferenceCacheCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jenkins.AntClassLoader2CBP;
import org.zeroturnaround.javarebel.integration.jenkins.JenkinsAntClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jenkins.JenkinsCBP;
import org.zeroturnaround.javarebel.integration.jenkins.WebAppMainCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyJarFileResourceCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyResourceCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyWebAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jibx.BindingFactoryBaseCBP;
import org.zeroturnaround.javarebel.integration.jimmer.MetadataCBP;
import org.zeroturnaround.javarebel.integration.jpf.StandardPluginClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jsf.FacesFactoryFinderCBP;
import org.zeroturnaround.javarebel.integration.jshell.RemoteClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.kotlin.KClassImplCBP;
import org.zeroturnaround.javarebel.integration.kotlin.ReflectionFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.kotlin.SafePublicationLazyImplCBP;
import org.zeroturnaround.javarebel.integration.ktor.KtorVersionMetricsCBP;
import org.zeroturnaround.javarebel.integration.liferay.LiferayCompilerWrapperCBP;
import org.zeroturnaround.javarebel.integration.liferay.LiferayContextConfigCBP;
import org.zeroturnaround.javarebel.integration.liquibase.LiquibaseCBP;
import org.zeroturnaround.javarebel.integration.logback.ContextSelectorStaticBinderCBP;
import org.zeroturnaround.javarebel.integration.magnolia.MagnoliaClasspathServiceProviderCBP;
import org.zeroturnaround.javarebel.integration.metrics.ICEFacesContextFactoryCBP;
import org.zeroturnaround.javarebel.integration.metrics.JstlCoreTLVCBP;
import org.zeroturnaround.javarebel.integration.metrics.MainEventListenerCBP;
import org.zeroturnaround.javarebel.integration.metrics.TemplateCBP;
import org.zeroturnaround.javarebel.integration.metrics.VersionBeanVersionCBP;
import org.zeroturnaround.javarebel.integration.micronaut.MicronautVersionMetricsCBP;
import org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey.InterfaceModelCBP;
import org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey.RestClientModelCBP;
import org.zeroturnaround.javarebel.integration.mobicents.URLClassLoaderDomainImplCBP;
import org.zeroturnaround.javarebel.integration.modelmapper.TypeResolverCBP;
import org.zeroturnaround.javarebel.integration.mx4j.DefaultMBeanRepositoryCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.TopSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.netty.NettyHttpServerCBP;
import org.zeroturnaround.javarebel.integration.niomultipart.DefaultPartBodyStreamStorageFactoryCBP;
import org.zeroturnaround.javarebel.integration.objectdb.ObjectDBDelegationCBP;
import org.zeroturnaround.javarebel.integration.oc4j.ClassPathAccessorCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.NotFoundServletCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.ognl.OgnlRuntimeCBP;
import org.zeroturnaround.javarebel.integration.openejb.OpenEJBBasicURLClassPathCBP;
import org.zeroturnaround.javarebel.integration.openejb.OpenEjbTempClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.openejb.PersistenceClassLoaderHandlerImplCBP;
import org.zeroturnaround.javarebel.integration.openl.UnpackClasspathJarToDirectoryBeanCBP;
import org.zeroturnaround.javarebel.integration.ops4j.WebAppHttpContextCBP;
import org.zeroturnaround.javarebel.integration.powermock.PowermockDeferSupportingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.prosyst.ProSystBundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.prosyst.ProSystDefaultClassProviderCBP;
import org.zeroturnaround.javarebel.integration.prosyst.ProSystFrameworkLoaderCBP;
import org.zeroturnaround.javarebel.integration.prosyst.ProSystPackagesManagerCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.ByteArrayClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.ClassDefinitionActionCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.ClassInjectorUsingCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.ClassInjectorUsingLookupCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.DynamicTypeBuilderCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.ForLoadedTypeCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.InstrumentedTypeDefaultCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.InstrumentedTypeFactoryCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.MethodGraphCompilerDefaultCBP;
import org.zeroturnaround.javarebel.integration.proxy.bytebuddy.MethodRegistryDefaultCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.BulkBeanGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.CglibAbstractClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.DefaultNamingPolicyCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.IndicesCallbackFilterCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ProxyConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ReflectUtilsCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.UndeclaredThrowableStrategyCBP;
import org.zeroturnaround.javarebel.integration.proxy.deltaspike.AsmProxyClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.reflectionslib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.reflectionslib.ZipDirIterableAbstractIteratorCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinEnvironmentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.StartAutoRedeployAutoStrategyCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogClientCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.resteasy.GeneralValidatorImplCBP;
import org.zeroturnaround.javarebel.integration.resteasy.client.cbp.ClientProxyCBP;
import org.zeroturnaround.javarebel.integration.resteasy.client.cbp.ProxyBuilderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.serp.SerpStringsCBP;
import org.zeroturnaround.javarebel.integration.sling.ClassLoaderFacadeCBP;
import org.zeroturnaround.javarebel.integration.smallrye.cbp.MapBackedConfigSourceCBP;
import org.zeroturnaround.javarebel.integration.smallrye.cbp.PropertiesConfigSourceCBP;
import org.zeroturnaround.javarebel.integration.smartGwt.SmartGwtLinkerCBP;
import org.zeroturnaround.javarebel.integration.spring.BundleDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.InstrumentationLoadTimeWeaverCBP;
import org.zeroturnaround.javarebel.integration.spring.OverridingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.ResourceCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.SpringOrmTransactionManagerCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.swagger.ApiListingResourceCBP;
import org.zeroturnaround.javarebel.integration.swagger.GenericOpenApiContextCBP;
import org.zeroturnaround.javarebel.integration.swagger.SwaggerConfigCBP;
import org.zeroturnaround.javarebel.integration.tk.WebAppMigrationLauncherCBP;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.StandardJarScannerCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomee.OpenEJBContextConfigCBP;
import org.zeroturnaround.javarebel.integration.tomee.OpenejbAbstractSecurityServiceCBP;
import org.zeroturnaround.javarebel.integration.tomee.TomcatWebAppBuilderCBP;
import org.zeroturnaround.javarebel.integration.tomee.TomeeUrlCacheCBP;
import org.zeroturnaround.javarebel.integration.tomee.URLClassLoaderFirstCBP;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.vaadin.RouteRegistryInitializerCBP;
import org.zeroturnaround.javarebel.integration.vaadin.UICBP;
import org.zeroturnaround.javarebel.integration.vaadin.spring.SpringViewDisplayPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.vaadin.spring.SpringViewDisplayRegistrationBeanCBP;
import org.zeroturnaround.javarebel.integration.validation.ValidationGetValidationProviderListActionCBP;
import org.zeroturnaround.javarebel.integration.vertx.VertxVersionMetricsCBP;
import org.zeroturnaround.javarebel.integration.vfs.VFSCBP;
import org.zeroturnaround.javarebel.integration.virgo.CoreBundleActivatorCBP;
import org.zeroturnaround.javarebel.integration.virgo.KernelBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.virgo.SnapServletContextCBP;
import org.zeroturnaround.javarebel.integration.virgo.VirgoThrowAwayClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ByteArraySourceCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ClassFinderIndexCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DirectoryClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.MultiClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ZipClassFinderCBP;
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
import org.zeroturnaround.javarebel.integration.websphere.JPAApplInfoCBP;
import org.zeroturnaround.javarebel.integration.websphere.MobilefirstParentLastClassLoader;
import org.zeroturnaround.javarebel.integration.websphere.PolicyConfigurationManagerCBP;
import org.zeroturnaround.javarebel.integration.websphere.SRTServletResponseCBP;
import org.zeroturnaround.javarebel.integration.websphere.SharedJPAComponentImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.SmartClassPathImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.URLByteResourceInformationCBP;
import org.zeroturnaround.javarebel.integration.websphere.WASWebServicesServerMetaDataImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasExtClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasReloadableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.WasUnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.WlpJPAPUnitInfoCBP;
import org.zeroturnaround.javarebel.integration.websphere.WlpShadowClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.BeansXmlProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.DelegatingPrintStreamCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.ServerEnvironmentCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j.JBossAppenderHandlerCBP;
import org.zeroturnaround.javarebel.integration.yasso.MappingContextCBP;
import org.zeroturnaround.javarebel.integration.yasso.SerializationModelCreatorCBP;
import org.zeroturnaround.javarebel.integration.yoko.YokoField;
import org.zeroturnaround.javarebel.integration.yoko.YokoLocalDescriptorsCBP;

/**
 * Integration plugin to control integration bytecode processors.
 * 
 */
public class IntegrationPlugin implements Plugin {
	/**
	 * Read once, when the class is initialized, from the "rebel.enable_test_hacks" setting. Every
	 * TEST_MODE branch below and the WebAppMainCBP constructor see this same value, so changing
	 * the setting after this point neither adds nor removes the test-only registrations.
	 */
	private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

	/**
	 * Adds the IDE callback listener to the reloader first, then fetches the Integration singleton
	 * once and hands that same instance to each patch method in the order written. Configuration
	 * flags consulted by the patch methods are read during this call, so their values at preinit
	 * time decide which conditional registrations happen.
	 */
	@Override
	public void preinit() {
		// Setting up integration callbacks
		ReloaderFactory.getInstance().addClassReloadListener(new IDECallbackClassEventListener());

		// Setting up integration processors
		Integration integration = IntegrationFactory.getInstance();
		// The calls run strictly in this order. Where two methods name the same class, both
		// registrations are made in this order: patchGeronimo and patchLiferay both register
		// org.apache.catalina.startup.ContextConfig, with the Geronimo processor added first.
		patchStandardClassLoaders(integration);
		patchTomcat(integration);
		patchGlassfish(integration);
		patchWAS(integration);
		patchEquinox(integration);
		patchFelix(integration);
		patchJBoss(integration);
		patchJBossClassFileWriter(integration);
		patchJShell(integration);
		patchWildFly(integration);
		patchOC4J(integration);
		patchOPS4J(integration);
		patchWeblogic(integration);
		patchResin(integration);
		patchGoogleAppEngine(integration);
		patchGemini(integration);
		patchGuice2(integration);
		patchNetweaver(integration);
		patchNetbeans(integration);
		patchCglib(integration);
		patchJavassist(integration);
		patchByteBuddy(integration);
		patchDeltaSpike(integration);
		patchGeronimo(integration);
		patchGigaspaces(integration);
		patchGuava(integration);
		patchFreemarker(integration);
		// Besides its own registrations, patchMisc ends by calling instrumentForMetrics, so those
		// registrations also happen at this point in the sequence, before patchHybris.
		patchMisc(integration);
		patchHybris(integration);
		patchVFS(integration);
		patchSling(integration);
		patchVaadin(integration);
		patchVaadinSpring(integration);
		patchResteasy(integration);
		patchSmartGWT(integration);
		patchDorado(integration);
		patchNetty(integration);
		patchClassMate(integration);
		// Besides the kotlin.* classes, patchKotlin also registers a processor for
		// io.ktor.server.application.Application.
		patchKotlin(integration);
		patchLiferay(integration);
		patchMicroProfileRestClient(integration);
		patchJaxb(integration);
		patchMicronaut(integration);
		patchVertx(integration);
		patchHelidon(integration);
		patchJimmer(integration);
		// Runs last, but registers no processor; it only queues a callback, so its position here
		// does not affect the class-name registrations above.
		detectOpenTelemetry(integration);
	}

	/**
	 * Adds nothing to the class-name registrations; its one effect during preinit is the
	 * addAfterMainCallback call and the creation of the callback object with its logger.
	 */
	private void detectOpenTelemetry(Integration integration) {
		// The OpenTelemetry check is not run during preinit. It is wrapped in an AfterMainCallback
		// and handed to addAfterMainCallback, and preinit only queues it.
		integration.addAfterMainCallback(new AfterMainCallback() {
			// The logger is fetched when the anonymous callback object is built, which happens
			// during preinit. It is not fetched when afterMainCalled() executes.
			private final Logger log = LoggerFactory.getInstance();

			// Checks two conditions in order and logs at most one warning per call: the static
			// FirstActivator.IS_OPEN_TELEMETRY_AGENT flag first, then, only if that flag is false,
			// the CwaInjector query. When both are false nothing is logged. Only log output
			// results; agent order and registrations are left unchanged.
			@Override
			public void afterMainCalled() {
				if (FirstActivator.IS_OPEN_TELEMETRY_AGENT) {
					log.warn("AppDynamics APM agent detected. For better experience, using both OpenTelemetry and JRebel requires JRebel to be started before OpenTelemetry. try this instead - java -Xbootclasspath/a:${JREBEL_HOME}/jrebel.jar -agentpath:${JREBEL_HOME}/lib/libjrebel64.so -agentpath:<OTEL agent here>");
				} else if (ParentExtractorImpl.CwaInjector.isOpenTelemetryClassFileTransformerAdded()) {
					// Reached only when IS_OPEN_TELEMETRY_AGENT is false and
					// isOpenTelemetryClassFileTransformerAdded() returns true; the message text is
					// fixed and contains no runtime values.
					log.warn(
							"OpenTelemetry agent detected. For better experience, using both OpenTelemetry and JRebel requires JRebel to be started before OpenTelemetry. try this instead - java -agentpath:${JREBEL_HOME}/lib/libjrebel64.so -javaagent:<OTEL agent here>");
				}
			}
		});
	}

	@Override
	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
		return false;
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
	 * One StandardClassLoaderCBP instance serves all six loader class names in the array. The same
	 * processor type is registered again, as a separate instance, in patchWeblogic for
	 * oracle.jdeveloper.java.util.JRLClassLoader.
	 */
	private void patchStandardClassLoaders(Integration i) {
		i.addIntegrationProcessor(new String[] { "org.apache.catalina.loader.StandardClassLoader",
				"org.mortbay.jetty.webapp.WebAppClassLoader",
				"com.evermind.naming.ContextClassLoader",
				"org.objectweb.jonas_lib.loader.EjbJarClassLoader",
				"com.sun.jnlp.JNLPClassLoader",
				"org.aspectj.weaver.bcel.ExtensibleURLClassLoader" }, new StandardClassLoaderCBP());
	}

	/**
	 * Registers the web application class loader processor for four loader names from different
	 * packages, the jar scanner processor, and two conditional ones: the directory-context
	 * processor depends on a configuration flag and the MBean repository processor on TEST_MODE.
	 */
	private void patchTomcat(Integration i) {
		// A single WebappClassLoaderCBP covers both the loader and its base class as well as the
		// two loader classes under org.glassfish.web.loader and de.hybris.tomcat that are listed
		// here.
		i.addIntegrationProcessor(new String[] { "org.apache.catalina.loader.WebappClassLoader",
				"org.apache.catalina.loader.WebappClassLoaderBase",
				"org.glassfish.web.loader.WebappClassLoader",
				"de.hybris.tomcat.HybrisWebappClassLoader60" }, new WebappClassLoaderCBP());

		i.addIntegrationProcessor("org.apache.tomcat.util.scan.StandardJarScanner", new StandardJarScannerCBP());

		// The ProxyDirContext processor is registered only when "rebel.tomcat.cache" reads false;
		// when it reads true, that class gets no processor from this method.
		if (!ConfigurationFactory.getInstance().getBoolean("rebel.tomcat.cache")) {
			i.addIntegrationProcessor("org.apache.naming.resources.ProxyDirContext", new ProxyDirContextCBP());
		}

		// Registered only in test mode; the target is an mx4j class even though the call sits in
		// patchTomcat.
		if (TEST_MODE) {
			i.addIntegrationProcessor("mx4j.server.DefaultMBeanRepository", new DefaultMBeanRepositoryCBP());
		}
	}

	/**
	 * Registers processors for loader classes, web and deployment classes, the CORBA object-copy
	 * and class-info caches under com.sun.corba.ee, the logging output stream, persistence unit
	 * info and the item checker, plus two test-only ones.
	 */
	private void patchGlassfish(Integration i) {
		// One EJBClassLoaderCBP handles both EJBClassLoader and ASURLClassLoader.
		i.addIntegrationProcessor(
				new String[] { "com.sun.enterprise.loader.EJBClassLoader",
						"com.sun.enterprise.loader.ASURLClassLoader" }, new EJBClassLoaderCBP());

		i.addIntegrationProcessor("com.sun.enterprise.web.WebApplication", new WebApplicationCBP());
		i.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
		// These are binary names: the part after '$' is the nested DelegatingClassLoader class of
		// each outer loader, so the strings must keep '$' rather than '.' to name the nested
		// class.
		i.addIntegrationProcessor(
				new String[] { "com.sun.enterprise.loader.EJBClassLoader$DelegatingClassLoader",
						"com.sun.enterprise.loader.ASURLClassLoader$DelegatingClassLoader" }, new GlassfishDelegatingClassLoaderCBP());
		// The trailing comma after the second name is legal in a Java array initializer and adds
		// no element, so this array holds exactly two names, the com.sun.tools.ws and
		// com.sun.tools.internal.ws copies of WsgenTool.
		i.addIntegrationProcessor(new String[] {
			"com.sun.tools.ws.wscompile.WsgenTool",
			"com.sun.tools.internal.ws.wscompile.WsgenTool",
		}, new WsgenToolCBP());
		// Same two-package pattern as the WsgenTool registration, here for the Options class; both
		// processor types are registered again, as new instances, in patchWAS for the com.ibm.jtc
		// copies.
		i.addIntegrationProcessor(new String[] {
			"com.sun.tools.ws.wscompile.Options",
			"com.sun.tools.internal.ws.wscompile.Options",
		}, new GlassfishWsOptionsCBP());
		i.addIntegrationProcessor("com.sun.enterprise.deployment.backend.DeploymentUtils", new DeploymentUtilsCBP());
		i.addIntegrationProcessor("org.glassfish.deployment.common.DeploymentContextImpl", new DeploymentContextImplCBP());
		// The five com.sun.corba.ee registrations each name exactly one class and each gets its
		// own processor instance.
		i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.ClassCopierOrdinaryImpl", new ClassCopierOrdinaryImplCBP());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.copyobject.DefaultClassCopierFactories", new DefaultClassCopierFactoriesCBP());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.io.ObjectStreamClass", new ObjectStreamClassCBP());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.misc.ConcurrentSoftCache", new ConcurrentSoftCacheCBP());
		i.addIntegrationProcessor("com.sun.corba.ee.impl.orbutil.ClassInfoCache", new ClassInfoCacheCBP());
		i.addIntegrationProcessor("com.sun.common.util.logging.LoggingOutputStream", new LoggingOutputStreamCBP());

		// GlassfishPersistenceUnitInfoImpl is the processor object here; it is registered for the
		// PersistenceUnitInfoImpl class in both the org.glassfish.persistence.jpa and
		// com.sun.enterprise.server packages.
		i.addIntegrationProcessor(new String[] { "org.glassfish.persistence.jpa.PersistenceUnitInfoImpl",
				"com.sun.enterprise.server.PersistenceUnitInfoImpl" }, new GlassfishPersistenceUnitInfoImpl());
		i.addIntegrationProcessor("com.sun.enterprise.loader.ItemChecker", new ItemCheckerCBP());

		// Both registrations exist only in test mode: the Payara ConfigProviderResolverSync class
		// and the JTS RecoveryManager.
		if (TEST_MODE) {
			i.addIntegrationProcessor("fish.payara.nucleus.microprofile.config.spi.ConfigProviderResolverSync", new ConfigProviderResolverSyncCBP());
			i.addIntegrationProcessor("com.sun.jts.CosTransactions.RecoveryManager", new RecoveryManagerCBP());
		}
	}

	/**
	 * The eight class loader and class-path registrations at the top wrap their processor with
	 * withDuplicatePatchingProtection() and register what that call returns; the remaining
	 * registrations in this method pass the bare processor.
	 */
	private void patchWAS(Integration i) {
		i.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.bootstrap.ExtClassLoader", new WasExtClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloader.ReloadableClassLoader", new WasReloadableClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.UnifiedClassLoader", new WasUnifiedClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.AppClassLoader", new WasAppClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.ContainerClassLoader", new ContainerClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.ContainerClassLoader$SmartClassPathImpl", new SmartClassPathImplCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.ContainerClassLoader$URLByteResourceInformation", new URLByteResourceInformationCBP().withDuplicatePatchingProtection());
		// The shadow class loader is registered without the duplicate-patching wrapper, unlike the
		// eight loader-related classes above it.
		i.addIntegrationProcessor("com.ibm.ws.classloading.internal.ShadowClassLoader", new WlpShadowClassLoaderCBP());
		i.addIntegrationProcessor("com.ibm.ws.jpa.management.JPAPUnitInfo", new WlpJPAPUnitInfoCBP());
		i.addIntegrationProcessor("com.ibm.ws.jpa.management.SharedJPAComponentImpl", new SharedJPAComponentImplCBP());
		i.addIntegrationProcessor("com.ibm.ws.jpa.management.JPAApplInfo", new JPAApplInfoCBP());
		// MobilefirstParentLastClassLoader is the processor object registered for
		// com.worklight.adapters.rest.ParentLastClassLoader.
		i.addIntegrationProcessor("com.worklight.adapters.rest.ParentLastClassLoader", new MobilefirstParentLastClassLoader());
		i.addIntegrationProcessor("com.ibm.ws.webcontainer.srt.SRTServletResponse", new SRTServletResponseCBP());

		// Reuses the processor types from patchGlassfish with fresh instances, keyed to the
		// com.ibm.jtc.jax.tools copies of WsgenTool and Options.
		i.addIntegrationProcessor("com.ibm.jtc.jax.tools.ws.wscompile.WsgenTool", new WsgenToolCBP());
		i.addIntegrationProcessor("com.ibm.jtc.jax.tools.ws.wscompile.Options", new GlassfishWsOptionsCBP());

		// Four test-only registrations: the file monitor, application manager, JACC policy
		// configuration manager and web services metadata classes.
		if (TEST_MODE) {
			i.addIntegrationProcessor("com.ibm.ws.kernel.filemonitor.internal.DirectoryUpdateMonitor", new DirectoryUpdateMonitorCBP());
			i.addIntegrationProcessor("com.ibm.ws.runtime.component.ApplicationMgrImpl", new ApplicationMgrImplCBP());
			i.addIntegrationProcessor("com.ibm.ws.security.authorization.jacc.common.PolicyConfigurationManager", new PolicyConfigurationManagerCBP());
			i.addIntegrationProcessor("com.ibm.ws.webservices.metadata.WASWebServicesServerMetaDataImpl", new WASWebServicesServerMetaDataImplCBP());
		}
	}

	/**
	 * Registers the Weld beans.xml and external bean archive processors and the server environment
	 * processor unconditionally, and two logging and stdio processors only in test mode.
	 */
	private void patchWildFly(Integration i) {
		i.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.BeansXmlProcessor", new BeansXmlProcessorCBP());
		i.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP());
		i.addIntegrationProcessor("org.jboss.as.server.ServerEnvironment", new ServerEnvironmentCBP());

		// Test-only; DelegatingPrintStream is written as a binary nested name under StdioContext.
		if (TEST_MODE) {
			i.addIntegrationProcessor("org.apache.log4j.JBossAppenderHandler", new JBossAppenderHandlerCBP());
			i.addIntegrationProcessor("org.jboss.stdio.StdioContext$DelegatingPrintStream", new DelegatingPrintStreamCBP());
		}
	}

	/**
	 * Most arrays here pair the same simple class name under two org.eclipse.osgi package layouts,
	 * so one processor instance covers whichever layout is loaded; single-name registrations
	 * target classes present in only one layout.
	 */
	private void patchEquinox(Integration i) {
		// Besides the Equinox DefaultClassLoader, this processor is also keyed to the Geronimo
		// Equinox hook class loader.
		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
				"org.apache.geronimo.hook.equinox.GeronimoClassLoader" }, new EquinoxDefaultClassLoaderClassBytecodeProcessor());

		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile",
				"org.eclipse.osgi.storage.bundlefile.DirBundleFile" }, new DirBundleFileCBP());
		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile",
				"org.eclipse.osgi.storage.bundlefile.ZipBundleFile" }, new ZipBundleFileCBP());
		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleEntry",
				"org.eclipse.osgi.storage.bundlefile.ZipBundleEntry" }, new ZipBundleEntryCBP());
		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
				"org.eclipse.osgi.internal.loader.classpath.ClasspathManager" }, new EquinoxClassPathManagerClassBytecodeProcessor());
		// EquinoxModuleClassLoader is the processor object, registered for the internal
		// ModuleClassLoader class.
		i.addIntegrationProcessor("org.eclipse.osgi.internal.loader.ModuleClassLoader", new EquinoxModuleClassLoader());
		// Uses the Eclipse301 processor for two further DefaultClassLoader names, under
		// framework.internal.defaultadaptor and framework.adaptor.core, separate from the
		// DefaultClassLoader handled at the top of the method.
		i.addIntegrationProcessor(
				new String[] { "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
						"org.eclipse.osgi.framework.adaptor.core.DefaultClassLoader" }, new Eclipse301DefaultClassLoaderClassBytecodeProcessor());
		i.addIntegrationProcessor(new String[] { "org.eclipse.osgi.internal.loader.BundleLoader",
				"org.eclipse.osgi.framework.internal.core.BundleLoader" }, new BundleLoaderCBP());

		i.addIntegrationProcessor("org.eclipse.osgi.internal.framework.EquinoxContainer", new EquinoxContainerCBP());
		i.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP());
		i.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxFWClassLoaderCBP());
		i.addIntegrationProcessor("org.eclipse.osgi.internal.loader.EquinoxClassLoader", new EquinoxClassLoaderCBP());

		// The resolver processor is added only in test mode.
		if (TEST_MODE) {
			i.addIntegrationProcessor("org.eclipse.osgi.internal.module.ResolverImpl", new ResolverImplCBP());
		}
	}

	/**
	 * Registers Felix content loaders, module classes, bundle wiring and revision classes, the
	 * search policy core and resolver, and, in test mode, the framework class, two activators, the
	 * gogo command processor and the fileinstall directory watcher.
	 */
	private void patchFelix(Integration i) {
		i.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP());
		i.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP());

		// The trailing comma inside the initializer adds no element; the array holds the
		// searchpolicy and framework copies of ModuleImpl.
		i.addIntegrationProcessor(new String[] {
				"org.apache.felix.framework.searchpolicy.ModuleImpl",
				"org.apache.felix.framework.ModuleImpl", }, new FelixModuleImplCBP());

		// Binary nested names: ModuleClassLoader is nested in ModuleImpl in both packages, so '$'
		// separates them.
		i.addIntegrationProcessor(new String[] {
				"org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
				"org.apache.felix.framework.ModuleImpl$ModuleClassLoader", }, new FelixModuleClassLoaderCBP());

		i.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl", new FelixBundleWiringImplCBP());
		i.addIntegrationProcessor("org.apache.felix.framework.BundleWiringImpl$BundleClassLoader", new FelixBundleClassLoaderCBP());
		i.addIntegrationProcessor("org.apache.felix.framework.BundleRevisionImpl", new FelixBundleRevisionImplCBP());

		i.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.R4SearchPolicyCore", new R4SearchPolicyCoreCBP());
		i.addIntegrationProcessor("org.apache.felix.framework.resolver.ResolverImpl", new FelixResolverImplCBP());

		if (TEST_MODE) {
			i.addIntegrationProcessor("org.apache.felix.framework.Felix", new FelixCBP());
			// One ActivatorCBP is keyed to the activator classes of two different bundles, gogo
			// runtime and cm.
			i.addIntegrationProcessor(new String[] { "org.apache.felix.gogo.runtime.activator.Activator",
					"org.apache.felix.cm.impl.Activator", }, new ActivatorCBP());
			i.addIntegrationProcessor("org.apache.felix.gogo.runtime.CommandProcessorImpl", new CommandProcessorImplCBP());
			i.addIntegrationProcessor("org.apache.felix.fileinstall.internal.DirectoryWatcher", new DirectoryWatcherCBP());
		}
	}

	/**
	 * Each of the first five classes is registered twice, once through addBootClassProcessor and
	 * once through addIntegrationProcessor, and each call receives its own new processor instance,
	 * unlike patchJaxb, where one instance is shared by both paths.
	 */
	private void patchJBoss(Integration i) {
		i.addBootClassProcessor("org.jboss.modules.Module", new ModuleCBP());
		i.addIntegrationProcessor("org.jboss.modules.Module", new ModuleCBP());

		i.addBootClassProcessor("org.jboss.modules.ModuleLoader", new ModuleLoaderCBP());
		i.addIntegrationProcessor("org.jboss.modules.ModuleLoader", new ModuleLoaderCBP());

		i.addBootClassProcessor("org.jboss.modules.ModuleClassLoader", new ModuleClassLoaderCBP());
		i.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader", new ModuleClassLoaderCBP());

		i.addBootClassProcessor("org.jboss.modules.ConcurrentClassLoader", new ConcurrentClassLoaderCBP());
		i.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ConcurrentClassLoaderCBP());

		i.addBootClassProcessor("org.jboss.modules.PathUtils", new PathUtilsCBP());
		i.addIntegrationProcessor("org.jboss.modules.PathUtils", new PathUtilsCBP());

		// From here on, the registrations use only addIntegrationProcessor; VFSResourceLoader and
		// VirtualFile have no boot-class counterpart.
		i.addIntegrationProcessor("org.jboss.as.server.deployment.module.VFSResourceLoader", new VFSResourceLoaderCBP());

		i.addIntegrationProcessor("org.jboss.vfs.VirtualFile", new VirtualFileCBP());

		// The WAR deployment processor is registered only when "rebel.jboss7_deploy_hack" reads
		// true; otherwise that class gets no processor from this method.
		if (ConfigurationFactory.getInstance().getBoolean("rebel.jboss7_deploy_hack")) {
			i.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor", new WarDeploymentProcessorCBP());
		}

		i.addIntegrationProcessor("org.jboss.serial.classmetamodel.UnsafeFieldsManager", new UnsafeFieldsManagerCBP());
		
		i.addIntegrationProcessor("org.jboss.marshalling.reflect.SerializableClassRegistry", new SerializableClassRegistryCBP());

		// This is an exclude filter rather than a processor, and it goes to the Configuration from
		// ConfigurationFactory rather than to the Integration. The class name is a binary nested
		// name and is passed exactly as spelled here.
		ConfigurationFactory.getInstance().addExcludeFilter("org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader");

		// The deployment scanner processor is test-only.
		if (TEST_MODE) {
			i.addIntegrationProcessor("org.jboss.as.server.deployment.scanner.DeploymentScannerAdd", new DeploymentScannerAddCBP());
		}
	}

	/**
	 * Three annotation classes from the classfilewriter library, each with its own processor type.
	 */
	private void patchJBossClassFileWriter(Integration i) {
		i.addIntegrationProcessor("org.jboss.classfilewriter.annotations.ClassAnnotation", new ClassAnnotationCBP());
		i.addIntegrationProcessor("org.jboss.classfilewriter.annotations.EnumAnnotationValue", new EnumAnnotationValueCBP());
		i.addIntegrationProcessor("org.jboss.classfilewriter.annotations.StringAnnotationValue", new StringAnnotationValueCBP());
	}

	private void patchJShell(Integration i) {
		// The target is a nested class, so its binary name uses '$' between DefaultLoaderDelegate
		// and RemoteClassLoader.
		i.addIntegrationProcessor("jdk.jshell.execution.DefaultLoaderDelegate$RemoteClassLoader", new RemoteClassLoaderCBP());
	}

	private void patchOPS4J(Integration i) {
		i.addIntegrationProcessor("org.ops4j.pax.web.extender.war.internal.WebAppHttpContext", new WebAppHttpContextCBP());
	}

	/**
	 * Four unconditional registrations: two oracle.classloader classes and two com.evermind.server
	 * classes.
	 */
	private void patchOC4J(Integration i) {
		i.addIntegrationProcessor("oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
		i.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());
		i.addIntegrationProcessor("oracle.classloader.ClassPathAccessor", new ClassPathAccessorCBP());
		i.addIntegrationProcessor("com.evermind.server.http.NotFoundServlet", new NotFoundServletCBP());
	}

	/**
	 * Registers the WebLogic class loader and class finder family, a JDeveloper loader,
	 * persistence helpers, logging and compiler classes, and three test-only deployment
	 * processors.
	 */
	private void patchWeblogic(Integration i) {
		i.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.FilteringClassLoader", new FilteringClassLoaderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder", new DirectoryClassFinderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.MultiClassFinder", new MultiClassFinderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.ZipClassFinder", new ZipClassFinderCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.ClassFinderIndex", new ClassFinderIndexCBP());

		// The JDeveloper JRLClassLoader reuses the generic StandardClassLoaderCBP type, as a
		// separate instance from the one in patchStandardClassLoaders.
		i.addIntegrationProcessor("oracle.jdeveloper.java.util.JRLClassLoader", new StandardClassLoaderCBP());

		i.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils", new PersistenceUtilsCBP());
		i.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());
		i.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
		i.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());
		i.addIntegrationProcessor("weblogic.kernel.T3SrvrLogger", new T3SrvrLoggerCBP());
		i.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
		i.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator", new CodeGeneratorCBP());
		i.addIntegrationProcessor("weblogic.utils.classloaders.ByteArraySource", new ByteArraySourceCBP());
		i.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker", new CompilerInvokerCBP());

		// Needs both conditions: TEST_MODE true and "rebel.fast_deploy" false. Because &&
		// short-circuits, the fast_deploy setting is only read in test mode; with TEST_MODE true
		// and fast_deploy true, none of the three processors is added.
		if (TEST_MODE && !ConfigurationFactory.getInstance().getBoolean("rebel.fast_deploy")) {
			i.addIntegrationProcessor("weblogic.j2ee.J2EEUtils", new J2EEUtilsCBP());
			i.addIntegrationProcessor("weblogic.servlet.utils.WarUtils", new WarUtilsCBP());
			i.addIntegrationProcessor("weblogic.management.deploy.GenericAppPoller", new GenericAppPollerCBP());
		}
	}

	/**
	 * Registers the Resin server, its two class loaders (wrapped with duplicate-patching
	 * protection), the watchdog classes and the config exception class, and two deploy-related
	 * processors only in test mode.
	 */
	private void patchResin(Integration i) {
		i.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
		i.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP().withDuplicatePatchingProtection());
		i.addIntegrationProcessor("com.caucho.loader.EnvironmentClassLoader", new ResinEnvironmentClassLoaderCBP().withDuplicatePatchingProtection());
		// One WatchdogProcessCBP covers both WatchdogProcess and WatchdogChildProcess.
		i.addIntegrationProcessor(new String[] { "com.caucho.boot.WatchdogProcess", "com.caucho.boot.WatchdogChildProcess" }, new WatchdogProcessCBP());
		i.addIntegrationProcessor("com.caucho.boot.WatchdogConfig", new WatchdogConfigCBP());
		i.addIntegrationProcessor("com.caucho.boot.WatchdogClient", new WatchdogClientCBP());
		i.addIntegrationProcessor("com.caucho.config.LineConfigException", new LineConfigExceptionCBP());

		if (TEST_MODE) {
			i.addIntegrationProcessor("com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP());
			i.addIntegrationProcessor("com.caucho.env.deploy.StartAutoRedeployAutoStrategy", new StartAutoRedeployAutoStrategyCBP());
		}
	}

	/**
	 * Registers the App Engine dev server launcher, loaders, container service, security manager,
	 * transformer and server impl, plus web.xml and XML utilities only in test mode.
	 */
	private void patchGoogleAppEngine(Integration i) {
		i.addIntegrationProcessor("com.google.appengine.tools.KickStart", new KickStartCBP());
		// The dev app server loader is handled by RestrictedUrlClassLoaderCBP; the processor's
		// name does not match the target class name, so search by target string when changing
		// this.
		i.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
		// One processor covers JettyContainerService in both the development package and its
		// jetty9 subpackage.
		i.addIntegrationProcessor(
				new String[] { "com.google.appengine.tools.development.JettyContainerService",
						"com.google.appengine.tools.development.jetty9.JettyContainerService" }, new JettyContainerServiceCBP());
		i.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader", new IsolatedAppClassLoaderCBP());
		// ProxyPolicy and CustomSecurityManager are binary nested names inside
		// IsolatedAppClassLoader and DevAppServerFactory respectively.
		i.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
		i.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());
		i.addIntegrationProcessor("com.google.appengine.tools.development.agent.impl.Transformer", new GaeTransformerCBP());
		i.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerImpl", new DevAppServerImplCBP());

		if(TEST_MODE) {
			i.addIntegrationProcessor("com.google.apphosting.utils.config.WebXml", new WebXmlCBP());
			i.addIntegrationProcessor("com.google.apphosting.utils.config.XmlUtils", new XmlUtilsCBP());
		}
	}

	/**
	 * Registers processors for the bundle web application loader under two package spellings, the
	 * blueprint delegating loader, the bundle entry, and a chained class loader under a Gemini and
	 * a Spring OSGi package.
	 */
	private void patchGemini(Integration i) {
		// The two names differ only in "loading" versus "loader" in the package; the trailing
		// comma adds no third element.
		i.addIntegrationProcessor(
				new String[] { "org.eclipse.gemini.web.tomcat.internal.loading.BundleWebappClassLoader",
						"org.eclipse.gemini.web.tomcat.internal.loader.BundleWebappClassLoader", }, new BundleWebappClassLoaderCBP());

		i.addIntegrationProcessor("org.eclipse.gemini.blueprint.util.BundleDelegatingClassLoader", new GeminiBundleDelegatingClassLoaderCBP());
		i.addIntegrationProcessor("org.eclipse.gemini.web.tomcat.internal.loading.BundleEntry", new GeminiBundleEntryCBP());
		// One processor covers ChainedClassLoader in both the org.eclipse.gemini.blueprint and
		// org.springframework.osgi packages.
		i.addIntegrationProcessor(new String[] {
				"org.eclipse.gemini.blueprint.context.support.internal.classloader.ChainedClassLoader",
				"org.springframework.osgi.context.internal.classloader.ChainedClassLoader", }, new GeminiChainedClassLoaderCBP());
		
	}

	private void patchGuice2(Integration i) {
		// BridgeClassLoader is a nested class of BytecodeGen, hence the binary '$' name.
		i.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader", new GuiceBridgeClassLoaderCBP());
	}

	/**
	 * Registers processors for five SAP engine classes; ResourceLoader and ApplicationLoader each
	 * get a separate SapResourceLoaderCBP instance rather than sharing one through an array.
	 */
	private void patchNetweaver(Integration i) {
		i.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
		i.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
		i.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());
		i.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());
		i.addIntegrationProcessor("com.sap.engine.boot.loader.MultiParentClassLoader", new SapMultiParentClassLoaderCBP());
	}

	/**
	 * Three NetBeans classes: two class loaders and the security manager.
	 */
	private void patchNetbeans(Integration i) {
		i.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
		i.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
		i.addIntegrationProcessor("org.netbeans.TopSecurityManager", new TopSecurityManagerCBP());
	}

	/**
	 * Most arrays list the same class under several package prefixes, net.sf.cglib,
	 * com.google.inject (with and without internal) and org.springframework, so one processor
	 * instance covers whichever copy is loaded. Names like "$AbstractClassGenerator" are top-level
	 * classes whose simple name starts with '$', not nested classes.
	 */
	private void patchCglib(Integration i) {
		// The second name is an anonymous class, "$1", inside CodeGenTestCase; it shares the
		// abstract class loader processor.
		i.addIntegrationProcessor(
			    new String[] { "net.sf.cglib.transform.AbstractClassLoader",
			    		"net.sf.cglib.CodeGenTestCase$1"}, 
			    new CglibAbstractClassLoaderCBP());
		i.addIntegrationProcessor(
		    new String[] { "net.sf.cglib.core.AbstractClassGenerator",
		      "com.google.inject.cglib.core.AbstractClassGenerator", 
		      "com.google.inject.internal.cglib.core.AbstractClassGenerator",
		      "com.google.inject.internal.cglib.core.$AbstractClassGenerator",
		      "org.springframework.cglib.core.AbstractClassGenerator",
		      }, new AbstractClassGeneratorCBP());
		i.addIntegrationProcessor(
		    new String[] { "net.sf.cglib.proxy.Enhancer",
		      "com.google.inject.cglib.proxy.Enhancer", 
		      "com.google.inject.internal.cglib.proxy.Enhancer",
		      "com.google.inject.internal.cglib.proxy.$Enhancer",
		      "org.springframework.cglib.proxy.Enhancer" }, new EnhancerCBP());
		// FastClass$Generator is nested, so each of the five names uses '$' before Generator in
		// addition to any '$' prefix on the outer class.
		i.addIntegrationProcessor(
		    new String[] { "net.sf.cglib.reflect.FastClass$Generator",
		      			   "com.google.inject.cglib.reflect.FastClass$Generator",
		      			   "com.google.inject.internal.cglib.reflect.FastClass$Generator",
		      			   "com.google.inject.internal.cglib.reflect.$FastClass$Generator",
		      			   "org.springframework.cglib.reflect.FastClass$Generator"}, new FastClassGeneratorCBP());
		i.addIntegrationProcessor(
		    new String[] { "net.sf.cglib.reflect.FastMethod",
		      			   "com.google.inject.cglib.reflect.FastMethod",
		      			   "com.google.inject.internal.cglib.reflect.FastMethod",
		      			   "com.google.inject.internal.cglib.reflect.$FastMethod",
		      			   "org.springframework.cglib.reflect.FastMethod"}, new FastMethodCBP());
		i.addIntegrationProcessor(
		    new String[] { "net.sf.cglib.reflect.FastConstructor",
		      			   "com.google.inject.cglib.reflect.FastConstructor",
		      			   "com.google.inject.internal.cglib.reflect.FastConstructor",
		      			   "com.google.inject.internal.cglib.reflect.$FastConstructor",
		      			   "org.springframework.cglib.reflect.FastConstructor"}, new FastConstructorCBP());
		// The three Guice ProxyFactory registrations each list the com.google.inject.internal and
		// com.google.inject packages; IndicesCallbackFilter and ProxyConstructor are nested in
		// ProxyFactory.
		i.addIntegrationProcessor(
		    new String[] { "com.google.inject.internal.ProxyFactory$IndicesCallbackFilter",
		      			   "com.google.inject.ProxyFactory$IndicesCallbackFilter"}, new IndicesCallbackFilterCBP());
		i.addIntegrationProcessor(
		    new String[] { "com.google.inject.internal.ProxyFactory",
      			   "com.google.inject.ProxyFactory"}, new ProxyFactoryCBP());
		i.addIntegrationProcessor(
		    new String[] { "com.google.inject.internal.ProxyFactory$ProxyConstructor",
			   			   "com.google.inject.ProxyFactory$ProxyConstructor"}, new ProxyConstructorCBP());
		// UndeclaredThrowableStrategy is listed under three prefixes only; there is no
		// com.google.inject.internal entry in this array.
		i.addIntegrationProcessor(
			    new String[] { "net.sf.cglib.transform.impl.UndeclaredThrowableStrategy",
	      			   "com.google.inject.cglib.transform.impl.UndeclaredThrowableStrategy",
	      			   "org.springframework.cglib.transform.impl.UndeclaredThrowableStrategy"}, new UndeclaredThrowableStrategyCBP());
		i.addIntegrationProcessor(
				new String[] { "net.sf.cglib.core.ReflectUtils",
		  			   		   "com.google.inject.cglib.core.ReflectUtils",
		  			   		   "com.google.inject.internal.cglib.core.ReflectUtils",
		  			   		   "com.google.inject.internal.cglib.core.$ReflectUtils",
		  			   		   "org.springframework.cglib.core.ReflectUtils"}, new ReflectUtilsCBP());
		// BulkBean$Generator is registered only under net.sf.cglib; no other package prefix is
		// listed for it.
		i.addIntegrationProcessor("net.sf.cglib.beans.BulkBean$Generator", new BulkBeanGeneratorCBP());
		i.addIntegrationProcessor(
				new String[] { "net.sf.cglib.core.DefaultNamingPolicy",
		    		   "com.google.inject.cglib.core.DefaultNamingPolicy",
		    		   "com.google.inject.internal.cglib.core.DefaultNamingPolicy",
		    		   "com.google.inject.internal.cglib.core.$DefaultNamingPolicy",
		    		   "org.springframework.cglib.core.DefaultNamingPolicy"}, new DefaultNamingPolicyCBP());
	}

	/**
	 * The processor is written with its full package name because the simple name ProxyFactoryCBP
	 * is already imported from the proxy.cglib package; the simple name here would resolve to the
	 * cglib processor.
	 */
	private void patchJavassist(Integration i) {
		i.addIntegrationProcessor(new String[] { "javassist.util.proxy.ProxyFactory", "org.jboss.seam.util.ProxyFactory"}, 
				new org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP());
	}
	
	/**
	 * Every name here starts with '*', unlike the names in the other methods. The strings are
	 * passed unchanged to addIntegrationProcessor, and how that prefix is matched is decided by
	 * the Integration.
	 */
	private void patchByteBuddy(Integration i) {

		i.addIntegrationProcessor("*net.bytebuddy.dynamic.loading.ByteArrayClassLoader", new ByteArrayClassLoaderCBP());
		i.addIntegrationProcessor("*net.bytebuddy.dynamic.loading.ByteArrayClassLoader$ClassDefinitionAction", 
				new ClassDefinitionActionCBP());
		i.addIntegrationProcessor("*net.bytebuddy.description.type.TypeDescription$ForLoadedType", 
				new ForLoadedTypeCBP());
		// One DynamicTypeBuilderCBP instance handles the subclass, rebase and redefinition
		// builders.
		i.addIntegrationProcessor(new String[] {
					"*net.bytebuddy.dynamic.scaffold.subclass.SubclassDynamicTypeBuilder",
					"*net.bytebuddy.dynamic.scaffold.inline.RebaseDynamicTypeBuilder",
					"*net.bytebuddy.dynamic.scaffold.inline.RedefinitionDynamicTypeBuilder"
				}, new DynamicTypeBuilderCBP());
		i.addIntegrationProcessor(
				"*net.bytebuddy.dynamic.scaffold.InstrumentedType$Default", new InstrumentedTypeDefaultCBP());
		// The target is the anonymous class "$1" nested in InstrumentedType$Factory$Default, so
		// the string chains three '$' separators.
		i.addIntegrationProcessor(
				"*net.bytebuddy.dynamic.scaffold.InstrumentedType$Factory$Default$1", new InstrumentedTypeFactoryCBP());
		
		// Method graph and method lookups caches 
		i.addIntegrationProcessor("*net.bytebuddy.dynamic.scaffold.MethodRegistry$Default",
				new MethodRegistryDefaultCBP());
		i.addIntegrationProcessor("*net.bytebuddy.dynamic.scaffold.MethodGraph$Compiler$Default",
				new MethodGraphCompilerDefaultCBP());
		
		// Class injectors
		i.addIntegrationProcessor(
				new String[] { 
						"*net.bytebuddy.dynamic.loading.ClassInjector$UsingReflection",
						"*net.bytebuddy.dynamic.loading.ClassInjector$UsingUnsafe"}, new ClassInjectorUsingCBP());
		i.addIntegrationProcessor("*net.bytebuddy.dynamic.loading.ClassInjector$UsingLookup", 
				new ClassInjectorUsingLookupCBP());
	}
	
	/**
	 * A single registration for the DeltaSpike ASM proxy class generator.
	 */
	private void patchDeltaSpike(Integration i) {
		i.addIntegrationProcessor("org.apache.deltaspike.proxy.impl.AsmProxyClassGenerator", new AsmProxyClassGeneratorCBP());
	}
	
	/**
	 * Registers Geronimo and xbean jar class loaders, the multi-parent loader, Tomcat's
	 * ContextConfig, the xbean Equinox bundle loader, and a test-only OpenEJB deployment loader
	 * processor.
	 */
	private void patchGeronimo(Integration i) {
		// One processor covers JarFileClassLoader in both the Geronimo kernel and xbean packages.
		i.addIntegrationProcessor(new String[] { "org.apache.geronimo.kernel.classloader.JarFileClassLoader", 
				"org.apache.xbean.classloader.JarFileClassLoader"}, new JarFileClassLoaderCBP());
		i.addIntegrationProcessor("org.apache.geronimo.kernel.config.MultiParentClassLoader", new MultiParentClassLoaderCBP());
		// The same ContextConfig class is also registered in patchLiferay with
		// LiferayContextConfigCBP; this Geronimo registration is made earlier in preinit.
		i.addIntegrationProcessor("org.apache.catalina.startup.ContextConfig", new GeronimoContextConfigCBP());

		i.addIntegrationProcessor("org.apache.xbean.osgi.bundle.util.equinox.EquinoxBundleClassLoader", 
				new XbeanEquinoxBundleClassLoaderCBP());
		
		// The test-only target is an org.apache.openejb class, registered here with the Geronimo
		// deployment loader processor.
		if(TEST_MODE) {
			i.addIntegrationProcessor("org.apache.openejb.config.DeploymentLoader", new GeronimoDeploymentLoaderCBP());
		}
	}

	private void patchGigaspaces(Integration i) {
		// The target is nested two levels deep, ClassLoaderContext inside Context inside
		// MarshalOutputStream, so the binary name has two '$' separators.
		i.addIntegrationProcessor("com.gigaspaces.internal.io.MarshalOutputStream$Context$ClassLoaderContext", new ClassLoaderContextCBP());
	}
	
	private void patchGuava(Integration i) {
		i.addIntegrationProcessor("com.google.common.base.Throwables", new ThrowablesCBP());
	}

	/**
	 * Five Freemarker classes, each with its own processor; freemarker.template.Template is
	 * registered separately in instrumentForMetrics.
	 */
	private void patchFreemarker(Integration i) {
		i.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration", new FreemarkerJavaRebelIntegrationCBP());
		i.addIntegrationProcessor("freemarker.ext.beans.BeansWrapper", new BeansWrapperCBP());
		i.addIntegrationProcessor("freemarker.template.Configuration", new FreemarkerConfigurationCBP());
		i.addIntegrationProcessor("freemarker.cache.TemplateCache", new FreemarkerTemplateCacheCBP());
		i.addIntegrationProcessor("freemarker.ext.beans.ClassIntrospector", new FreemarkerClassIntrospectorCBP());
	}
	
	/**
	 * Groups many unrelated registrations: IDE loaders, EL and bean introspection caches, Spring
	 * loaders and transaction managers, Groovy, OpenEJB and TomEE, Jenkins, ProSyst, Jetty,
	 * Swagger, Jackson and others. It also adds exclude filters and ends by calling
	 * instrumentForMetrics.
	 */
	private void patchMisc(Integration i) {
		// The configuration is fetched once into this local and used for several checks and
		// filters; some later lines call ConfigurationFactory.getInstance() again instead of using
		// it.
		final Configuration config = ConfigurationFactory.getInstance();
		i.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJURLClassLoaderCBP());
		i.addIntegrationProcessor("com.intellij.ide.plugins.cl.PluginClassLoader", new IntelliJPluginClassLoaderCBP());
		i.addIntegrationProcessor("com.intellij.util.lang.ClassPath", new ClassPathCBP());

		// The IntelliJ plugin manager processor is test-only; the three IntelliJ loader and
		// class-path processors above are unconditional.
		if (TEST_MODE) {
			i.addIntegrationProcessor("com.intellij.ide.plugins.PluginManager", new PluginManagerCBP());
		}

		i.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
		i.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
		i.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader", new RealmClassLoaderCBP());
		i.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader", new UberJarRealmClassLoaderCBP());
		i.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
		i.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
		i.addIntegrationProcessor("com.sun.faces.el.impl.BeanInfoManager", new BeanInfoManagerFacesCBP());
		// Each EL registration from here lists the javax.el and jakarta.el names, so one processor
		// covers either namespace.
		i.addIntegrationProcessor(
				new String[] { "javax.el.BeanELResolver",
						"jakarta.el.BeanELResolver" }, new BeanELResolverCBP());
		i.addIntegrationProcessor(
				new String[] { "javax.el.BeanELResolver$BeanProperties",
						"jakarta.el.BeanELResolver$BeanProperties" }, new BeanELResolverBeanPropertiesCBP());
		// SoftConcurrentHashMapCBP covers a JBoss EL cache map as well as the nested map class
		// inside BeanELResolver in both EL namespaces.
		i.addIntegrationProcessor(
				new String[] { "org.jboss.el.cache.BeanPropertiesCache$SoftConcurrentHashMap",
						"javax.el.BeanELResolver$SoftConcurrentHashMap",
						"jakarta.el.BeanELResolver$SoftConcurrentHashMap" }, new SoftConcurrentHashMapCBP());
		// One JrInjectionPointCBP serves the InjectionPoint interface in both the jakarta and
		// javax CDI packages.
		i.addIntegrationProcessor(
				new String[] { "jakarta.enterprise.inject.spi.InjectionPoint", "javax.enterprise.inject.spi.InjectionPoint" },
				new JrInjectionPointCBP());
		i.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());
		i.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil", new ReflectionUtilCBP());
		i.addIntegrationProcessor("org.jboss.el.util.ReferenceCache", new ReferenceCacheCBP());
		// Three beanutils names share one processor, including a copy under com.sun.org.apache.
		i.addIntegrationProcessor(
				new String[] { "org.apache.commons.beanutils.PropertyUtilsBean",
						"org.apache.commons.beanutils.PropertyUtils",
						"com.sun.org.apache.commons.beanutils.PropertyUtils" }, new PropertyUtilsBeanCBP());

		i.addIntegrationProcessor("org.reflections.util.ClasspathHelper", new ClasspathHelperCBP());
		// ZipDir$1$1 is an anonymous class nested in another anonymous class inside ZipDir; the
		// binary name is the only way to refer to it.
		i.addIntegrationProcessor("org.reflections.vfs.ZipDir$1$1", new ZipDirIterableAbstractIteratorCBP());

		// Two more exclude filters go to the shared configuration, with no processor registered
		// for those classes.
		config.addExcludeFilter("com.bea.security.OESIsolationClassLoader");
		config.addExcludeFilter("scala.tools.nsc.util.ScalaClassLoader$URLClassLoader");

		// Spring
		i.addIntegrationProcessor("org.springframework.core.io.Resource", new ResourceCBP());
		i.addIntegrationProcessor("org.springframework.osgi.util.BundleDelegatingClassLoader", new BundleDelegatingClassLoaderCBP());
		i.addIntegrationProcessor("org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader",
				new TomcatInstrumentableClassLoaderCBP());
		i.addIntegrationProcessor("org.springframework.instrument.classloading.ShadowingClassLoader", new ShadowingClassLoaderCBP());
		i.addIntegrationProcessor("org.springframework.core.OverridingClassLoader", new OverridingClassLoaderCBP());
		// One processor covers four transaction manager classes, the three Hibernate versions and
		// JPA.
		i.addIntegrationProcessor(new String[] { "org.springframework.orm.hibernate3.HibernateTransactionManager",
				"org.springframework.orm.hibernate4.HibernateTransactionManager",
				"org.springframework.orm.hibernate5.HibernateTransactionManager",
				"org.springframework.orm.jpa.JpaTransactionManager" }, new SpringOrmTransactionManagerCBP());
		i.addIntegrationProcessor("org.springframework.instrument.classloading.InstrumentationLoadTimeWeaver", new InstrumentationLoadTimeWeaverCBP());

		// OpenL
		i.addIntegrationProcessor("org.openl.rules.ruleservice.loader.UnpackClasspathJarToDirectoryBean", new UnpackClasspathJarToDirectoryBeanCBP());

		// if the jasper plugin is disabled, exclude JasperLoader
		if (!config.isPluginEnabled("jasper_plugin")) {
			// Runs only when isPluginEnabled("jasper_plugin") returns false; when the plugin is
			// enabled no filter is added and JasperLoader gets no special handling here.
			config.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
		}

		// Clojure DynamicClassLoader
		i.addIntegrationProcessor("clojure.lang.DynamicClassLoader", new ClojureDynamicClassLoaderCBP());

		// Virgo
		i.addIntegrationProcessor("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader", new KernelBundleClassLoaderCBP());
		// ThrowAwayClassLoader is nested in KernelBundleClassLoader; each of the two loaders has
		// its own processor.
		i.addIntegrationProcessor("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader$ThrowAwayClassLoader", new VirgoThrowAwayClassLoaderCBP());
		i.addIntegrationProcessor("org.eclipse.virgo.snaps.core.internal.webapp.SnapServletContext", new SnapServletContextCBP());

		// Test-only, one processor for CoreBundleActivator in the kernel and nano packages.
		if (TEST_MODE) {
			i.addIntegrationProcessor(
					new String[] { "org.eclipse.virgo.kernel.core.internal.CoreBundleActivator",
							"org.eclipse.virgo.nano.core.internal.CoreBundleActivator" }, new CoreBundleActivatorCBP());
		}

		// if groovy debug agent enabled, add groovyclass class processor
		if (GrAgentCheck.isGroovyDebugAgentEnabled()) {
			// This overload takes no class names, only the processor and a boolean; this call
			// passes true, while the ObjectDB registration later passes false.
			i.addIntegrationProcessor(new GroovyClassCBP(), true);
		}

		i.addIntegrationProcessor("org.codehaus.groovy.transform.GroovyProjectClassesLoader", new GroovyProjectClassesLoaderCBP());
		// The Groovy inner loader is excluded through a configuration filter rather than given a
		// processor.
		ConfigurationFactory.getInstance().addExcludeFilter("groovy.lang.GroovyClassLoader$InnerLoader");

		i.addIntegrationProcessor("groovy.lang.MetaClassImpl", new MetaClassImplCBP());
		i.addIntegrationProcessor("org.codehaus.groovy.runtime.metaclass.ClosureMetaClass", new ClosureMetaClassCBP());
		i.addIntegrationProcessor("org.codehaus.groovy.reflection.CachedClass", new CachedClassCBP());

		// OpenEJB/TomEE
		i.addIntegrationProcessor("org.apache.tomee.catalina.TomcatWebAppBuilder", new TomcatWebAppBuilderCBP());
		// The security service processor is added only when "openwebbeans_plugin" is reported
		// disabled; with that plugin enabled, the class gets nothing from here.
		if (!config.isPluginEnabled("openwebbeans_plugin")) {
			i.addIntegrationProcessor("org.apache.openejb.core.security.AbstractSecurityService", new OpenejbAbstractSecurityServiceCBP());
		}

		// One processor for OpenEJBContextConfig in both the org.apache.tomee.catalina and
		// org.apache.catalina.startup packages.
		i.addIntegrationProcessor(new String[] { "org.apache.tomee.catalina.OpenEJBContextConfig", "org.apache.catalina.startup.OpenEJBContextConfig" },
				new OpenEJBContextConfigCBP());

		// JSON Binding Apache Johnzon
		i.addIntegrationProcessor("org.apache.johnzon.mapper.Mappings", new JohnzonMappingsCBP());

		// MicroProfile Config
		i.addIntegrationProcessor("org.apache.geronimo.config.configsource.PropertyFileConfigSource", new PropertyFileConfigSourceCBP());

		// The URLClassLoaderFirst processor exists only in test mode; the UrlCache and
		// BasicURLClassPath registrations that follow are unconditional.
		if (TEST_MODE) {
			i.addIntegrationProcessor("org.apache.openejb.util.classloader.URLClassLoaderFirst", new URLClassLoaderFirstCBP());
		}

		i.addIntegrationProcessor("org.apache.openejb.util.UrlCache", new TomeeUrlCacheCBP());
		i.addIntegrationProcessor("org.apache.openejb.loader.BasicURLClassPath", new OpenEJBBasicURLClassPathCBP());

		i.addIntegrationProcessor("org.java.plugin.standard.StandardPluginClassLoader", new StandardPluginClassLoaderCBP());

		// One processor for both the plain and the JNDI migration launchers.
		i.addIntegrationProcessor(
				new String[] { "com.tacitknowledge.util.migration.jdbc.WebAppMigrationLauncher",
						"com.tacitknowledge.util.migration.jdbc.WebAppJNDIMigrationLauncher" }, new WebAppMigrationLauncherCBP());

		i.addIntegrationProcessor("org.apache.openejb.assembler.classic.Assembler$PersistenceClassLoaderHandlerImpl", new PersistenceClassLoaderHandlerImplCBP());

		i.addIntegrationProcessor("org.apache.openejb.core.TempClassLoader", new OpenEjbTempClassLoaderCBP());
		i.addIntegrationProcessor("org.apache.tools.ant.AntClassLoader", new AntClassLoaderCBP());

		// Hudson and Jenkins model classes share one JenkinsCBP instance.
		i.addIntegrationProcessor(
				new String[] { "hudson.model.Hudson", "jenkins.model.Jenkins" }, new JenkinsCBP());
		// TEST_MODE is passed into this processor's constructor, so the processor receives the
		// same flag value used by the registration branches.
		i.addIntegrationProcessor("hudson.WebAppMain", new WebAppMainCBP(TEST_MODE));
		i.addIntegrationProcessor("jenkins.util.AntClassLoader", new JenkinsAntClassLoaderCBP());
		i.addIntegrationProcessor("hudson.ClassicPluginStrategy$AntClassLoader2", new AntClassLoader2CBP());
		// A second, separate AntClassLoader2CBP instance is keyed to
		// AntWithFindResourceClassLoader, not just to the nested
		// ClassicPluginStrategy$AntClassLoader2.
		i.addIntegrationProcessor("jenkins.util.AntWithFindResourceClassLoader", new AntClassLoader2CBP());

		// Test-only; FactoryFinder under both the jakarta.faces and javax.faces packages.
		if (TEST_MODE) {
			i.addIntegrationProcessor(
					new String[] { "jakarta.faces.FactoryFinder", "javax.faces.FactoryFinder" },
					new FacesFactoryFinderCBP());
		}
		
		i.addIntegrationProcessor("org.mobicents.slee.container.component.deployment.classloading.URLClassLoaderDomainImpl",
				new URLClassLoaderDomainImplCBP());

		// The AspectJ non-caching repository processor is added only when
		// "rebel.spring_aspectj_hack" reads true; this line reads the flag through
		// ConfigurationFactory instead of the local config.
		if(ConfigurationFactory.getInstance().getBoolean("rebel.spring_aspectj_hack")) {
			i.addIntegrationProcessor("org.aspectj.apache.bcel.util.NonCachingClassLoaderRepository",
					new NonCachingClassLoaderRepositoryCBP());
		}

		// LangUtil gets a processor only in test mode.
		if (TEST_MODE) {
			i.addIntegrationProcessor("org.aspectj.util.LangUtil", new LangUtilCBP());
		}

		// Four ProSyst framework classes get integration processors; FrameworkLoader is
		// additionally registered through addBootClassProcessor below with its own instance.
		i.addIntegrationProcessor("com.prosyst.mbs.impl.framework.BundleLoader",
				new ProSystBundleLoaderCBP());
		i.addIntegrationProcessor("com.prosyst.mbs.impl.framework.DefaultClassProvider",
				new ProSystDefaultClassProviderCBP());
		i.addIntegrationProcessor("com.prosyst.mbs.impl.framework.PackagesManager",
				new ProSystPackagesManagerCBP());
		i.addIntegrationProcessor("com.prosyst.mbs.impl.framework.FrameworkLoader",
				new ProSystFrameworkLoaderCBP());
		// This second FrameworkLoader registration uses the boot-class path with a new processor
		// instance, the same double-registration shape as patchJBoss.
		i.addBootClassProcessor("com.prosyst.mbs.impl.framework.FrameworkLoader",
				new ProSystFrameworkLoaderCBP());

		i.addIntegrationProcessor("org.kie.spring.KModuleBeanFactoryPostProcessor", new KModuleBeanFactoryPostProcessorCBP());

		i.addIntegrationProcessor("serp.util.Strings", new SerpStringsCBP());
		
		// The JarFileResource processor is test-only, while the Jetty Resource processor below is
		// always registered.
		if(TEST_MODE) {
			i.addIntegrationProcessor("org.eclipse.jetty.util.resource.JarFileResource", new JettyJarFileResourceCBP());
		}
		
		i.addIntegrationProcessor("org.eclipse.jetty.util.resource.Resource", new JettyResourceCBP());
		// One processor covers WebAppClassLoader in the plain webapp package and in the ee, ee8,
		// ee9 and ee10 packages listed here.
		i.addIntegrationProcessor(new String[] { "org.eclipse.jetty.webapp.WebAppClassLoader",
				"org.eclipse.jetty.ee.webapp.WebAppClassLoader",
				"org.eclipse.jetty.ee8.webapp.WebAppClassLoader",
				"org.eclipse.jetty.ee9.webapp.WebAppClassLoader",
				"org.eclipse.jetty.ee10.webapp.WebAppClassLoader" }, new JettyWebAppClassLoaderCBP());

		// Same class-name-free overload as the Groovy one above, but with false as the boolean
		// argument.
		i.addIntegrationProcessor(new ObjectDBDelegationCBP(), false);

		if(TEST_MODE) {
			SecurityController.doWithoutSecurityManager(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		// One processor covers OgnlRuntime in the ognl package and in the copy under
		// org.apache.ibatis.
		i.addIntegrationProcessor(
				new String[] { "ognl.OgnlRuntime", "org.apache.ibatis.ognl.OgnlRuntime" }, new OgnlRuntimeCBP());

		// YokoField is the processor object for the Yoko corba Field class; LocalDescriptors is a
		// nested class of TypeRepository.
		i.addIntegrationProcessor("org.apache.yoko.rmi.util.corba.Field", new YokoField());
		i.addIntegrationProcessor("org.apache.yoko.rmi.impl.TypeRepository$LocalDescriptors", new YokoLocalDescriptorsCBP());
		
		// The CAS filter processor is wrapped with withDuplicatePatchingProtection(), like the WAS
		// and Resin loaders, and the wrapper's result is what gets registered.
		i.addIntegrationProcessor("org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter",
				new Cas20ProxyReceivingTicketValidationFilterCBP().withDuplicatePatchingProtection());

		i.addIntegrationProcessor("org.apdplat.module.system.service.SystemListener",
				new SystemListenerCBP());

		// Swagger

		i.addIntegrationProcessor(new String[]{
				"com.wordnik.swagger.jaxrs.listing.ApiListingResource",
				"io.swagger.jaxrs.listing.ApiListingResource",
				"io.swagger.jaxrs.listing.BaseApiListingResource"
		}, new ApiListingResourceCBP());
		// The v3 OpenAPI context has its own processor; the listing resource and config names are
		// grouped into arrays around it.
		i.addIntegrationProcessor("io.swagger.v3.oas.integration.GenericOpenApiContext", new GenericOpenApiContextCBP());
		// One SwaggerConfigCBP covers the wordnik SwaggerConfig, the io.swagger Swagger model and
		// the v3 OpenAPI model.
		i.addIntegrationProcessor(new String[]{
				"com.wordnik.swagger.config.SwaggerConfig",
				"io.swagger.models.Swagger",
				"io.swagger.v3.oas.models.OpenAPI"
		}, new SwaggerConfigCBP());

		// Aries
		i.addIntegrationProcessor("org.apache.aries.proxy.impl.interfaces.ProxyClassLoader", new AriesProxyClassLoaderCBP());

		// Atmosphere websocket framework
		i.addIntegrationProcessor("org.atmosphere.cpr.DefaultAnnotationProcessor$ServletContainerInitializerAnnotationProcessor", new DefaultAnnotationProcessorServletContainerInitializerAnnotationProcessorCBP());
		// The nested ServletContainerInitializerAnnotationProcessor is registered just above,
		// separately from its outer DefaultAnnotationProcessor here.
		i.addIntegrationProcessor("org.atmosphere.cpr.DefaultAnnotationProcessor", new DefaultAnnotationProcessorCBP());
		i.addIntegrationProcessor("org.atmosphere.cpr.AtmosphereFramework", new AtmosphereFrameworkCBP());

		// One JsonFactoryCBP covers JsonFactory under the org.codehaus.jackson,
		// com.fasterxml.jackson.core and tools.jackson.core.json packages.
		i.addIntegrationProcessor(new String[] { "org.codehaus.jackson.JsonFactory", "com.fasterxml.jackson.core.JsonFactory", "tools.jackson.core.json.JsonFactory"}, new JsonFactoryCBP());
		i.addIntegrationProcessor("org.jibx.runtime.impl.BindingFactoryBase", new BindingFactoryBaseCBP());
		i.addIntegrationProcessor("org.apache.camel.cdi.internal.CamelExtension", new CamelExtensionCBP());

		// ATG application server
		i.addIntegrationProcessor("atg.servlet.pagecompile.ReusableClassLoader", new AtgReusableClassLoaderCBP());
		// The two ATG page-compile loaders each get their own processor type.
		i.addIntegrationProcessor("atg.servlet.pagecompile.ServicesManifestClassLoader", new ServicesManifestClassLoaderCBP());

		// Javac
		i.addIntegrationProcessor(
				new String[] {"com.sun.tools.javac.util.BaseFileManager",
							  "com.sun.tools.javac.util.DefaultFileManager"}, new JavacBaseFileManagerCBP());

		// A single registration for the Arjuna JTS transaction manager implementation.
		i.addIntegrationProcessor("com.arjuna.ats.internal.jta.transaction.jts.TransactionManagerImple", new ArjunaTransactionManagerImpleCBP());

		i.addIntegrationProcessor("org.powermock.core.classloader.DeferSupportingClassLoader",
				new PowermockDeferSupportingClassLoaderCBP());

		// The multipart storage factory processor is test-only.
		if(TEST_MODE) {
			i.addIntegrationProcessor("org.synchronoss.cloud.nio.multipart.DefaultPartBodyStreamStorageFactory",
					new DefaultPartBodyStreamStorageFactoryCBP());
		}

		// One processor covers ClasspathOrder under four package names across the nonapi,
		// io.github.classgraph and fastclasspathscanner packages.
		i.addIntegrationProcessor(
			new String[] { "nonapi.io.github.classgraph.classpath.ClasspathOrder",
										 "nonapi.io.github.classgraph.utils.ClasspathOrder",
									   "io.github.classgraph.utils.ClasspathOrder",
									   "io.github.lukehutch.fastclasspathscanner.scanner.ClasspathOrder"
			},
			new ClasspathOrderCBP());

		// The logback static binder processor is test-only.
		if(TEST_MODE) {
			i.addIntegrationProcessor("ch.qos.logback.classic.util.ContextSelectorStaticBinder", new ContextSelectorStaticBinderCBP());
		}

		i.addIntegrationProcessor("io.dropwizard.Application",
				new ApplicationCBP());

		// Magnolia CMS
			i.addIntegrationProcessor("info.magnolia.resourceloader.classpath.ClasspathServiceProvider",
				new MagnoliaClasspathServiceProviderCBP());

		// The metrics registrations run as the final part of patchMisc, so they precede
		// patchHybris in preinit order.
		instrumentForMetrics(i);
	}

	/**
	 * Called only from the end of patchMisc. Registers processors for taglib, ICEfaces, RichFaces,
	 * Freemarker template, database migration, type resolution, JSON binding, SmallRye config and
	 * RESTEasy client classes, and one validation processor only in test mode.
	 */
	private void instrumentForMetrics(Integration i) {
		i.addIntegrationProcessor("org.apache.taglibs.standard.tlv.JstlCoreTLV", new JstlCoreTLVCBP());
		i.addIntegrationProcessor("org.icefaces.impl.context.ICEFacesContextFactory", new ICEFacesContextFactoryCBP());
		i.addIntegrationProcessor("org.icefaces.impl.event.MainEventListener", new MainEventListenerCBP());
		// VersionBean$Version is a nested class, hence the binary name.
		i.addIntegrationProcessor("org.richfaces.VersionBean$Version", new VersionBeanVersionCBP());
		// This Freemarker Template registration is separate from the five in patchFreemarker,
		// which do not include freemarker.template.Template.
		i.addIntegrationProcessor("freemarker.template.Template", new TemplateCBP());
		// One FlywayCBP covers Flyway under org.flywaydb.core and the two com.google.code-style
		// package spellings listed.
		i.addIntegrationProcessor(
				new String[]{ "org.flywaydb.core.Flyway", "com.googlecode.flyway.core.Flyway", "com.google.code.flyway.core.Flyway"},
				new FlywayCBP()
		);
		// One processor for both the Liquibase entry class and the older-named Migrator class
		// listed here.
		i.addIntegrationProcessor(
				new String[]{"liquibase.Liquibase", "liquibase.migrator.Migrator"},
				new LiquibaseCBP()
		);
		i.addIntegrationProcessor("org.modelmapper.internal.typetools.TypeResolver", new TypeResolverCBP());
		// The two yasson classes get separate processor types, for the mapping context and the
		// serialization model creator.
		i.addIntegrationProcessor("org.eclipse.yasson.internal.MappingContext", new MappingContextCBP());
		i.addIntegrationProcessor("org.eclipse.yasson.internal.serializer.SerializationModelCreator",
				new SerializationModelCreatorCBP());
		// The two SmallRye config sources get separate processors, one for properties-backed and
		// one for map-backed sources.
		i.addIntegrationProcessor("io.smallrye.config.PropertiesConfigSource", new PropertiesConfigSourceCBP());
		i.addIntegrationProcessor("io.smallrye.config.common.MapBackedConfigSource", new MapBackedConfigSourceCBP());
		// The RESTEasy ClientProxy and ProxyBuilder registrations are separate from patchResteasy,
		// which only covers GeneralValidatorImpl.
		i.addIntegrationProcessor("org.jboss.resteasy.client.jaxrs.internal.proxy.ClientProxy", new ClientProxyCBP());
		i.addIntegrationProcessor("org.jboss.resteasy.client.jaxrs.ProxyBuilder", new ProxyBuilderCBP());

		// Test-only; the nested GetValidationProviderListAction is listed under both
		// javax.validation and jakarta.validation.
		if (TEST_MODE) {
			i.addIntegrationProcessor(
					new String[]{"javax.validation.Validation$GetValidationProviderListAction", "jakarta.validation.Validation$GetValidationProviderListAction"},
					new ValidationGetValidationProviderListActionCBP());
		}
	}

	/**
	 * Three hybris classes: the bootstrap config utility, the platform registry and the cockpit
	 * widget class loader.
	 */
	private void patchHybris(Integration i) {
		i.addIntegrationProcessor("de.hybris.bootstrap.config.ConfigUtil", new ConfigUtilCBP());
		i.addIntegrationProcessor("de.hybris.platform.core.Registry", new RegistryCBP());
		i.addIntegrationProcessor(
				"com.hybris.cockpitng.core.persistence.packaging.WidgetClassLoader",
				new WidgetClassLoaderCBP()
		);
	}

	private void patchVFS(Integration i) {
		// Keyed to org.jboss.vfs.VFS; VirtualFile in the same package is registered in patchJBoss
		// instead.
		i.addIntegrationProcessor("org.jboss.vfs.VFS", new VFSCBP());
	}
	
	private void patchSling(Integration i) {
		// A single registration for the Sling commons class loader facade.
		i.addIntegrationProcessor("org.apache.sling.commons.classloader.impl.ClassLoaderFacade",
				new ClassLoaderFacadeCBP());
	}

	/**
	 * The Vaadin ApplicationCBP is written with its full package name because the simple name
	 * ApplicationCBP is already imported from the dropwizard package.
	 */
	private void patchVaadin(Integration i) {
		i.addIntegrationProcessor("com.vaadin.Application",
				new org.zeroturnaround.javarebel.integration.vaadin.ApplicationCBP());
		i.addIntegrationProcessor("com.vaadin.ui.UI",
				new UICBP());
		i.addIntegrationProcessor("com.vaadin.flow.server.startup.RouteRegistryInitializer",
				new RouteRegistryInitializerCBP());
	}

	/**
	 * Two Vaadin Spring internal classes, each with its own processor.
	 */
	private void patchVaadinSpring(Integration i) {
		i.addIntegrationProcessor("com.vaadin.spring.internal.SpringViewDisplayPostProcessor",
				new SpringViewDisplayPostProcessorCBP());
		i.addIntegrationProcessor("com.vaadin.spring.internal.SpringViewDisplayRegistrationBean",
				new SpringViewDisplayRegistrationBeanCBP());
	}

	/**
	 * A single registration for the RESTEasy validation plugin's GeneralValidatorImpl.
	 */
	private void patchResteasy(Integration i) {
		i.addIntegrationProcessor("org.jboss.resteasy.plugins.validation.GeneralValidatorImpl",
				new GeneralValidatorImplCBP());
	}

	private void patchSmartGWT(Integration i) {
		// A single registration for the SmartGWT linker.
		i.addIntegrationProcessor("com.smartgwt.linker.SmartGwtLinker", new SmartGwtLinkerCBP());
	}

	private void patchDorado(Integration i) {
		// A single registration for the Dorado method auto-matching utility.
		i.addIntegrationProcessor("com.bstek.dorado.data.method.MethodAutoMatchingUtils", new MethodAutoMatchingUtilsCBP());
	}

	private void patchNetty(Integration i) {
		// One processor for HttpServer in both the reactor.ipc.netty and reactor.netty packages.
		i.addIntegrationProcessor(new String[] {"reactor.ipc.netty.http.server.HttpServer", "reactor.netty.http.server.HttpServer"}, new NettyHttpServerCBP());
	}

	/**
	 * ResolvedTypeCacheCBP is used for three cache classes, ResolvedTypeCache, LRUTypeCache and
	 * ConcurrentTypeCache, while its nested KeyCBP serves the two key classes,
	 * ResolvedTypeCache$Key and ResolvedTypeKey; each call creates its own instance.
	 */
	private void patchClassMate(Integration i) {
		i.addIntegrationProcessor("com.fasterxml.classmate.util.ResolvedTypeCache", new ResolvedTypeCacheCBP());
		i.addIntegrationProcessor("com.fasterxml.classmate.util.ResolvedTypeCache$Key", new ResolvedTypeCacheCBP.KeyCBP());
		i.addIntegrationProcessor("com.fasterxml.classmate.TypeResolver", new ClassMateTypeResolverCBP());
		i.addIntegrationProcessor(new String[] { "com.fasterxml.classmate.util.LRUTypeCache",
		"com.fasterxml.classmate.util.ConcurrentTypeCache" }, new ResolvedTypeCacheCBP());
		i.addIntegrationProcessor("com.fasterxml.classmate.util.ResolvedTypeKey", new ResolvedTypeCacheCBP.KeyCBP());
	}

	/**
	 * Besides three kotlin classes, a Ktor Application class is registered here with a
	 * version-metrics processor.
	 */
	private void patchKotlin(Integration i) {
		i.addIntegrationProcessor("kotlin.reflect.jvm.internal.ReflectionFactoryImpl", new ReflectionFactoryImplCBP());
		i.addIntegrationProcessor("kotlin.reflect.jvm.internal.KClassImpl", new KClassImplCBP());
		i.addIntegrationProcessor("io.ktor.server.application.Application", new KtorVersionMetricsCBP());
		i.addIntegrationProcessor("kotlin.SafePublicationLazyImpl", new SafePublicationLazyImplCBP());
	}

	private void patchLiferay(Integration i) {
		// The same ContextConfig class was already registered in patchGeronimo; this call adds the
		// Liferay processor for it later in preinit.
		i.addIntegrationProcessor("org.apache.catalina.startup.ContextConfig", new LiferayContextConfigCBP());
		i.addIntegrationProcessor("com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.CompilerWrapper", new LiferayCompilerWrapperCBP());
	}

	/**
	 * Two Jersey MicroProfile rest client model classes, each with its own processor.
	 */
	private void patchMicroProfileRestClient(Integration i) {
		i.addIntegrationProcessor(
				"org.glassfish.jersey.microprofile.restclient.RestClientModel", new RestClientModelCBP());
		i.addIntegrationProcessor("org.glassfish.jersey.microprofile.restclient.InterfaceModel", new InterfaceModelCBP());
	}

	/**
	 * A single AccessorInjectorCBP instance, and a single JAXBContextImplCBP instance, are each
	 * shared by the boot-class and integration registrations, unlike patchJBoss, which creates one
	 * instance per call. The name lists differ: for AccessorInjector, only the com.sun.xml.bind
	 * name appears in both lists, the com.sun.xml.internal name only in the boot list, and the
	 * glassfish and ibm names only in the integration list.
	 */
	private void patchJaxb(Integration i) {
		AccessorInjectorCBP cbp = new AccessorInjectorCBP();
		i.addBootClassProcessor(new String[]{ "com.sun.xml.bind.v2.runtime.reflect.opt.AccessorInjector",
											  "com.sun.xml.internal.bind.v2.runtime.reflect.opt.AccessorInjector"}, cbp);
		i.addIntegrationProcessor(new String[]{ "com.sun.xml.bind.v2.runtime.reflect.opt.AccessorInjector",
												"org.glassfish.jaxb.runtime.v2.runtime.reflect.opt.AccessorInjector",
												"com.ibm.jtc.jax.xml.bind.v2.runtime.reflect.opt.AccessorInjector" }, cbp);
		// Same shape as above for JAXBContextImpl: the com.sun.xml.bind name is in both lists, the
		// com.sun.xml.internal name is boot-only, and the glassfish and ibm names are
		// integration-only.
		JAXBContextImplCBP cbp1 = new JAXBContextImplCBP();
		i.addBootClassProcessor(new String[]{"com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl",
					"com.sun.xml.bind.v2.runtime.JAXBContextImpl"}, cbp1);
		i.addIntegrationProcessor(new String[]{"com.sun.xml.bind.v2.runtime.JAXBContextImpl",
					"org.glassfish.jaxb.runtime.v2.runtime.JAXBContextImpl",
					"com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl"}, cbp1);
	}

	private void patchMicronaut(Integration i) {
		// A single registration keyed to the Micronaut runtime entry class.
		i.addIntegrationProcessor(
					"io.micronaut.runtime.Micronaut",
					new MicronautVersionMetricsCBP()
		);
	}

	private void patchVertx(Integration i) {
		// A single registration keyed to VertxOptions.
		i.addIntegrationProcessor(
					"io.vertx.core.VertxOptions",
					new VertxVersionMetricsCBP()
		);
	}

	private void patchHelidon(Integration i) {
		// ClassDefiningCl is nested in HelidonProxyServices, so the binary name uses '$'.
		i.addIntegrationProcessor("io.helidon.microprofile.cdi.HelidonProxyServices$ClassDefiningCl", new
				ClassDefiningClCBP());
	}

	private void patchJimmer(Integration i) {
		// A single registration for the Jimmer metadata implementation class.
		i.addIntegrationProcessor("org.babyfish.jimmer.meta.impl.Metadata", new MetadataCBP());
	}

}
