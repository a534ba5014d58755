// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
// (newer than openapi 7.0.3); the IDE provides the real one. Here only the lookup of a run's execution settings,
// which the external system's manager registers as a project component, and the external project id and module type
// that the external system keeps among a module's options.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalSystemApiUtil {

  private ExternalSystemApiUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <S extends ExternalSystemExecutionSettings> S getExecutionSettings(Project project, String linkedProjectPath,
                                                                                  ProjectSystemId externalSystemId) {
    return (S) project.getComponent(ExternalSystemExecutionSettings.class);
  }

  /** The module's id in its external (Gradle, Maven) project; null for a module that no external system manages. */
  public static String getExternalProjectId(Module module) {
    return module.getOptionValue("external.linked.project.id");
  }

  /** The directory of the external project that the module belongs to; null when no external system manages it. */
  public static String getExternalRootProjectPath(Module module) {
    return module.getOptionValue("external.root.project.path");
  }

  /** The first child of the node under the key, or null. */
  @SuppressWarnings("unchecked")
  public static <T> DataNode<T> find(DataNode<?> node, Key<T> key) {
    for (DataNode<?> child : node.getChildren()) {
      if (key.equals(child.getKey())) {
        return (DataNode<T>) child;
      }
    }
    return null;
  }

  /** The children of the node under the key. */
  @SuppressWarnings("unchecked")
  public static <T> Collection<DataNode<T>> findAll(DataNode<?> node, Key<T> key) {
    List<DataNode<T>> result = new ArrayList<>();
    for (DataNode<?> child : node.getChildren()) {
      if (key.equals(child.getKey())) {
        result.add((DataNode<T>) child);
      }
    }
    return result;
  }

  /** The nodes under the key anywhere below the node. */
  public static <T> Collection<DataNode<T>> findAllRecursively(DataNode<?> node, Key<T> key) {
    List<DataNode<T>> result = new ArrayList<>(findAll(node, key));
    for (DataNode<?> child : node.getChildren()) {
      result.addAll(findAllRecursively(child, key));
    }
    return result;
  }

  /** The kind of module the external system made, e.g. "sourceSet"; null when it has none. */
  public static String getExternalModuleType(Module module) {
    return module.getOptionValue("external.system.module.type");
  }
}
