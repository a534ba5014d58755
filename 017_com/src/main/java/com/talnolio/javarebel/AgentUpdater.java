/*
 * Manages the agent JAR found through RebelJarUtil. It walks the JAR to preload and cache agent
 * classes, copies a new file over the JAR after backing it up, removes that backup, and reports
 * the current agent version. The paths and starting version are fixed when the class initializes,
 * and replaceAgentJar updates the volatile version so other threads see the new value. A backup is
 * made only if none exists yet, so an existing backup is kept over later replacements until
 * deleteBackupJar removes it. AgentClassPreloader reaches the logger and the package check through
 * the package-private accessors.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipInfoCallback;
import org.zeroturnaround.zip.ZipUtil;

public class AgentUpdater {
	private static final Logger logger = LoggerFactory.getInstance();
	private static final File agentJarPath = RebelJarUtil.getRebelJarPath();
	private static final File backupJarPath = new File(agentJarPath.getParent(), RebelEnvironment.getSpecificationTitle2()+"-backup.jar");
	private static volatile String agentVersion = RebelEnvironment.getSpecificationVersion2();

	public static void preloadAgentClasses() {
		boolean preloadClasses = ol.isPreloadAgentClasses();
		boolean cacheClasses = ol.isPublicClassCache();
		// With both options off the JAR is not opened at all.
		if (!preloadClasses && !cacheClasses) return;
		AgentClassPreloader visitor = new AgentClassPreloader();
		// Caching needs each entry's stream, so the ZipEntryCallback form is used; otherwise the
		// ZipInfoCallback form passes no stream to process.
		if (cacheClasses) {
			ZipUtil.iterate(agentJarPath, (ZipEntryCallback)visitor);
		} else {
			ZipUtil.iterate(agentJarPath, (ZipInfoCallback)visitor);
		}
		if (preloadClasses) {
			logger.log("Preloaded "+visitor.loadedCount+" agent classes, "+visitor.failedCount+" failed.");
		}
		if (cacheClasses) {
			logger.log("Cached "+visitor.classBytesCache.size()+" public agent classes, size in memory: "+visitor.cachedByteCount+" bytes.");
			RebelAgentIntegration.setPublicClassBytes(visitor.classBytesCache);
		}
	}

	private static boolean isRebelPackage(String className) {
		// Only names under org.zeroturnaround.javarebel match; com.talnolio.javarebel
		// classes do not.
		return className.startsWith("org.zeroturnaround.javarebel");
	}

	public static void replaceAgentJar(File newAgentJar, String version) {
		if (!ol.isUpdateAgent()) throw new IllegalStateException("Updating agent is disabled.");
		// The backup must exist before the copy; if it cannot be made, the JAR is left untouched
		// and an exception is thrown.
		if (!backupJarPath.isFile()) {
			if (!backupAgentJar()) {
				throw new IllegalStateException("Could not backup agent.");
			}
		}
		logger.log("Replacing "+agentJarPath+" with "+newAgentJar);
		try {
			FileUtils.copyFile(newAgentJar, agentJarPath, false);
		} catch (IOException e) {
			throw new RuntimeException("Could not replace agent JAR with new version.", e);
		}
		// The version changes only after the copy succeeds; a failed copy throws first and keeps
		// the old version.
		agentVersion = version;
	}
	
	private static boolean backupAgentJar() {
		try {
			FileUtils.copyFile(agentJarPath, backupJarPath, false);
		} catch (IOException e) {
			logger.log("Could not backup agent JAR:");
			logger.error(e);
			return false;
		}
		logger.log("Backup created of Agent JAR.");
		return true;
	}

	public static void deleteBackupJar() {
		// Does nothing when ol.isUpdateAgent() is false, the same check replaceAgentJar makes.
		if (!ol.isUpdateAgent()) return;
		if (backupJarPath.exists()) {
			if (backupJarPath.delete()) {
				logger.log("Removed backup '"+backupJarPath+"'.");
			} else  {
				logger.log("Could not delete '"+backupJarPath+"'.");
			}
		}
	}

	public static String getAgentVersion() {
		return agentVersion;
	}

	static org.zeroturnaround.javarebel.Logger getLogger() {
		return logger;
	}

	static boolean isRebelClassName(String className) {
		return isRebelPackage(className);
	}
}
