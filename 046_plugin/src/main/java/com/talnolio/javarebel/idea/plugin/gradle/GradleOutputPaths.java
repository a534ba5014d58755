/*
 * Holds the module output path strings collected during a Gradle import, as a named node stored in
 * the external-system data graph under KEY. The constructor refuses to run on IDE builds 192 or
 * later. Paths keep first-added order and drop duplicates. addPaths appends to the set, and
 * getPaths hands out the same set.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.AbstractNamedData;
import com.intellij.openapi.util.BuildNumber;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Module output paths collected from Gradle.
 *
 * Only usable before 2019.2 (192.000.000); newer versions use ModuleData#getCompileOutputPath.
 */
@NeededUntil(version = TestedIntelliJVersions.IJ_2019_1, comment = "ModuleData#getCompileOutputPath fixed to respect external paths, 2019.2+ introduces @PropertyMapping annotation and requires it, failing to de-serialize this bean and forcing a reimport")
public class GradleOutputPaths extends AbstractNamedData {

    private static final long serialVersionUID = 1L;
    
    /**
     * Processing weight sits two above module data's, ordering these nodes after module nodes.
     */
    public static final Key<GradleOutputPaths> KEY = Key.create(GradleOutputPaths.class,
            ProjectKeys.MODULE.getProcessingWeight() + 2);
    
    private final Set<String> paths = new LinkedHashSet<>();

    public GradleOutputPaths(ProjectSystemId owner, String externalName) {
        super(owner, externalName);
        
        // Build 191.x compares below 192.000.000 and passes; any 192 or later build is rejected
        // before the object can be used.
        if (ApplicationInfo.getInstance().getBuild().compareTo(BuildNumber.fromString("192.000.000")) >= 0) {
            throw new IllegalStateException("This intellij version must use ModuleData#getCompileOutputPath instead");
        }
    }

    public void addPaths(Collection<String> paths) {
        // Already-present paths are ignored, and a null collection makes addAll throw.
        this.paths.addAll(paths);
    }

    public Set<String> getPaths() {
        // Returns the live set, so caller changes alter this object.
        return paths;
    }

    @Override
    public String toString() {
        return "GradleOutputPaths{" +
                "paths=" + paths +
                '}';
    }
}
