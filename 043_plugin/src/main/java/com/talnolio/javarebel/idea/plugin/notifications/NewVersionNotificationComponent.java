/*
 * Registers an application-level IDE component that, on initialization, gathers the JRebel version
 * and the IDE's version details into one installation record. It then hands that record to a
 * single delayed background check for a newer plugin release. getInstance looks up the one
 * registered component through the application, and disposeComponent does nothing.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijEnvironmentOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public class NewVersionNotificationComponent implements ApplicationComponent {

    public static NewVersionNotificationComponent getInstance() {
        return ApplicationManager.getApplication().getComponent(NewVersionNotificationComponent.class);
    }

    @NotNull
    public String getComponentName() {
        return "JRebelNewVersionNotification";
    }

    public void initComponent() {
        // Everything the check needs is read here during init and kept in final locals, so the
        // timer task can use them later on its own thread.
        final Version pluginVersion = JRebelIntegration.getInstance().getJRebel().getVersion();

        ApplicationInfo info = ApplicationInfo.getInstance();
        // The IDE version string is built from the major and minor parts with a dot between them,
        // for example 2019 and 3 give 2019.3.
        final JRebelPluginUpdate.IdeInstallationDTO ideInstallationDto = new JRebelPluginUpdate.IdeInstallationDTO(JRebelPluginUpdate.Platform.IDEA,
                info.getMajorVersion() + '.' + info.getMinorVersion(),
                info.getVersionName(),
                info.getApiVersion(),
                pluginVersion);

        // The check runs once, 30 seconds after init, on the Timer's thread rather than on the
        // thread that initializes components.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                JRebelPluginUpdate.startNewVersionCheck(ideInstallationDto, IntellijEnvironmentOptions.getInstance());
            }
        }, 30 * 1000);  // 30 seconds
    }

    public void disposeComponent() {}
}
