/*
 * Registers GradleOutputPaths with the external-system data import by returning its KEY, and the
 * base class does all other handling. The order value is Integer.MIN_VALUE + 2.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.externalSystem.util.Order;
import com.intellij.openapi.module.Module;

/**
 * Custom data service for saving the output directories to the GradleSourceSetData.
 */
@Order(-2147483646)
public class GradleOutputPathsDataService extends AbstractProjectDataService<GradleOutputPaths, Module> {

  @Override
  public Key<GradleOutputPaths> getTargetDataKey() {
    return GradleOutputPaths.KEY;
  }
}
