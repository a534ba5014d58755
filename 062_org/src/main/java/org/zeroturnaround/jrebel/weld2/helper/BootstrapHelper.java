/*
 * Rescans a Weld deployment's bean archives and pushes what changed into the running container.
 * rescan first walks the archive tree through collectBDAChanges, scanArchives and scan, keeping
 * one non-empty change set per archive that needed a rescan. Next, for each change it puts the
 * change into the archive's deployer environment, updates beans.xml and EJB data, clears resolver
 * caches and loads types. After that, jrDeployBeans runs once for the whole bootstrap. A final
 * pass per change reloads and reinjects the affected beans, recreates observers and removes the
 * change from the environment again.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.annotated.slim.SlimAnnotatedType;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployerEnvironment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

/**
 * Rescans the bean deployment archives of a Weld bootstrap and reloads the affected beans.
 */
public class BootstrapHelper {

	private static Logger log = LoggerFactory.getLogger("Weld2");

	private final JrWeldBootstrap bootstrap;

	/**
	 * Context class loader that was active when this helper was created.
	 */
	private final WeakReference<ClassLoader> contextClassLoader;

	public BootstrapHelper(JrWeldBootstrap bootstrap) {
		this.bootstrap = bootstrap;
		// Holding the loader weakly means this helper does not keep it reachable by itself, so
		// getClassLoader can return null once the loader has been collected.
		contextClassLoader = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
	}

	/**
	 * Builds one entry per top-level archive of the deployment, in the deployment's order; nested
	 * archives are not visited. An archive with no mapping in the bootstrap's map gives a null
	 * element.
	 */
	public List<BeanDeployment> getBeanDeployments() {
		List<BeanDeployment> result = new ArrayList<BeanDeployment>();
		for (BeanDeploymentArchive archive : bootstrap.jrGetDeployment().getBeanDeploymentArchives()) {
			result.add(bootstrap.jrGetBdMap().get(archive));
		}
		return result;
	}

	public ClassLoader getClassLoader() {
		return contextClassLoader.get();
	}

	public void rescan() throws ClassNotFoundException {

		Deployment deployment = bootstrap.jrGetDeployment();
		Map<BeanDeploymentArchive, BeanDeployment> bdMap = bootstrap.jrGetBdMap();

		if (log.isTraceEnabled()) {
			log.trace("Starting jrRescan with bootstrap {} and deployment {}"
					, bootstrap, deploymentToString(deployment));
		}

		Set<BeanDeploymentArchiveChanges> changes = collectBDAChanges(deployment);

		// With no changed archive, the method returns before anything is redeployed, so
		// jrDeployBeans is not called.
		if (changes.isEmpty()) return;

		for (BeanDeploymentArchiveChanges change : changes) {

			this.log.info("Changed BDA: {}", change);

			BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
			BeanManagerImpl beanManager = beanDeployment.getBeanManager();

			// fill bean deployer with new scan info
			if (beanDeployment instanceof JrBeanDeployment) {
				((JrBeanDeployerEnvironment) beanDeployment.getBeanDeployer().getEnvironment())
						.setBeanDeploymentArchiveChanges(change);
			} else {
				log.warn("Could not reload BeanDeployment {}", deployment);
				// The change stays in the set, so the later per-change pass still visits this
				// archive.
				continue;
			}

			// The stopwatch is stopped in the finally block, so timing ends even when a reload
			// step throws.
			StopWatch sw = log.createStopWatch("BootstrapHelper#scanResources");
			try {
				// have the bean deployer re-scan all info for this bda
				if (change.isBeansXmlChanged()) {
					((JrBeanDeployment) beanDeployment).jrUpdateBeansXml();
				}
				((JrBeanDeployment) beanDeployment).jrUpdateEjbs();

				// reload interceptors/stereotypes/etc
				if (beanManager instanceof JrBeanManagerImpl) {
					JrBeanManagerImpl jrBeanManagerImpl = (JrBeanManagerImpl) beanManager;
					jrBeanManagerImpl.jrClearResolverCaches();
				}

				// Every class of the change is loaded as an enhanced annotated type under the
				// archive's id, not only the changed ones, before createClasses and createTypes
				// run.
				for (Class<?> clazz : change.getAllClasses()) {
					Weld2BeanReloadHelper.loadEnhancedAnnotationType(clazz, beanManager, change.getBeanDeploymentArchive().getId());
				}

				beanDeployment.createClasses();
				beanDeployment.createTypes();

				// Special handling for interceptors and decorators when added to beans.xml at runtime
				if (change.isXMLInterceptorsChanged() || change.isXMLDecoratorsChanged()) {
					((JrBeanDeployment) beanDeployment).jrDeploySpecialized();
				}
			} finally {
				sw.stop();
			}

		}

		// reload declared beans & interceptors
		StopWatch sw = log.createStopWatch("BootstrapHelper#DeployBeans");
		try {
			// Runs once after all changed archives are prepared; each deployer environment still
			// holds its change set at this point, because the sets are only cleared at the end of
			// the next loop.
			bootstrap.jrDeployBeans();
		} finally {
			sw.stop();
		}

		for (BeanDeploymentArchiveChanges change : changes) {

			BeanManagerImpl manager = bdMap.get(change.getBeanDeploymentArchive()).getBeanManager();

			// find beans to be reloaded
			Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
			sw = log.createStopWatch("BootstrapHelper#collectAffectedBeans");
			try {
				if (change.isXMLInterceptorsChanged()) {
					log.info("Removed interceptors {}", change.getRemovedInterceptors());
					log.info("Added interceptors {}", change.getAddedInterceptors());

					// affectedBeans is a set, so a bean matched by the interceptor, decorator and
					// changed-class rules is reloaded and reinjected only once.
					affectedBeans.addAll(getBeansAffectedByInterceptorChanges(manager, change));
				}

				if (change.isXMLDecoratorsChanged()) {
					log.info("Removed decorators {}", change.getRemovedDecorators());
					log.info("Added decorators {}", change.getAddedDecorators());

					affectedBeans.addAll(getBeansAffectedByDecoratorChanges(manager, change));
				}

				// find changed beans having interceptors
				affectedBeans.addAll(this.getChangedBeansWithInterceptors(manager, change));

				sw.stop();

				// reload affected beans (re-resolve interceptors)
				sw = log.createStopWatch("BootstrapHelper#jrReload");
				// Every affected bean is reloaded before any of them is reinjected.
				for (JrReloadable jrReloadable : affectedBeans) {
					jrReloadable.jrReload();
				}
				sw.stop();

				// re-inject bean fields
				sw = log.createStopWatch("BootstrapHelper#jrReinject");
				for (JrReloadable jrReloadable : affectedBeans) {
					jrReloadable.jrReinject();
				}
			} finally {
				// sw is reassigned inside the try block, so this stops whichever stopwatch is
				// current when the block exits, for example the jrReload one if a reload throws.
				sw.stop();
			}

			// recreate class specific to observers
			if (!change.getChangedClasses().isEmpty()) {
				// Observers are recreated only when the change holds changed classes.
				Weld2BeanReloadHelper.recreateObservers(
						change.getChangedClasses(),
						bdMap.get(change.getBeanDeploymentArchive()).getBeanManager()
				);
			}

			// clear filled bean deployer with scan info
			BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
			// Setting the change back to null means the deployer environment no longer carries
			// this scan's data after the reload.
			if (beanDeployment instanceof JrBeanDeployment) {
				((JrBeanDeployerEnvironment) beanDeployment.getBeanDeployer().getEnvironment())
						.setBeanDeploymentArchiveChanges(null);
			}
		}
	}

	/**
	 * Lists archive ids, for example ids a and b give "[a, b]". With no archives the builder holds
	 * only "[", so the trim is skipped and the result is "[]".
	 */
	private String deploymentToString(Deployment deployment) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (BeanDeploymentArchive bda : deployment.getBeanDeploymentArchives()) {
			builder.append(bda.getId()).append(", ");
		}
		if (builder.length() > 1) {
			builder.setLength(builder.length() - 2);
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Keeps reloadable beans whose class is among the changed classes and whose interceptor model
	 * has interceptors. hasInterceptors is checked before that class's model registry entry is
	 * cleared. The manager must be a JrBeanManagerImpl, because the cast is unconditional.
	 */
	private Collection<JrReloadable> getChangedBeansWithInterceptors(BeanManagerImpl manager,
																	 BeanDeploymentArchiveChanges change) {

		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		JrBeanManagerImpl jrManager = (JrBeanManagerImpl) manager;
		for (Object bean : manager.getBeans()) {
			if (bean instanceof JrReloadable &&
					change.getChangedClasses().contains(((JrReloadable) bean).getBeanClass()) &&
					hasInterceptors(manager, ((JrReloadable) bean))) {
				// remove interceptor model cache for reloadable bean
				jrManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());
				affectedBeans.add((JrReloadable) bean);
			}
		}

		return affectedBeans;
	}

	private boolean hasInterceptors(BeanManagerImpl manager, JrReloadable bean) {
		// Looks up the interception model first by the slim annotated type and then by the bean
		// class. The result is true only if a model is found and it lists at least one
		// interceptor.
		SlimAnnotatedType<?> type = manager.createEnhancedAnnotatedType(bean.getBeanClass()).slim();
		InterceptionModel model = manager.getInterceptorModelRegistry().get(type);

		if (model == null) {
			model = manager.getInterceptorModelRegistry().get(bean.getBeanClass());
		}
		return (model != null) && !model.getAllInterceptors().isEmpty();
	}

	/**
	 * If any decorator was added, every reloadable bean is affected. Otherwise only the beans
	 * recorded under each removed decorator's class name are affected; these are matched by bean
	 * object, unlike the interceptor case, which matches by bean class. For example, removed {X}
	 * with nothing added yields the beans stored under X.
	 */
	private Set<JrReloadable> getBeansAffectedByDecoratorChanges(BeanManagerImpl manager,
																 BeanDeploymentArchiveChanges change) {

		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		Set<String> removedDecoratorsClassNames = change.getRemovedDecorators();
		boolean isDecoratorsAdded = !change.getAddedDecorators().isEmpty();

		JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) manager;
		if (!isDecoratorsAdded) {
			for (String className : removedDecoratorsClassNames) {
				// add affected JrRIBeans to affected JrReloadable beans
				Set<Object> beans = (Set) jrBeanManager.getBeansByDecoratorClass().get(className);
				for (Object bean : manager.getBeans()) {
					if (bean instanceof JrReloadable &&
							beans.contains(bean)) {
						affectedBeans.add((JrReloadable) bean);
					}
				}
			}
		} else {
			// reload all beans if something changed in xml decorators
			for (Object bean : manager.getBeans()) {
				if (bean instanceof JrReloadable) {
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}

		return affectedBeans;
	}

	/**
	 * Uses the same rule as the decorator case, but the removed interceptor names map to bean
	 * classes. Each selected bean also has its interceptor model registry entry cleared, so its
	 * interceptors are resolved again on reload.
	 */
	private Set<JrReloadable> getBeansAffectedByInterceptorChanges(BeanManagerImpl manager,
																   BeanDeploymentArchiveChanges change) {

		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		Set<String> removedInterceptorClassNames = change.getRemovedInterceptors();
		boolean isInterceptorsAdded = !change.getAddedInterceptors().isEmpty();

		JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) manager;
		if (!isInterceptorsAdded) {

			for (String classNames : removedInterceptorClassNames) {
				// add affected JrRIBeans to affected JrReloadable beans
				Set<Class<?>> beans = (Set) jrBeanManager.getBeansByInterceptorClassName().get(classNames);
				for (Object bean : manager.getBeans()) {
					if (bean instanceof JrReloadable &&
							beans.contains(((JrReloadable) bean).getBeanClass())) {

						// remove interceptor model cache for reloadable bean
						jrBeanManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());

						affectedBeans.add((JrReloadable) bean);
					}
				}
			}
		} else {
			// reload all beans if something changed in xml interceptors
			for (Object bean : manager.getBeans()) {
				if (bean instanceof JrReloadable) {
					// clear interceptor model cache
					// to re-resolve all possible new interceptors
					jrBeanManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}

		return affectedBeans;
	}

	/**
	 * Each call starts with a fresh set of processed archives, so every rescan walks the whole
	 * tree again.
	 */
	private Set<BeanDeploymentArchiveChanges> collectBDAChanges(Deployment parentDeployment) {
		StopWatch sw = log.createStopWatch("BootstrapHelper#collectBDAChanges");
		try {
			Set<BeanDeploymentArchiveChanges> changes = new HashSet<BeanDeploymentArchiveChanges>();
			scanArchives(parentDeployment.getBeanDeploymentArchives(), new HashSet<JrBeanDeploymentArchive>(),
					changes);
			return changes;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Static, so it is shared by all helpers; each unsupported archive class name is warned about
	 * only once.
	 */
	private final static Set<String> unspportedBDAClassNames = new HashSet<String>(1);

	private void scanArchives(Collection<BeanDeploymentArchive> bdas, Set<JrBeanDeploymentArchive> processedBdas,
							  Set<BeanDeploymentArchiveChanges> neededRescanning) {
		for (BeanDeploymentArchive deploymentArchive : bdas) {
			if (!(deploymentArchive instanceof JrBeanDeploymentArchive)) {
				// add returns true only the first time a class name is seen, which keeps the
				// warning to a single line per class.
				if (unspportedBDAClassNames.add(deploymentArchive.getClass().getName())) {
					// we give the warning once and store it!
					log.warn("Deployment archive does not support rescanning: {}", deploymentArchive.getClass().getName());
				}
				continue;
			}
			JrBeanDeploymentArchive jrBeanDeploymentArchive = (JrBeanDeploymentArchive) deploymentArchive;
			// An archive reached a second time, through another parent or a cycle, is skipped.
			// This prevents a repeated scan and endless recursion.
			if (processedBdas.add(jrBeanDeploymentArchive)) {
				scan(jrBeanDeploymentArchive, neededRescanning);
				// descend into the children of this bda to see if they require reloading
				scanArchives(deploymentArchive.getBeanDeploymentArchives(), processedBdas, neededRescanning);
			}
		}
	}

	private void scan(JrBeanDeploymentArchive jrParentBda, Set<BeanDeploymentArchiveChanges> neededRescanning) {
		final BeansXmlMonitor xmlMonitor = jrParentBda.jrGetBeansXmlMonitor();

		// An archive is rescanned only if it is rescannable and either reports a needed rescan or
		// has a monitor that sees a modified beans.xml.
		if (jrParentBda.jrIsRescannable() && (jrParentBda.isRescanNeeded() ||
				(xmlMonitor != null && xmlMonitor.isBeansXmlModified()))) {
			jrParentBda.jrRescan();
			final BeanDeploymentArchiveChanges changes = jrParentBda.getChanges();
			// The change set is read after jrRescan and before rescanFinished. Only non-empty sets
			// are kept, which is what lets rescan return early when nothing changed.
			jrParentBda.rescanFinished();
			if (!changes.isEmpty()) {
				neededRescanning.add(changes);
			}
		}
	}

	@Override
	public String toString() {
		return "BootstrapHelper for " + bootstrap;
	}
}
