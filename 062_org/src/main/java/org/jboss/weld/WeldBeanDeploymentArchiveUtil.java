package org.jboss.weld;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

/**
 * WeldBeanDeploymentArchive changes, that are needed to support JRebel. This
 * class handles all BDA rescanning per archive.
 */
public class WeldBeanDeploymentArchiveUtil implements ClassEventListener {

	/**
	 * The key depends only on the class, so every instance shares it. isRescanActive reports a
	 * rescan of any archive.
	 */
	private static final String RESCAN_MONITOR_KEY = WeldBeanDeploymentArchiveUtil.class.getName() + ".rescan";

	/**
	 * Live set, replaced on each rescan and returned as is by getBeanClasses.
	 */
	private final Collection<String> beanClasses = new HashSet<String>();
	private final Collection<String> oldClasses = new HashSet<String>();
	/**
	 * Filled by onClassEvent and emptied only by clearDirty.
	 */
	private final Collection<Class<?>> dirtyClasses = new HashSet<Class<?>>();

	private final BdaClasspathManager classpathManager = new BdaClasspathManager();
	private final BeansXmlMonitor monitor = new BeansXmlMonitor();

	private final JrDiscoveryStrategy strategy;
	private final String id;

	private volatile BeansXml oldBeansXml;
	private volatile BeansXml beansXml;

	/**
	 * beansXml must not be null, because its URL is read below.
	 */
	public WeldBeanDeploymentArchiveUtil(String archiveId, JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder, Collection<String> beanClasses, BeansXml beansXml) {
		this.id = archiveId;
		this.strategy = strategy;
		this.beansXml = beansXml;

		ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));

		// The names are copied, so later changes to the caller's collection have no effect here.
		this.beanClasses.addAll(beanClasses);
		
		// A null builder means no directories are registered.
		if (builder != null) {
			for (File f : builder.jrGetScanned()) {
				classpathManager.addDir(f);
			}
		}
		
		// monitor the beans.xml directly when its URL is known
		URL beansXmlUrl = beansXml.getUrl();
		if (beansXmlUrl != null) {
			monitor.createMonitoredResources(beansXmlUrl);
		}
	}

	public void onClassEvent(int eventType, Class<?> klass) throws Exception {
		// The event type is ignored. Only classes in the current bean class set are marked dirty.
		if (beanClasses.contains(klass.getName())) {
			dirtyClasses.add(klass);
		}
	}

	public int priority() {
		return PRIORITY_DEFAULT;
	}

	/**
	 * @return BdaClasspathManager associated with this BeanDeploymentArchive
	 */
	public BdaClasspathManager getBdaClasspathManager() {
		return classpathManager;
	}

	/**
	 * Forces a rescan of this bean deployment archive.
	 */
	public void rescan() {
		try {
			// isRescanActive stays true for the whole discovery, and the finally block clears it
			// even if discovery throws.
			MonitorUtil.enter(RESCAN_MONITOR_KEY);

			Set<JrWeldBeanDeploymentArchive> set = strategy.jrPerformDiscovery();

			for (JrWeldBeanDeploymentArchive archive : set) {
				// Only the archive with this id updates state. If none matches, nothing changes.
				if (archive.getId().equals(id)) {
					// Example: before {A,B}, discovery gives {B,C}. Then oldClasses={A,B},
					// beanClasses={B,C}, and getChanges reports C as new.
					oldClasses.clear();
					oldClasses.addAll(beanClasses);
					beanClasses.clear();
					beanClasses.addAll(archive.getBeanClasses());
					oldBeansXml = beansXml;
					beansXml = ((BeanDeploymentArchive) archive).getBeansXml();
				}
			}
		} finally {
			MonitorUtil.exit(RESCAN_MONITOR_KEY);
		}
	}

	/**
	 * @return true if a rescan is currently in progress
	 */
	public static boolean isRescanActive() {
		return MonitorUtil.isActive(RESCAN_MONITOR_KEY);
	}

	/**
	 * Converts a collection of class names into a collection of class objects
	 * 
	 * @param classsNames
	 *            the class names
	 * @return the corresponding set of class objects
	 */
	private Set<Class<?>> classNameToClass(Collection<String> classsNames) {
		Set<Class<?>> set = new HashSet<Class<?>>();

		for (String className : classsNames) {
			Class<?> c = strategy.jrGetResourceLoader().classForName(className);
			set.add(c);
		}

		return set;
	}

	/**
	 * Calculates the difference between two set of class names (returns all
	 * classes that are not present in previous
	 * 
	 * @param current
	 *            the current set
	 * @param previous
	 *            the previous set
	 * @return the class names present in current but not in previous
	 */
	private Set<String> classDiff(Collection<String> current, Collection<String> previous) {
		Set<String> result = new HashSet<String>(current);

		result.removeAll(previous);

		return result;
	}

	public BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archiveRef) {
		// apply pending reloads so changed bean classes get marked dirty
		for (String name : beanClasses) {
			// Reloads fire onClassEvent and fill dirtyClasses, so this must run before
			// dirtyClasses is copied below.
			ReloaderFactory.getInstance().checkAndReload(strategy.jrGetResourceLoader().classForName(name));
		}
		
		// oldClasses is not updated here, so the same classes count as new on every call until the
		// next rescan.
		Collection<String> newClasses = classDiff(beanClasses, oldClasses);
		
		// dirtyClasses is copied, so a later clearDirty does not empty the returned changes.
		return new BeanDeploymentArchiveChanges(
				archiveRef, 
				classNameToClass(newClasses),
				new HashSet<Class<?>>(dirtyClasses), 
				WebAppBeanDeploymentArchiveUtil.toJrBeansXml(beansXml), 
				WebAppBeanDeploymentArchiveUtil.toJrBeansXml(oldBeansXml));
	}

	/**
	 * @return the bean classes of this bean deployment archive
	 */
	public Collection<String> getBeanClasses() {
		return beanClasses;
	}

	public BeansXmlMonitor getBeansXmlMonitor() {
		return monitor;
	}

	/**
	 * @return this BDA's beans.xml as seen during the last rescan
	 */
	public BeansXml getBeansXml() {
		return beansXml;
	}

	/**
	 * Clears the list of dirty classes.
	 */
	public void clearDirty() {
		dirtyClasses.clear();
	}

}
