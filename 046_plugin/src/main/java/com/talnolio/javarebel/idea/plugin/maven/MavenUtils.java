/*
 * Answers Maven questions about an IDE module (whether it is a Maven module, its packaging, a
 * resource folder, rebel.xml generation) through one static facade. The facade delegates to a
 * single Integration picked once when the class is loaded. That pick depends on whether the Maven
 * plugin's classes can be loaded. Without them, every answer falls back to false, null or
 * UNSUPPORTED, so callers need no Maven classes on their own path.
 */
package com.talnolio.javarebel.idea.plugin.maven;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.AntPathMatcher;
import com.talnolio.javarebel.idea.plugin.xml.external.ExternalGenerationResult;
import com.talnolio.javarebel.idea.plugin.xml.external.MavenExternalXmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.model.MavenResource;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class MavenUtils {

    private static final Log log = Log.getInstance(MavenUtils.class);

    /**
     * This is fixed at class initialisation, so the probe runs once per class loader and the
     * result never changes afterwards.
     */
    private static final Integration INTEGRATION = createIntegration();

    public static boolean isMavenModule(@NotNull Module module) {
        return INTEGRATION.isMavenModule(module);
    }

    @Nullable
    public static File getMavenResourceFolder(@NotNull Module module) {
        return INTEGRATION.getMavenResourceFolder(module);
    }

    /** The packaging of the module's Maven project (jar, war, pom...), null for a module that is none. */
    @Nullable
    public static String getMavenPackaging(@NotNull Module module) {
        return INTEGRATION.getMavenPackaging(module);
    }

    public static ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull File targetFile) {
        return INTEGRATION.generateRebelXml(module, targetFile);
    }

    /**
     * A missing class can surface as either ClassNotFoundException or NoClassDefFoundError, so
     * both are caught. Either one selects the dummy, and IntegrationImpl is never instantiated, so
     * its Maven imports are not touched.
     */
    private static Integration createIntegration() {
        try {
            Class.forName("org.jetbrains.idea.maven.project.MavenProjectsManager");
            return new IntegrationImpl();
        } catch (ClassNotFoundException ignored) {
        } catch (NoClassDefFoundError ignored) {
        }
        return new DummyIntegration();
    }

    interface Integration {

        boolean isMavenModule(@NotNull Module module);

        File getMavenResourceFolder(@NotNull Module module);

        String getMavenPackaging(@NotNull Module module);

        ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull File targetFile);

    }

    private static class DummyIntegration implements Integration {

        @Override public boolean isMavenModule(@NotNull Module module) {
            return false;
        }

        @Override public File getMavenResourceFolder(@NotNull Module module) {
            return null;
        }

        @Override public String getMavenPackaging(@NotNull Module module) {
            return null;
        }

        @Override public ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull File targetFile) {
            return ExternalGenerationResult.UNSUPPORTED;
        }

    }

    private static class IntegrationImpl implements Integration {

        @Override public boolean isMavenModule(@NotNull Module module) {
            MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(module.getProject());
            // All three checks must pass: a manager exists, the module is mavenized, and a
            // MavenProject is found for it. A mavenized module with no loaded project therefore
            // counts as non-Maven.
            return mavenProjectsManager != null && mavenProjectsManager.isMavenizedModule(module)
                    && mavenProjectsManager.findProject(module) != null;
        }

        @Override @Nullable public String getMavenPackaging(@NotNull Module module) {
            MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(module.getProject());
            MavenProject mavenProject = mavenProjectsManager == null ? null : mavenProjectsManager.findProject(module);
            return mavenProject == null ? null : mavenProject.getPackaging();
        }

        @Override @Nullable public File getMavenResourceFolder(@NotNull Module module) {
            MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(module.getProject());
            if (mavenProjectsManager == null) {
                return null;
            }
            MavenProject mavenProject = mavenProjectsManager.findProject(module);
            if (mavenProject == null) {
                return null;
            }
            // Only directories that can hold XML files are collected, as judged by
            // isValidResourceDir. If none qualify, the method returns null rather than a folder.
            List<String> resourceDirs = new ArrayList<String>();
            for (MavenResource res : mavenProject.getResources()) {
                if (!isValidResourceDir(res)) {
                    continue;
                }
                resourceDirs.add(res.getDirectory());
            }
            if (resourceDirs.isEmpty()) {
                return null;
            }
            // sort case-insensitively and pick the first
            Collections.sort(resourceDirs, String.CASE_INSENSITIVE_ORDER);
            // Sorting makes the choice independent of the order in the POM. For example, "/p/Res2"
            // and "/p/res1" sort to "/p/res1" first, because "res1" precedes "res2" when case is
            // ignored.
            return new File(resourceDirs.get(0));
        }

        @Override public ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull File targetFile) {
            // The same isMavenModule check guards generation, so modules without a loaded Maven
            // project get UNSUPPORTED rather than a generation attempt.
            if (!isMavenModule(module)) {
                return ExternalGenerationResult.UNSUPPORTED;
            }

            return MavenExternalXmlUtils.generateRebelXml(module, targetFile);
        }

        /**
         * Rejects a resource whose directory is blank. It also rejects one whose include patterns
         * are non-empty and none of them match a sample XML file name, and one with any exclude
         * pattern that matches that name. An empty includes list counts as including everything.
         * An empty excludes list excludes nothing.
         */
        private static boolean isValidResourceDir(MavenResource res) {
            if (StringUtils.isBlank(res.getDirectory())) {
                return false;
            }
            // This is a sample bare file name with no directory part, tested against each pattern
            // to stand for any XML file in the resource root.
            String anyXmlFilepath = "filename.xml"; //NOSONAR relative path
            AntPathMatcher antPathMatcher = new AntPathMatcher();
            if (!res.getIncludes().isEmpty()) {
                boolean match = false;
                for (String pattern : res.getIncludes()) {
                    if (antPathMatcher.matches(pattern, anyXmlFilepath)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    log.info("Includes do not match xml files: {}. {}", res.getIncludes(), res);
                    return false;
                }
            }
            // A single matching exclude is enough to reject the directory, even when an include
            // also matched.
            if (!res.getExcludes().isEmpty()) {
                for (String pattern : res.getExcludes()) {
                    if (antPathMatcher.matches(pattern, anyXmlFilepath)) {
                        log.info("Excludes match xml files: {}. {}", res.getExcludes(), res);
                        return false;
                    }
                }
            }
            return true;
        }

    }

}
