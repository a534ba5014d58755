/*
 * Builds the rebel.xml for an IntelliJ module and works out which directory it belongs in. The
 * public generate either restores a backed-up file or collects the module's output directories
 * into a path-keyed map. That map feeds the classpath section and, when Java EE support is
 * present, the web section of a RebelXml, and the result is saved as UTF-8. Paths come from the
 * compiler output or a Grails 2 classes directory, from Gradle resource targetPaths, and
 * recursively from Grails 2 module dependencies. getAppropriateXMLRoot picks the target directory
 * through a chain of Maven, source-root and content-root fallbacks. Failures are written to a
 * console log that is then opened.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.compiler.server.BuildManager;
import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.impl.ModuleRootManagerImpl;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml;
import org.zeroturnaround.jrebel.ide.common.framework.grails2.Grails2Project;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

public class RebelXmlUtils {
  private static final Log log = Log.getInstance(RebelXmlUtils.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlUtils.class);

  private RebelXmlUtils() {
  }

  /**
   * Turns a null result into an NPE carrying a readable message, which generate's catch block
   * folds into the console error text.
   */
  private static void assertNotNull( String message, Object obj ) {
    if(obj == null)
      throw new NullPointerException(message);
  }
  /**
   * 
   * @param requestor
   * @param module
   * @param file
   * @param forceNew - generate a new rebel.xml even if the backup exists.
   */
  public static void generate( Object requestor, @NotNull Module module, @NotNull File file, boolean forceNew ) {
    // Every failure here, including the NPEs from assertNotNull and any IO error, ends in the
    // catch below and is reported through handleError instead of being thrown to the caller.
    try {
      // Create all missing parent directories
      VirtualFile outDir = VfsUtil.createDirectoryIfMissing(file.getParent());
      
      // createDirectoryIfMissing returns null when the directory cannot be made, so this check
      // names the directory before outDir is dereferenced.
      assertNotNull("Could not create directory [" + file.getParent() + "]", outDir);

      // moduleDir is the directory holding the module file and rebelDir is the target's parent;
      // restore receives both.
      File moduleFile = new File(module.getModuleFilePath());
      final File moduleDir = moduleFile.getParentFile();
      final File rebelDir = new File(file.getParent());

      // Short-circuit: with forceNew true, restore is never called and a fresh file is always
      // written; with it false, a successful restore skips generation entirely.
      boolean didRestoreBackup = !forceNew && RebelConfBackupUtil.restore(moduleDir, rebelDir, RebelConfBackupUtil.Xml.REBEL_XML, RebelConfBackupUtil.Product.INTELLIJ);
      
      if (!didRestoreBackup) {
        VirtualFile f = outDir.findOrCreateChildData(requestor, file.getName()); // creates rebel.xml…

        assertNotNull("Could not create [" + file.getName() + "] in directory [" + file.getParent() + "]", 
                      f );

        // Asynchronous, non-recursive refresh, so the VFS sees the newly created child before its
        // text is saved.
        f.refresh(true, false);

        generate(requestor, module, f);
      }
      
      // Runs after both the restore and the generate branch. The project is told its configuration
      // changed only when the module has a RemotingComponent; otherwise only a warning is logged.
      RemotingComponent component = module.getComponent(RemotingComponent.class);
      if (component != null) {
        IntellijFileEventProcessorManager.getInstance().confChangedForProject(module);
      } else {
        log.warn("Could not reinit {} as it was null", RemotingComponent.class.getSimpleName());
      }
    } catch (Exception e) {
      handleError("Generating rebel.xml to " + file.getAbsolutePath() + " failed ("  +e.getMessage()+").");
    }
  }

  /**
   * Sets the charset before saveText so the generated text is encoded as UTF-8 regardless of the
   * file's previous charset.
   */
  private static void generate( Object requestor, @NotNull Module m, @NotNull VirtualFile rebelFile ) throws IOException {
    log.info("generate rebel.xml " + requestor + " : " + m.getName() + " : " + rebelFile.getCanonicalPath());

    String contents = generateRebelXmlContents(m);
    rebelFile.setCharset(Charset.forName("UTF-8"));
    VfsUtil.saveText(rebelFile, contents);
  }
  
  /**
   * A disallowed module only produces an error log; the contents are still generated and returned.
   */
  private static String generateRebelXmlContents(@NotNull Module m) {

    if(!isRebelXmlAllowed(m)) {
      log.error("rebel.xml is not supposed to be created for module ["+m.getName()+"]");
    }

    RebelXml rebelXml = new RebelXml(RebelXml.Product.INTELLIJ);
    // The LinkedHashMap is keyed by directory path and keeps insertion order. The classpath
    // therefore lists the module's own Gradle targetPaths, then its output path, then Grails
    // dependencies depth-first. A repeated path keeps its first position but maps to the last
    // module put.
    Map<String, Module> modules = new LinkedHashMap<String, Module>();
    appendModule(m, modules);
    appendGrailsModules(m, modules);
    generateClasspath(modules, rebelXml);

    if(JavaeeUtils.isJavaeePresent()) {
      generateWeb(rebelXml, modules);
    }
    return rebelXml.build();
  }
  
  private static void appendModule( @NotNull Module module, @NotNull Map<String, Module> modules ) {
    String path = null;
    // Gradle resource paths are added before the output path, so they come first in the classpath
    // order.
    if(isGradleModule(module)) {
      addGradleResourcePaths(module, modules);
    }
    if(isGrails2Module(module)) {
      Grails2Project grails2Project = getGrails2Project(module);
      if(grails2Project != null) {
        path = grails2Project.getClassesDirectory().getAbsolutePath();
      }
    }
    // Precedence: a found Grails 2 classes directory wins, else the production compiler output
    // path. If both are null the module contributes no output entry, only a warning.
    if(path == null) path = CompilerPaths.getModuleOutputPath(module, false);
    if(path != null) {
      log.debug("Considering module for rebel.xml ["+module.getName()+"] path["+path+"]");
      modules.put(path, module);
    }
    else {
      log.warn("Could not detect output path of module ["+module.getName()+"]");
    }
  }
  
  
  
  
  /**
   * Detects whether this module is a part of Gradle project.
   * 
   * @param module
   * @return true if this module is a part of Gradle project, false otherwise
   */
  public static boolean isGradleModule(@NotNull Module module) {
    // The constant is the receiver of equals, so a module without the option yields false rather
    // than an NPE.
    String externalSystemId = module.getOptionValue("external.system.id");
    return "GRADLE".equals(externalSystemId);
  }

  /**
   * Returns the Gradle configuration.xml stored in the project system directory.
   * 
   * @param module
   * @return
   */
  @NotNull
  public static File getGradleConfigFileAtBuildFolder( final @NotNull Module module ) {
    // The file may not exist; addGradleResourcePaths checks isFile before parsing.
    File projectSystemDir = BuildManager.getInstance().getProjectSystemDirectory(module.getProject());
    File file = new File(projectSystemDir, "gradle/configuration.xml");
    return file;
  }
  
  /**
   * Adds the resource target paths of this module listed in the Gradle configuration file.
   * 
   * @param module
   * @param modules
   */
  private static void addGradleResourcePaths( Module module, Map<String, Module> modules ) {
    // Matches every gradle-module element, at any depth, whose name attribute equals the module
    // name, then adds each targetPath text under its resources descendants. Example:
    // <gradle-module
    // name="app"><resources><targetPath>/out/res</targetPath></resources></gradle-module> maps
    // "/out/res" to app. Parse or IO errors are logged at debug and swallowed, and paths already
    // added stay in the map.
    try {
      File gradleConfigFile = getGradleConfigFileAtBuildFolder(module);
      if (gradleConfigFile.isFile()) {
        Document document = JDOMUtil.loadDocument(gradleConfigFile);

        Iterator<Element> gradleModules = document.getDescendants(new ElementFilter("gradle-module"));
        while (gradleModules.hasNext()) {
          Element gradleModule = gradleModules.next();
          String moduleName = module.getName();
          Attribute gradleModuleAttribute = gradleModule.getAttribute("name");
          // A missing name attribute gives null, which never equals the module name, so that
          // element is skipped.
          String gradleModuleName = gradleModuleAttribute != null ? gradleModuleAttribute.getValue() : null;
          if (moduleName.equals(gradleModuleName)) {
            Iterator<Element> resources = gradleModule.getDescendants(new ElementFilter("resources"));
            while (resources.hasNext()) {
              Element resourcesElem = resources.next();
              Iterator<Element> targetPaths = resourcesElem.getDescendants(new ElementFilter("targetPath"));
              while (targetPaths.hasNext()) {
                Element targetPathElem = targetPaths.next();
                // The text is used verbatim as the key, without trimming.
                String targetPath = targetPathElem.getText();
                modules.put(targetPath, module);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      log.debug("Unable to lookup gradle resource paths: "+e);
    }
  }

  
  private static void generateClasspath( Map<String, Module> modules, RebelXml rebelXml ) {
    // One Dir per distinct path, in map order; the module is looked up only for the log line.
    for (String key : modules.keySet()) {
      Module module = modules.get(key);
      log.debug("Adding dir to rebel.xml: [" + key + "] for module [" + module.getName()+"]");
      rebelXml.addToClassPath(new RebelXml.Dir(key));
    }
  }
  
 
  
  /**
   * Detects if this module is grails2 module.
   * 
   * @param module
   * @return true if this module is grails2 module, false otherwise
   */
  private static boolean isGrails2Module(Module module) {
    // Two tests: any facet named "GrailsWeb", or else a Grails2Project at the module root that
    // reports itself as a user plugin.
    for (Facet f : FacetManager.getInstance(module).getAllFacets()) {
      if ("GrailsWeb".equals(f.getName())) {
        return true;
      }
    }

    Grails2Project grails2Project = getGrails2Project(module);
    return grails2Project != null && grails2Project.isUserPlugin();
  }
  
  
  private static Grails2Project getGrails2Project(Module module) {
    // The root is the first content root, falling back to the module file's directory; no root
    // yields null.
    VirtualFile moduleRoot = getModulePath(module);
    if (moduleRoot != null && moduleRoot.exists()) {
      return Grails2Project.getInstance(new File(moduleRoot.getPath()));
    }
    return null;
  }
  
  /**
   * A fresh visited set per top-level call, so separate generations do not share state.
   */
  private static void appendGrailsModules( Module parentModule, Map<String, Module> outputPathToModuleMap ) {
    Set<Module> processedModules = new HashSet<Module>();
    appendGrailsModules(parentModule, outputPathToModuleMap, processedModules);
  }
  
  private static void appendGrailsModules( Module parentModule, Map<String, Module> outputPathToModuleMap, Set<Module> processedModules ) {
    // Example with Grails modules A and B depending on each other, starting at A: B is appended
    // and marked, and recursion into B appends A and marks it. Recursion into A appends B again,
    // but B is already marked, so it stops. Repeated appends overwrite the same path keys, so the
    // map holds no duplicates.
    for (Module moduleDependency : ModuleRootManager.getInstance(parentModule).getDependencies() ) {
      if (isGrails2Module(moduleDependency) && !isGrails2MagicPluginsModule(moduleDependency)) {
        appendModule(moduleDependency, outputPathToModuleMap);
        
        // Prevent endless recursion when plugin dependencies are cyclic
        if (!processedModules.contains(moduleDependency)) {
          processedModules.add(moduleDependency);
          appendGrailsModules( moduleDependency, outputPathToModuleMap, processedModules );
        }
      }
    }
  }
  
  /**
   * Need to ignore the autogenerated Grails 2 dependency module:
   * 
   * It is detected by the module name ending with "-grailsPlugins".
   */
  private static boolean isGrails2MagicPluginsModule(@NotNull Module module) {
    // Matched purely by the name suffix.
    return module.getName().endsWith("-grailsPlugins");
  }
  
  /**
   * One module can own several paths (Gradle targetPaths plus its output path), so the set ensures
   * each module's web roots are added only once.
   */
  private static void generateWeb( @NotNull RebelXml rebelXml, @NotNull Map<String, Module> modules ) {
    Set<Module> distinctModules = new HashSet<Module>();
    for (String key : modules.keySet()) {
      Module module = modules.get(key);
      if (distinctModules.add(module)) {
        generateWeb(rebelXml, module);
      }
    }
  }
  
  /**
   * Adds the web roots of the module's first web facet to rebel.xml.
   * 
   * @param rebelXml
   * @param module
   */
  private static void generateWeb( @NotNull RebelXml rebelXml, @NotNull Module module ) {
    // The break at the end of the loop body means only the first web facet's roots are used.
    Collection<WebFacet> webFacets = WebFacet.getInstances(module);
    if (!webFacets.isEmpty()) {
      for (final WebFacet w : webFacets) {
        List<WebRoot> roots = w.getWebRoots(false);
        for (WebRoot root : roots) {
          VirtualFile file = root.getFile();
          if (file != null) {
            // The root's URI becomes the web path and the resolved directory becomes the Dir.
            rebelXml.addToWeb( root.getURI(), new RebelXml.Dir(file.getPath()) );
          } else {
            // The Runnable captures the facet w, so the balloon link opens the settings of the
            // facet that owns the missing root; that root is left out of rebel.xml.
            BalloonAction balloonAction = new BalloonAction( "showFacetSettings", new Runnable() {
              @Override
              public void run() {
                ModulesConfigurator.showFacetSettingsDialog(w, null);
              }
            });
            String message = String.format("Webroot is missing<br><a href=\"%s\">%s</a>", balloonAction.href(), root.getDirectoryUrl());
            new IdeaBalloon(message, Level.ERROR, true).setProject(module.getProject()).show();
          }
        }
        break;
      }
    }
  }
  
  
  


  @Nullable
  private static String getRebelXmlContents( @NotNull RebelXML rebelXML ) {
    // Returns null both for a missing file and for a read failure, after reporting either one.
    // readFileToString without a charset uses the platform default encoding.
    File file = rebelXML.getFile();
    if (!file.exists()) {
      handleError("Unable to read rebel.xml from " + file.getAbsolutePath() + " .");
    } else {
      try {
        return FileUtils.readFileToString(file);
      } catch (Exception e) {
        handleError("Unable to read rebel.xml from " + file.getAbsolutePath() + " (" + e.getMessage() + ").");
      }
    }
    return null;
  }

  
  public static boolean hasCustomizedRebelXml(@NotNull Module module) {
    // Regenerates the contents on every call. All whitespace is stripped from both sides, so only
    // formatting differences do not count: "<a> <b/></a>" equals "<a><b/></a>". A missing or
    // unreadable file yields false.
    String oldContent = getRebelXmlContents(RebelXML.getInstance(module));
    String newContents = generateRebelXmlContents(module);

    return oldContent != null && !oldContent.replaceAll("\\s+", "").equals(newContents.replaceAll("\\s+", ""));
  }
  
  
  /**
   * Returns module content path.
   * 
   * @param module
   * @return path to the content root of the current module
   */
  @Nullable
  private static VirtualFile getModulePath( @NotNull Module module ) {
    // Order: the first content root, else the directory of the module file, else null.
    ModuleRootManagerImpl man = (ModuleRootManagerImpl) ModuleRootManager.getInstance(module);
    VirtualFile files[] = man.getContentRoots();
    if (files.length > 0) {
      return files[0];
    }
    VirtualFile moduleFile = module.getModuleFile();
    if(moduleFile != null) {
      return moduleFile.getParent();
    }
    return null;
  }
  
  
  /**
   * Returns the directory where rebel.xml should be placed.
   * 
   * @param module
   * @return root directory or <code>null</code> if no one was detected.
   */
  @Nullable
  public static File getAppropriateXMLRoot( @NotNull Module module ) {
    // Precedence: the Maven resource root (only for Maven modules), then a source root, then the
    // module's root directory. Null is returned, with an error log, only when all three fail.
    File sourceRoot = null;
    if (isMavenModule(module)) {
      sourceRoot = getMavenResourceRoot(module);
    }
    if(sourceRoot == null) sourceRoot = getDefaultSourceRoot(module);
    if(sourceRoot == null) {
      VirtualFile modulePath = getModulePath(module);
      if(modulePath != null) sourceRoot = VfsUtil.virtualToIoFile(modulePath);
    }
    if(sourceRoot == null) {
      log.error("Couldn't detect root paths of module " + module.getName());
    }
    return sourceRoot;
  }
  
  /**
   * Returns default source root: the first source root under the module's "src" folder,
   * otherwise the first source root of the module.
   * 
   * @param module
   * @return
   */
  @Nullable
  private static File getDefaultSourceRoot( @NotNull Module module ) {
    // Example: module root /p/app with sources [/p/app/gen, /p/app/src/main/java] returns the
    // second. The trailing slash in "/src/" keeps /p/app/src2 from matching. Without a match the
    // first source root is used.
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile modulePath = getModulePath(module);
    VirtualFile sources[] = moduleManager.getSourceRoots();

    if(modulePath != null) {
      String moduleRootSrcPath = modulePath.getPath() + "/src/";
      for (VirtualFile sourceDirectory : sources) {
        if(sourceDirectory.getPath().startsWith(moduleRootSrcPath)) {
          return VfsUtil.virtualToIoFile(sourceDirectory);
        }
      }
    }
    if(sources.length > 0) {
      return VfsUtil.virtualToIoFile(sources[0]);
    }
    return null;
  }
  
  /**
   * Returns appropriate resource root for Maven modules.
   * 
   * @param module
   * @return resource root folder or <code>null</code> if no appropriate path was found.
   */
  @Nullable
  private static File getMavenResourceRoot( @NotNull Module module ) {
    // Three fallbacks: the first resource-type root, then a "resources" sibling of the first
    // non-test source root, then src/main/resources under the module root. The last two are built
    // without checking that the directory exists.
    File resourceFolder = getFirstJavaResourcePath(module);
    if (resourceFolder != null) return resourceFolder;

    resourceFolder = getResourceFolderFromSources(module);
    if (resourceFolder != null) return resourceFolder;

    resourceFolder = makePathToStandardMavenResourcesFolderForModule(module);
    return resourceFolder;
  }
  
  @Nullable
  private static File makePathToStandardMavenResourcesFolderForModule( @NotNull Module module ) {
    VirtualFile file = getModulePath(module);
    if(file != null) return new File(VfsUtil.virtualToIoFile(file), "src" + File.separator + "main" + File.separator + "resources");
    return null;
  }

  @Nullable
  private static File getFirstJavaResourcePath( @NotNull Module module ) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    List<VirtualFile> resources = moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE);
    // This loop only logs each resource root; the result comes from the list fetched above.
    for (VirtualFile file : moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE)) {
      log.debug("Resource name: {}", file.getName());
      log.debug("Resource path: {}", file.getPath());
    }

    if (resources.size() > 0) return new File(resources.get(0).getPath());
    return null;
  }

  @Nullable
  private static File getResourceFolderFromSources( @NotNull Module module ) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile roots[] = moduleManager.getSourceRoots(false);
    // Example: a first source root /p/app/src/main/java gives /p/app/src/main/resources.
    // getSourceRoots(false) leaves test roots out.
    if (roots.length > 0) return new File(roots[0].getParent().getPath(), "resources");
    return null;
  }

  /**
   * Detects whether this module is a part of Maven-like project.
   * 
   * @param module
   * @return <code>true</code> if this is a part of Maven project, <code>false</code> - otherwise.
   */
  private static boolean isMavenModule( @NotNull Module module ) {
    MavenProjectsManager manager;
    try {
      // Constructing the manager fails with NoClassDefFoundError when the Maven integration
      // classes are unavailable, and that is treated as "not Maven".
      manager = new MavenProjectsManager(module.getProject());
    } catch (NoClassDefFoundError mavenIntegrationIsDisabled) {
      return false;
    }

    if (manager.isMavenizedModule(module)) {
      return true;
    }

    // in case there is no well-detected Maven project mapping let's check if
    // there is a pom.xml in root.

    VirtualFile file = getModulePath(module);
    if (file == null) {
      return false;
    }

    // Without a recognized Maven mapping, a pom.xml in the module root counts as Maven.
    try {
      File pom = new File(file.getPath(), "pom.xml");
      if (pom.isFile()) {
        return true;
      }
    } catch (Exception ex) {
      return false;
    }

    // Failing that, a src/main/resources directory alone is enough for the module to count as
    // Maven.
    File resources = new File(VfsUtil.virtualToIoFile(file), "src" + File.separator + "main" + File.separator + "resources");
    if (!resources.exists()) {
      return false;
    }
    return true;
  }

  /**
   * Detects whether rebel.xml is allowed.
   * 
   * @param module
   * @return true if rebel.xml can be used for a module, otherwise return false.
   */
  public static boolean isRebelXmlAllowed(@NotNull Module module) {
    // Only Grails 2 modules can be refused: false when any module depending on this one is itself
    // Grails 2. That dependent's rebel.xml already takes in this module's output path through
    // appendGrailsModules.
    if(isGrails2Module(module)) {
      Module[] dependentModules = ModuleManager.getInstance(module.getProject()).getModuleDependentModules(module);
      for (Module dependentModule : dependentModules) {
        if (isGrails2Module(dependentModule)) {
          return false;
        }
      }
      
    }
    return true;
  }

  
  /**
   * Besides logging, opens the console so the user sees the error.
   */
  public static void handleError( String msg ) {
    consoleLog.error(msg);
    ConsoleLog.open();
  }
  
  /**
   * Same as above, but the exception is passed to the log as well.
   */
  public static void handleError( String msg, Exception e ) {
    consoleLog.error(msg, e);
    ConsoleLog.open();
  }
}
