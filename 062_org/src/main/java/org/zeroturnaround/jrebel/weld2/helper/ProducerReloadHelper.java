package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.weld.bean.AbstractClassBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.ProducerMethod;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.weld.JrDefaultInstantiator;
import org.zeroturnaround.javarebel.weld.JrParameterInjectionPointImpl;
import org.zeroturnaround.javarebel.weld.JrRIBean;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * Reloads default instantiators of beans injected from producer methods and
 * cleans cached producer instances when the class declaring the producer changes.
 */
public class ProducerReloadHelper {

	/**
	 * Keyed by bean class. References are weak so registering does not keep instantiators alive;
	 * lists are copy-on-write so they can be added to and iterated without the map lock.
	 */
	private final Map<Class<?>, List<WeakReference<JrDefaultInstantiator>>> defaultInstantiators
			= new HashMap<Class<?>, List<WeakReference<JrDefaultInstantiator>>>();

	public void registerDefaultInstantiator(Class<?> type, JrDefaultInstantiator instantiator) {
		// Instantiators for classes that cannot be reloaded are never tracked.
		if (!ReloaderFactory.getInstance().isReloadableClass(type)) {
			return;
		}
		List<WeakReference<JrDefaultInstantiator>> list;
		synchronized (defaultInstantiators) {
			list = defaultInstantiators.get(type);
			if (list == null) {
				list = new CopyOnWriteArrayList<WeakReference<JrDefaultInstantiator>>();
				defaultInstantiators.put(type, list);
			}
		}
		// Added outside the lock; the copy-on-write list handles concurrent adds.
		list.add(new WeakReference<JrDefaultInstantiator>(instantiator));
	}

	public void reloadDefaultInstantiatorsOfBeansThatAreAffected(JrBeanManagerImpl beanManager, List<JrReloadable> changedBeans) {
		// reload weak references that store defaults instances
		Set<Class<?>> dirtyBeanClasses = Weld2Reloader.getBeanClasses(changedBeans);
		for (Object bean : beanManager.getBeans()) {
			if (bean instanceof ManagedBean) {
				// Root beans: EJBs and CDI beans
				Set<Class<?>> classes = getProducerInjectionPointDeclaringClasses((ManagedBean<?>) bean, dirtyBeanClasses);

				if (classes.isEmpty()) {
					continue;
				}

				// Per bean, each instantiator is reloaded at most once, even when several of its
				// producer-declaring classes are dirty.
				Set<JrDefaultInstantiator> reloaded = new HashSet<JrDefaultInstantiator>();
				for (Class<?> klass : classes) {
					if (dirtyBeanClasses.contains(klass)) {
						// Looked up by the injecting bean's class; the cast requires every
						// ManagedBean here to be a JrReloadable.
						List<WeakReference<JrDefaultInstantiator>> list = defaultInstantiators.get(((JrReloadable) bean).getBeanClass());
						if (list != null) {
							for (WeakReference<JrDefaultInstantiator> instantiatorRef : list) {
								final JrDefaultInstantiator instantiator = instantiatorRef.get();
								// Instantiators that have been collected are skipped.
								if (instantiator != null && reloaded.add(instantiator)) {
									instantiator.jrReload();
								}
							}
						}
					}
				}
			}
		}
	}

	public void cleanCachedProducerInstancesFromContextBeanStore(JrBeanManagerImpl beanManager, List<JrReloadable> beansToCheck) {
		Set<?> dirtyProducerMethods = getDirtyProducerMethods(beanManager, beansToCheck);
		for (Object producerMethod : dirtyProducerMethods) {
			((JrRIBean) producerMethod).jrCleanupFromBeanStore();
		}
	}

	/**
	 * Collects the declaring classes of the cached producer methods injected into the bean. While
	 * collecting, each cached producer method whose declaring class is dirty is also cleaned from
	 * the bean store.
	 */
	private Set<Class<?>> getProducerInjectionPointDeclaringClasses(ManagedBean<?> bean, Set<Class<?>> dirtyBeanClasses) {
		// bean could be subclassed, so we collect class of producing bean for later reinstantiation
		Set<Class<?>> results = new HashSet<Class<?>>();
		Set<?> injectionPoints = bean.getInjectionPoints();
		for (Object injectionPoint : injectionPoints) {
			if (injectionPoint instanceof JrParameterInjectionPointImpl) {
				final Object cached = ((JrParameterInjectionPointImpl) injectionPoint).jrGetCachedBean();
				if (cached instanceof ProducerMethod) {
					Class<?> declaringClass = ((ProducerMethod<?, ?>)cached).getDeclaringBean().getBeanClass();
					if (dirtyBeanClasses.contains(declaringClass)) {
						((JrRIBean) cached).jrCleanupFromBeanStore();
					}
					results.add(declaringClass);
				}
			}
		}
		return results;
	}

	private Set<Object> getDirtyProducerMethods(JrBeanManagerImpl beanManager, List<JrReloadable> beansToCheck) {
		final Set<Object> dirtyProducerMethods = new HashSet<Object>();
		// collect producer methods declared by any of the beans to check
		for (Object bean : beanManager.getBeans()) {
			if (bean instanceof ProducerMethod) {
				AbstractClassBean<?> declaringBean = ((ProducerMethod<?,?>) bean).getDeclaringBean();
				// List.contains uses equals, one linear search per producer method.
				if (declaringBean instanceof JrReloadable && beansToCheck.contains(declaringBean)) {
					dirtyProducerMethods.add(bean);
				}
			}
		}
		return dirtyProducerMethods;
	}
}
