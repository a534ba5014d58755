/*
 * Mutable holder for the plugin settings: the JRebel jar path, which is null until set, and flags
 * for notifications (on by default), embedded mode (on) and griffin (off).
 */
package com.talnolio.javarebel.idea.plugin.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings holder class.
 */
public class JRebelSettings {

    private String javaRebelPath;
    private boolean notifications = true;
    /**
     * ConfigurationAdapter sets this flag back to true when the configured jar file does not
     * exist.
     */
    private boolean embedded = true;
    private boolean griffin = false;

    @Nullable
    public String getJavaRebelPath() {
        return javaRebelPath;
    }

    /**
     * The setter requires a non-null path. The getter can still return null because the field
     * starts unset.
     */
    public void setJavaRebelPath(@NotNull String javaRebelPath) {
        this.javaRebelPath = javaRebelPath;
    }

    public boolean getNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean getEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean getGriffin() {
        return griffin;
    }

    public void setGriffin(boolean griffin) {
        this.griffin = griffin;
    }

}
