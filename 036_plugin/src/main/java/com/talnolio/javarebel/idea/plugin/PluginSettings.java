/*
 * Persisted plugin settings: a manually entered jar path, a notifications flag and an embedded
 * flag, read and written through getters and setters.
 */
package com.talnolio.javarebel.idea.plugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginSettings {

    @NotNull private String javaRebelPath = "";

    /**
     * Null means the flag was never set.
     */
    @Nullable private Boolean notifications;

    @NotNull private Boolean embedded = Boolean.TRUE;

    @NotNull
    public String getJavaRebelPath() {
        return javaRebelPath;
    }

    public void setJavaRebelPath(@NotNull String javaRebelPath) {
        this.javaRebelPath = javaRebelPath;
    }

    public boolean isNotifications() {
        // Null counts as true, so notifications default to on. For example, null gives true and
        // FALSE gives false.
        return notifications == null || notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
}
