/*
 * Reports which Gradle plugin version is active and defines how a Gradle task is run, leaving
 * runTask to subclasses. The nested listener gathers the text the external system emits while a
 * task runs, so it can be read back as one string afterwards.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class GradleUtils {

    public String getPluginVersion() {
        // A null descriptor or a disabled plugin both fall through to the "none" result below.
        IdeaPluginDescriptor gradlePlugin = PluginManagerCore.getPlugin(PluginId.findId("org.jetbrains.plugins.gradle"));
        if (gradlePlugin != null && gradlePlugin.isEnabled()) {
            String versionString = gradlePlugin.getVersion();
            // If the descriptor has no version, the IDE build string is returned in its place.
            if (versionString == null) {
                versionString = ApplicationInfo.getInstance().getBuild().toString();
            }
            return versionString;
        }
        return "none";
    }

    public abstract String runTask(Project project, File projectLocation, File initScript, String task) throws IOException;

    static class GradleBuildListener extends ExternalSystemTaskNotificationListenerAdapter {
        /**
         * StringBuffer's methods are synchronized, so each append finishes whole even if callbacks
         * come from several threads.
         */
        private final StringBuffer outputBuffer;

        GradleBuildListener() {
            outputBuffer = new StringBuffer();
        }

        @Override
        public void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
            // Standard output and error are appended to the same buffer in arrival order, because
            // the stdOut flag is ignored.
            outputBuffer.append(text);
        }

        String getOutput() {
            return outputBuffer.toString();
        }
    }
}
