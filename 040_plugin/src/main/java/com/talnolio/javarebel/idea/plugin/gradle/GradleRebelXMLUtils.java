/*
 * Connects IntelliJ modules to the Gradle data that the external-system import stores. It checks
 * whether a module's build is delegated to Gradle, first through the per-module setting and then
 * through the older global setting, both reached by reflection. It can re-import the linked Gradle
 * project. During resolution it attaches a GradleOutputPaths child to each source set node. Later,
 * the readers look through the cached project structure again and map each output or webapp
 * directory to the module. The readers only find what populateModuleCompileOutputSettings attached
 * to that stored structure.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.MultiMap;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededFor;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.gradle.tooling.model.idea.IdeaModule;
import org.jetbrains.plugins.gradle.model.data.GradleSourceSetData;
import org.jetbrains.plugins.gradle.model.data.War;
import org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData;
import org.jetbrains.plugins.gradle.service.project.GradleProjectResolver;
import org.jetbrains.plugins.gradle.service.project.ProjectResolverContext;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Utility class for accessing gradle specific stuff.
 */
public class GradleRebelXMLUtils {

  /**
   * This class is loaded by name through reflection. If it is absent, ClassNotFoundException is
   * logged and delegation reads as false.
   */
  public static final String GRADLE_SETTINGS_CLASS = "org.jetbrains.plugins.gradle.settings.GradleSystemRunningSettings";

  private static final Log log = Log.getInstance(GradleRebelXMLUtils.class);

  @NeededFor(versions = TestedIntelliJVersions.IJ_2017_1)
  public static boolean isGradleBuildDelegation(Module module) {
    return isGradleBuildDelegationInternal(module);
  }

  /**
   * Checks whether the build of the module is delegated to gradle, first through the
   * per module project settings and then through GradleSystemRunningSettings.
   *
   * @return true if the build is delegated to gradle
   */
  private static boolean isGradleBuildDelegationInternal(Module module) {
    // This stays false when both lookups fail.
    boolean isDelegate = false;

    String rootProjectPath = ExternalSystemApiUtil.getExternalRootProjectPath(module);
    // The per-module check runs only for modules linked to an external root path. Any result it
    // returns, even false, is final. The global setting is consulted only when the reflective call
    // fails or there is no root path.
    if (rootProjectPath != null) {
      try {
        return isGradleBuildDelegationPerModule(module, rootProjectPath);
      } catch (NoSuchMethodException e) {
        log.info("Error accessing GradleProjectSettings#isDelegatedBuildEnabled", e);
      } catch (IllegalAccessException e) {
        log.info("Error accessing GradleProjectSettings#isDelegatedBuildEnabled", e);
      } catch (InvocationTargetException e) {
        log.info("Error accessing GradleProjectSettings#isDelegatedBuildEnabled", e);
      }
    }

    try {
      Class<?> clazz = GradleRebelXMLUtils.class.getClassLoader().loadClass(GRADLE_SETTINGS_CLASS);
      // GradleSystemRunningSettings.getInstance()
      Object systemInstance = clazz.getDeclaredMethod("getInstance").invoke(null);
      // getDeclaredMethod searches only the runtime class of the instance, not its superclasses.
      Method isUseGradleAwareMake = systemInstance.getClass().getDeclaredMethod("isUseGradleAwareMake");
      isDelegate = (Boolean) isUseGradleAwareMake.invoke(systemInstance);
    } catch (IllegalAccessException e) {
      log.info("Error accessing GradleSystemRunningSettings", e);
    } catch (InvocationTargetException e) {
      log.info("Error accessing GradleSystemRunningSettings", e);
    } catch (ClassNotFoundException e) {
      log.info("Error accessing GradleSystemRunningSettings", e);
    } catch (NoSuchMethodException e) {
      log.info("Error accessing GradleSystemRunningSettings", e);
    }

    return isDelegate;
  }

  // Calls GradleProjectSettings#isDelegatedBuildEnabled(Module) reflectively.
  private static boolean isGradleBuildDelegationPerModule(Module module, String rootProjectPath)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    GradleSettings settings = GradleSettings.getInstance(module.getProject());
    GradleProjectSettings gradleSettings = settings.getLinkedProjectSettings(rootProjectPath);

    // This finds only a method declared directly on GradleProjectSettings. If it is absent,
    // NoSuchMethodException sends the caller to the global fallback.
    Method method = GradleProjectSettings.class.getDeclaredMethod("isDelegatedBuildEnabled", Module.class);
    return (Boolean) method.invoke(gradleSettings, module);
  }

  /**
   * Re-imports the Gradle project rooted at the module's external root path, using modal
   * synchronous progress.
   */
  public static void refreshGradleInfo(Module module) {
    Project project = module.getProject();
    String externalPath = ExternalSystemApiUtil.getExternalRootProjectPath(module);
    ExternalSystemUtil.refreshProject(project, GradleConstants.SYSTEM_ID, externalPath, false, ProgressExecutionMode.MODAL_SYNC);
  }

  /**
   * Only the first source set whose id equals the module's external project id is inspected, and
   * later matches are ignored. The warning is logged only when no source set matches or no project
   * data exists. A matching source set without the child returns false silently.
   */
  public static boolean isGradleOutputPathsPresent(Module module) {
    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);
    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!externalProjectId.equals(node.getData().getId())) {
        // output mapped only for right module
        continue;
      }
      DataNode<GradleOutputPaths> outputPathsDataNode = ExternalSystemApiUtil.find(node, GradleOutputPaths.KEY);
      return outputPathsDataNode != null;
    }
    log.warn("No GradleOutputPaths found for module '{}'", module);
    return false;
  }

  /**
   * Stores the gradle output directories of each source set of the module as GradleOutputPaths.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void populateModuleCompileOutputSettings(IdeaModule gradleModule, final DataNode<ModuleData> ideModule, final ProjectResolverContext resolverCtx) {

    GradleOutputPaths paths = null;
    Collection<DataNode<GradleSourceSetData>> sourceSetDataNodes = ExternalSystemApiUtil.findAll(ideModule, GradleSourceSetData.KEY);
    for (DataNode<GradleSourceSetData> sourceSetDataNode : sourceSetDataNodes) {
      // this prevents adding paths from invalid sourceSetDataNode
      paths = null;
      if (sourceSetDataNode != null) {

        GradleSourceSetData sourceSetData = sourceSetDataNode.getData();

        paths = new GradleOutputPaths(GradleConstants.SYSTEM_ID, sourceSetData.getExternalName());

        // gradle outputs are stored either in a MultiMap or in a HashMap
        Object gradleOutputs = sourceSetDataNode.getUserData(GradleProjectResolver.GRADLE_OUTPUTS);

        // In a MultiMap each source type can hold several paths, and all are added. For example,
        // SOURCE mapped to two class directories and RESOURCE mapped to one resources directory
        // yields three paths.
        if (gradleOutputs instanceof MultiMap) {
          MultiMap<ExternalSystemSourceType, String> gradleOutputsMM = (MultiMap) gradleOutputs;
          if (gradleOutputs != null) {
            for (Map.Entry<ExternalSystemSourceType, Collection<String>> entry : gradleOutputsMM.entrySet()) {
              paths.addPaths(entry.getValue());
            }
          }
        } else {
          // The HashMap form carries one path per source type. Null user data also lands in this
          // branch, where the null check skips the loop and leaves an empty GradleOutputPaths.
          HashMap<ExternalSystemSourceType, String> gradleOutputsHM = (HashMap) gradleOutputs;
          if (gradleOutputs != null) {
            for (Map.Entry<ExternalSystemSourceType, String> entry : gradleOutputsHM.entrySet()) {
              paths.addPaths(Collections.singletonList(entry.getValue()));
            }
          }
        }

      }

      // paths is null only for a null node. A source set with no outputs still gets an empty
      // child, so isGradleOutputPathsPresent reports true for it.
      if (paths != null) {
        log.trace("Adding '{}' to {}", paths, ideModule);
        sourceSetDataNode.createChild(GradleOutputPaths.KEY, paths);
      } else {
        log.trace("No output directories added to '{}' ", ideModule);
      }
    }
  }


  /**
   * Returns gradle outputs mapped as GradleOutputPaths.
   */
  public static Map<String, Module> getGradleOutputPaths(Module module) {
    Map<String, Module> result = new HashMap<String, Module>();

    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);

    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);

    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!externalProjectId.equals(node.getData().getId())) {
        // output mapped only for right module
        continue;
      }
      DataNode<GradleOutputPaths> outputPathsDataNode = ExternalSystemApiUtil.find(node, GradleOutputPaths.KEY);
      if (outputPathsDataNode != null) {
        GradleOutputPaths data = outputPathsDataNode.getData();
        for (String path : data.getPaths()) {
          log.trace("Adding dir '{}' to module '{}' outputs from '{}'", path, module, node);
          result.putIfAbsent(path, module);
        }
      }
    }

    return result;
  }

  /**
   * Returns the webapp directory of the first war artifact of the module.
   */
  public static Map<String, Module> getGradleWebappPath(Module module) {
    Map<String, Module> result = new HashMap<String, Module>();

    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);

    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);

    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!externalProjectId.equals(node.getData().getId())) {
        // output mapped only for right module
        continue;
      }
      DataNode<WebConfigurationModelData> webNode = ExternalSystemApiUtil.find(node, WebConfigurationModelData.KEY);
      if (webNode != null) {
        WebConfigurationModelData data = webNode.getData();
        if (!data.getArtifacts().isEmpty()) {
          War war = data.getArtifacts().get(0);
          // The key is the string form of the war's webapp directory.
          String path = war.getWebAppDir().toString();
          log.trace("Adding dir '{}' to module '{}' web mappings from '{}' of '{}'", path, module, war, node);
          result.put(path, module);
        }
      }
    }

    return result;
  }

  /**
   * Looks up the cached import data for the module's root path and returns an empty list if the
   * project was never imported. findAllRecursively gathers source sets from the whole project,
   * including other modules, which is why every caller filters by the module's external project
   * id.
   */
  private static Collection<DataNode<GradleSourceSetData>> getGradleSourceSet(Module module) {
    String rootProjectPath = ExternalSystemApiUtil.getExternalRootProjectPath(module);
    ProjectDataManager dataManager = ProjectDataManager.getInstance();

    ExternalProjectInfo projectData = dataManager.getExternalProjectData(module.getProject(), GradleConstants.SYSTEM_ID, rootProjectPath);

    if (projectData == null) {
      return Collections.emptyList();
    }

    DataNode<ProjectData> projectStructure = projectData.getExternalProjectStructure();

    // traverses the entire model of the project
    Collection<DataNode<GradleSourceSetData>> sourceSets = ExternalSystemApiUtil.findAllRecursively(projectStructure, GradleSourceSetData.KEY);

    if (sourceSets.isEmpty()) {
      log.trace("No GradleSourceSetData found for module '{}'", module);
    } else {
      log.trace("Module '{}' has GradleSourceSetDatas '{}'", module, sourceSets);
    }

    return sourceSets;
  }


}
