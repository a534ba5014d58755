/*
 * Generates rebel.xml for an IDE module by running the jrebel-maven-plugin generate goal in a
 * separate Maven process. generateRebelXml resolves the module's Maven project and returns
 * UNSUPPORTED when there is none or MISSING_PLUGIN when the plugin is not declared. Otherwise it
 * builds the goal from the plugin's first execution id. executeMavenGoal runs that goal in the
 * project directory with the manager's explicit profiles, passing the target directory as the
 * rebel.xml.dir property. Maven output goes to a hidden console, which is logged and finished
 * after the run whatever its outcome.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.talnolio.javarebel.idea.plugin.maven.HiddenMavenConsole;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.execution.MavenExecutor;
import org.jetbrains.idea.maven.execution.MavenExternalExecutor;
import org.jetbrains.idea.maven.execution.MavenRunnerParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerSettings;
import org.jetbrains.idea.maven.model.MavenExplicitProfiles;
import org.jetbrains.idea.maven.model.MavenPlugin;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MavenExternalXmlUtils {
    private static final Log log = Log.getInstance(MavenExternalXmlUtils.class);

    /**
     * Only a Maven-backed module with the plugin declared reaches the external run; its success
     * flag then decides OK or FAILED.
     */
    public static ExternalGenerationResult generateRebelXml(@NotNull Module module, @NotNull File targetDir) {
        log.info("generate rebel.xml for module {} in {}", module, targetDir);

        Project project = module.getProject();
        final MavenProjectsManager manager = MavenProjectsManager.getInstance(project);
        log.debug("Project is mavenized {}", manager);

        MavenProject mavenProject = manager.findProject(module);
        log.debug("Maven project - {}", mavenProject);
        if (mavenProject == null) {
            log.debug("Maven project is null");
            return ExternalGenerationResult.UNSUPPORTED;
        }

        // The plugin is matched on group and artifact id alone, so any declared version counts.
        MavenPlugin plugin = mavenProject.findPlugin("org.zeroturnaround", "jrebel-maven-plugin");
        if (plugin == null) {
            log.debug("Maven project does not contain jrebel-maven-plugin");
            return ExternalGenerationResult.MISSING_PLUGIN;
        }
        log.debug("Maven project has jrebel-maven-plugin plugin - {}", plugin);

        @NotNull String goal = getGoal(plugin);
        return executeMavenGoal(project, mavenProject, manager, goal, targetDir);
    }

    @NotNull
    private static String getGoal(MavenPlugin plugin) {
        List<MavenPlugin.Execution> executions = plugin.getExecutions();
        // use the id of the first configured execution, otherwise the command-line default
        String executionId = executions.size() >= 1 ? executions.get(0).getExecutionId() : "default-cli";
        // For example, a first execution with id gen-rebel gives jrebel:generate@gen-rebel, and no
        // executions give jrebel:generate@default-cli.
        return "jrebel:generate@" + executionId;
    }

    private static ExternalGenerationResult executeMavenGoal(final Project project, MavenProject mavenProject, final MavenProjectsManager manager, String goal, File targetDir) {
        final MavenRunnerParameters rp = new MavenRunnerParameters();
        // Running from the module's own directory with --non-recursive limits generation to this
        // module and keeps child modules out of the run.
        rp.setWorkingDirPath(mavenProject.getDirectory());
        rp.setGoals(Arrays.asList(
                "--batch-mode", // disable user interactive input
                "--non-recursive",
                "--no-snapshot-updates",
                "--quiet",
                goal));
        // Profiles chosen in the IDE are forwarded so the external build resolves the same
        // configuration.
        rp.setProfilesMap(getProfiles(manager.getExplicitProfiles()));
        log.debug("run maven goal {} with parameters {} and destination {}", goal, rp, targetDir);

        final MavenRunnerSettings runnerSettings = new MavenRunnerSettings();
        runnerSettings.setMavenProperties(Collections.singletonMap("rebel.xml.dir", targetDir.getAbsolutePath()));// pass where to generate file
        final HiddenMavenConsole console = new HiddenMavenConsole();
        try {
            // Only the executor's construction, which reads project settings, is wrapped in a read
            // action, so the read lock is not held while Maven runs.
            final MavenExecutor e = ApplicationManager.getApplication().runReadAction(new Computable<MavenExecutor>() {
                @Override
                public MavenExecutor compute() {
                    return new MavenExternalExecutor(project, rp, manager.getGeneralSettings(), runnerSettings, console);
                }
            });
            // An EmptyProgressIndicator shows no progress and supplies no user cancellation.
            boolean success = e.execute(new EmptyProgressIndicator());
            if (success) {
                return ExternalGenerationResult.OK;
            } else {
                return ExternalGenerationResult.FAILED;
            }
        } finally {
            // This runs on success, failure or an exception: the console is finished later on the
            // UI thread, while its captured output is logged at once.
            ApplicationManager.getApplication().invokeLater(console::finish);
            log.info("external mvn output: " + console.getOutput());
        }
    }

    private static Map<String, Boolean> getProfiles(MavenExplicitProfiles profiles) {
        Map<String, Boolean> map = new HashMap<>();
        for (String profile : profiles.getEnabledProfiles()) {
            map.put(profile, Boolean.TRUE);
        }
        // Disabled profiles are written after enabled ones, so a profile listed in both ends up
        // FALSE.
        for (String profile : profiles.getDisabledProfiles()) {
            map.put(profile, Boolean.FALSE);
        }
        return map;
    }
}
