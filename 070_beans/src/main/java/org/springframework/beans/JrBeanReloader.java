/*
 * Keeps a live Spring bean factory in step with changed classes, XML files, property sources and
 * scanned components while the application runs. The constructor binds this reloader to
 * class-reload, request and service-request callbacks and to class-loader destruction. Class
 * events record changed classes, and a later check runs reloadBeanDefinitions, either before a
 * request or at once when no request callback has been seen. A reload reruns post-processors,
 * compares old and new definitions, destroys beans whose constructor, post-processors or factory
 * definition changed, creates new singletons and reconfigures the remaining beans of changed
 * classes. Per-thread queues and the reload monitor key hold the state of one reload and are
 * cleared in finally blocks, so nested calls on the reloading thread only queue work.
 */
package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.DescriptiveResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.core.type.AnnotationMetadata;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanConstructorCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanPostProcessorUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.ClassInspectionUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.ExpressionDependencyRegistry;
import org.zeroturnaround.javarebel.integration.spring.beans.FactoryBeanCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertyValueMarshallingUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListener;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestUtil;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;
import org.zeroturnaround.javarebel.spring.JrProxyTargetProvider;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.beans.JrReloadableBeanClassSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Checks spring configuration at request time and if changes are found then
 * re-processes BeanDefinitions and puts all new BeanDefinitions in to the queue for later processing.
 *
 * Processes queued beans and repopulates properties in the beans.
 */
public final class JrBeanReloader {

	/**
	 * Used by the static helpers (getSource and the class-probing loaders), which have no factory
	 * and so cannot use the per-factory logger.
	 */
	private static final Logger staticLog=LoggerFactory.getLogger("Spring");

	/**
	 * Logger obtained for this particular bean factory, so messages from several reloaders can be
	 * told apart.
	 */
	private final Logger log;

	/**
	 * Minimum number of milliseconds between two checks; doCheckAndReloadBeanDefinitions returns
	 * without work while lastCheck plus this value is still ahead of the clock.
	 */
	private static final int CHECK_INTERVAL=ConfigurationFactory.getInstance().getCheckInterval();

	/**
	 * Read once when the class is initialised; only consulted in beforeRequest together with a
	 * monitor flag.
	 */
	private static final boolean TEST_HACKS_ENABLED=ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

	/**
	 * Both flags are computed once at class load; dirty-type tracking in markInterfacesDirty and
	 * the dirty-dependency scan in reloadBeanDefinitionsInternal run only when both are true.
	 */
	private static final boolean ANNOTATED_BEANS_ENABLED=isAnnotatedBeansEnabled();
	private static final boolean AUTOWIRE_BEAN_ENABLED=isAutowireBeanEnabled();

	/**
	 * Lets the class run against Spring versions without Environment; addSingleton and
	 * checkAndReloadPropertySources do nothing when it is false.
	 */
	private static final boolean HAS_ENVIRONMENT=hasEnvironment();
	/**
	 * A collection of all the current created SpringBeanReloaders.
	 */
	private static final Collection<JrBeanReloader> springBeanReloaders=Collections.synchronizedSet(WeakUtil.<JrBeanReloader>createWeakHashSet());
	/**
	 * Reference to all currently configured JrBeanEventListener's
	 */
	private static final Collection<JrBeanEventListener> springBeanEventListeners=Collections.synchronizedSet(WeakUtil.<JrBeanEventListener>createWeakHashSet());

	/**
	 * Collection of known sources for beans classes, say camel contexts.
	 */
	private static final Collection<JrReloadableBeanClassSource> springReloadableBeanClassSource=
		Collections.synchronizedSet(WeakUtil.<JrReloadableBeanClassSource>createWeakHashSet());

	/**
	 * Monitor key entered for the whole of a reload on the current thread;
	 * isReloadingBeanDefinitions reads it, and reloadBeanDefinitions returns at once while it is
	 * active, so reloads never nest on one thread.
	 */
	private static final String RELOAD_KEY=
		// a hack to allow each class loader to 'override' only its own context.
		"SPRING_RELOAD"+MiscUtil.identityToString(JrBeanReloader.class);

	/**
	 * Entered by disableReloadingBeanDefinitions and exited by enableReloadingBeanDefinitions;
	 * while active, checkAndReloadBeanDefinitions does nothing, so callers must pair the two
	 * calls.
	 */
	private static final String DISABLE_RELOAD_KEY="DISABLE_RELOAD_KEY"+MiscUtil.identityToString(JrBeanReloader.class);

	/**
	 * Key behind enterScopedBeanAware, exitScopedBeanAware and isScopedBeanAware; the enter and
	 * exit calls must be paired on the same thread.
	 */
	private static final String SCOPED_BEAN_KEY="SPRING_SCOPED_BEAN_KEY"+MiscUtil.identityToString(JrBeanReloader.class);

	/**
	 * Shared marker object that other code can compare by identity; this class only declares it.
	 */
	public static final Object SCOPED_BEAN_CREATION_FAILURE=new Object();

	/**
	 * Flag to determine whether bean factory is initialized.
	 *
	 * When set to true, reloading is not performed.
	 */
	private volatile boolean springInitializing=true;

	/**
	 * Set by preInstantiateSingletonsCalled; until then checkSkipBeanDefinition treats no
	 * definition as a new singleton, reinstantiateSingletons creates nothing and
	 * checkAndReloadBeanDefinitions never starts a check.
	 */
	private volatile boolean preInstantiateSingletonsCalled=false;

	/** Set while property resource configurers are being reprocessed. */
	public static final ThreadLocal<Boolean> disableMetadataCaching = new ThreadLocal<Boolean>();

	/**
	 * Classes queued for reprocessing on the current thread.
	 */
	private final ThreadLocal<Set<Class<?>>> changedClasses=new ThreadLocal<Set<Class<?>>>();

	/**
	 * Names of beans waiting to be rewired on this thread; addNeedsAutowire fills it and
	 * processNeedsAutowire drains the names it handled, leaving others queued for the next reload.
	 */
	private final ThreadLocal<Set<String>> needsAutowire=new ThreadLocal<Set<String>>();

	/** Stores old (pre-reload) definitions of beans */
	private final ThreadLocal<Map<String, BeanDefinition>> changedBeanDefs=new ThreadLocal<Map<String, BeanDefinition>>();

	/**
	 * Tracks prototype and other non-singleton beans so their instances can be reprocessed when
	 * their classes change.
	 */
	private final JrNonSingletonBeanSupport nonSingletonBeans=new JrNonSingletonBeanSupport(this);

	/**
	 * Cast in the constructor, so a factory of any other type fails construction with a
	 * ClassCastException.
	 */
	private final JrDefaultListableBeanFactory beanFactory;
	/**
	 * Detects changed XML bean definition files; its checkAndReload result is one of the triggers
	 * of a reload.
	 */
	private final XmlBeanDefinitionManager xmlBeanDefManager;

	private final ClassEventListener classReloaderBound; // must keep reference to avoid GC
	/**
	 * The bound wrappers are the objects registered in the constructor and removed in destroy, so
	 * the very same instances must be kept for removal to work.
	 */
	private final RequestListener requestListenerBound;
	private final ServiceRequestListener serviceRequestListenerBound;

	/**
	 * Reruns bean factory post-processors during a reload with the original definitions recorded
	 * on this thread.
	 */
	private final JrBeanFactoryPostProcessorRegistry postProcessorRegistry;
	private final ExpressionDependencyRegistry expressionDependencyRegistry;

	/**
	 * The disposer is registered first; creation events queued during a reload are released only
	 * after all beans are reprocessed.
	 */
	private final JrBeanCreationListenerGroup beanCreationListeners;
	private final JrBeanDisposer beanDisposer=new JrBeanDisposer();

	/**
	 * Classes reported by class events that are waiting to be processed.
	 */
	private final Set<Class<?>> classEvents=new HashSet<Class<?>>();

	/**
	 * Changed classes of non-singleton beans, keyed by class name.
	 */
	private final Map<String,Class<?>> nonSingletonClassEvents=new LinkedHashMap<String,Class<?>>();

	/**
	 * Names of beans that were registered as controllers.
	 */
	private final Set<String> knownControllers=new HashSet<String>();

	/**
	 * Interfaces and superclasses of added or changed beans; a singleton whose autowired field
	 * types or constructor parameter types hit this set is queued or destroyed. Emptied in the
	 * finally block of each reload.
	 */
	private final Set<Class<?>> dirtyAutowiredTypes=Collections.synchronizedSet(new HashSet<Class<?>>());
	/**
	 * Names of new singletons whose creation threw; their types are added to the dirty set at the
	 * next reload, and the set is emptied only after a reload finishes without an exception.
	 */
	private final Set<String> unsuccessfullyInstantiatedBeans=Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Property sources registered by addReloadablePropertySource; each is asked to reload on every
	 * check, in registration order.
	 */
	private final Collection<JrReloadablePropertySource> reloadablePropertySources=
		Collections.synchronizedCollection(new LinkedHashSet<JrReloadablePropertySource>());

	/**
	 * Notified once per reload in which any property source, properties bean or configurer
	 * reported a change.
	 */
	private final Collection<JrPropertyChangeListener> propertyChangeListeners=
		Collections.synchronizedCollection(new LinkedHashSet<JrPropertyChangeListener>());

	/**
	 * Import registrars rerun at each reload that gets past the check phase;
	 * registerBeanDefinitionRegistrar ignores registrations made during a reload, so a rerun
	 * cannot add itself again.
	 */
	private final List<RerunnableImportBeanDefinitionRegistrar> bdRegistrars=
		Collections.synchronizedList(new ArrayList<RerunnableImportBeanDefinitionRegistrar>());

	/**
	 * Starts at construction time, so the first check waits a full CHECK_INTERVAL;
	 * setSpringInitializing resets it the same way.
	 */
	private volatile long lastCheck=System.currentTimeMillis();
	/**
	 * True once any request callback fires, or from construction when the servlet container
	 * created the context. After that class events no longer trigger a reload directly, and
	 * checkAndReloadBeanDefinitions only runs while SPRING_MUST_CHECK is active.
	 */
	private volatile boolean hasRequestIntegration;

	/**
	 * Raised by class events for singleton classes, added or changed definitions and
	 * annotated-bean scheduling; it alone can force a reload past the early return, and it
	 * triggers the configuration post-processor run, after which it is reset.
	 */
	private volatile boolean needsConfigurationPostProcessing;
	/**
	 * True while reloadBeanDefinitions runs; beforeRequest waits on this object's monitor until
	 * the finally block clears it and calls notifyAll.
	 */
	private volatile boolean isReloading = false;
	private volatile boolean destroyed=false;
	/**
	 * Identity string of the bean factory, used in log messages and when registering with a parent
	 * reloader.
	 */
	private final String id;

	/**
	 * Child factories register themselves here through registerWithParent; the weak set does not
	 * keep them alive.
	 */
	private final Collection<JrDefaultListableBeanFactory> childBeanFactories=
		Collections.synchronizedSet(WeakUtil.<JrDefaultListableBeanFactory>createWeakHashSet());

	/*
	 * The rest are optional features
	 */

	private static final Class<? extends Annotation> controllerAnnotation=loadControllerAnnotation();

	/**
	 * Null when the scanner class is absent; onClassEvent then skips clearing its cache.
	 */
	private static final Class<?> annotationScannerClass=loadAnnotationScannerClass();

	/**
	 * Insertion-ordered so getPropertyResourceConfigurers returns configurers in the order they
	 * were registered.
	 */
	private final Collection<PropertyResourceConfigurer> propertyResourceConfigurers=
		Collections.synchronizedSet(new LinkedHashSet<PropertyResourceConfigurer>());

	/**
	 * Mapping of bean names to the registered BeanPostProcessors which have handled the bean.
	 */
	private final Map<String, Set<JrBeanPostProcessor>> beanPostProcessors=
		Collections.synchronizedMap(new HashMap<String, Set<JrBeanPostProcessor>>());

	/**
	 * Mapping of bean names and its associated AspectJ advice methods.
	 */
	private final Map<String, Set<Method>> beanAspectJAdviceMethods=
		Collections.synchronizedMap(new HashMap<String, Set<Method>>());

	/**
	 * Returned directly by getBeanProxyFactories, so callers work on the live synchronized map.
	 */
	private final Map<String, Set<Object>> beanProxyFactories =
		Collections.synchronizedMap(new HashMap<String, Set<Object>>());

	/**
	 * ConfigurableEnvironment singletons by bean name, recorded by addSingleton; their reloadable
	 * property sources are reloaded in checkAndReloadPropertySources.
	 */
	private final Map<String, ConfigurableEnvironment> environmentBeans=
		new ConcurrentHashMap<String, ConfigurableEnvironment>(1);

	/**
	 * Definition names captured at the start of the current reload; checkSkipBeanDefinition treats
	 * any name in it as old. jrDestroySingleton removes a name so a destroyed and recreated bean
	 * counts as new and is instantiated again.
	 */
	private final Set<String> beanNamesBeforeReload=Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The instanceof test needs the XmlBeanFactory class; when it cannot be loaded, the
	 * NoClassDefFoundError raised here is taken to mean the factory is not an XML factory.
	 */
	private static boolean isXmlBeanFactory(JrDefaultListableBeanFactory bf) {
		try {
			return bf instanceof XmlBeanFactory;
		} catch(NoClassDefFoundError err) {
			// XmlBeanFactory may be absent at runtime.
			return false;
		}
	}

	/**
	 * Builds the reloader in a fixed order: shared registration, listener binding, helpers, class
	 * preloading, parent registration and the initialising flag, and only last the registration
	 * with the three event sources.
	 */
	public JrBeanReloader(ConfigurableListableBeanFactory bf) {
		this.beanFactory=(JrDefaultListableBeanFactory) bf;
		this.id=MiscUtil.identityToString(beanFactory);
		this.log=BeanFactoryLogger.getLogger(beanFactory);
		springBeanReloaders.add(this);
		// Each listener is wrapped so it runs with the context class loader that was current at
		// construction.
		classReloaderBound=ClassEventListenerUtil.bindContextClassLoader(cel);
		serviceRequestListenerBound=ServiceRequestUtil.bindContextClassLoader(srl);
		requestListenerBound=RequestListenerUtil.bindContextClassLoader(rl);

		if(MonitorUtil.isActive("created_by_servlet_container")) {
			/*
			 * We are called through a call from ContextLoaderListener or any other Framework servlet.
			 */
			log.info("Context created by ContextLoaderListener or by Framework servlet, assume that we have request integration");
			// Marks request integration up front so class events are left to the request-time
			// check instead of reloading at once.
			hasRequestIntegration=true;
		}

		this.postProcessorRegistry=new JrBeanFactoryPostProcessorRegistry(bf);
		this.xmlBeanDefManager=new XmlBeanDefinitionManager(beanFactory);
		this.beanCreationListeners=new JrBeanCreationListenerGroup();
		beanCreationListeners.addListener(beanDisposer);
		Integration integration=IntegrationFactory.getInstance();

		ClassLoaderDestructionListener weak=WeakUtil.weakCDL(cdl);

		// Registering for both loaders means the destruction of either the factory's class loader
		// or the bean class loader tears this reloader down; onDestroy ignores the second
		// notification.
		integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(),weak);
		integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(),weak);

		try {
			// preload classes used later during reloading
			PropertiesFactoryBean.class.getName();
			Resource.class.getName();
			PropertiesLoaderSupport.class.getName();
		} catch(Throwable th) {
			log.info("Problem with preloading classes: {} ",th.getMessage());
		}

		this.expressionDependencyRegistry=new ExpressionDependencyRegistry();

		// Done before reloading is enabled, so the parent reloader already lists this factory
		// among its children.
		registerWithParent();

		// when created by an application context, reloading is enabled once the context has finished initializing.
		if(!MonitorUtil.isActive("created_through_appcontext")) {
			// An XmlBeanFactory leaves springInitializing true, so reloading stays off until
			// setSpringInitializing(false) is called from elsewhere.
			if(!isXmlBeanFactory(beanFactory)) {
				/*
				 * If constructed by XmlBeanFactory, then defer the initialization ...
				 */
				setSpringInitializing(false);
			}
		} else {
			log.info("JrBeanReloader for {} will wait for AppContext to finish initializing before enabling reloading.",id);
		}

		// Event sources are added only after every final field is assigned, so callbacks arriving
		// from here on find a complete reloader.
		RequestIntegrationFactory.getInstance().addRequestListener(requestListenerBound);
		ServiceRequestIntegrationFactory.getInstance().addRequestListener(serviceRequestListenerBound);
		ReloaderFactory.getInstance().addClassReloadListener(classReloaderBound);
	}

	/**
	 * Adds this factory to the parent reloader's child set when the parent is a
	 * JrDefaultListableBeanFactory with a reloader; in every other case it only logs. Calling it
	 * again adds nothing because the children are held in a set.
	 */
	public void registerWithParent() {
		Object parentBeanFactory=beanFactory.getParentBeanFactory();

		if(parentBeanFactory instanceof JrDefaultListableBeanFactory) {
			JrDefaultListableBeanFactory f=(JrDefaultListableBeanFactory) parentBeanFactory;
			JrBeanReloader parentReloader=f.getReloader();
			if(parentReloader!=null) {
				log.debug("Registered {} with parent {}",id,parentReloader.getId());
				parentReloader.childBeanFactories.add(beanFactory);
				if(log.isTraceEnabled()) {
					log.trace("registerWithParent for '" + id + "'", new RuntimeException());
				}
			} else {
				log.trace("No Reloader for parent. Unable to register {} with parent {}",id,MiscUtil.identityToString(parentBeanFactory));
			}
		} else if(parentBeanFactory!=null) {
			log.trace("Unable to register {} with parent {}",id,MiscUtil.identityToString(parentBeanFactory));
		}
	}

	public Collection<JrDefaultListableBeanFactory> getChildBeanFactories() {
		return childBeanFactories;
	}

	private final ClassLoaderDestructionListener cdl=
		new ClassLoaderDestructionListener() {
			@Override
			public void onDestroy(ClassLoader cl) {
				JrBeanReloader.this.onDestroy(cl);
			}
		};

	/**
	 * Sets destroyed before calling destroy, so the second loader's notification does nothing and
	 * destroy skips its trace log on this path.
	 */
	private void onDestroy(ClassLoader cl) {
		if(!destroyed) {
			log.info("Destroying {} because {} is being destroyed",MiscUtil.identityToString(this),MiscUtil.identityToString(cl));
			destroyed=true;
			destroy();
		}
	}

	/**
	 * Unregisters the listeners of this reloader and releases its state.
	 */
	public void destroy() {

		// Logs a stack trace only when destroy is called directly, since onDestroy has already set
		// the flag.
		if(!destroyed) {
			log.trace("Destroying Spring reloader trace",new Exception());
		}
		destroyed=true;

		// Removing the reloader from the static set and the three event sources stops further
		// callbacks before the shared state is released.
		springBeanReloaders.remove(this);

		ReloaderFactory.getInstance().removeClassReloadListener(classReloaderBound);

		RequestIntegrationFactory.getInstance().removeRequestListener(requestListenerBound);

		ServiceRequestIntegrationFactory.getInstance().removeRequestListener(serviceRequestListenerBound);

		// Releases the scanned-class manager of the factory data, then drops creation listeners
		// and known controllers.
		beanFactory.getBeanFactoryData().getScannedClassManager().destroy();
		beanCreationListeners.clear();
		knownControllers.clear();

		log.info(MiscUtil.identityToString(this) + " destroyed.");
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Every class event, whatever its type, is handed to onClassEvent, which filters out classes
	 * that do not belong to this factory.
	 */
	private final ClassEventListenerAdapter cel=new ClassEventListenerAdapter(999000) {

		@Override
		public void onClassEvent(int eventType, Class<?> klass) throws Exception {
			JrBeanReloader.this.onClassEvent(klass);
		};
	};

	/**
	 * Request callback that records request integration and runs the check; during shutdown a
	 * runtime exception is logged and swallowed, otherwise it is rethrown to the request.
	 */
	private final RequestListenerAdapter rl=new RequestListenerAdapter(999000) {

		@Override
		public void beforeRequest() throws Exception {
			hasRequestIntegration=true;

			StopWatch sw=log.createStopWatch("JrBeanReloader.beforeRequest");
			try {
				log.trace("before request checking {}",id);
				JrBeanReloader.this.beforeRequest();
				log.trace("before request checking finished {} ",id);
			} catch(RuntimeException e) {
				if(destroyed) {
					log.warn("Shutdown in progress, suppress exception: "+e,e);
				} else {
					throw e;
				}
			} finally {
				sw.stop();
			}
		}

		@Override
		public void requestFinally() throws Exception {
			// Also marks request integration at request end, so a request seen only through this
			// callback still switches off direct reloading.
			hasRequestIntegration=true;
		}
	};

	/**
	 * Same check for service requests; unlike the request listener it neither marks request
	 * integration nor suppresses exceptions.
	 */
	private final ServiceRequestListenerAdapter srl=new ServiceRequestListenerAdapter() {
		@Override
		public void beforeRequest() throws Exception {
			StopWatch sw=log.createStopWatch("JrBeanReloader.beforeServiceRequest");
			try {
				log.trace("before service request checking {}",id);
				JrBeanReloader.this.beforeRequest();
				log.trace("before service request checking finished {} ",id);
			} finally {
				sw.stop();
			}
		}
	};

	/**
	 * Waits until no reload is running on this reloader and then checks for changes.
	 */
	synchronized private void beforeRequest() throws Exception {
		// wait until no-one is reloading this one
		while(isReloading) {
			log.info("Wait until no-one reloads this JrBeanReloader");
			wait(1000);
		}

		// disable reloading check in tests
		if(TEST_HACKS_ENABLED&&MonitorUtil.isActive("MONITOR_CAMEL_DISABLE_REQUEST_LISTENER")) {
			return;
		}

		// The check is still throttled by CHECK_INTERVAL inside doCheckAndReloadBeanDefinitions.
		doCheckAndReloadBeanDefinitions();
	}

	public static void addSpringBeanEventListener(JrBeanEventListener sbel) {
		springBeanEventListeners.add(sbel);
	}

	public static void removeSpringBeanEventListener(JrBeanEventListener sbel) {
		springBeanEventListeners.remove(sbel);
	}

	public void addReloadablePropertySource(JrReloadablePropertySource ps) {
		reloadablePropertySources.add(ps);
	}

	public void addPropertyChangeListener(JrPropertyChangeListener pcl) {
		propertyChangeListeners.add(pcl);
	}

	/**
	 * Resolves the names to bean types and notifies the event listeners; an empty list sends no
	 * event.
	 */
	private void beansMayHaveChanged(List<String> beanNames) {
		if(beanNames.isEmpty()) {
			return;
		}

		if(log.isTraceEnabled())
			log.trace("Beans may have changed: {}",MiscUtil.toString(beanNames));

		beansMayHaveChanged(getBeanTypes(beanNames),new HashSet<String>(beanNames));
	}

	/**
	 * A name whose type lookup throws is logged and skipped; a type Spring cannot determine comes
	 * back as null and is added as a null element.
	 */
	private Set<Class<?>> getBeanTypes(Collection<String> beanNames) {
		Set<Class<?>> classes=new HashSet<Class<?>>();
		for(String beanName:beanNames) {
			try {
				classes.add(beanFactory.getType(beanName));
			} catch(Throwable t) {
				log.warn("failed to list bean type for " + beanName);
			}
		}
		return classes;
	}

	/**
	 * Listeners are copied under the set's lock so they may register or unregister during
	 * notification; an exception from one listener is logged and the rest are still notified.
	 */
	private void beansMayHaveChanged(Set<Class<?>> classes,Set<String> beanNames) {

		log.info("JrBeanReloader#beansMayHaveChanged: {}, {}",classes,beanNames);

		BeanChangeEvent event=new BeanChangeEvent(beanFactory,classes,beanNames);

		List<JrBeanEventListener> listeners;
		synchronized(springBeanEventListeners) {
			listeners=new ArrayList<JrBeanEventListener>(springBeanEventListeners);
		}

		for(JrBeanEventListener sbel:listeners) {
			if(sbel==null) {
				continue;
			}
			StopWatch sw=log.createStopWatch(sbel.getClass().getSimpleName()+"#beansMayHaveChanged");
			try {
				sbel.beansMayHaveChanged(event);
			} catch(Exception e) {
				log.error(e);
			} finally {
				sw.stop();
			}
		}
	}

	/**
	 * Adds classes to this thread's changed-class queue and returns true only if this call created
	 * the queue, which tells the caller to start a reload. For example, the first call with [A]
	 * returns true, a second call before processQueue runs returns false. A blocked monitor or an
	 * empty collection returns false without queueing.
	 */
	boolean queueClassChanged(Map<String, BeanWithDefinition> allSingletons, Collection<java.lang.Class<?>> klasses) {
		if(MonitorUtil.isActive("SPRING_RELOAD_BLOCK")) {
			return false;
		}
		if(klasses.size()==0) {
			return false;
		}
		log.info("Queue changed classes: {}",klasses);

		Set<Class<?>> queue=changedClasses.get();
		boolean newQueue=queue==null;
		if(newQueue) {
			queue=new LinkedHashSet<Class<?>>();
			changedClasses.set(queue);
		}
		queue.addAll(klasses);

		// The reload key is held during the scan, so code reached through getBean sees a reload in
		// progress.
		MonitorUtil.enter(RELOAD_KEY);

		SpringReloadInfo.reloadStarted();
		try {
			// Caches, per factory bean name, whether that factory's instance is one of the changed
			// classes, so each factory is fetched at most once per call.
			Map<String, Boolean> factoryBeanNames=new HashMap<String, Boolean>();
			// beans without a factory bean are never looked up
			factoryBeanNames.put(null, false);

			for(Map.Entry<String,BeanWithDefinition> beanEntry:allSingletons.entrySet()) {
				RootBeanDefinition bd=beanEntry.getValue().getBeanDefinition();

				// When a singleton's configuration-class attribute names a changed class, the live
				// definition is given that class object so later creation uses it.
				Class<?> configurationClass=(Class<?>)bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
				if(klasses.contains(configurationClass)) {
					try {
						AbstractBeanDefinition beanDefinition=(AbstractBeanDefinition)beanFactory.getBeanDefinition(beanEntry.getKey());
						beanDefinition.setBeanClass(configurationClass);
						log.info("configurationClass match {}",configurationClass.getName());
					} catch(NoSuchBeanDefinitionException ignored) {
					}
				}

				String factoryBeanName=bd.getFactoryBeanName();

				Boolean b=factoryBeanNames.get(factoryBeanName);
				if(b==null) {
					StopWatch sw=log.createStopWatch("JrBeanReloader.checkFactoryBean");
					try {
						// getBean may create the factory bean if it does not exist yet.
						Object o1=getJrDefaultListableBeanFactory().getBean(factoryBeanName);
						factoryBeanNames.put(factoryBeanName, false);
						a:for(java.lang.Class<?> c:klasses) {
							if(c.isInstance(o1)) {
								factoryBeanNames.put(factoryBeanName, true);
								break a;
							}
						}
					} finally {
						sw.stop();
					}

					b=factoryBeanNames.get(factoryBeanName);
				}

				// The map values are autoboxed true and false, which are the Boolean constants, so
				// the identity test with Boolean.TRUE is exact.
				if(Boolean.TRUE==b) {
					// add interfaces and super classes, super classes might have autowired fields
					markInterfacesDirty(beanEntry.getKey());
				}
			}

			// One is subtracted for the null entry seeded above, so only real factory bean names
			// are counted.
			log.info("Checked {} factoryes",(factoryBeanNames.size()-1));

		} finally {
			SpringReloadInfo.reloadEnded();
			MonitorUtil.exit(RELOAD_KEY);
		}

		return newQueue;
	}

	public void addNeedsAutowire(String name) {
		addNeedsAutowire(Collections.singletonList(name));
	}

	/**
	 * Queue the beans up for repopulation.
	 */
	public void addNeedsAutowire(List<String> names) {
		log.debug("Queueing beans for repopulation: {}",names);

		Set<String> queue=needsAutowire.get();
		boolean newQueue=queue==null;
		if(newQueue) {
			queue=new LinkedHashSet<String>();
			needsAutowire.set(queue);
		}

		queue.addAll(names);
	}

	/**
	 * Does nothing when the factory has no reloader.
	 */
	public static void addNeedsAutowire(JrDefaultListableBeanFactory bf, List<String> names) {
		JrBeanReloader reloader=bf.getReloader();
		if(reloader!=null)
			reloader.addNeedsAutowire(names);
	}

	/**
	 * Filters the event (destroyed reloader, factory locked by another thread, class unknown to
	 * this factory), then records it, queues non-singleton changes and flags post-processing;
	 * without request integration it processes the events at once.
	 */
	private void onClassEvent(Class<?> klass) {
		if(destroyed) {
			return;
		}

		if(!mayProcessClassEvent()) {
			return;
		}

		if(!isKnownBeanClass(klass)) {
			return;
		}

		if(annotationScannerClass!=null) {
			// new spring introduced a cache.
			ReflectionUtil.invokeStaticByArgs(annotationScannerClass, "clearCache", new Object[0]);
		}

		synchronized(classEvents) {
			classEvents.add(klass);
		}

		if(nonSingletonBeans.hasBean(klass)) {
			queueNonSingletonClassChanged(klass);
			nonSingletonBeans.queueChangedClass(klass);
		}

		if(hasSingletonClass(klass)) {
			// issue a configuration post-processing run since too many things depend on a given event
			needsConfigurationPostProcessing=true;
		}

		if(!hasRequestIntegration) {
			// reprocess classes directly
			processClassEvents(new LinkedHashMap<String,BeanWithDefinition>(beanFactory.jrGetSingletons()));
		}
	}

	/**
	 * A change to a nested class counts for the outer class: for Outer$Inner, the check is
	 * repeated for Outer when Inner itself is not a singleton class.
	 */
	private boolean hasSingletonClass(Class<?> klass) {
		if(beanFactory.hasSingletonClass(klass))
			return true;
		if(klass.getEnclosingClass()!=null)
			return hasSingletonClass(klass.getEnclosingClass());
		return false;
	}

	private void queueNonSingletonClassChanged(Class<?> klass) {
		nonSingletonClassEvents.put(klass.getName(),klass);
	}

	/**
	 * Copies each recorded class plus all its enclosing classes under the lock, then clears the
	 * events; for Outer$Inner$Deep the set gets Deep, Inner and Outer. A reload starts only when
	 * the queue was new on this thread.
	 */
	private void processClassEvents(Map<String, BeanWithDefinition> allSingletons) {
		StopWatch sw=log.createStopWatch("JrBeanReloader.processClassEvents");
		try {
			Set<Class<?>> set=new HashSet<Class<?>>(classEvents.size());
			synchronized(classEvents) {
				for(Class<?> clazz:classEvents) {
					Class<?> c=clazz;
					while(c!=null) {
						set.add(c);
						c=c.getEnclosingClass();
					}
				}
				classEvents.clear();
			}
			log.info("process {} classes from class events",set.size());
			if(queueClassChanged(allSingletons,set)) {
				// When called from reloadBeanDefinitionsInternal the reload key is active, so this
				// call returns at once and only the queueing takes effect.
				reloadBeanDefinitions();
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Checks whether the bean definition should be ignored.
	 *
	 * BeanDefinition is skipped, if it is not singleton, is marked abstract, is lazy init definition, if it is already
	 * recorded as a singleton, if the bean existed before the reload or if singletons have not been pre-instantiated yet.
	 */
	private static boolean checkSkipBeanDefinition(JrDefaultListableBeanFactory bf, String beanName, BeanDefinition bd,
		Set<String> existingBeans) {
		if(!bd.isSingleton()) {
			// we do not handle non-singleton beans here.
			return true;
		} else if(bd.isAbstract()) {
			// abstract beans are not created anyways, bean descriptors can be used to construct related beans.
			return true;
		} else if(bd.isLazyInit()) {
			return true;
		} else if(bf.containsSingleton(beanName)) {
			// this bean definition is already recorded as a singleton so skip it this iteration.
			return true;
		} else if(existingBeans.contains(beanName)) {
			// the bean was known before the reload, so it is not a newly added bean.
			return true;
		} else if(!bf.getReloader().isPreInstantiateSingletonsCalled()) {
			// Before preInstantiateSingletons has run, no definition counts as a new singleton to
			// create.
			return true;
		}
		BeanFactoryLogger.getLogger(bf).trace("New singleton: {}",beanName);
		return false;
	}

	/**
	 * Adds the interfaces and superclasses of a bean's type, as reported by ClassInspectionUtil,
	 * to the dirty set. Class-based definitions use the bean class and FactoryBean classes are
	 * skipped; factory-method definitions use the resolved method's return type; definitions with
	 * neither add nothing.
	 */
	private void markInterfacesDirty(String beanName) {
		if(!AUTOWIRE_BEAN_ENABLED||!ANNOTATED_BEANS_ENABLED) {
			return;
		}

		BeanDefinition bd=beanFactory.jrGetMergedLocalBeanDefinition(beanName);

		if(bd instanceof RootBeanDefinition) {
			RootBeanDefinition rbd=(RootBeanDefinition)bd;
			Collection<Class<?>> parents=null;

			if(rbd.hasBeanClass()&&rbd.getFactoryMethodName()==null) {
				Class<?> klass=rbd.getBeanClass();
				if(klass!=null&&FactoryBean.class.isAssignableFrom(klass))
					return; // skip superclasses
				parents=ClassInspectionUtil.getInterfacesAndSuperClasses(klass);
			} else {
				Method method=rbd.getResolvedFactoryMethod();
				if(method!=null) {
					Class<?> beanType=method.getReturnType();
					parents=ClassInspectionUtil.getInterfacesAndSuperClasses(beanType);
				}
			}

			if(parents!=null) {
				log.info("After adding '"+beanName+"' it might be necessary to reconfigure beans with following types of injected fields: "+parents);
				dirtyAutowiredTypes.addAll(parents);
			}
		}
	}

	/**
	 * Marks the types of newly added beans dirty and schedules configuration post-processing.
	 */
	private void beanDefinitionsAdded(List<String> beanNames) {
		// Every name raises the post-processing flag, even a null one, which is only left out of
		// the log.
		for(String beanName:beanNames) {
			markInterfacesDirty(beanName);
			needsConfigurationPostProcessing=true;
			if(beanName!=null)
				log.infoEcho("Adding bean '{}'",beanName);
		}
	}

	/**
	 * Called right before scanned bean definition is registered.
	 *
	 * If method returns true, then original definition remains unchanged.
	 *
	 * If method returns false, then spring tries to register the new scanned bean definition.
	 *
	 * @return true if spring registration should be skipped, otherwise false
	 */
	public static boolean beforeRegisterBeanDefinition(Object defaultListableBeanFactory, String name,
		BeanDefinition def) {

		// The old definition is taken first from this thread's recorded originals, then the live
		// map, then the removed-definitions store. The recorded original wins so that a name
		// registered twice in one reload is still compared against its pre-reload definition.
		if(isReloadingBeanDefinitions()&&defaultListableBeanFactory instanceof JrDefaultListableBeanFactory) {
			JrBeanReloader reloader=((JrDefaultListableBeanFactory)defaultListableBeanFactory).getReloader();
			if(reloader!=null) {
				BeanDefinition oldDef=reloader.getOriginalBeanDefinition(name);
				if(oldDef==null)
					oldDef=reloader.beanFactory.jrGetBeanDefinitionMap().get(name);

				if(oldDef==null) {
					JrBeanFactoryData data=reloader.beanFactory.getBeanFactoryData();
					oldDef=data.getRemovedBeanDefinition(name);
				}

				boolean skipRegister=reloader.beforeRegisterBeanDefinition(name, def, oldDef);

				if(!skipRegister) {
					// Records the original only when registration goes ahead; the value is null
					// for a bean that did not exist before.
					reloader.addChangedBeanDefiniton(name, oldDef);
				}

				return skipRegister;
			}
		}
		return false;
	}

	/*
	 * Returns true if registration of the new definition should be skipped.
	 */
	private boolean beforeRegisterBeanDefinition(String name, BeanDefinition def, BeanDefinition oldDef) {
		// A definition from a different source file than the old one keeps the old one: a bean
		// from b.xml does not replace one from a.xml. When both sources end in .class the skip
		// applies only if the class name is unchanged or the old one is unknown.
		if(oldDef!=null) {
			String file=getSource(def);
			String oldFile=getSource(oldDef);

			if(file!=null&&!file.equals(oldFile)) {
				if(file.endsWith(".class")&&oldFile!=null&&oldFile.endsWith(".class")) {
					// annotations can register 'same' beans repeatedly.
					boolean sameClass=oldDef.getBeanClassName()==null||oldDef.getBeanClassName().equals(def.getBeanClassName());
					if(sameClass) {
						log.info("Bean '{}' loaded from '{}' instead of '{}', skip the reload",new Object[]{name, oldFile, file});
						return true;
					}
				} else {
					log.info("Bean '{}' loaded from '{}' instead of '{}', skip the reload",new Object[]{name, oldFile, file});
					return true;
				}
			}
		}

		if(oldDef!=null) {
			// Copies the constructor signature recorded on the old definition so the constructor
			// comparison in handleChangedBean has both sides to compare.
			if(def instanceof JrBeanDefinition&&oldDef instanceof JrBeanDefinition) {
				JrBeanDefinition jrOldDef=(JrBeanDefinition)oldDef;
				JrBeanDefinition jrDef=(JrBeanDefinition)def;
				if(jrDef.getUsedConstructorSignature()==null&&jrOldDef.getUsedConstructorSignature()!=null) {
					// used to determine if changes have really been done.
					jrDef.setUsedConstructorSignature(jrOldDef.getUsedConstructorSignature());
				}

			}

			// config class
			if(oldDef.getAttribute("com.talnolio.jrebel.spring.configuration.class")!=null) {
				// Configuration-class definitions are removed outright and the new one is
				// registered as if it were a new bean.
				beanFactory.jrRemoveBeanDefinition(name);
				// handle it as new
				return false;
			}

			// remove instance of bean on class change
			String className=oldDef.getBeanClassName();
			// A changed bean class destroys the existing instance as well as the definition, so
			// the next lookup builds an object of the new class.
			if(className!=null&&!className.equals(def.getBeanClassName())) {
				log.info("Removing bean due to class change: "+name+" class changed from "+className+" to "+def.getBeanClassName());
				ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,name);
				beanFactory.jrRemoveBeanDefinition(name);
				return false;
			}

		}

		// In all remaining cases the old definition is removed so the new one is registered in its
		// place.
		beanFactory.jrRemoveBeanDefinition(name);
		return false;
	}

	/**
	 * Makes the bean count as new in getNewSingletonNames, so it is instantiated again in this
	 * reload.
	 */
	private void removeBeanForReloading(String beanName) {
		beanNamesBeforeReload.remove(beanName);
	}

	/**
	 * Forgets the bean for the current reload before destroying the singleton; the factory is
	 * destroyed either way, even without a reloader.
	 */
	public static void jrDestroySingleton(JrDefaultListableBeanFactory bf, String beanName) {
		JrBeanReloader reloader=bf.getReloader();
		if(reloader!=null)
			reloader.removeBeanForReloading(beanName);
		bf.jrDestroySingleton(beanName);
	}

	/**
	 * beforeRegisterBeanDefinition reads this map before anything else, so a second registration
	 * of a name in the same reload stores the same first original again.
	 */
	private void addChangedBeanDefiniton(String beanName, BeanDefinition originalDef) {
		Map<String, BeanDefinition> beans=changedBeanDefs.get();
		if(beans==null) {
			beans=new LinkedHashMap<String, BeanDefinition>();
			changedBeanDefs.set(beans);
		}
		beans.put(beanName, originalDef);
	}

	public boolean hasChangedBeanDefiniton(String beanName) {
		Map<String, BeanDefinition> beans=changedBeanDefs.get();
		if(beans==null) {
			return false;
		}
		return beans.containsKey(beanName);
	}

	private BeanDefinition getOriginalBeanDefinition(String beanName) {
		Map<String, BeanDefinition> beans=changedBeanDefs.get();
		if(beans==null) {
			return null;
		}
		return beans.get(beanName);
	}

	/**
	 * Set to null rather than emptied, so hasChangedBeanDefiniton and getOriginalBeanDefinition
	 * report nothing until the next registration creates a new map.
	 */
	private void clearChangedBeanDefinitons() {
		changedBeanDefs.set(null);
	}

	private static final String BEAN_COMPARE_KEY="spring-bean-compare-"+MiscUtil.identityToString(JrBeanReloader.class);

	/**
	 * The compare key is held during comparison, so processBeanName strips '#' suffixes from names
	 * generated while comparing.
	 */
	private static boolean compareBeanDefinition(BeanDefinition def, BeanDefinition oldDef) {
		MonitorUtil.enter(BEAN_COMPARE_KEY);
		try {
			return FactoryBeanCompareUtil.isFactoryBeansEquals(def,oldDef);
		} finally {
			MonitorUtil.exit(BEAN_COMPARE_KEY);
		}
	}

	public static String marshalPropertyValue(Object value) {
		return PropertyValueMarshallingUtil.marshalValue(value);
	}

	/**
	 * Plain equality of the two definitions while the compare key is active, without the
	 * factory-bean comparison.
	 */
	public static boolean compareBeanDefinitionIgnoringAttributes(BeanDefinition def, BeanDefinition oldDef) {
		MonitorUtil.enter(BEAN_COMPARE_KEY);
		try {
			// plain object compare which ignores attributes.
			return MiscUtil.objectEquals(def,oldDef);
		} finally {
			MonitorUtil.exit(BEAN_COMPARE_KEY);
		}
	}

	/**
	 * Returns false unless both arguments are holders, including when both are null.
	 */
	public static boolean equalBeanHolders(Object holder, Object oldHolder) {
		if(holder instanceof BeanDefinitionHolder&&oldHolder instanceof BeanDefinitionHolder) {
			MonitorUtil.enter(BEAN_COMPARE_KEY);
			try {
				return ((BeanDefinitionHolder)holder).equals(oldHolder);
			} finally {
				MonitorUtil.exit(BEAN_COMPARE_KEY);
			}
		}
		return false;
	}

	/**
	 * Touching Environment throws NoClassDefFoundError when the class is missing, which is read as
	 * "no environment support".
	 */
	private static boolean hasEnvironment() {
		try {
			Environment.class.getName();
			return true;
		} catch(NoClassDefFoundError err) {
			return false;
		}
	}

	/**
	 * Returns a comparable source location: the canonical file path, else the canonical path of a
	 * file URL, else the URL text. A DescriptiveResource or a missing resource gives null, and a
	 * root definition may fall back to its decorated definition's source.
	 */
	private static String getSource(BeanDefinition bd) {
		if(bd instanceof AbstractBeanDefinition) {
			Resource res=((AbstractBeanDefinition)bd).getResource();
			if(res!=null) {
				if(res instanceof DescriptiveResource) {
					return null;
				}
				try {
					File file=res.getFile();
					return file!=null?file.getCanonicalPath():null;
				} catch(IOException e) {
					try {
						URL url=res.getURL();
						if(ResourceUtils.isFileURL(url)) {
							File f=ResourceUtils.getFile(url);
							return f.getCanonicalPath();
						}
						return url!=null?url.toString():null;
					} catch(Exception e2) {
						// Only on Spring versions that have getDecoratedDefinition; the decorated
						// definition's own source is tried recursively.
						if(bd instanceof RootBeanDefinition&&isSpring30RootBeanDefinition()) {
							BeanDefinitionHolder holder=((RootBeanDefinition)bd).getDecoratedDefinition();
							if(holder!=null) {
								bd=holder.getBeanDefinition();
								if(bd!=null) {
									return getSource(bd);
								}
							}
						}
						staticLog.warn("Failed to get file for: "+res+": "+e.getMessage());
						return null;
					}
				} catch(Exception e) {
					staticLog.info("Getting file for '"+res+"' failed with: "+e.getMessage(),e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Probes with reflection on every call; a missing method means an older root definition
	 * without decoration support.
	 */
	private static boolean isSpring30RootBeanDefinition() {
		try {
			return RootBeanDefinition.class.getDeclaredMethod("getDecoratedDefinition")!=null;
		} catch(NoSuchMethodException e) {
			return false;
		}
	}

	public static boolean isComparingBeanDefinitions() {
		return MonitorUtil.isActive(BEAN_COMPARE_KEY);
	}

	/**
	 * While the factory is locked, only the thread holding its lock may queue class events; other
	 * threads' events are dropped.
	 */
	private boolean mayProcessClassEvent() {
		// if locked, then only allowed by the same thread that locked it.
		return !beanFactory.isLocked()||Thread.holdsLock(beanFactory.getBeanFactoryLock());
	}

	public static boolean isReloadingBeanDefinitions() {
		return MonitorUtil.isActive(RELOAD_KEY);
	}

	public static boolean isReloadingDisabled() {
		return MonitorUtil.isActive(DISABLE_RELOAD_KEY);
	}

	public static void disableReloadingBeanDefinitions() {
		MonitorUtil.enter(DISABLE_RELOAD_KEY);
	}

	public static void enableReloadingBeanDefinitions() {
		MonitorUtil.exit(DISABLE_RELOAD_KEY);
	}

	public static boolean isScopedBeanAware() {
		return MonitorUtil.isActive(SCOPED_BEAN_KEY);
	}

	public static void enterScopedBeanAware() {
		MonitorUtil.enter(SCOPED_BEAN_KEY);
	}

	public static void exitScopedBeanAware() {
		MonitorUtil.exit(SCOPED_BEAN_KEY);
	}

	public void preInstantiateSingletonsCalled() {
		this.preInstantiateSingletonsCalled=true;
	}

	public boolean isPreInstantiateSingletonsCalled() {
		return preInstantiateSingletonsCalled;
	}

	/**
	 * Runs a check only when the reloader exists, is initialised, not destroyed, singletons have
	 * been pre-instantiated, no reload is running, reloading is not disabled on this thread, and
	 * request integration is absent or SPRING_MUST_CHECK is active.
	 */
	public static void checkAndReloadBeanDefinitions(JrDefaultListableBeanFactory defaultListableBeanFactory) {
		JrBeanReloader reloader=defaultListableBeanFactory.getReloader();
		if(reloader!=null) {
			if(!reloader.springInitializing) {
				if(!reloader.destroyed) {
					/*
					 * Callbacks from spring may run while a reload is in progress or while requests are handled by the
					 * request integration; those are not checked here.
					 */
					if(reloader.preInstantiateSingletonsCalled && !reloader.isReloading && !isReloadingDisabled() &&
						(!reloader.hasRequestIntegration||MonitorUtil.isActive("SPRING_MUST_CHECK"))) {
						reloader.doCheckAndReloadBeanDefinitions();
					}
				}
			}
		}
	}

	/**
	 * Throttles checks: with CHECK_INTERVAL 2000 and lastCheck 10000, a call at 11500 sees
	 * threshold 12000 and returns. Failures are logged, and lastCheck is updated even after a
	 * failure, so a broken configuration is not retried before the interval passes.
	 */
	private void doCheckAndReloadBeanDefinitions() {

		long currentTimeMillis=System.currentTimeMillis();
		long threshold=lastCheck+CHECK_INTERVAL;
		if(threshold>currentTimeMillis)
			return;

		try {
			reloadBeanDefinitions();
		} catch(Throwable t) {
			if(destroyed) {
				log.warn("Shutdown in progress, suppress exception: "+t,t);
			} else {
				log.errorEcho("Failed to reload spring configuration",t);
			}
		}

		lastCheck=System.currentTimeMillis();
	}

	/**
	 * Only queues the class; the return value of the instance method is ignored, so no reload is
	 * started from here.
	 */
	public static void queueClassChanged(java.lang.Class<?> klass, Object beanFactory) {

		if(MonitorUtil.isActive("SPRING_RELOAD_BLOCK")) {
			return;
		}
		if(beanFactory instanceof JrDefaultListableBeanFactory) {
			JrBeanReloader reloader=((JrDefaultListableBeanFactory)beanFactory).getReloader();
			if(reloader!=null) {
				reloader.queueClassChanged(new LinkedHashMap(reloader.getJrDefaultListableBeanFactory().jrGetSingletons()),
					Arrays.asList(new Class<?>[] { klass }));
			}
		}

	}

	/**
	 * Checks for configuration changes and reprocesses the affected beans, unless a reload is already running.
	 */
	private void reloadBeanDefinitions() {

		if(springInitializing||destroyed||MonitorUtil.isActive("SPRING_RELOAD_BLOCK"))
			return;
		if(isReloadingBeanDefinitions()) {
			// already running reload procedure
			return;
		}

		isReloading=true;
		MonitorUtil.enter(RELOAD_KEY);
		SpringReloadInfo.reloadStarted();

		try {
			log.trace("start reload on {}",MiscUtil.identityToString(beanFactory));

			// forget which beans were reconfigured during the previous reload
			clearReconfigured();

			// Reconfigured beans are recorded per thread, so clearing at both start and end limits
			// the record to this reload.
			reloadBeanDefinitionsInternal();
		} finally {

			log.trace("finisehd reload on {}",MiscUtil.identityToString(beanFactory));

			beanDisposer.cleanUp();

			clearReconfigured();

			SpringReloadInfo.reloadEnded();
			MonitorUtil.exit(RELOAD_KEY);
			synchronized(this) {
				isReloading=false;
				notifyAll();
			}
		}
	}

	/**
	 * Compares every definition recorded as changed on this thread and queues the affected classes
	 * with one queueClassChanged call.
	 */
	private void handleChangedBeans(Map<String, BeanWithDefinition> allSingletons) {
		Map<String, BeanDefinition> changedBeans=changedBeanDefs.get();
		if(changedBeans==null)
			return;

		// check old beans
		List<Class<?>> queueClassChanged=new ArrayList<Class<?>>();
		for(Map.Entry<String,BeanDefinition> me:changedBeans.entrySet()) {
			String beanName=me.getKey();
			BeanDefinition beanDef=me.getValue();
			handleChangedBean(queueClassChanged, beanName, beanDef);
		}

		queueClassChanged(allSingletons,queueClassChanged);

	}

	/**
	 * Checks one changed bean in a fixed order: changed constructor, changed post-processors, then
	 * changed definition. Each of the first checks destroys the singleton and returns, so later
	 * checks never run on a destroyed bean.
	 */
	private void handleChangedBean(List<Class<?>> queueClassChanged, String name, BeanDefinition oldDef) {
		BeanDefinition def=beanFactory.jrGetBeanDefinitionMap().get(name);
		Object bean=beanFactory.getSingleton(name);
		if(def!=null&&bean!=null) { // singleton is readily present.
			// The bean's class is brought up to date first, so the comparisons below see the
			// current class.
			ReloaderFactory.getInstance().checkAndReload(bean.getClass());

			log.trace("Refreshing singleton: {}, class: {}",name,bean.getClass());

			if(SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
				// check if constructor args have changed. But only for existing singletons.
				try {
					if(oldDef==null) {
						log.info("Not removing singleton as old bean definition was not found : "+name);
					} else if(BeanConstructorCompareUtil.hasConstructorSignatureChanged(name, def, oldDef, beanFactory)){
						log.info("Removing singleton with changed constructor arguments: "+name);
						ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,name);
						return; // skip other checks
					}else {
						log.info("Not removing singleton with unchanged constructor arguments: "+name);
					}
				} catch(NoSuchBeanDefinitionException e) {
					log.error(e);
				}
			}

			// check if post processors have changed
			try {
				if(BeanPostProcessorUtil.postProcessorsChanged(beanFactory,name,JrBeanWrapper.unwrap(bean))) {
					log.info("Removing singleton with changed post processors: "+name);
					ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,name);
					return; // skip other checks as we've already destroyed it
				}
			} catch(NoSuchBeanDefinitionException e) {
				log.error(e);
			}

			// bean definition has changed
			if(oldDef!=null&&!compareBeanDefinition(def,oldDef)) {
				if(SpringPluginConfiguration.RELOAD_FACTORYBEANS&&bean instanceof FactoryBean) {
					// factory beans are recreated only when factory bean reloading is enabled.
					log.info("Removing factory bean '{}' of type '{}'",name,bean.getClass().getName());
					ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,name);
					return; // skip other checks as we've already destroyed it
				}
				this.needsConfigurationPostProcessing=true;
				Object unwrapped=JrBeanWrapper.unwrap(bean);
				// The unwrapped class is queued so the bean is reconfigured in place rather than
				// recreated.
				queueClassChanged.add(unwrapped.getClass());
			}

		} else if(SpringPluginConfiguration.NONSINGLETON_RELOAD&&def!=null&&oldDef!=null
			&&!compareBeanDefinition(def,oldDef)) {
			/*
			 * no singleton, perhaps prototype, perhaps unmanaged.
			 */
			Class<?> clazz=nonSingletonBeans.resolveBeanNameToClass(name);
			if(clazz!=null) {
				this.needsConfigurationPostProcessing=true;
				queueClassChanged.add(clazz);
			}
		}
	}

	/**
	 * Runs a reload in two phases: a check phase that reloads properties, XML and scans and
	 * returns early when nothing changed, and an apply phase that rebuilds, reprocesses and
	 * notifies. The second finally block clears all per-reload state even when the apply phase
	 * throws.
	 */
	private void reloadBeanDefinitionsInternal() {

		StopWatch swCheck=log.createStopWatch("JrBeanReloader.reloadBeanDefinitions#check");
		boolean propsChanged=false;
		boolean propertyResourceConfigurerChanged=false;
		boolean scanned=false;
		Set<String> beansBeforeRescan;
		try {

			JrSingleClassScanUtil.clearCache();

			// original bean names
			beansBeforeRescan=new HashSet<String>(Arrays.asList(beanFactory.getBeanDefinitionNames()));

			// Captured before any rescan so definitions added during this reload are recognised as
			// new.
			beanNamesBeforeReload.clear();
			beanNamesBeforeReload.addAll(beansBeforeRescan);

			// The compound assignment evaluates each check every time, so all property sources are
			// reloaded even after one reports a change.
			propsChanged|=logIfTrue(PropertiesFactoryBeanHelper.checkAndReloadProperties(beanFactory),
				"There are changes in PropertiesFactoryBean");
			propsChanged|=logIfTrue(checkAndReloadPropertySources(),
				"There are changes in ConfigurableEnvironment");
			propertyResourceConfigurerChanged=logIfTrue(PropertyResourceConfigurerHelper.checkAndReloadProperties(this),
				"There are changes in PropertyResourceConfigurer");
			// Configurer changes count as property changes but are also kept apart, because only
			// they trigger scheduling of annotated beans.
			propsChanged|=propertyResourceConfigurerChanged;

			scanned=BeansRescanner.checkRescan(beanFactory);

			boolean xmlReloaded=xmlBeanDefManager.checkAndReload();
			if(xmlReloaded||propsChanged) {
                try
                {
                    // Metadata caching is turned off for this thread while configurers are
                    // reprocessed and set back to null afterwards, so other work on the thread is
                    // unaffected.
                    disableMetadataCaching.set(true);
                    PropertyResourceConfigurerHelper.cleanValueResolverCache(beanFactory);
                    propsChanged |= logIfTrue(PropertyResourceConfigurerHelper.reprocessPropertyConfigurers(this,beanFactory),
                		"There are reprocess changes in PropertyResourceConfigurer");
                }
                finally
                {
                    disableMetadataCaching.set(null);
                }
			}

			log.info("Checking: {} Xml reloaded: {} Properties changed: {} Scanned: {}",MiscUtil.identityToString(beanFactory),
				xmlReloaded,propsChanged,scanned);

			// Nothing to do unless XML, properties, scanning, class events or the post-processing
			// flag report work.
			if(!xmlReloaded&&!propsChanged&&!scanned&&classEvents.isEmpty()&&!needsConfigurationPostProcessing) {
				return;
			} else if(destroyed) {
				log.warn("Undeploy in progress, no need to continue reloading");
				return;
			}
		} finally {
			swCheck.stop();
		}

		StopWatch sw=log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");
		try {
			if(scanned) {
				BeansRescanner.rescan(beanFactory);
			}

			if(propsChanged) {
				for(JrPropertyChangeListener r:new ArrayList<JrPropertyChangeListener>(propertyChangeListeners)) {
					r.onPropertiesChanged();
				}
			}

			// Snapshot of the singletons before any bean is destroyed or created in this reload.
			Map<String, BeanWithDefinition> allSingletons=
				new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons());

			if(propertyResourceConfigurerChanged) {
				// schedule to scan for annotations.
				scheduleAnnotatedBeansForReload(allSingletons);
			}

			for(RerunnableImportBeanDefinitionRegistrar registrar:new ArrayList<RerunnableImportBeanDefinitionRegistrar>(bdRegistrars)) {
				registrar.rerun();
			}

			// Post-processors are rerun before the comparison, so handleChangedBeans reads every
			// original recorded on this thread, including those recorded during the rerun.
			postProcessorRegistry.rerunPostProcessors(changedBeanDefs.get()); // might contain JrBeanDefinition instances!
			handleChangedBeans(allSingletons);

			// Taken from the snapshot before class events are processed, so it lists the classes
			// of the singletons that exist at this point.
			List<Class<?>> reloadableSingletonClasses=getReloadableSingletonClasses(allSingletons);

			// The reload key is active, so this call only queues the recorded class events.
			processClassEvents(allSingletons);

			for(Map.Entry<String,BeanWithDefinition> beanEntry:allSingletons.entrySet()) {
				String beanName=beanEntry.getKey();

				if(beanFactory.isFrameworkInternalBeanName(beanName)) {
					// spring internal beans.
					log.trace("Not removing framework internal bean {}",beanName);
					continue;
				}

				RootBeanDefinition bd=beanEntry.getValue().getBeanDefinition();

				Class<?> configurationClass=(Class<?>)bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
				ReloaderFactory.getInstance().checkAndReload(configurationClass);

				ConfigurationReloaderHolder.getInstance().checkForRemovedBeanConfiguration(beanFactory, beanName, bd);
			}

			// Computed with the pre-rescan names, so existing beans are not inspected unless they
			// are registered controllers.
			Map<String, Class<?>> controllers=getControllers(beansBeforeRescan);

			List<String> earlyNewBeanNames=getNewSingletonNames();

			// mark types of the new beans dirty
			beanDefinitionsAdded(earlyNewBeanNames);

			/*
			 * Reprocesses beans whose dependencies have changed.
			 */
			if(ANNOTATED_BEANS_ENABLED&&AUTOWIRE_BEAN_ENABLED) {
				// Classes already reported by class events are left out because they are queued
				// anyway.
				List<Class<?>> classes=findBeansWithDirtyFieldDependencies(reloadableSingletonClasses);
				queueClassChanged(allSingletons,classes);
			}

			// Taken again because the steps above may have destroyed or created singletons.
			allSingletons=new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons());

			Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass=
				new HashMap<Class<?>, Map<String, BeanWithDefinition>>();

			// queue classes that need reprocessing
			if(needsConfigurationPostProcessing) {
				ConfigurationReloaderHolder.getInstance().prepareRunPostProcessor(this,allSingletons,singletonsForClass,beanFactory);
				List<String> newBeanNames=getNewSingletonNames();
				// Names present now but not before: with early [a] and new [a, b], only b is
				// reported as added late.
				List<String> added=subtract(earlyNewBeanNames,newBeanNames);
				beanDefinitionsAdded(added); // only newly added definitions (late)
				earlyNewBeanNames.addAll(added);
				ConfigurationReloaderHolder.getInstance().runPostProcessor(this,allSingletons,beanFactory);
				needsConfigurationPostProcessing=false;
			}

			List<String> lateNewBeanNames=getNewSingletonNames();
			List<String> justNewBeans=subtract(earlyNewBeanNames,lateNewBeanNames);
			beanDefinitionsAdded(justNewBeans); // only newly added definitions after post-processor (late)

			/*
			 * If it's a new bean, spring might have not even attempted to create it if there were no prior requests to
			 * those beans.
			 */
			reinstantiateSingletons(lateNewBeanNames);

			// The union removes duplicates and does not keep order.
			beansMayHaveChanged(union(earlyNewBeanNames,lateNewBeanNames,changedBeanDefNames()));

			/*
			 * Reinjects @Value annotated fields so that applications can use the new property values.
			 */
			if(ANNOTATED_BEANS_ENABLED&&propsChanged) {
				// Every singleton in the snapshot has its @Value fields resolved again, whether or
				// not its class changed.
				for(Map.Entry<String,BeanWithDefinition> beanEntry:allSingletons.entrySet()) {
					BeanWithDefinition beanWithDef=beanEntry.getValue();
					Object instance=beanWithDef.getBean();
					reinjectValueFields(beanEntry.getKey(),instance);
				}
			}

			if(controllerAnnotation!=null) {

				/*
				 * New controller beans without a singleton need a notification that their classes have changed.
				 */
				List<Class<?>> queueClassChanged=new ArrayList<Class<?>>();
				for(Map.Entry<String,Class<?>> me:controllers.entrySet()) {
					String beanName=me.getKey();
					Class<?> controllerClass=me.getValue();
					ReloaderFactory.getInstance().checkAndReload(controllerClass);
					// Only controllers that are new in this reload and have no singleton of their
					// class are queued.
					boolean isNewNonSingleton=!beansBeforeRescan.contains(beanName)
						&&!beanFactory.hasSingletonClass(controllerClass);
					if(isNewNonSingleton) {
						log.info("@Controller class {} changed, notifying listeners.",controllerClass);
						queueClassChanged.add(controllerClass);
					}
				}

				queueClassChanged(allSingletons,queueClassChanged);
			}

			nonSingletonBeans.prepareNonSingletonBeans(allSingletons);

			// add reprocess beans
			processQueue(allSingletons,singletonsForClass,new JrBeanProcessor() {

				public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass,
					Set<Class<?>> processLater) {
					if(!PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
						JrBeanReloader.this.reprocess(singletonsForClass,klass);
					}
					return true;
				}
			});

			/*
			 * Rewires beans that were queued for repopulation.
			 */
			processNeedsAutowire(allSingletons);

			// release queued bean creation events
			beanCreationListeners.releaseEvents();

			/*
			 * Mark bean definitions as not scanned after a change, to allow re-scanning.
			 */
			String[] names=beanFactory.getBeanDefinitionNames();
			// Every reload-aware definition is marked as not scanned, so a later rescan inspects
			// it again.
			for(String beanDefName:names) {
				BeanDefinition bd=beanFactory.getBeanDefinition(beanDefName);
				if(bd instanceof JrBeanDefinition)
					((JrBeanDefinition)bd).setScanned(false);
			}

			// Reached only when nothing above threw, so failed names are kept for the next
			// reload's dirty-type check.
			clearUnsuccessfullyInstatiatedBeansAfterSuccesfulReload();

		} finally {
			beanNamesBeforeReload.clear();

			dirtyAutowiredTypes.clear();
			nonSingletonClassEvents.clear();
			clearChangedBeanDefinitons();
			nonSingletonBeans.doneReloading();
			beanFactory.getBeanFactoryData().getScannedClassManager().clearDirty();
			sw.stop();
		}
	}

	/**
	 * Outside a reload returns every definition name unfiltered. During a reload it drops names
	 * whose transformed name has no definition and names rejected by checkSkipBeanDefinition,
	 * under the definition map's lock.
	 */
	private List<String> getNewSingletonNames() throws BeansException {
		Map<String, BeanDefinition> beanDefinitionMap=beanFactory.jrGetBeanDefinitionMap();
		synchronized(beanDefinitionMap) {
			ArrayList<String> beanDefinitionNames=new ArrayList<String>(
				Arrays.asList(beanFactory.getBeanDefinitionNames()));
			if(!isReloadingBeanDefinitions()) {
				return beanDefinitionNames;
			}

			Iterator<String> i=beanDefinitionNames.iterator();
			while(i.hasNext()) {
				String name=i.next();
				String beanName=beanFactory.jrTransformedBeanName(name);
				if(!beanDefinitionMap.containsKey(beanName)) {
					i.remove();
					continue;
				}

				BeanDefinition bd=beanFactory.jrGetMergedLocalBeanDefinition(beanName);
				if(checkSkipBeanDefinition(beanFactory,beanName,bd,beanNamesBeforeReload)) {
					i.remove();
				}
			}

			log.info("New singletons: {}",beanDefinitionNames);
			return beanDefinitionNames;
		}
	}

	private void clearUnsuccessfullyInstatiatedBeansAfterSuccesfulReload() {
		unsuccessfullyInstantiatedBeans.clear();
	}

	/**
	 * Set-based union; duplicates are dropped and the order of the result is not defined.
	 */
	private List<String> union(List<String> l1, List<String> l2, List<String> l3) {
		Set<String> result=new HashSet<String>();
		result.addAll(l1);
		result.addAll(l2);
		result.addAll(l3);
		return new ArrayList<String>(result);
	}

	/**
	 * Lists only beans that have both an original and a current definition and whose definitions
	 * differ; beans that are new in this reload are left out.
	 */
	private List<String> changedBeanDefNames() {
		Map<String,BeanDefinition> defs=changedBeanDefs.get();
		if(defs==null) {
			return Collections.emptyList();
		}

		List<String> result=new ArrayList<String>();
		for(Map.Entry<String,BeanDefinition> entry:defs.entrySet()) {
			String beanName=entry.getKey();
			BeanDefinition oldDef=entry.getValue();
			BeanDefinition currentDef=beanFactory.jrGetBeanDefinitionMap().get(beanName);
			if(oldDef!=null&&currentDef!=null) {
				if(!compareBeanDefinition(currentDef, oldDef)) {
					result.add(beanName);
				}
			}
		}

		return result;
	}

	/**
	 * Features which can afford custom source for spring beans.
	 */
	public static void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source) {
		springReloadableBeanClassSource.add(source);
	}

	/**
	 * A class is known if the factory recorded it, the non-singleton support knows it, or an
	 * external bean class source lists it; otherwise its enclosing classes are tried in turn.
	 */
	private boolean isKnownBeanClass(Class<?> clazz) {
		if(this.beanFactory.getBeanFactoryData().getKnownClasses().contains(clazz)) {
			return true;
		}
		if(nonSingletonBeans.getKnownReloadableClasses().contains(clazz)) {
			return true;
		}
		List<JrReloadableBeanClassSource> sources;
		synchronized(springReloadableBeanClassSource) {
			sources=new ArrayList<JrReloadableBeanClassSource>(springReloadableBeanClassSource);
		}
		for(JrReloadableBeanClassSource classSource:sources) {
			if(classSource.jrGetReloadableBeanClasses().contains(clazz)) {
				return true;
			}
		}
		if(clazz.getEnclosingClass()!=null) {
			return isKnownBeanClass(clazz.getEnclosingClass());
		}
		// accept only those classes that are known before as reload-able declared somewhere.
		return false;
	}

	/**
	 * Instantiates the given new singleton beans.
	 */
	private void reinstantiateSingletons(List<String> beanNames) {
		StopWatch sw=log.createStopWatch("JrBeanReloader#reinstantiateSingletons");
		try {
			if(isPreInstantiateSingletonsCalled()) {
				beanFactory.preInstantiateSingletons(beanNames);
			}

		} catch(BeansException e) {
			unsuccessfullyInstantiatedBeans.addAll(beanNames);
			throw e;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Returns the elements of from that are not in what, in from's order and without duplicates.
	 */
	private <T> List<T> subtract(List<T> what, List<T> from) {
		Set<T> result=new LinkedHashSet<T>(from);
		result.removeAll(what);
		return new ArrayList<T>(result);
	}

	/**
	 * Finds bean classes that need to be reconfigured because the types of their autowired fields are dirty.
	 */
	private List<Class<?>> findBeansWithDirtyFieldDependencies(List<Class<?>> beanClasses) {
		StopWatch sw=log.createStopWatch("JrBeanReloader.findBeansWithDirtyFieldDependencies");
		try {
			Set<Class<?>> beanTypes;
			synchronized(unsuccessfullyInstantiatedBeans) {
				beanTypes=getBeanTypes(unsuccessfullyInstantiatedBeans);
			}
			dirtyAutowiredTypes.addAll(beanTypes);
			Set<Class<?>> classes=new HashSet<Class<?>>(classEvents.size());
			synchronized(classEvents) {
				classes=new HashSet<Class<?>>(classEvents);
			}
			List<Class<?>> withChangedDependencies=new ArrayList<Class<?>>();
			for(Class<?> beanClass:beanClasses) {
				if(!classes.contains(beanClass)&&hasDirtyFieldDependencies(beanClass)) {
					withChangedDependencies.add(beanClass);
				}
			}
			log.info("Found that {} have dirty deps, from {}",withChangedDependencies.size(),beanClasses.size());
			return withChangedDependencies;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Returns true as soon as one autowired field type, as reported by ClassInspectionUtil, is in
	 * the dirty set; an empty dirty set short-circuits.
	 */
	private boolean hasDirtyFieldDependencies(Class<?> beanClass) {
		if(dirtyAutowiredTypes.isEmpty())
			return false;

		Collection<Class<?>> types=ClassInspectionUtil.getAutoWiredFieldTypesIn(beanClass);
		for(Class<?> type:types) {
			if(dirtyAutowiredTypes.contains(type)) {
				log.info("{} fieldTypes: {} needs autowiring due to field type dependency change: {}",
					new Object[]{beanClass, types, type});
				return true;
			}
		}
		return false;
	}

	// unwrapping things!
	private Object unwrap(BeanWithDefinition bwd) {
		Object bean=bwd.getBean();
		if(bean instanceof JrProxyTargetProvider) {
			// may return null, handled below
			bean=((JrProxyTargetProvider)bean).jrGetTargetBean();
		} else {
			bean=bwd.getUnwrapBean();
		}

		if(bean==null) {
			bean=bwd.getBean();
		}
		return bean;
	}

	/**
	 * Registered controllers are always included; other beans are inspected only if they are new
	 * in this reload and not abstract. A failed annotation lookup is logged and the bean skipped,
	 * and a vanished definition is ignored.
	 */
	private Map<String, Class<?>> getControllers(Set<String> beansBeforeRescan) {

		if(controllerAnnotation==null) {
			return Collections.emptyMap();
		}

		Map<String, Class<?>> controllers=new HashMap<String, Class<?>>();

		StopWatch sw=log.createStopWatch("JrBeanReloader.getControllers");
		try {
			String[] beanNames=beanFactory.getBeanDefinitionNames();
			for(String beanName:beanNames) {
				if(knownControllers.contains(beanName)) {
					controllers.put(beanName,beanFactory.getType(beanName));
					continue;
				}

				if(beansBeforeRescan.contains(beanName))
					continue; // no need to create MBDs

				BeanDefinition mbd=beanFactory.getMergedBeanDefinition(beanName);
				if(mbd.isAbstract())
					continue;

				Object ann=null;
				try {
					ann=beanFactory.jrFindAnnotationOnBean(beanName,controllerAnnotation);
				} catch(Exception e) {
					log.warn("Could not read annotations on bean '"+beanName+"'",e);
				}

				if(ann!=null) {
					try {
						controllers.put(beanName,beanFactory.getType(beanName));
					} catch(NoSuchBeanDefinitionException e) {
						// ignore
					}
				}
			}
		} finally {
			sw.stop();
		}

		return controllers;
	}

	/**
	 * Reloads the reloadable property sources and returns true if any of them changed.
	 */
	private boolean checkAndReloadPropertySources() {
		if(!HAS_ENVIRONMENT)
			return false;

		boolean reloadedAny=false;

		for(ConfigurableEnvironment env:environmentBeans.values()) {
			MutablePropertySources propertySources=env.getPropertySources();
			for(PropertySource<?> source:propertySources) {
				if(source instanceof JrReloadablePropertySource) {
					reloadedAny|=logIfChanged((JrReloadablePropertySource)source);
				}
			}
		}

		for(JrReloadablePropertySource l:new ArrayList<JrReloadablePropertySource>(reloadablePropertySources)) {
			reloadedAny|=logIfChanged(l);
		}

		return reloadedAny;
	}

	private void reinjectValueFields(String beanName, Object target) {
		try {
			Value.class.getName();
		} catch(NoClassDefFoundError e) {
			return;
		}

		// NullBean is compared by name so this works on Spring versions without that class.
		if(target==null||"org.springframework.beans.factory.support.NullBean".equals(target.getClass().getName())) {
			// nothing to inject
			return;
		}

		Class<?> klass=target.getClass();

		Field[] fields;

		while(klass!=null&&!klass.getName().equals(Object.class.getName())) {
			fields=klass.getDeclaredFields();

			for(Field field:fields) {

				try {
					Annotation ann=field.getAnnotation(Value.class);
					if(ann!=null) {
						ReflectionUtil.setAccessible(field);
						DependencyDescriptor descriptor=new DependencyDescriptor(field,true);
						Object value=beanFactory.resolveDependency(descriptor,beanName,null,beanFactory
							.getTypeConverter());
						field.set(target,value);
					}
				} catch(IllegalAccessException e) {
					log.error(e);
				}
			}
			klass=klass.getSuperclass();
		}
	}

	/**
	 * Returns false when the definition has no bean class or no unwrapped bean, and true
	 * otherwise, even when the bean was destroyed instead of rewired.
	 */
	private boolean processNeedsAutowire(BeanWithDefinition bwd, String dependentName) {
		StopWatch sw=log.createStopWatch("JrBeanReloader.processNeedsAutowire2");
		try {
			RootBeanDefinition bd=bwd.getBeanDefinition();
			if(!bd.hasBeanClass()) {
				return false;
			}

			Object bean=bwd.getUnwrapBean();
			if(bean==null) {
				log.trace("Unwrapped bean '{}' is null.",dependentName);
				return false;
			}

			log.echo("Autowiring annotations for bean '"+dependentName+"' ["+bean.getClass().getName()+"]");

			boolean destroyed=false;

			if(SpringPluginConfiguration.RELOAD_CONSTRUCTORS&&!dirtyAutowiredTypes.isEmpty()) {

				// check if constructor has dirty autowired params and if it has, then destroy the bean.

				bwd.getBeanDefinition().getConstructorArgumentValues(); // called for its side effect
				// Reads Spring's cached constructor reflectively; only a Constructor result is
				// checked, so factory-method beans are never destroyed here.
				Object ob=ReflectionUtil.getFieldValue(bwd.getBeanDefinition(),"resolvedConstructorOrFactoryMethod");

				if(ob instanceof Constructor) {
					Class<?>[] params=((Constructor<?>)ob).getParameterTypes();
					for(Class<?> param:params) {

						if(dirtyAutowiredTypes.contains(param)) {
							log.info("Destroying bean '{}' due to dirty constructor Autowired param: '{}'",dependentName,param);
							ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,dependentName);
							destroyed=true;
							break;
						}
					}
				}
			}

			// A bean is configured at most once per instance in a reload; a missing definition or
			// a creation failure falls back to autowiring the instance, and afterPropertiesSet
			// runs on either path with its failure only logged.
			if(!destroyed) {
				try {
					beanFactory.getBeanDefinition(dependentName);
					if(!isReconfigured(beanFactory,bean,dependentName)) {
						setReconfigured(beanFactory,bean,dependentName);
						beanFactory.configureBean(bean,dependentName);
					}
				} catch(NoSuchBeanDefinitionException e) {
					log.warn("Failed reconfiguring, fast autowire",e);
					beanFactory.jrAutowire(dependentName,bean,bd);
				} catch(BeanCreationException e) {
					log.warn("Failed reconfiguring, fast autowire: "+e,e);
					beanFactory.jrAutowire(dependentName,bean,bd);
				}
				if(bean instanceof InitializingBean) {
					try {
						((InitializingBean)bean).afterPropertiesSet();
					} catch(Exception e) {
						log.error(e);
					}
				}
			}
			return true;

		} finally {
			sw.stop();
		}
	}

	/**
	 * To mark bean as configured, for 'fast autowired' case.
	 */
	static void setReconfigured(JrDefaultListableBeanFactory beanFactory, Object bean, String beanName) {
		Map<JrDefaultListableBeanFactory, Map<String, Set<Object>>> beansByFactory=reconfiguredBeans.get();
		if(beansByFactory==null) {
			beansByFactory=new HashMap<JrDefaultListableBeanFactory, Map<String, Set<Object>>>();
			reconfiguredBeans.set(beansByFactory);
		}

		Map<String, Set<Object>> beansByName=beansByFactory.get(beanFactory);
		if(beansByName==null) {
			beansByName=new HashMap<String, Set<Object>>();
			beansByFactory.put(beanFactory,beansByName);
		}

		Set<Object> beans=beansByName.get(beanName);
		if(beans==null) {
			beans=new HashSet<Object>();
			beansByName.put(beanName,beans);
		}

		beans.add(bean);
	}

	/**
	 * Per-thread record of factory, bean name and configured instances for the current reload.
	 */
	private static final ThreadLocal<Map<JrDefaultListableBeanFactory, Map<String, Set<Object>>>> reconfiguredBeans=
		new ThreadLocal<Map<JrDefaultListableBeanFactory, Map<String, Set<Object>>>>();

	/**
	 * To know if some bean has been reconfigured in current scope.
	 */
	static boolean isReconfigured(JrDefaultListableBeanFactory beanFactory, Object bean, String beanName) {
		Map<JrDefaultListableBeanFactory, Map<String, Set<Object>>> beansByFactory=reconfiguredBeans.get();
		if(beansByFactory!=null&&beansByFactory.containsKey(beanFactory)) {
			Map<String, Set<Object>> beansByName=beansByFactory.get(beanFactory);
			if(beansByName!=null&&beansByName.containsKey(beanName)) {
				Set<Object> beans=beansByName.get(beanName);
				return beans.contains(bean);
			}
			return false;
		}
		return false;
	}

	/**
	 * True when any instance has been recorded under the name, so the reconfiguration message is
	 * logged once per bean name.
	 */
	private static boolean isAnyReconfigured(JrDefaultListableBeanFactory beanFactory, String beanName) {
		Map<JrDefaultListableBeanFactory, Map<String, Set<Object>>> beansByFactory=reconfiguredBeans.get();
		if(beansByFactory!=null&&beansByFactory.containsKey(beanFactory)) {
			Map<String, Set<Object>> beansByName=beansByFactory.get(beanFactory);
			return beansByName!=null&&beansByName.containsKey(beanName);
		}
		return false;
	}

	/**
	 * Clear information about configured beans for current scope.
	 */
	private static void clearReconfigured() {
		reconfiguredBeans.set(null);
	}

	/**
	 * Rewires each queued name that has a singleton in the snapshot. With clearIfSuccess, names
	 * that failed are also returned for removal, so they are not retried; names without a
	 * singleton stay queued.
	 */
	private Set<String> processNeedsAutowire(Map<String, BeanWithDefinition> allSingletons, Collection<String> beanNames,
		boolean clearIfSuccess) {

		Set<String> removed=new HashSet<String>();
		List<String> beansErrors=new LinkedList<String>();

		for(String dependentName:new ArrayList<String>(beanNames)) {
			BeanWithDefinition bwd=allSingletons.get(dependentName);
			if(bwd!=null) {
				try {
					boolean success=processNeedsAutowire(bwd,dependentName);
					if(success&&clearIfSuccess) {
						removed.add(dependentName);
					}
				} catch(Exception e) {
					if(e.getMessage()!=null) {
						log.warn("Bean '{}' failed to rewire, cause: {} ",dependentName,e.getMessage());
					}
					if(log.isTraceEnabled()) {
						log.error(e);
					}
					if(clearIfSuccess) {
						removed.add(dependentName);
					}

					beansErrors.add(dependentName);
				}
			}
		}

		if(beansErrors.size()>0) {
			log.warnEcho("Reconfiguration failed for beans: {}",beansErrors);
		}

		return removed;

	}

	/**
	 * Process beans from 'needs autowire' queue and clear those entries, that were handled successfully.
	 */
	public void processNeedsAutowire(Map<String, BeanWithDefinition> allSingletons) {
		StopWatch sw=log.createStopWatch("JrBeanReloader.processNeedsAutowire");
		try {
			Set<String> queue=needsAutowire.get();
			if(queue==null)
				return;

			log.debug("Queued for repopulation: {}",queue);

			Collection<String> removed=processNeedsAutowire(allSingletons,queue,true);

			queue.removeAll(removed);

		} finally {
			sw.stop();
		}
	}

	/**
	 * Process queued changed classes until the queue is empty.
	 *
	 * Newly changed classes may be enqueued while the beans are processed.
	 */
	public void processQueue(Map<String, BeanWithDefinition> allSingletons,
							 Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass,
							 JrBeanProcessor beanProcessor) {
		Set<Class<?>> processLater=new LinkedHashSet<Class<?>>();
		/*
		 * Keep track of all classes to make sure that the same classes are not reprocessed over and over again.
		 */
		Set<Class<?>> allCheckedClasses=new LinkedHashSet<Class<?>>();

		boolean processedAnyBeans=false;
		try {
			while(true) {
				Set<Class<?>> queue=swapQueue();
				if(queue.isEmpty())
					break;

				// only classes not yet checked are processed
				queue.removeAll(allCheckedClasses);
				allCheckedClasses.addAll(queue);

				/*
				 * Unwraps singletons to determine the singletons for a class.
				 */
				singletonsForClass.putAll(unwrapSingletons(allSingletons, singletonsForClass, queue));

				for(Class<?> klass:queue) {
					boolean processed=processBeanClass(
						allSingletons,singletonsForClass.get(klass),klass,processLater,beanProcessor);
					processedAnyBeans|=processed;
				}
			}
		} finally {
			Set<Class<?>> queue=changedClasses.get();
			if(queue!=null) {
				queue.addAll(processLater);
				// The queue is set to null only when empty, so queueClassChanged on this thread
				// reports a new queue next time.
				if(queue.isEmpty()) {
					changedClasses.set(null);
				}
			}
		}

		if(processedAnyBeans) {
			try {
				beansMayHaveChanged(allCheckedClasses,Collections.<String> emptySet());
			} catch(Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Leaves an empty set behind, so classes queued during processing land in a non-null queue and
	 * queueClassChanged returns false instead of asking for a nested reload.
	 */
	private Set<Class<?>> swapQueue() {
		Set<Class<?>> queue=changedClasses.get();
		if(queue==null)
			return Collections.emptySet();
		changedClasses.set(new LinkedHashSet<Class<?>>());
		return queue;
	}

	/**
	 * Destroys factory beans (when enabled) and singletons with changed constructors or
	 * post-processors, then reprocesses what remains. With nothing left and no non-singletons or
	 * controller, the result only reports whether a factory bean produces the class.
	 */
	private boolean processBeanClass(Map<String, BeanWithDefinition> allSingletons, Map<String, BeanWithDefinition> singletonsForClass, Class<?> klass, Set<Class<?>> processLater, JrBeanProcessor beanProcessor) {
		boolean hasNonSingletons = nonSingletonBeans.hasBean(klass);

		// The configuration holder is told about the affected names before any of them are
		// destroyed.
		ConfigurationReloaderHolder.getInstance().beansChanged(beanFactory,singletonsForClass.keySet());

		if(FactoryBean.class.isAssignableFrom(klass)) {
			/*
			 * Setting field values on factory beans has no effect, the factory beans are destroyed instead.
			 */
			if(SpringPluginConfiguration.RELOAD_FACTORYBEANS) {
				for(String name:singletonsForClass.keySet()) {
					log.info("Destroying singleton '{}' for class '{}'",name,klass.getName());
					ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,name);
				}
			}
			return false;
		}

		if(SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
			Set<String> destroyed=destroyBeansWithChangedConstructor(singletonsForClass);
			singletonsForClass.keySet().removeAll(destroyed);
		}

		// remove all beans with changed post processors
		if(!singletonsForClass.isEmpty()) {
			Set<String> destroyed=destroyBeansWithChangedPostProcessors(singletonsForClass);
			singletonsForClass.keySet().removeAll(destroyed);
		}

		if(singletonsForClass.isEmpty()&&!hasNonSingletons&&!isController(klass)) {
			return isProducedFromFactoryBean(allSingletons,klass);
		} else {
			return beanProcessor.reprocess(klass,singletonsForClass,processLater);
		}
	}

	/**
	 * True when some singleton factory bean declares an object type assignable to the class.
	 */
	private boolean isProducedFromFactoryBean(Map<String, BeanWithDefinition> allSingletons, Class<?> klass) {
		for(BeanWithDefinition bwd:allSingletons.values()) {
			Object bean=bwd.getBean();
			if(bean instanceof FactoryBean<?>) {
				@SuppressWarnings("rawtypes")
				Class<?> type=((FactoryBean)(bean)).getObjectType();
				if(type!=null&&klass.isAssignableFrom(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares each singleton's recorded definition with the current one in the live map and
	 * destroys beans whose constructor signature changed; a missing live definition keeps the
	 * bean.
	 */
	private Set<String> destroyBeansWithChangedConstructor(Map<String, BeanWithDefinition> singletonsForClass) {
		Set<String> destroyed=new HashSet<String>();
		for(Map.Entry<String,BeanWithDefinition> entry:singletonsForClass.entrySet()) {
			String beanName=entry.getKey();
			BeanWithDefinition bwd=entry.getValue();
			BeanDefinition oldDef=beanFactory.jrGetBeanDefinitionMap().get(beanName);
			if(oldDef==null) {
				log.info("Not removing singleton as old bean definition was not found : "+beanName);
			} else if(!BeanConstructorCompareUtil.hasConstructorSignatureChanged(beanName, bwd.getBeanDefinition(), oldDef, beanFactory)){
				log.info("Not removing singleton with constructor arguments as they have not changed: "+beanName);
			}else {
				log.info("Removing singleton due to constructor arguments change: "+beanName);
				ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,beanName);
				destroyed.add(beanName);
			}
		}
		return destroyed;
	}

	private Set<String> destroyBeansWithChangedPostProcessors(Map<String, BeanWithDefinition> singletonsForClass) {
		Set<String> destroyed=new HashSet<String>();
		for(Map.Entry<String,BeanWithDefinition> entry:singletonsForClass.entrySet()) {
			String beanName=entry.getKey();
			BeanWithDefinition bwd=entry.getValue();
			if(!BeanPostProcessorUtil.postProcessorsChanged(beanFactory,beanName,bwd.getUnwrapBean())) {
				continue;
			}
			log.info("Removing singleton with changed post processors: "+beanName);
			ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory,beanName);
			destroyed.add(beanName);
		}
		return destroyed;
	}

	/**
	 * Matches the controller annotation directly on the class or as an annotation on one of its
	 * declared annotations; deeper meta-annotation chains are not followed.
	 */
	private boolean isController(Class<?> klass) {
		if(controllerAnnotation==null) {
			return false;
		}
		if(klass.isAnnotationPresent(controllerAnnotation)) {
			return true;
		}

		// check meta-annotations
		Annotation[] annotations=klass.getDeclaredAnnotations();
		for(Annotation annotation:annotations) {
			if(annotation.annotationType().isAnnotationPresent(controllerAnnotation)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Unwrap singletons, return mapping of class to beans of class. Beans are returned in their unwrapped instances;
	 * factory beans are skipped.
	 */
	private Map<Class<?>, Map<String, BeanWithDefinition>> unwrapSingletons(
		Map<String, BeanWithDefinition> allSingletons, Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass,
		Collection<Class<?>> klasses) {

		StopWatch sw=log.createStopWatch("JrBeanReloader.unwrapSingletons");
		try {

			klasses=new LinkedHashSet<Class<?>>(klasses);
			klasses.removeAll(singletonsForClass.keySet());

			if(klasses.size()==0) {
				return Collections.emptyMap();
			}

			Map<Class<?>, Map<String, BeanWithDefinition>> singletons=new HashMap<Class<?>, Map<String,BeanWithDefinition>>(klasses.size());

			for(Class<?> klass:klasses) {
				singletons.put(klass, new HashMap<String, BeanWithDefinition>());
			}

			for(Map.Entry<String,BeanWithDefinition> beanEntry:allSingletons.entrySet()) {
				String beanName=beanEntry.getKey();
				BeanWithDefinition bwd=beanEntry.getValue();
				RootBeanDefinition bd=bwd.getBeanDefinition();
				if(isFactoryBeanDefinition(bd)) {
					log.trace("Skip unwrapping factory bean '{}'.",beanName);
					continue;
				}

				Object bean=bwd.getUnwrapBean();
				if(bean==null) {
					log.trace("Unwrapped bean '{}' is null.",beanName);
					continue;
				}

				Class<?> beanClass=bean.getClass();
				String beanClassName=beanClass.getName();

				for(Class<?> klass:klasses) {
					if(!klass.isAssignableFrom(beanClass)) {
						continue;
					}
					log.debug("Unwrapped bean '{}' to class '{}'.",beanName,beanClassName);
					// The entry carries the unwrapped instance, so reprocessing works on the
					// target rather than on a proxy.
					singletons.get(klass).put(beanName, new BeanWithDefinition(bd,bean));
				}
			}

			return singletons;

		} finally {
			sw.stop();
		}
	}

	/**
	 * A failure while reconfiguring singletons is logged and does not stop the non-singleton
	 * instances of the class from being reprocessed.
	 */
	public void reprocess(Map<String, BeanWithDefinition> singletons, Class<?> klass) {
		try {
			doReprocessSingletons(singletons);
		} catch(Exception e) {
			log.error(e);
		}
		try {
			nonSingletonBeans.reprocessBeans(klass);
		} catch(Exception e) {
			log.error(e);
		}
	}

	private void doReprocessSingletons(Map<String, BeanWithDefinition> singletons) {
		for(Map.Entry<String,BeanWithDefinition> beanEntry:singletons.entrySet()) {
			String beanName=beanEntry.getKey();
			BeanWithDefinition bwd=beanEntry.getValue();
			reprocessBean(bwd, beanName);
		}
	}

	/**
	 * Looks up the current definition; factory bean definitions are not reconfigured, and a
	 * missing definition switches reprocessing to plain autowiring of the instance.
	 */
	void reprocessBean(BeanWithDefinition bwd, String beanName) {
		boolean hasValidDefinition=true;
		try {
			BeanDefinition bd=beanFactory.getBeanDefinition(beanName);
			if(isFactoryBeanDefinition(bd)) {
				/*
				 * Field changes on a factory bean are not seen by the clients of the produced bean.
				 */
				log.error("Bean '{}' is a factory bean.",beanName);
				return;
			}
		} catch(NoSuchBeanDefinitionException e) {
			hasValidDefinition=false;
			log.trace("Bean '{}' does not have a valid definition.",beanName);
		}

		reprocessBean(beanName, bwd, hasValidDefinition);
	}

	/**
	 * With a valid definition, reloadable bean classes are configured once per instance per
	 * reload; without one, the instance is autowired when autowireBean support exists. Any failure
	 * is logged and does not stop other beans.
	 */
	private void reprocessBean(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {

		StopWatch sw=log.createStopWatch("JrBeanReloader.reprocessBean");
		try {
			Object bean=bwd.getBean();
			String beanClassName=(bean!=null?bean.getClass().getName():null);
			try {
				if(bean instanceof FactoryBean) {
					log.error("Bean '{}' is a factory bean.",beanName);
					return;
				}

				if(hasValidDefinition) {
					if(JrBeanTypeFilter.isReloadable(beanClassName)) {
						if(!isReconfigured(beanFactory,bean,beanName)) {
							if(!isAnyReconfigured(beanFactory,beanName)) {
								log.infoEcho("Reconfiguring reprocessed bean '{}' [{}]",beanName,beanClassName);
							}
							setReconfigured(beanFactory,bean,beanName);
							beanFactory.configureBean(bean,beanName);
						}
					} else {
						log.infoEcho("Skipping reconfiguring bean '{}' [{}]",beanName,beanClassName);
					}
				} else {
					if(AUTOWIRE_BEAN_ENABLED){
						log.infoEcho("Autowiring annotations for bean of type [{}]",beanClassName);
						beanFactory.jrAutowire(beanName,bean,bwd.getBeanDefinition());
					}
				}
			} catch(Exception e) {
				log.infoEcho("Failed to reconfigure bean '{}' [{}]",new Object[]{beanName, beanClassName});
				log.error(e);
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Queues the current singleton of every definition annotated directly with Component or
	 * Configuration, except property resource configurers, and raises the post-processing flag.
	 * Each class is queued with its own call.
	 */
	void scheduleAnnotatedBeansForReload(Map<String, BeanWithDefinition> allSingletons) {

		if(!ANNOTATED_BEANS_ENABLED)
			return;

		Map<String, BeanDefinition> beanDefinitions=beanFactory.jrGetBeanDefinitionMap();

		for(Map.Entry<String,BeanDefinition> entry:beanDefinitions.entrySet()) {
			String beanName=entry.getKey();
			BeanDefinition beanDef=entry.getValue();

			if(beanDef instanceof AnnotatedBeanDefinition) {
				AnnotationMetadata metadata=((AnnotatedBeanDefinition)beanDef).getMetadata();
				if(!metadata.hasAnnotation("org.springframework.stereotype.Component")&&
						!metadata.hasAnnotation("org.springframework.context.annotation.Configuration")) {
					continue;
				}

				Object bean=beanFactory.getSingleton(beanName);

				if(bean!=null) {
					if(bean instanceof PropertyResourceConfigurer) {
						/*
						 * Reloading a property configurer on each property change would reload all beans.
						 */
						log.info("Annotated bean of type {} will not be scheduled for reload",PropertyResourceConfigurer.class.getName());
						continue;
					}
					if(log.isTraceEnabled()) {
						log.trace("Scheduling annotated bean '{}' for reload: {}",beanName,bean.getClass().getName());
					}
					needsConfigurationPostProcessing=true;
					queueClassChanged(allSingletons,Arrays.<java.lang.Class<?>>asList(new Class[] { bean.getClass() }));
				}
			}
		}
	}

	/**
	 * Resolves the bean class when possible and checks whether it implements FactoryBean; when the
	 * class cannot be resolved, a class name ending in "FactoryBean", such as
	 * com.example.MyFactoryBean, counts as a factory bean.
	 */
	private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
		if(bdf instanceof AbstractBeanDefinition) {
			AbstractBeanDefinition abdf=(AbstractBeanDefinition)bdf;
			try {
				if(!abdf.hasBeanClass())
					abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
				if(abdf.hasBeanClass())
					return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
			} catch(ClassNotFoundException e) {
				// ignore
			} catch(IllegalStateException e) {
				// ignore, fall back to the class name check
			}
		}
		return (bdf.getBeanClassName()!=null&&bdf.getBeanClassName().endsWith("FactoryBean"));
	}

	/**
	 * Blocks reloading while Spring is initializing and enables it afterwards.
	 */
	public void setSpringInitializing(boolean springInitializing) {
		if(this.springInitializing!=springInitializing) {
			log.info(
				springInitializing?"Spring is initializing, reloading is blocked for {}":
					"Spring initialization finished, enable reloading for {}",this.id);
		}
		lastCheck=System.currentTimeMillis();
		this.springInitializing=springInitializing;
	}

	/**
	 * While definitions are compared, cuts the name at its last '#': "a#b#2" becomes "a#b";
	 * outside comparison the name is returned unchanged.
	 */
	public static String processBeanName(String beanName) {
		if(JrBeanReloader.isComparingBeanDefinitions()) {
			int i=beanName.lastIndexOf('#');
			if(i!=-1) {
				return beanName.substring(0, i);
			}
		}
		return beanName;
	}

	public void addBeanCreationListener(JrBeanCreationListener processor) {
		beanCreationListeners.addListener(processor);
	}

	/**
	 * Queues bean creation events during reloading and registers the bean with the non-singleton support.
	 */
	public void onBeanCreation(Object bean, String name, RootBeanDefinition bdf) {
		if(isReloadingBeanDefinitions()) {
			log.trace("Re-created bean {} with class {}",name,bean.getClass());
			JrBeanCreationEvent event=new JrBeanCreationEvent(bean,name,bdf,this);
			beanCreationListeners.queueEvent(event);
		}
		nonSingletonBeans.registerBean(bean,name,bdf);
	}

	/**
	 * Only ConfigurableEnvironment singletons are recorded, by name; a second bean with the same
	 * name replaces the first.
	 */
	public void addSingleton(String name, Object bean) {
		if(!HAS_ENVIRONMENT)
			return;
		if(bean instanceof ConfigurableEnvironment) {
			environmentBeans.put(name, (ConfigurableEnvironment)bean);
		}
	}

	/**
	 * Registers a non-singleton bean that the support does not yet manage and reprocesses it
	 * immediately.
	 */
	public void ensureNonSingletonBeanManaged(Object bean, String name, RootBeanDefinition bdf) {
		if(nonSingletonBeans.shouldReprocessBean(bean, name, bdf)) {
			log.trace("Linking unmanaged non-singleton bean '{}'",name);
			nonSingletonBeans.registerBean(bean, name, bdf);
			reprocessBean(new BeanWithDefinition(bdf,bean),name);
		}
	}

	public String getId() {
		return id;
	}

	public ExpressionDependencyRegistry getExpressionDependencyRegistry() {
		return expressionDependencyRegistry;
	}

	private void registerController(String beanName) {
		log.info("Controller '{}' registered.",beanName);
		this.knownControllers.add(beanName);
	}

	/**
	 * Does nothing unless the factory is reload-aware and has a reloader.
	 */
	public static void registerController(Object beanFactory, String beanName) {
		if(beanFactory instanceof JrDefaultListableBeanFactory) {
			JrBeanReloader reloader=((JrDefaultListableBeanFactory)beanFactory).getReloader();
			if(reloader!=null) {
				reloader.registerController(beanName);
			}
		}
	}

	/**
	 * Returns the reloadable classes of the unwrapped singleton beans.
	 */
	public List<Class<?>> getReloadableSingletonClasses(Map<String, BeanWithDefinition> allSingletons) {
		List<Class<?>> list=new ArrayList<Class<?>>();

		for(Map.Entry<String,BeanWithDefinition> beanEntry:allSingletons.entrySet()) {
			if(beanEntry.getValue().getBean()!=null) {
				Object bean=unwrap(beanEntry.getValue());
				Class<?> klass=bean.getClass();

				if(ReloaderFactory.getInstance().isReloadableClass(klass)) {
					list.add(klass);
				}
			}
		}

		return list;
	}

	public boolean isInitialized() {
		return !springInitializing;
	}

	public JrBeanFactoryPostProcessorRegistry getPostProcessorRegistry() {
		return postProcessorRegistry;
	}

	/**
	 * Ignored during a reload, so registrars rerun by a reload are not added a second time.
	 */
	public static void registerBeanDefinitionRegistrar(
		Object beanFactory, RerunnableImportBeanDefinitionRegistrar registrar) {

		/*
		 * Registrars are not registered again while reloading.
		 */
		if(isReloadingBeanDefinitions()) {
			return;
		}

		if(beanFactory instanceof JrDefaultListableBeanFactory) {
			JrBeanReloader reloader=((JrDefaultListableBeanFactory)beanFactory).getReloader();
			if(reloader!=null) {
				reloader.bdRegistrars.add(registrar);
			}
		}
	}

	/**
	 * Remembers a property resource configurer of this bean factory.
	 */
	public void registerPropertyResourceConfigurer(PropertyResourceConfigurer prc) {
		this.propertyResourceConfigurers.add(prc);
	}

	/**
	 * Returns a copy taken under the set's lock, so callers may iterate while configurers are
	 * added.
	 */
	public Collection<PropertyResourceConfigurer> getPropertyResourceConfigurers() {
		synchronized(propertyResourceConfigurers) {
			return new ArrayList<PropertyResourceConfigurer>(propertyResourceConfigurers);
		}
	}

	/**
	 * Returns null when the scanner class is absent; other loading failures are logged and also
	 * give null.
	 */
	private static Class<?> loadAnnotationScannerClass() {
		try {
			return Class.forName("org.springframework.core.annotation.AnnotationsScanner");
		} catch(ClassNotFoundException e) {
			// ignore
		} catch(Throwable th) {
			staticLog.error(th);
		}
		return null;
	}

	/**
	 * Returns null if the Controller annotation is not available.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Annotation> loadControllerAnnotation() {
		try {
			return JrBeanReloader.class.getClassLoader().loadClass("org.springframework.stereotype.Controller")
				.asSubclass(Annotation.class);
		} catch(ClassNotFoundException e) {
			// ignore
		} catch(Throwable th) {
			staticLog.error(th);
		}
		return null;
	}

	/**
	 * Checks whether AnnotatedBeanDefinition is available.
	 */
	private static boolean isAnnotatedBeansEnabled() {
		boolean result=false;
		try {
			JrBeanReloader.class.getClassLoader().loadClass(
				"org.springframework.beans.factory.annotation.AnnotatedBeanDefinition");
			result=true;
		} catch(ClassNotFoundException e) {
			// ignore
		} catch(Throwable th) {
			staticLog.error(th);
		}

		staticLog.info("AnnotatedBeanDefinition enabled: "+result);
		return result;
	}

	/**
	 * Checks whether AutowireCapableBeanFactory.autowireBean() is available.
	 */
	private static boolean isAutowireBeanEnabled() {
		boolean result;
		try {
			AutowireCapableBeanFactory.class.getDeclaredMethod("autowireBean",Object.class);
			result=true;
		} catch(Throwable t) {
			result=false;
		}

		staticLog.info("AutowireCapableBeanFactory.autowireBean() found: "+result);
		return result;
	}

	public void clearPostProcessors(String beanName) {
		beanPostProcessors.remove(beanName);
	}

	/**
	 * Registration and lookup use the map's lock; the per-bean set is a weak identity set, so
	 * equal but distinct processors are kept apart.
	 */
	public void registerPostProcessor(String beanName, JrBeanPostProcessor beanProcessor) {
		synchronized(beanPostProcessors) {
			Set<JrBeanPostProcessor> processors=beanPostProcessors.get(beanName);
			if(processors==null) {
				processors=WeakUtil.createWeakIdentityHashSet();
				beanPostProcessors.put(beanName, processors);
			}
			processors.add(beanProcessor);
		}
	}

	/**
	 * Returns a copy, or an empty set for unknown names.
	 */
	public Set<JrBeanPostProcessor> getPostProcessors(String beanName) {
		synchronized(beanPostProcessors) {
			Set<JrBeanPostProcessor> processors=beanPostProcessors.get(beanName);
			return processors==null?Collections.<JrBeanPostProcessor> emptySet():new HashSet<JrBeanPostProcessor>(
				processors);
		}
	}

	public static void registerAspectJAdviceMethods(Object bf, String beanName, Set<Method> methods) {
		if(bf instanceof JrDefaultListableBeanFactory && beanName!=null) {
			JrBeanReloader reloader=((JrDefaultListableBeanFactory)bf).getReloader();
			if(reloader!=null) {
				reloader.registerAspectJAdviceMethods(beanName, methods);
			}
		}
	}

	private void registerAspectJAdviceMethods(String beanName, Set<Method> methods) {
		for(Method m:methods) {
			registerAspectJAdviceMethod(beanName, m);
		}
	}

	private void registerAspectJAdviceMethod(String beanName, Method method) {
		synchronized(beanAspectJAdviceMethods) {
			Set<Method> methods=beanAspectJAdviceMethods.get(beanName);
			if(methods==null) {
				methods=new HashSet<Method>();
				beanAspectJAdviceMethods.put(beanName, methods);
			}
			methods.add(method);
		}
	}

	public void clearAspectJAdviceMethods(String beanName) {
		beanAspectJAdviceMethods.remove(beanName);
	}

	/**
	 * Returns the stored set itself, not a copy, unlike getPostProcessors.
	 */
	public Set<Method> getAspectJAdviceMethods(String beanName) {
		Set<Method> methods=beanAspectJAdviceMethods.get(beanName);
		if(methods==null)
			return Collections.emptySet();
		return methods;
	}

	/**
	 * A bean is reported when any of its advice methods is declared by exactly the aspect
	 * instance's runtime class; subclasses of the declaring class do not match.
	 */
	public Set<String> getAspectAppliedBeans(Object aspectBean) {
		Set<String> appliedBeans=new HashSet<String>();
		for(Map.Entry<String,Set<Method>> entry:beanAspectJAdviceMethods.entrySet()) {
			Set<Method> beanAdvices=entry.getValue();
			for(Method beanAdvice:beanAdvices) {
				if(beanAdvice.getDeclaringClass().equals(aspectBean.getClass())) {
					appliedBeans.add(entry.getKey());
				}
			}
		}
		return appliedBeans;
	}

	public Map<String, Set<Object>> getBeanProxyFactories() {
		return beanProxyFactories;
	}

	public JrBeanDisposer getBeanDisposer() {
		return beanDisposer;
	}

	public JrDefaultListableBeanFactory getJrDefaultListableBeanFactory() {
		return beanFactory;
	}

	/**
	 * Passes the flag through unchanged; the message is logged only at trace level and only when
	 * the flag is true.
	 */
	private boolean logIfTrue(boolean isChanged, String logMessage) {
		if(log.isTraceEnabled()&&isChanged) {
			log.trace(logMessage);
		}
		return isChanged;
	}

	/**
	 * Calling jrReloadProps performs the reload itself; the returned flag says whether the
	 * source's properties changed.
	 */
	private boolean logIfChanged(JrReloadablePropertySource source) {
		boolean isChanged=source.jrReloadProps();
		if(isChanged) {
			log.info("There are changes in {}",MiscUtil.identityToString(source));
		}
		return isChanged;
	}

}
