/*
 * Reads the resource paths that a Gradle import recorded for one IDE module, from a
 * configuration.xml file under the project's build-system directory. getResourcePaths finds that
 * file and, if it is absent, asks the Gradle plug-in's configuration generator to write it, then
 * checks again. It parses the XML with JDOM, picks gradle-module elements whose name attribute
 * equals the module name, and collects the text of matching elements under their resources
 * elements. Any exception is logged, and the caller gets whatever paths were gathered before it.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.compiler.server.BuildManager;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.compiler.DummyCompileContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleXmlUtils {

  private final static Log log = Log.getInstance(GradleXmlUtils.class);

  private final Module module;

  /** Module option that names the external build system which imported the module. */
  private static final String EXTERNAL_SYSTEM_ID_KEY = "external.system.id";

  /** Id of the Gradle build system, as the Gradle plug-in stores it in the option above. */
  private static final String GRADLE_SYSTEM_ID = "GRADLE";

  public GradleXmlUtils(Module module) {
    this.module = module;
  }

  /**
   * True when the module was imported from Gradle. The option is read by name, so this works when
   * the Gradle plug-in is absent.
   */
  public static boolean isGradleModule(Module module) {
    return GRADLE_SYSTEM_ID.equals(module.getOptionValue(EXTERNAL_SYSTEM_ID_KEY));
  }

  /**
   * With source true it collects "directory" elements, otherwise "targetPath" elements. Duplicates
   * are kept, in document order.
   */
  public List<String> getResourcePaths(boolean source) {
    List<String> result = new ArrayList<String>();
    try {
      File gradleConfigFile = getGradleConfigFileAtBuildFolder(module.getProject());
      // An existing file is read as is and never regenerated. Only a missing file triggers
      // generation.
      if (!gradleConfigFile.isFile()) {
        generateGradleModel();
        if (!gradleConfigFile.isFile()) {
          log.info("Gradle config file is missing: {}, {}", module, gradleConfigFile);
          return Collections.emptyList();
        }
      }
      Document document = JDOMUtil.loadDocument(gradleConfigFile);
      // Matching is on descendants at any depth, not only direct children. A gradle-module without
      // a name attribute yields null and never matches.
      for (Element gradleModule : getElements(document.getRootElement(), "gradle-module")) {
        String moduleName = module.getName();
        Attribute gradleModuleAttribute = gradleModule.getAttribute("name");
        String gradleModuleName = gradleModuleAttribute != null ? gradleModuleAttribute.getValue() : null;
        if (moduleName.equals(gradleModuleName)) {
          for (Element resourcesElem : getElements(gradleModule, "resources")) {
            String targetName = source ? "directory" : "targetPath";
            for (Element targetPathElem : getElements(resourcesElem, targetName)) {
              String targetPath = targetPathElem.getText();
              result.add(targetPath);
            }
          }
        }
      }
    } catch (Exception e) {
      log.info("Unable to lookup gradle resource paths for {}", module, e);
    }
    return result;
  }

  @NotNull
  private static File getGradleConfigFileAtBuildFolder(Project project) {
    File projectSystemDir = BuildManager.getInstance().getProjectSystemDirectory(project);
    return new File(projectSystemDir, "gradle/configuration.xml");
  }

  private void generateGradleModel() {
    // GradleResourceCompilerConfigurationGenerator
    log.info("Compiling module: {}", module);
    // The scope spans the whole project, not just this module, so the generator sees every
    // module's configuration.
    final CompileScope moduleScope = CompilerManager.getInstance(module.getProject()).createProjectCompileScope(module.getProject());
    DummyCompileContext context = new DummyCompileContext() {

      public CompileScope getCompileScope() {
        return moduleScope;
      }
    };
    try {
      // The generator is loaded by class name. If the Gradle plug-in is absent, the exception is
      // only logged here, and getResourcePaths then finds the file still missing and returns an
      // empty list.
      Class<?> genClass = Class.forName("org.jetbrains.plugins.gradle.config.GradleResourceCompilerConfigurationGenerator");
      Object gen = ConstructorUtils.invokeConstructor(genClass, module.getProject());
      MethodUtils.invokeMethod(gen, "generateBuildConfiguration", context);
    } catch (Exception e) {
      log.warn("Unable to generate model", e);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Element> getElements(Element el, String name) {
    // getDescendants walks the whole subtree lazily. Copying it into a list gives callers a plain
    // list to loop over.
    Iterator<Element> elementIterator = el.getDescendants(new ElementFilter(name));
        List<Element> result = new ArrayList<Element>();
        while (elementIterator.hasNext()) {
          result.add(elementIterator.next());
        }
    return result;
  }
}
