package org.jboss.weld;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.servlet.deployment.JrURLScanner;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoadingException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.javarebel.weld.JrBeansXml;

/**
 * WebAppBeanDeploymentArchive changes, that are needed to support JRebel. This
 * class scans web app classes and determines JRebel related directories.
 */
public class WebAppBeanDeploymentArchiveUtil {

	private static final Logger log = LoggerFactory.getLogger("Weld2");

	/**
	 * Collects JRebel classpath directories to file array.
	 * 
	 * @param servletContext
	 *            servlet context object
	 * @return file array containing all JRebel classpath directories.
	 */
	public static File[] getRebelPaths(RebelServletContext servletContext,
			BdaClasspathManager bdaClasspathManager) {
		// The set drops a directory that is both WEB-INF/classes and a rebel source. The order of
		// the returned array is unspecified.
		Set<File> fileSet = new HashSet<File>();
		try {
			// Servlet context paths always use "/" as the separator, on every platform.
			File webInfClasses = getRealFile(servletContext, "/WEB-INF/classes");
			// getRealFile gives null when the directory cannot be resolved to an existing file, so
			// it is left out.
			if (webInfClasses != null) {
				fileSet.add(webInfClasses);
			}

			// Sources are resolved against the context class loader, falling back to this class's
			// loader.
			RebelSource[] rebelSources = IntegrationFactory.getInstance()
					.getRebelSources(classLoader());

			if (rebelSources != null) {
				for (RebelSource rebelSource : rebelSources) {
					File dir = rebelSource.getDir();
					// Sources without a directory are skipped.
					if (dir != null) {
						log.info(
								"Scanning JRebel folder '{}' for annotated classes",
								dir);
						fileSet.add(dir);
					}
				}
			}
			
			// Every collected directory, WEB-INF/classes included, is registered with the manager
			// before the array is returned.
			for (File file : fileSet) {
				bdaClasspathManager.addDir(file);
			}
			
		} catch (MalformedURLException e) {
			// getResource can throw MalformedURLException; it is rethrown unchecked, so callers
			// see no checked exception.
			throw new IllegalStateException(
					"Error loading resources from servlet context ", e);
		}
		return fileSet.toArray(new File[fileSet.size()]);
	}

	private static File getRealFile(RebelServletContext servletContext,
			String path) throws MalformedURLException {
		// getRealPath returns null when the container cannot map the path to disk. The fallback
		// accepts only "file" URLs, so jar or other protocols give null.
		String realPath = servletContext.getRealPath(path);
		if (realPath == null) {
			URL resourcePath = servletContext.getResource(path);
			if (resourcePath != null
					&& resourcePath.getProtocol().equals("file")) {
				realPath = resourcePath.getPath();
			}
		}
		if (realPath != null) {
			File file = new File(realPath);
			// A path that does not exist on disk also gives null.
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	private static ClassLoader classLoader() {
		ClassLoader tccl = MiscUtil.getContextClassLoader();
		return tccl != null ? tccl : WebAppBeanDeploymentArchiveUtil.class
				.getClassLoader();
	}

	/**
	 * Logs beanXmlUrls with nice message.
	 * 
	 * @param urls
	 *            beans xml urls.
	 */
	public static void logInfo(Set<URL> urls) {
		log.info("Beans.xml files are '{}'", urls);
	}

	/**
	 * Creates JrBeansXml object based on beans.xml object
	 * 
	 * @param beansXml
	 *            beans.xml object
	 * @return JrBeansXml object generated from beans.xml
	 */
	public static JrBeansXml toJrBeansXml(BeansXml beansXml) {
		// if we have a singleton empty beanXml we cannot store any previous info to it
		// so we make an emtpy JrBeansXml for the singleton
		if (beansXml == BeansXml.EMPTY_BEANS_XML || beansXml == null) {
			// A null beansXml is treated the same as the shared empty instance.
			return JrBeansXml.EMPTY_BEANS_XML;
		} else {
			if (beansXml instanceof JrBeansXml) {
				return (JrBeansXml) beansXml;
			} else {
				// Callers must handle a null result for any BeansXml that is not a JrBeansXml.
				log.error("beansXml does not implement JrBeansXml returning null! Actual type: {}", MiscUtil.identityToString(beansXml));
				return null;
			}
		}
	}

	/**
	 * @param files
	 *            files to describe
	 * @return string representation of the given files
	 */
	public static String pathsToString(File[] files) {
		// files must not be null; jrRescan calls this only after its own null check.
		return Arrays.asList(files).toString();
	}

	/**
	 * Logs JRebel rescan and scans the given directories with the scanner.
	 *
	 * @param files
	 *            files that are rescanned
	 * @param scanner
	 *            the scanner to be used
	 * @param classesForBinding
	 *            set to scan results to
	 * @param bindingsBeansXml
	 *            set of beans.xml 
	 */
	public static void jrRescan(File[] files, JrURLScanner scanner, Set<String> classesForBinding, Set<URL> bindingsBeansXml) {
		if (files != null) {
			// The guard avoids building the path strings when logging is off.
			if (log.isEnabled()) {
				log.info("Scanning classpath for annotations " + pathsToString(files));
				log.info("Rescanning BDA " + pathsToString(files));
			}
			
			// The scanner adds its results to both given sets; they are not cleared first.
			scanner.scanDirectories(files, classesForBinding, bindingsBeansXml);
		} else {
			log.info("No directories to scan for annotations");
		}
	}

	/**
	 * Loads new classes from resource loader, which are possibly new (not loaded) classes.
	 * 
	 * @param classNames
	 *            class names that we are adding
	 * @param loadedClassesByName
	 *            map name -> class which we are adding classes
	 * @param resourceLoader
	 *            resource loader
	 * @param beansXml
	 *            beans xml
	 */
	public static void loadNewClasses(Collection<String> classNames, Map<String, Class<?>> loadedClassesByName, ResourceLoader resourceLoader, BeansXml beansXml) {
		// Only names that pass the filter are loaded.
		classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);
		for (String clazzName : classNames) {
			Class<?> clazz = null;
			try {
				clazz = resourceLoader.classForName(clazzName);
			} catch (ResourceLoadingException e) {
				// unloadable classes are reported below
			}
			if (clazz != null) {
				// An existing entry for the same name is replaced.
				loadedClassesByName.put(clazzName, clazz);
			} else {
				// A name that fails to load is logged and left out of the map, and the loop goes
				// on.
				log.error("Class {} is not loadable by ResourceLoader", clazzName);
			}
		}
	}

	/**
	 * Loads new classes from resource loader, which are possibly new (not loaded) classes.
	 * 
	 * @param classes
	 *            classes that we are adding
	 * @param loadedClassesByName
	 *            map name -> class which we are adding classes
	 */
	public static void loadNewClasses(Collection<Class<?>> classes, Map<String, Class<?>> loadedClassesByName) {
		for (Class<?> clazz : classes) {
			// Entries are keyed by Class.getName(), replacing any earlier class of the same name.
			loadedClassesByName.put(clazz.getName(), clazz);
		}
	}

	/**
	 * Collects class names for set from collection.
	 * 
	 * @param classes
	 *            classes which names we are adding
	 * @param classNames
	 *            class names set that returned
	 */
	public static void collectClassNames(Collection<Class<?>> classes, Set<String> classNames) {
		for (Class<?> clazz : classes) {
			classNames.add(clazz.getName());
		}
	}

	/**
	 * Mutates loadedClassesByName. Known names are only checked for reloads; unknown names that
	 * load are reported as new and added to the map.
	 */
	public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, ResourceLoader resourceLoader,
			Map<String, Class<?>> loadedClassesByName, BeansXml beansXml, BeansXml previousBeanXml) {
		Set<Class<?>> newClasses = new HashSet<Class<?>>();
		Set<Class<?>> changedClasses = new HashSet<Class<?>>();
		Reloader reloader = ReloaderFactory.getInstance();

		Collection<String> classNames = archive.getBeanClasses();
		classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);
		for (String clazzName : classNames) {
			Class<?> klass = loadedClassesByName.get(clazzName);
			if (klass != null) {
				// this does not "reload" but checks already loaded changes
				BeanDeploymentArchiveChangedClassFinder.markChangedIfReloaded(changedClasses, reloader, klass);
			} else {
				// Names with this prefix are never loaded and never count as new.
				if (!clazzName.startsWith("WEB-INF.classes.")) {
					try {
						 Class<?> clazz = resourceLoader.classForName(clazzName);
						 // it is a new class so add it
						 if (clazz != null) {
							 newClasses.add(clazz);
							 loadedClassesByName.put(clazzName, clazz);
						 }
					} catch (ResourceLoadingException e) {
						// classes that cannot be loaded are skipped
						log.trace("got exception while loading " + clazzName, e);
					}
				}
			}
		}
		// Either beans.xml may turn into null here if it is not a JrBeansXml.
		return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses, WebAppBeanDeploymentArchiveUtil.toJrBeansXml(beansXml), WebAppBeanDeploymentArchiveUtil.toJrBeansXml(previousBeanXml));
	}

	public static BeanDeploymentArchiveChanges getChanges(final JrBeanDeploymentArchive archive, final ClassLoader classLoader, Map<String, Class<?>> loadedClassesByName, BeansXml beanXml, BeansXml previousBeanXml) {
		// Adapts a plain ClassLoader to the ResourceLoader interface for the overload above.
		ResourceLoader resourceLoader = new ResourceLoader() {

			public Class<?> classForName(String name) {
				try {
					// initialize=false: looking a class up does not run its static initializers.
					return Class.forName(name, false, classLoader);
				} catch (ClassNotFoundException e) {
					// A missing class is logged and gives null instead of an exception.
					log.warnEcho(null, e);
					return null;
				}
			}

			public URL getResource(String name) {
				return classLoader.getResource(name);
			}

			public Collection<URL> getResources(String name) {
				try {
					// Collections.list copies the enumeration into a list.
					return Collections.list(classLoader.getResources(name));
				} catch (IOException e) {
					log.warnEcho(null, e);
					// An I/O failure gives null rather than an empty collection.
					return null;
				}
			}

			// The class loader is not owned here, so there is nothing to release.
			public void cleanup() {
			}

		};
		return getChanges(archive, resourceLoader, loadedClassesByName, beanXml, previousBeanXml);
	}

	/**
	 * Returns resource loader (hooked by JRebel) from registry.
	 * 
	 * @param serviceRegistry
	 *            service registry that owns resource loader
	 * @return a resource loader
	 */
	public static ResourceLoader getResourceLoader(ServiceRegistry serviceRegistry) {
		// The default loader is registered when none exists, so later lookups on this registry
		// return the same instance.
		ResourceLoader loader = serviceRegistry.get(ResourceLoader.class);
		if (loader == null) {
			loader = DefaultResourceLoader.INSTANCE;
			serviceRegistry.add(ResourceLoader.class, loader);
		}
		return loader;
	}
	
}
