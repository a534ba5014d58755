/*
 * Collects bean classes and beans.xml locations for one resource root, preferring the directories
 * that the Rebel XML integration maps to that root. On an initial scan it looks up the mapped
 * classpath and web sources once, keeps them in fields and registers their directories (or else
 * the plain root dir) with the classpath manager. Every later call reuses those cached sources.
 * Classpath sources, or dir when there are none, go through the inherited directory walk, while
 * web sources are only probed for WEB-INF/beans.xml.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;

public class JbossJrDirScanner extends JrDirScannerBase {

	private static final Logger log = LoggerFactory.getLogger("Weld2");

	private RebelXmlIntegration rebelXmlIntegration;
	private RebelSource[] rebelClasspathSources;
	private RebelSource[] rebelWebSources;

	public void scan(URL resourceRootUrl, File dir, BdaClasspathManager bdaClasspathManager, boolean isInitialScan) {
		// Sources are looked up only when isInitialScan is true. If the first call passes false,
		// both arrays stay null, so the plain dir is scanned and no directory is registered.
		if (isInitialScan) {
			rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();

			rebelClasspathSources = rebelXmlIntegration.getRebelClassPathSources(resourceRootUrl);
			rebelWebSources = rebelXmlIntegration.getRebelWebSources(resourceRootUrl);
			hasRebelSources = rebelClasspathSources != null || rebelWebSources != null;
			if (rebelClasspathSources != null) {
				for (int i = 0; i < rebelClasspathSources.length; i++) {
					if (rebelClasspathSources[i].getDir().isDirectory()) {
						bdaClasspathManager.addDir(rebelClasspathSources[i].getDir());
					}
				}
			}
			else {
				bdaClasspathManager.addDir(dir);
			}
		}
		if (rebelClasspathSources != null) {
			for (int i = 0; i < rebelClasspathSources.length; i++) {
				scanRebelSource(rebelClasspathSources[i]);
			}
		} else {
			scanRebelSource(dir);
			log.info("Rebel classpath sources not found in resource root: {}", resourceRootUrl);
		}
		if (rebelWebSources != null) {
			for (RebelSource rebelSource : rebelWebSources) {
				scanForWebInfBeansXml(rebelSource);
			}
		} else {
			log.info("Rebel web sources not found in resource root: {}", resourceRootUrl);
		}
	}

	public Set<URL> getBeansXmlUrls() {
		Set<URL> result = new HashSet<URL>();
		for (URI uri : beansXmlUris) {
			try {
				result.add(uri.toURL());
			} catch (MalformedURLException e) {
				log.warnEcho("Could not convert beans.xml file URI " + uri.toString() + " to URL." +
						" This file will not be monitored for changes.");
				log.error(e);
			}
		}
		return result;
	}
}
