/*
 * An application-level component that, on init, gathers the plugin's version and the IDE's version
 * details into an installation record. It then schedules a single update check for that record on
 * a java.util.Timer thread. disposeComponent does nothing.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public class NewVersionNotificationComponent implements ApplicationComponent {

    public static NewVersionNotificationComponent getInstance() {
        // Returns the instance the platform registered for this class, not a new object.
        return ApplicationManager.getApplication().getComponent(NewVersionNotificationComponent.class);
    }

    @Override
    @NotNull
    public String getComponentName() {
        return "JRebelNewVersionNotification";
    }

    @Override
    public void initComponent() {
        Version pluginVersion = new Version(JRebelIntegration.getInstance().getJRebel().getVersion().toString());
        ApplicationInfo info = ApplicationInfo.getInstance();
        // The minor version string is built from String plus char plus String concatenation, so
        // major "14" and minor "1" give "14.1".
        final JRebelPluginUpdate.IdeInstallationDTO ideInstallationDto = new JRebelPluginUpdate.IdeInstallationDTO(
                JRebelPluginUpdate.Platform.IDEA,
                info.getMajorVersion() + '.' + info.getMinorVersion(),
                info.getVersionName(),
                info.getApiVersion(),
                pluginVersion);

        // The record is final so the anonymous task can capture it. The check runs once on the
        // timer's own thread, off the initializing thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // start the version check 30 seconds after initialization
                JRebelPluginUpdate.startNewVersionCheck(ideInstallationDto);
            }
        }, 30000);
    }

    @Override
    public void disposeComponent() {
    }
}
