/*
 * Binds GradleOutputPaths nodes to a project data service through KEY; import handling comes from
 * the AbstractProjectDataService defaults.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.externalSystem.util.Order;
import com.intellij.openapi.module.Module;

/**
 * A low order value, eleven above the minimum, places this service early.
 */
@Order(Integer.MIN_VALUE + 11)
public class GradleOutputPathsDataService extends AbstractProjectDataService<GradleOutputPaths, Module> {

    @Override
    public Key<GradleOutputPaths> getTargetDataKey() {
        return GradleOutputPaths.KEY;
    }
}
