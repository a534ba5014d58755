/*
 * Reads the Gradle project model that the IDE keeps for a module and finds two things: the
 * directories Gradle compiles into, and the web app folder of its war artifact, each mapped back
 * to the module. Both public lookups load the root project's structure through
 * getGradleProjectStructure and collect every source set node under it. They then keep only the
 * nodes whose id equals the module's external project id. The output lookup also adds Kotlin
 * compiler destinations, read by reflection, unless the RESOLVE_KOTLIN_OUTPUT_PATH setting is
 * false. When the IDE holds no project data, both lookups return empty maps rather than failing.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.conf.RebelConf;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.plugins.gradle.model.data.GradleSourceSetData;
import org.jetbrains.plugins.gradle.model.data.War;
import org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleRebelXMLUtils {
  
  /**
   * Setting read in getGradleOutputPaths; when it is absent the Kotlin destinations are resolved,
   * because the default is true.
   */
  private static final String RESOLVE_KOTLIN_OUTPUT_PATH = "rebel.ide.intellij.gradle.resolve_kotlin_output_path";
  private static final Log log = Log.getInstance(GradleRebelXMLUtils.class);

  /**
   * Returns true when build delegation is enabled and the IDEA's build system is not used
   */
  public static boolean isGradleBuildDelegation(Module module) {
    return GradleProjectSettings.isDelegatedBuildEnabled(module);
  }

  /**
   * Keys keep insertion order: resource output, then source output, then Kotlin destinations.
   * putIfAbsent keeps only the first mapping of a path, so a directory that appears twice is
   * stored once.
   */
  public static Map<String, Module> getGradleOutputPaths(Module module) {
    Map<String, Module> result = new LinkedHashMap<>();
    
    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);
    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!node.getData().getId().equals(externalProjectId)) {
        continue;
      }
      String resourcesPath = node.getData().getCompileOutputPath(ExternalSystemSourceType.RESOURCE);
      String sourcesPath = node.getData().getCompileOutputPath(ExternalSystemSourceType.SOURCE);
      log.trace("Module '{}' gradle outputs: resources '{}', sources '{}'", module, resourcesPath, sourcesPath);
      // A null path means the source set has no output directory for that type, so nothing is
      // added for it.
      if (resourcesPath != null) {
        result.putIfAbsent(resourcesPath, module);
      }
      if (sourcesPath != null) {
        result.putIfAbsent(sourcesPath, module);
      }
    }
    
    if (RebelConf.getBooleanOrDefault(RESOLVE_KOTLIN_OUTPUT_PATH, true)) {
      Collection<String> gradleKotlinOutputPaths = getGradleKotlinOutputPaths(module);
      for (String path : gradleKotlinOutputPaths) {
        result.putIfAbsent(path, module);
      }
    }

    return result;
  }

  /**
   * Uses a HashMap, so the returned paths have no defined order; a path found twice simply maps to
   * the same module again.
   */
  public static Map<String, Module> getGradleWebappPath(Module module) {
    Map<String, Module> result = new HashMap<>();

    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);
    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!externalProjectId.equals(node.getData().getId())) {
        continue;
      }

      DataNode<WebConfigurationModelData> webNode = ExternalSystemApiUtil.find(node, WebConfigurationModelData.KEY);
      if (webNode != null) {
        WebConfigurationModelData data = webNode.getData();
        if (!data.getArtifacts().isEmpty()) {
          // Only the first artifact is read, and it is taken as a War; its web app directory
          // becomes the map key.
          War war = (War) data.getArtifacts().get(0);
          String path = war.getWebAppDir().toString();
          log.trace("Adding dir '{}' to module '{}' web mappings from '{}' of '{}'", path, module, war, node);
          result.put(path, module);
        }
      }
    }
    return result;
  }

  /**
   * Returns the source set nodes of the whole root project, not just this module's, so each caller
   * filters them by id. Returns an empty set when no project data exists.
   */
  private static Collection<DataNode<GradleSourceSetData>> getGradleSourceSet(Module module) {
    DataNode<ProjectData> projectStructure = getGradleProjectStructure(module);
    if (projectStructure == null) {
      return Collections.emptySet();
    }

    Collection<DataNode<GradleSourceSetData>> sourceSets = ExternalSystemApiUtil.findAllRecursively(projectStructure, GradleSourceSetData.KEY);
    if (sourceSets.isEmpty()) {
      log.trace("No GradleSourceSetData found for module {}", module);
    } else {
      log.trace("Module '{}' has GradleSourceSetDatas '{}'", module, sourceSets);
    }

    return sourceSets;
  }

  /**
   * Looks up data stored under the Gradle system id for the module's root project path, and
   * returns null when the IDE has none.
   */
  private static DataNode<ProjectData> getGradleProjectStructure(Module module) {
    String rootProjectPath = ExternalSystemApiUtil.getExternalRootProjectPath(module);
    ProjectDataManager dataManager = ProjectDataManager.getInstance();
    ExternalProjectInfo projectData = dataManager.getExternalProjectData(module.getProject(), GradleConstants.SYSTEM_ID, rootProjectPath);
    if (projectData == null) {
      return null;
    }
    DataNode<ProjectData> projectStructure = projectData.getExternalProjectStructure();
    return projectStructure;
  }

  /**
   * Kotlin outputs come from KotlinGradleSourceSetData nodes under the module's Gradle module
   * node, using the destination in their compiler arguments. Any failure is logged at trace level
   * and the destinations found so far are returned.
   */
  private static Collection<String> getGradleKotlinOutputPaths(Module module) {
    DataNode<ProjectData> projectStructure = getGradleProjectStructure(module);
    if (projectStructure == null) {
      return Collections.emptySet();
    }

    Set<String> destinations = new HashSet<>();
    try {
      Collection<DataNode<ModuleData>> modules = ExternalSystemApiUtil.findAllRecursively(projectStructure, ProjectKeys.MODULE);
      String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);

      // The id is split at its last ':'. For example, ":app:main" gives plain id ":app" and source
      // set "main". If the id has no ':', lastIndexOf returns -1 and substring throws, and the
      // outer catch returns an empty set.
      int sourceSetDelimiterPos = externalProjectId.lastIndexOf(':');
      String plainExternalProjectId = externalProjectId.substring(0, sourceSetDelimiterPos);
      String sourceSetLookup = externalProjectId.substring(sourceSetDelimiterPos + 1);

      // Kotlin source set data is read via reflection to get compilerArguments.destination from it

      @SuppressWarnings("rawtypes")
      DataNode<ModuleData> moduleDataNode = modules
          .stream()
          .filter(node -> node.getData().getId().equals(plainExternalProjectId))
          .findAny()
          .orElse(null);
      // If no module node matches the plain id, there is nothing to search, so the result is
      // empty.
      if (moduleDataNode == null) {
        return Collections.emptySet();
      }
      log.trace("Found module data for module '{}': '{}'", module.getName(), moduleDataNode.getData());

      // Nodes are matched by the data type's class name, so this code needs no compile-time
      // reference to Kotlin plugin classes.
      Collection<?> nodes = ExternalSystemApiUtil.findAllRecursively(
          moduleDataNode,
          (Predicate<DataNode>) node -> "org.jetbrains.kotlin.idea.gradle.configuration.KotlinGradleSourceSetData".equals(node.getKey().getDataType())
      );
      for (Object node : nodes) {
        @SuppressWarnings("unchecked")
        Object data = ((DataNode<?>)node).getData();
        // Each node has its own try block, so one node that fails is logged and skipped while the
        // rest are still checked.
        try {
          log.trace("Module '{}' has source set data '{}'", module.getName(), data);
          // getDeclaredMethod finds only methods declared on the runtime class itself, not
          // inherited ones.
          String sourceSetName = (String)data.getClass().getDeclaredMethod("getSourceSetName").invoke(data);
          if (sourceSetLookup.equals(sourceSetName)) {
            log.trace("Looking for Kotlin destinations of module '{}' source set '{}'", module.getName(), sourceSetName);
            Object compilerArgs = data.getClass().getDeclaredMethod("getCompilerArguments").invoke(data);
            String destination = (String)compilerArgs.getClass().getDeclaredMethod("getDestination").invoke(compilerArgs);
            // A null destination means the compiler arguments name no output directory, so it is
            // skipped. The HashSet drops duplicates.
            if (destination != null) {
              destinations.add(destination);
              log.trace("Module '{}' has Kotlin destination '{}'", module, destination);
            }
          }
        } catch (Throwable t) {
          log.trace("Couldn't access Kotlin source set data", t);
        }
      }
    } catch (Throwable t) {
      log.trace("Couldn't find Kotlin source set data", t);
    }
    return destinations;
  }

}
