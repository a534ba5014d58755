/*
 * Generates a module's rebel.xml either from the IDE project model or through an external build
 * tool, and chooses the directory where that file should live. Each instance is bound to the
 * module it was created for and to a "main" module resolved from it once in the constructor; for
 * Gradle modules this is the ":main" sibling when it can be found. generate first lets the
 * requestor restore the file from a backup matched against a stored invariant token, and otherwise
 * creates and refreshes the target file in a blocking EDT write action before branching on the
 * module's generation type. IDE generation collects output paths into an ordered map, turns them
 * into classpath and web entries, stores a text token of the result and saves the file later on
 * the EDT; build-tool generation stores the external result on the module and only refreshes the
 * file. getXmlRoot picks the directory from a facet override, then an existing rebel.xml, then
 * standard resource locations.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.gradle.GradleRebelXMLUtils;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.maven.MavenUtils;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.util.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.external.ExternalXmlGenerationFailure;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlExternalHelper;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.CommonRebelXmlUtils;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml;
import org.zeroturnaround.jrebel.ide.common.framework.grails2.Grails2Project;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelXmlUtils {

	/**
	 * Storage key shared by saveXmlGenerationInvariantToken and loadXmlGenerationInvariantToken;
	 * both use the storage of originalModule, so the write and the later read go to the same
	 * module.
	 */
	private static final String REBEL_XML_GENERATION_INVARIANT_TOKEN = "rebelXmlGenerationInvariantToken";
	private static final Log log = Log.getInstance(RebelXmlUtils.class);
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlUtils.class);

	/**
	 * Does not really have to be the module where {@code rebel.xml} is saved, but for simplicity sake fow now, we will use this module for IDE
	 * generation.
	 */
	private final Module mainModule;
	/**
	 * The module for which we want to generate. If we want to make {@link IntellijIdeModule} work, only this module must be used. E.g. most of the
	 * modules have "prod" module names, but the facet is in "test".
	 */
	private final Module originalModule;
	/**
	 * Used in log and error messages only; the file actually written is the path supplied by the
	 * requestor passed to generate.
	 */
	private final String forFile;

	public RebelXmlUtils(@NotNull Module module) {
		this(module, "rebel.xml");
	}

	/**
	 * mainModule is resolved once here and never refreshed, so if a Gradle ":main" module is
	 * loaded later, this instance keeps using the module it found at construction time.
	 */
	public RebelXmlUtils(@NotNull Module module, String forFile) {
		log.trace("new RebelXmlUtils for module {}, for file {}", module.getName(), forFile);
		this.originalModule = module;
		this.forFile = forFile;
		this.mainModule = findMainModule(module);
	}

	/**
	 * The returned future completes after the content has been saved (IDE path) or the file
	 * refreshed (build-tool path). When forceNew is false and the requestor restores the file from
	 * its backup using the stored token, nothing is generated and an already completed future is
	 * returned. Failures while creating the file or running external generation are thrown to the
	 * caller directly rather than through the future.
	 */
	public Future<?> generate(final XMLEntity<?> requestor, boolean forceNew) {
		final File rebelFile = requestor.getPath().toFile();

		if (!forceNew && requestor.restoreFromBackup(loadXmlGenerationInvariantToken())) {
			return CompletableFuture.completedFuture(null);
		}

		return generate(doWriteAction(() -> refreshFileInUi(requestor, rebelFile)));
	}

	private String loadXmlGenerationInvariantToken() {
		return new IntellijIdeModule(originalModule)
				.storage()
				.getString(REBEL_XML_GENERATION_INVARIANT_TOKEN);
	}

	/**
	 * invokeAndWait cannot return a value, so the task's result is passed out through a Ref; the
	 * calling thread blocks until the task has run with the default modality state.
	 */
	private static <T> T executeOnEdt(@NotNull Computable<T> task) {
		Application app = ApplicationManager.getApplication();
		Ref<T> result = new Ref<>();
		app.invokeAndWait(
				() -> result.set(task.compute()),
				ModalityState.defaultModalityState()
		);
		return result.get();
	}

	/**
	 * Runs the task as a write action on the EDT and blocks until it is done, so the caller
	 * receives the result synchronously.
	 */
	private static <T> T doWriteAction(@NotNull Computable<T> task) {
		return executeOnEdt(() -> ApplicationManager.getApplication().runWriteAction(task));
	}

	/**
	 * Computable.compute cannot throw checked exceptions, so the IOException is logged and
	 * rethrown unchecked, which aborts generate.
	 */
	private VirtualFile refreshFileInUi(Object requestor, File rebelFile) {
		try {
			return getAndRefreshFile(requestor, rebelFile);
		} catch (IOException e) {
			log.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the parent directory and then the file if either is missing, passing the requestor
	 * as the VFS event requestor; a null result at either step throws IllegalStateException naming
	 * the path. The closing refresh is asynchronous and non-recursive.
	 */
	private VirtualFile getAndRefreshFile(Object requestor, @NotNull File rebelFile) throws IOException {
		VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
		assertNotNull("Could not create directory [" + rebelFile.getParent() + "]", outDir);

		VirtualFile rebelXmlFile = outDir.findOrCreateChildData(requestor, rebelFile.getName());
		assertNotNull("Could not create [" + rebelFile.getName() + "] in directory [" + rebelFile.getParent() + "]", rebelXmlFile);

		rebelXmlFile.refresh(true, false);
		return rebelXmlFile;
	}

	/**
	 * Synchronous, non-recursive refresh; a null or deleted file is ignored. Used after build-tool
	 * generation, where the content is not written through this class.
	 */
	private void refreshFileIfExists(VirtualFile file) {
		if (file != null && file.exists()) {
			file.refresh(false, false);
		}
	}

	private static void assertNotNull(String message, Object obj) {
		if (obj == null) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * For a Gradle module, looks for the sibling whose external project id is this module's id
	 * plus ":main", e.g. "root:app" maps to the module with id "root:app:main". Non-Gradle
	 * modules, source-set modules themselves, and modules whose sibling is not found are returned
	 * unchanged. A null id is trimmed to empty, so the search is for ":main".
	 */
	static Module findMainModule(Module m) {
		if (!GradleXmlUtils.isGradleModule(m)) {
			return m;
		}
		if (isModuleTypeSourceSet(m)) {
			log.warn("RebelXmlUtils called with a sourceSet module '{}' - info from parent module is unavailable", m.getName());
			return m;
		}
		String extId = StringUtils.trimToEmpty(getExternalProjectId(m));
		String mainId = extId + ":main";
		for (Module module : getProjectModules(m.getProject())) {
			if (mainId.equals(getExternalProjectId(module))) {
				return module;
			}
		}
		log.warn("Could not find gradle :main submodule for '{}', it might not be loaded yet", m.getName());
		return m;
	}

	/**
	 * Reads the project's module list inside a read action; Arrays.asList wraps the sorted array
	 * in a fixed-size list.
	 */
	private static List<Module> getProjectModules(Project p) {
		Computable<List<Module>> readAction = () -> Arrays.asList(ModuleManager.getInstance(p).getSortedModules());
		return ApplicationManager.getApplication().runReadAction(readAction);
	}

	/**
	 * In unit-test mode any module whose name ends in "main" or "test" counts as a source set,
	 * regardless of the external system data.
	 */
	private static String getExternalModuleType(Module m) {
		if (ApplicationManager.getApplication().isUnitTestMode() && (m.getName().endsWith("main") || m.getName().endsWith("test"))) {
			return "sourceSet";
		}
		return ExternalSystemApiUtil.getExternalModuleType(m);
	}

	public static boolean isModuleTypeSourceSet(Module m) {
		return "sourceSet".equals(getExternalModuleType(m));
	}

	/**
	 * In unit-test mode, a source-set id without a ":main" or ":test" suffix gets one built from
	 * the module name after its last dot: id "root:app" with name "app.main" yields
	 * "root:app:main". A name without a dot leaves the id unchanged; outside test mode the id is
	 * returned as is.
	 */
	public static String getExternalProjectId(Module m) {
		String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(m);
		if (ApplicationManager.getApplication().isUnitTestMode() && !externalProjectId.endsWith(":test") && !externalProjectId.endsWith(":main") && isModuleTypeSourceSet(m)) {
			int lastDot = m.getName().lastIndexOf('.');
			return externalProjectId + (lastDot != -1 ? ":" + m.getName().substring(lastDot + 1) : "");
		} else {
			return externalProjectId;
		}
	}

	/**
	 * The IDE path builds the XML itself, while the build-tool path delegates to
	 * RebelXmlExternalHelper; the flag is read from the original module each time.
	 */
	private Future<?> generate(@NotNull final VirtualFile rebelFile) {
		log.info("generate {} {} : {}", forFile, originalModule.getName(), rebelFile.getCanonicalPath());
		if (isIdeXmlGeneration()) {
			return generateRebelXmlIde(rebelFile);
		} else {
			return generateRebelXmlBuildTool(rebelFile);
		}
	}

	/**
	 * An IOException is only logged, so the future from generateRebelXmlIde still completes
	 * normally even when nothing was written.
	 */
	private void saveFile(VirtualFile rebelFile, String contents) {
		try {
			VfsUtil.saveText(rebelFile, contents);
		} catch (IOException e) {
			log.warn("Unable to save {}", rebelFile, e);
		}
	}

	/**
	 * Content and token are produced on the calling thread, but the write is deferred: the
	 * FutureTask is queued with invokeLater and run inside a write action, so the returned future
	 * completes only after the EDT has saved the file. The charset is set before that deferred
	 * save. Any build-tool content saved on the module is cleared right away, before the write
	 * happens.
	 */
	private Future<?> generateRebelXmlIde(@NotNull final VirtualFile rebelFile) {

		String contents = generateRebelXmlContentsIde();
		saveXmlGenerationInvariantToken(contents);

		rebelFile.setCharset(StandardCharsets.UTF_8);

		Application app = ApplicationManager.getApplication();
		FutureTask<?> future = new FutureTask<>(() -> saveFile(rebelFile, contents), null);
		app.invokeLater(
				() -> app.runWriteAction(future),
				ModalityState.defaultModalityState()
		);
		new IntellijIdeModule(originalModule).clearSavedRebelXml();
		return future;
	}

	/**
	 * The token is a text form of the generated XML computed by XmlUtil; generate later hands it
	 * to the requestor's restoreFromBackup. On failure only a warning is logged and the previously
	 * stored token stays in place.
	 */
	private void saveXmlGenerationInvariantToken(String contents) {
		try {
			String xmlInvariantToken = XmlUtil.convertXMLToTextToken(contents);
			new IntellijIdeModule(originalModule).storage().setString(REBEL_XML_GENERATION_INVARIANT_TOKEN, xmlInvariantToken);
			log.trace("Saved rebel.xml IDE generation invariant token: {}", xmlInvariantToken);
		} catch (Exception ex) {
			log.warn("Failed to create rebel.xml generation invariant token", ex);
		}
	}

	/**
	 * A module that fails isRebelXmlAllowed is only logged as an error; generation still
	 * continues. The map is keyed by path and keeps insertion order, so classpath entries follow
	 * the order paths were added, and a path added twice appears once, keeping its first position.
	 * With Gradle build delegation, output and webapp paths come from Gradle, each webapp dir
	 * mapped to "/". Otherwise the main module's paths come first, then Grails dependency modules,
	 * then web roots when Java EE support is present.
	 */
	private String generateRebelXmlContentsIde() {
		if (!isRebelXmlAllowed()) {
			log.error(forFile + " is not supposed to be created for module [" + mainModule.getName() + "]");
		}

		RebelXml rebelXml = new RebelXml(RebelXml.Product.INTELLIJ);
		Map<String, Module> modules = new LinkedHashMap<>();

		rebelXml.setModuleID(RemoteModuleName.constructRemoteModuleID(mainModule, false));

		boolean useRelativePathsInXml = isUseRelativePathsInXml();

		if (GradleRebelXMLUtils.isGradleBuildDelegation(mainModule)) {
			log.info("{} is using gradle build delegation for {} paths", mainModule, forFile);

			modules.putAll(GradleRebelXMLUtils.getGradleOutputPaths(mainModule));
			generateClasspath(modules, rebelXml, useRelativePathsInXml);

			Map<String, Module> webPaths = GradleRebelXMLUtils.getGradleWebappPath(mainModule);
			for (String path : webPaths.keySet()) {
				rebelXml.addToWeb("/", new RebelXml.Dir(getPortablePath(path, useRelativePathsInXml)));
			}
		} else {
			log.info("{} is using IDE project model for {} paths", mainModule, forFile);

			appendModule(mainModule, modules);
			appendGrailsModules(mainModule, modules);
			generateClasspath(modules, rebelXml, useRelativePathsInXml);

			if (JavaeeUtils.isJavaeePresent()) {
				generateWeb(rebelXml, modules, useRelativePathsInXml);
			}
		}

		return rebelXml.build();
	}

	/**
	 * With relative paths off, the path is returned unchanged; otherwise CommonRebelXmlUtils
	 * rewrites it using the original module's root and the project base directory, along with the
	 * main module's name.
	 */
	@NotNull
	String getPortablePath(String outputPath, boolean useRelativePaths) {
		if (!useRelativePaths) {
			return outputPath;
		}
		Path moduleRoot = getModulePath(originalModule);
		Path projectRoot = Paths.get(originalModule.getProject().getBasePath()).toAbsolutePath();
		return CommonRebelXmlUtils.getPortablePath(outputPath, moduleRoot, projectRoot, mainModule.getName());
	}

	/**
	 * External generation runs synchronously on the calling thread; any code other than OK throws
	 * ExternalXmlGenerationFailure before anything is stored. On success, the content and build
	 * tool are recorded on the original module, and the returned future completes once the EDT has
	 * refreshed the file.
	 */
	private Future<?> generateRebelXmlBuildTool(VirtualFile file) {
		RebelXmlGenerationResult result = RebelXmlExternalHelper.generateBuildToolRebelXml(originalModule);
		if (result.result != ExternalGenerationResult.Code.OK) {
			throw ExternalXmlGenerationFailure.create(result);
		}
		new IntellijIdeModule(originalModule).setSavedRebelXml(result.rebelXmlContent, result.buildTool);
		FutureTask<?> future = new FutureTask<>(() -> refreshFileIfExists(file), null);
		ApplicationManager.getApplication().invokeLater(future);
		return future;
	}

	/**
	 * Gradle modules first add their resource paths; then a single class output path is added,
	 * where a Grails 2 project's classes directory takes priority over the compiler's production
	 * output path. If no output path is found, only a warning is logged and the module contributes
	 * just its resource paths.
	 */
	private static void appendModule(@NotNull Module module, @NotNull Map<String, Module> modules) {
		String path = null;

		if (GradleXmlUtils.isGradleModule(module)) {
			List<String> resourcePaths = new GradleXmlUtils(module).getResourcePaths(false);
			for (String resourcePath : resourcePaths) {
				modules.put(resourcePath, module);
			}
		}

		Grails2Project grails2Project = getGrails2Project(module);
		if (grails2Project != null) {
			path = grails2Project.getClassesDirectory().toString();
		}

		if (path == null) {
			path = CompilerPaths.getModuleOutputPath(module, false);
		}

		if (path != null) {
			log.debug("Considering module for rebel.xml [" + module.getName() + "] path[" + path + "]");
			modules.put(path, module);
		} else {
			log.warn("Could not detect output path of module [" + module.getName() + "]");
		}
	}

	/**
	 * Each map key becomes one classpath directory, in map iteration order; the module values are
	 * used only for logging.
	 */
	private void generateClasspath(final Map<String, Module> modules, final RebelXml rebelXml, boolean useRelativePathsInXml) {
		for (Map.Entry<String, Module> entry : modules.entrySet()) {
			log.debug("Adding dir to {}: [" + entry.getKey() + "] for module [" + entry.getValue().getName() + "]", forFile);
			rebelXml.addToClassPath(new RebelXml.Dir(getPortablePath(entry.getKey(), useRelativePathsInXml)));
		}
	}

	/**
	 * A module counts as Grails 2 if any facet is named "GrailsWeb", or if a Grails2Project at its
	 * root reports itself as a user plugin.
	 */
	private static boolean isGrails2Module(final Module module) {
		for (Facet<?> facet : FacetManager.getInstance(module).getAllFacets()) {
			if ("GrailsWeb".equals(facet.getName())) {
				return true;
			}
		}
		Grails2Project grails2Project = getGrails2Project(module);
		return grails2Project != null && grails2Project.isUserPlugin();
	}

	/**
	 * Returns null when the module root does not exist on disk; an IllegalStateException raised
	 * along the way is logged and also treated as no project.
	 */
	private static Grails2Project getGrails2Project(Module module) {
		try {
			Path moduleRoot = getModulePath(module);
			if (!Files.exists(moduleRoot)) {
				return null;
			}
			return Grails2Project.getInstance(moduleRoot.toFile());
		} catch (IllegalStateException e) {
			log.warn("Could not detect module path for [" + module.getName() + "]", e);
			return null;
		}
	}

	private static void appendGrailsModules(Module parentModule, Map<String, Module> outputPathToModuleMap) {
		appendGrailsModules(parentModule, outputPathToModuleMap, new HashSet<>());
	}

	/**
	 * Walks dependencies depth first, adding Grails 2 modules other than the magic plugin modules.
	 * processedModules stops recursion into a module already visited, so dependency cycles end; a
	 * module reached twice is still passed to appendModule again, but its paths are map keys, so
	 * they are not duplicated.
	 */
	private static void appendGrailsModules(Module parentModule, Map<String, Module> outputPathToModuleMap, Set<Module> processedModules) {
		for (Module moduleDependency : ModuleRootManager.getInstance(parentModule).getDependencies()) {
			if (isGrails2Module(moduleDependency) && !isGrails2MagicPluginsModule(moduleDependency)) {
				appendModule(moduleDependency, outputPathToModuleMap);
				if (!processedModules.contains(moduleDependency)) {
					processedModules.add(moduleDependency);
					appendGrailsModules(moduleDependency, outputPathToModuleMap, processedModules);
				}
			}
		}
	}

    /**
     * IDEA creates magic plug-in modules while integrating with Grails framework, those modules we mustn't to include into rebel.xml output paths
     */
	private static boolean isGrails2MagicPluginsModule(@NotNull Module module) {
		return module.getName().endsWith("-grailsPlugins");
	}

	/**
	 * A module can be the value under several paths; the set ensures each module's web roots are
	 * added only once.
	 */
	private void generateWeb(@NotNull RebelXml rebelXml, @NotNull Map<String, Module> modules, boolean useRelativePathsInXml) {
		Set<Module> distinctModules = new HashSet<>();
		for (Map.Entry<String, Module> entry : modules.entrySet()) {
			if (distinctModules.add(entry.getValue())) {
				generateWeb(rebelXml, entry.getValue(), useRelativePathsInXml);
			}
		}
	}

	/**
	 * Only the first web facet of the module is used. Each web root whose directory resolves
	 * becomes a web entry under that root's URI; a root whose directory is missing is skipped and
	 * an error notification with Repeat.ONCE is sent, with a link that opens the facet settings
	 * dialog.
	 */
	private void generateWeb(@NotNull RebelXml rebelXml, @NotNull final Module module, boolean useRelativePathsInXml) {
		Collection<WebFacet> webFacets = WebFacet.getInstances(module);
		if (!webFacets.isEmpty()) {
			final WebFacet webFacet = webFacets.iterator().next();
			List<WebRoot> roots = webFacet.getWebRoots(false);
			for (WebRoot root : roots) {
				VirtualFile file = root.getFile();
				if (file != null) {
					rebelXml.addToWeb(root.getURI(), new RebelXml.Dir(getPortablePath(file.getPath(), useRelativePathsInXml)));
				} else {
					BalloonAction balloonAction = new BalloonAction("showFacetSettings", new Runnable() {
						@Override
						public void run() {
							ModulesConfigurator.showFacetSettingsDialog(webFacet, null);
						}
					});

					String message = String.format("Webroot is missing<br><a href=\"%s\">%s</a>", balloonAction.href(), root.getDirectoryUrl());
					UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.ERROR)
							.setMessage(new HtmlMessageProducer("JRebel", message))
							.addProperty("contextProjectName", module.getProject().getName())
							.send();
				}
			}
		}
	}

	private boolean isIdeXmlGeneration() {
		return new IntellijIdeModule(originalModule).isIdeRebelXmlGenerationType();
	}

	/**
	 * Falls back from the first content root to the project base path; the exception is thrown
	 * only when the module has no project.
	 */
	@NotNull
	public static Path getModulePath(@NotNull Module module) {
		Path firstContentRoot = ModuleUtil.getFirstModuleRoot(module);
		if (firstContentRoot != null) {
			return firstContentRoot;
		} else if (module.getProject() != null) {
			return Paths.get(module.getProject().getBasePath());
		} else {
			throw new IllegalArgumentException("Module has no content roots");
		}
	}

	/**
	 * Priority order: the facet's manual XML directory, then a root of the main module that
	 * already holds rebel.xml, then the standard location. The result is never null, because
	 * findStandardXMLRoot ends with the module path, but it may not exist yet, which is only
	 * logged.
	 */
	@NotNull
	public Path getXmlRoot() {
		log.trace("getXmlRoot for {}", forFile);
		Path sourceRoot = getOverrideXmlDir();
		if (sourceRoot == null) {
			sourceRoot = getExistingRebelXmlRoot(mainModule);
		}
		if (sourceRoot == null) {
			sourceRoot = findStandardXMLRoot();
		}
		log.info("Using '{}' as {} dir, exists={}", sourceRoot, forFile, Files.exists(sourceRoot));
		return sourceRoot;
	}

	/**
	 * Find reasonable place for rebel.xml to be located
	 * It has nothing to do with existing location of rebel,xml
	 * or rebel.xml generation settings
	 */
	@NotNull
	public Path findStandardXMLRoot() {
		// Fallback chain: a resource root ending in "src/main/resources", the Maven resource
		// folder, the alphabetically first Gradle resource path, the alphabetically first resource
		// or source root, and finally the module root.
		Path sourceRoot = getStandardJavaResourceDir(mainModule);
		if (sourceRoot == null) {
			File mavenResourceFolder = MavenUtils.getMavenResourceFolder(mainModule);
			sourceRoot = mavenResourceFolder == null ? null : mavenResourceFolder.toPath();
		}
		if (sourceRoot == null) {
			sourceRoot = getGradleResourceRoot(mainModule);
		}

		if (sourceRoot == null) {
			sourceRoot = getFirstResourcePath(mainModule);
		}
		if (sourceRoot == null) {
			sourceRoot = getModulePath(mainModule);
		}
		return sourceRoot;
	}

	/**
	 * Applies only when the facet exists and manual XML is enabled. The directory is resolved
	 * against the original module's root, so a relative setting is module-relative, while an
	 * absolute one is used as is by Path.resolve. A missing directory is logged as an error and
	 * treated as no override.
	 */
	private Path getOverrideXmlDir() {
		JRebelFacetConfiguration config = getFacetConfiguration();
		if (config == null) return null;
		if (!config.isManualXML()) return null;
		if (config.getXmlDir() == null) {
			log.error("Facet configuration for module {} is invalid, override xml dir not set:\n{}", mainModule, config);
			return null;
		}
		Path modulePath = getModulePath(originalModule);
		return modulePath.resolve(config.getXmlDir());
	}

	@Nullable
	private JRebelFacetConfiguration getFacetConfiguration() {
		JRebelFacet facet = JRebelFacet.getInstance(originalModule);
		if (facet == null) {
			log.trace("facet is missing. Cannot get JRebelFacetConfiguration");
			return null;
		}
		return facet.getConfiguration();
	}

	/**
	 * Without a JRebel facet, absolute paths are used.
	 */
	private boolean isUseRelativePathsInXml() {
		JRebelFacetConfiguration config = getFacetConfiguration();
		if (config == null) return false;
		return config.isUseRelativePathsInXml();
	}

	/**
	 * Find the module root that already contains rebel.xml, resources first, then sources
	 *
	 * @param module
	 * @return folder containing rebel.xml file, or null if there is none
	 */
	@Nullable
	private static Path getExistingRebelXmlRoot(@NotNull Module module) {
		ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
		Path path;
		// Resource roots are checked before source roots, so a rebel.xml in resources wins over
		// one in sources.
		path = getExistingRebelXmlRoot(moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE));
		if (path != null) {
			return path;
		}

		return getExistingRebelXmlRoot(moduleManager.getSourceRoots(JavaSourceRootType.SOURCE));
	}

	@Nullable
	private static Path getExistingRebelXmlRoot(@NotNull List<VirtualFile> candidateRoots) {
		// Returns the first root, in list order, that has a direct child with the fixed name
		// "rebel.xml"; subdirectories are not searched.
		for (VirtualFile root : candidateRoots) {
			if (root.findChild("rebel.xml") != null) {
				return VfsUtil.virtualToIoFile(root).toPath();
			}
		}
		return null;
	}

	@Nullable
	private static Path getStandardJavaResourceDir(@NotNull Module module) {
		// The match is on the path suffix, so any root ending in "src/main/resources" qualifies,
		// and the first one in list order is used.
		ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
		List<VirtualFile> resources = moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE);
		for (VirtualFile vf : resources) {
			if (vf.getPath().endsWith("src/main/resources")) {
				log.debug("Using default resource dir: {}", module);
				return VfsUtil.virtualToIoFile(vf).toPath();
			}
		}
		return null;
	}

	@Nullable
	private static Path getFirstResourcePath(@NotNull Module module) {
		// Source roots are used only when the module has no resource roots at all.
		ModuleRootManager mm = ModuleRootManager.getInstance(module);
		Path dir = getFirstResourcePath(mm.getSourceRoots(JavaResourceRootType.RESOURCE));
		if (dir != null) {
			return dir;
		}
		return getFirstResourcePath(mm.getSourceRoots(JavaSourceRootType.SOURCE));
	}

	private static Path getFirstResourcePath(List<VirtualFile> resources) {
		if (resources.isEmpty()) {
			return null;
		}
		// Sorts the given list in place by case-insensitive path, so "/p/A-res" comes before
		// "/p/b-res", and returns the first entry.
		resources.sort(RebelXmlUtils::compareVirtualFiles);
		return VfsUtil.virtualToIoFile(resources.get(0)).toPath();
	}

	private static int compareVirtualFiles(VirtualFile f1, VirtualFile f2) {
		return String.CASE_INSENSITIVE_ORDER.compare(f1.getPath(), f2.getPath());
	}

	@Nullable
	private static Path getGradleResourceRoot(@NotNull Module module) {
		if (!GradleXmlUtils.isGradleModule(module)) {
			return null;
		}

		// Sorted case-insensitively so that the same root is picked however the paths were listed.
		List<String> resourcePaths = new GradleXmlUtils(module).getResourcePaths(true);
		if (!resourcePaths.isEmpty()) {
			resourcePaths.sort(String.CASE_INSENSITIVE_ORDER);
			return Paths.get(resourcePaths.get(0));
		}

		return null;
	}

	public boolean isRebelXmlAllowed() {
		// All four checks must hold, evaluated left to right with short-circuiting. The Gradle
		// exclusion is tested on the original module, while the other checks use the main module.
		return hasCorrectTypeForJRebel()
				&& !isExcludedGradleModule(originalModule)
				&& isNotMavenPomProject(mainModule)
				&& !isGrailsSubModule(mainModule);
	}

	private boolean isNotMavenPomProject(Module module) {
		// Only Maven modules with "pom" packaging are rejected; modules that are not Maven modules
		// always pass.
		if (MavenUtils.isMavenModule(module)) {
			return !"pom".equals(MavenUtils.getMavenPackaging(module));
		}
		return true;
	}

	private boolean hasCorrectTypeForJRebel() {
		// Accepts a module that has a ModuleRootManager component, or one that ModuleUtil
		// recognises as a JVM module.
		return mainModule.hasComponent(ModuleRootManager.class) || ModuleUtil.isAKnownJvmModule(mainModule);
	}

	private static boolean isGrailsSubModule(Module m) {
		// A Grails module that another Grails module depends on
		if (isGrails2Module(m)) {
			// True only when a Grails 2 module has at least one dependent module that is itself
			// Grails 2.
			for (Module dependentModule : ModuleManager.getInstance(m.getProject()).getModuleDependentModules(m)) {
				if (isGrails2Module(dependentModule)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isExcludedGradleModule(Module m) {
		// Only Gradle source-set modules can be excluded: in unit-test mode every one of them,
		// otherwise those whose id ends in ":main" or ":test". For example, "root:app:main" is
		// excluded, but "root:app:integration" is not.
		if (GradleXmlUtils.isGradleModule(m)) {
			if (isModuleTypeSourceSet(m)) {
				// ignore :main / :test in favor of parent module
				if (ApplicationManager.getApplication().isUnitTestMode()) {
					return true;
				}
				String extId = StringUtils.trimToEmpty(getExternalProjectId(m));
				return extId.endsWith(":main") || extId.endsWith(":test");
			}
		}
		return false;
	}

	/**
	 * Logs the message to the JRebel console and opens it, both inside UiUtil.uiAction.
	 */
	public static void handleError(final String msg) {
		UiUtil.uiAction(() -> {
			consoleLog.error(msg);
			ConsoleLog.open();
		});
	}

	/**
	 * Same as the message-only variant, with the exception attached to the console entry.
	 */
	public static void handleError(final String msg, final Exception e) {
		UiUtil.uiAction(() -> {
			consoleLog.error(msg, e);
			ConsoleLog.open();
		});
	}
}
