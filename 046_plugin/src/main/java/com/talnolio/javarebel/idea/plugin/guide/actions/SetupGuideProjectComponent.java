package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.ide.startup.StartupManagerEx;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.util.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger.OverallState;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuidePilot;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Component responsible for showing setup guide at the start of every project. The logic is following:
 * <ol>
 *     <li>If guide was completed, not to show it</li>
 *     <li>If guide got disabled in configuration, not to show (and notify the messenger)</li>
 *     <li>If user already disabled guide in UI, not to show</li>
 *     <li>If no java projects found, not to show</li>
 *     <li>Wait for {@link #DELAY_IN_SECONDS} and then show</li>
 * </ol>
 */
public class SetupGuideProjectComponent implements ProjectComponent, DumbAware {

    private static final Log log = Log.getInstance(SetupGuideProjectComponent.class);

    /* ===================================================================== *
     * Constants
     * ===================================================================== */

    /** How long to wait before showing the guide, in seconds. */
    private static final int DELAY_IN_SECONDS = 10;

    /* ===================================================================== *
     * Parameters
     * ===================================================================== */

    private final Project project;

    /* ===================================================================== *
     * Constructor
     * ===================================================================== */

    public SetupGuideProjectComponent(final Project project) {
        this.project = project;
    }

    /* ===================================================================== *
     * ProjectComponent overrides
     * ===================================================================== */

    /**
     * Registers a post-startup activity that schedules showing the guide.
     */
    @Override
    public void projectOpened() {
        // Outside the pilot nothing is registered, so this project reports no guide state at all.
        if (SetupGuidePilot.isInPilot()) {
            final StartupManagerEx startupManager = StartupManagerEx.getInstanceEx(project);
            startupManager.registerPostStartupActivity(this::scheduleShowingIfNecessary);
        }
    }

    /* ===================================================================== *
     * Implementation
     * ===================================================================== */

    final void scheduleShowingIfNecessary() {
        // The checks run in a fixed order and only the first match applies. A completed guide is
        // reported as NOT_APPLICABLE even if it is also disabled in configuration. The UI-disabled
        // case logs only and sets no state.
        final SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();

        // --- Skip if completed
        if (GuideModel.getInstance().isGuideCompleted()) {
            log.info("Skipping setup guide as it was already completed");
            messenger.setGuideState(OverallState.NOT_APPLICABLE);
        }

        // --- Skip if disabled in config
        else if (messenger.isDisabledInConfiguration()) {
            // guideDisabled is reported first, then the state is set. Both happen again on every
            // project open while the flag stays on.
            log.info("Skipping setup guide as it was disabled from configuration");
            messenger.guideDisabled();
            messenger.setGuideState(OverallState.DISABLED_BY_FLAG);
        }

        // --- Skip if disabled by user
        else if (messenger.isDisabledFromUi()) {
            // Do nothing else
            log.info("Skipping setup guide as it was disabled from ui");
        }

        // --- Skip if no java projects
        else if (ModuleUtil.containOnlyKnownNonJvmModules(project)) {
            log.info("Skipping setup guide as no JVM modules were found");
            messenger.setGuideState(OverallState.NO_JAVA_PROJECTS);
        }

        // --- Otherwise schedule showing after delay
        else {
            log.info("Schedule showing setup guide in {} seconds", DELAY_IN_SECONDS);
            // This is reported as soon as the open is scheduled, not when the window appears
            // DELAY_IN_SECONDS later.
            messenger.guideScheduledToOpen();
            // The delay elapses on the shared scheduler. The tool window is then opened through
            // SwingUtils.safeSwingOperation rather than directly from that scheduler thread.
            SharedScheduler.getExecutor().schedule(
                () -> SwingUtils.safeSwingOperation(
                    () -> OpenInstallGuideToolWindowAction.showToolWindow(project)
                ),
            DELAY_IN_SECONDS, TimeUnit.SECONDS);
        }
    }

    @Override
    public void projectClosed() { }

    @Override
    public void initComponent() { }

    @Override
    public void disposeComponent() { }

    @NotNull
    @Override
    public String getComponentName() {
        return "SetupGuideProjectComponent";
    }

}
