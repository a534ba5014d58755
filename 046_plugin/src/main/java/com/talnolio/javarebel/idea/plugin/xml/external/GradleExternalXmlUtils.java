/*
 * Runs the Gradle "generateRebel" task for an IntelliJ module to produce a rebel.xml, then turns
 * the build output or exception into an ExternalGenerationResult. generateRebelXml first rejects
 * non-Gradle modules and builds the task path from the module's external project id. runTask then
 * calls the version-specific Gradle utilities with an init script. That script is copied once from
 * a classpath resource into a temp file, cached in a static reference shared by all calls, and
 * reused while that file still exists.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.externalSystem.model.ExternalSystemException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;
import com.talnolio.javarebel.idea.plugin.xml.GradleXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Utils for generating ext. rebel.xml from gradle
 */
public abstract class GradleExternalXmlUtils {

	private static final Log log = Log.getInstance(GradleExternalXmlUtils.class);
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(GradleExternalXmlUtils.class);

	/**
	 * Holds the extracted init script across calls so the resource is copied only once per
	 * session, unless the file disappears.
	 */
	private static final AtomicReference<File> initScript = new AtomicReference<>(null);
	private static final String GENERATE_REBEL_TASK_NAME = "generateRebel";

	/**
	 * Run gradle "generateRebel" task for the given module.
	 * 
	 * Project root:
	 * <pre>
	 * {@code
	 *     ::generateRebel
	 * }
	 * </pre>
	 * 
	 * Subprojects:
	 * <pre>
	 * {@code
	 *     :{project-name}:generateRebel
	 * }
	 * </pre>
	 * 
	 * @param module IntelliJ module which will be generated from
	 * @param targetFile Destination rebel.xml
	 */
	static ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull final File targetFile) {
		log.debug("try gradle for external xml: {}, {}", module, targetFile);
		if (!GradleXmlUtils.isGradleModule(module)) {
			return ExternalGenerationResult.UNSUPPORTED;
		}
		return runTask(module.getProject(), targetFile, getTaskPath(module));
	}

	private static String getTaskPath(Module module) {
		String moduleId = RebelXmlUtils.getExternalProjectId(module);
		// Ids without a leading colon count as the root, so "myapp" gives "::generateRebel" while
		// ":core" gives ":core:generateRebel".
		if (isRootModule(moduleId)) {
			return "::" + GENERATE_REBEL_TASK_NAME;
		} else {
			return moduleId + ":" + GENERATE_REBEL_TASK_NAME;
		}
	}

	private static boolean isRootModule(String moduleId) {
		return !moduleId.startsWith(":");
	}

	private static ExternalGenerationResult runTask(Project project, File targetFile, String task) {
		try {
			String output = IntellijVersionUtil.getGradleUtils()
					.runTask(project, customGradleInit(), targetFile, task);
			log.debug("Finished generation for project {}, output:\n{}", project.getName(), output);
			// Success is judged only from the Gradle console text, since the runner returns output
			// rather than a status.
			if (output.contains("BUILD SUCCESSFUL")) {
				return ExternalGenerationResult.OK;
			} else {
				consoleLog.debug("External rebel.xml generation failed for project {}:\n{}", project.getName(), output);
				return ExternalGenerationResult.FAILED;
			}
		} catch (ExternalSystemException e) {
			log.error("Exception on calling generateRebel task", e);
			consoleLog.error("Generating rebel.xml failed.", e);
			String exception = e.getMessage();
			// Task 'generateRebel' not found ...
			if (exception.startsWith("Task '" + GENERATE_REBEL_TASK_NAME + "' not found")) {
				return ExternalGenerationResult.MISSING_PLUGIN;
			}
			// These messages point to an incompatible plugin or Gradle API, so they map to
			// UNSUPPORTED rather than FAILED.
			if (exception.contains("Unsupported method") || exception.contains("No signature of method")) {
				return ExternalGenerationResult.UNSUPPORTED;
			}
			// Host lookup, reachability and HTTP status errors are treated as ordinary failures
			// and are not rethrown.
			if (exception.contains("nodename nor servname provided") || exception.contains(
					"Host unreachable") || exception
					.contains("status code")) {
				return ExternalGenerationResult.FAILED;
			}
			// Any other message propagates to the caller unchanged.
			throw e;
		} catch (IOException e) {
			log.error("External rebel.xml generation Exception", e);
			return ExternalGenerationResult.FAILED;
		}
	}

	private static File customGradleInit() throws IOException {
		File existing = initScript.get();
		// Checks that the file still exists, because the cached temp file may have been deleted
		// since it was cached.
		if (existing != null && existing.isFile()) {
			return existing;
		}
		File scriptFile = File.createTempFile("jr-custom-xml-", ".groovy");
		try (InputStream script = getInitScript(); OutputStream out = new FileOutputStream(scriptFile)) {
			IOUtils.copyLarge(script, out);
		}
		// Removes the temp script when the JVM exits.
		scriptFile.deleteOnExit();
		initScript.set(scriptFile);
		return scriptFile;
	}

	private static InputStream getInitScript() {
		return GradleExternalXmlUtils.class.getClassLoader().getResourceAsStream("gradle/gradle_init.groovy");
	}

}
