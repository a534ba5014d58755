/*
 * Adds a ServicesViewRunnerActionGroup to the RunDashboardContentToolbar action group when the
 * application starts. initComponent subscribes this object to application lifecycle events.
 * appStarting performs the addition only if that id resolves to an action group, and
 * disposeComponent drops the subscription.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.actions.ServicesViewRunnerActionGroup;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

@NeededUntil(version = TestedIntelliJVersions.IJ_2017_2, comment = "Run dashboard/Services view added in 2017.3, register group directly in xml and delete this class")
public class DashboardComponent extends AppLifecycleListener.Adapter implements ApplicationComponent {
    private static final Log log = Log.getInstance(DashboardComponent.class);

    private static final String DASHBOARD_GROUP = "RunDashboardContentToolbar";

    /**
     * Set in initComponent and disconnected in disposeComponent, so initComponent has to run
     * first.
     */
    private MessageBusConnection connection;

    @Override
    public void appStarting(Project projectFromCommandLine) {
        runIfGroupPresent(() -> {
            // The cast assumes the group is a DefaultActionGroup; any other group type throws
            // here, and runIfGroupPresent logs the error.
            DefaultActionGroup group = (DefaultActionGroup) ActionManager.getInstance().getAction(DASHBOARD_GROUP);
            group.add(new ServicesViewRunnerActionGroup());
        }, "RunDashboard", DASHBOARD_GROUP);
    }

    /**
     * Runs the step only when groupName is registered as an action group, logging at debug either
     * way; component only labels the log messages.
     */
    private void runIfGroupPresent(Runnable runnable, String component, String groupName) {
        try {
            if (ActionManager.getInstance().isGroup(groupName)) {
                runnable.run();
                log.debug("Successfully initialized {}", component);
            } else {
                log.debug("Could not init {} - {} is not a group", component, groupName);
            }
        } catch (Exception e) {
            // Any exception is logged rather than thrown, so a failed toolbar addition is not
            // propagated out of appStarting.
            log.error("Failed to init {}", component, e);
        }
    }

    @Override
    public void initComponent() {
        connection = ApplicationManager.getApplication().getMessageBus().connect();
        connection.subscribe(AppLifecycleListener.TOPIC, this);
    }

    @Override
    public void disposeComponent() {
        connection.disconnect();
    }

    @NotNull
    @Override
    public String getComponentName() {
        String simpleName = getClass().getSimpleName();

        return simpleName;
    }
}
