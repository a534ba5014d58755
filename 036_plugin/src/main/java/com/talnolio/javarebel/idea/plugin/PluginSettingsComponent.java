/*
 * Application-level component that owns the PluginSettings, persists them through the platform
 * state mechanism to javarebel.xml in the application config directory, and provides the settings
 * page. The Configurable methods create a PluginSettingsEditor lazily. reset copies the settings
 * into the form, isModified compares the two, and apply validates, copies the form back and
 * updates both notification components. disposeUIResources drops the editor, so the next opening
 * builds a fresh form.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseNotificationComponent;
import com.talnolio.javarebel.idea.plugin.notifications.StatsNotificationComponent;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
    name = "JavaRebelPlugin",
    storages = {@Storage(
        id ="javarebel",
        file = "$APP_CONFIG$/javarebel.xml")}
)
public class PluginSettingsComponent implements ApplicationComponent, Configurable, PersistentStateComponent<PluginSettings> {

    private PluginSettings settings = new PluginSettings();

    private PluginSettingsEditor editor;

    public static PluginSettingsComponent getInstance() {
        // Looked up in the application's component registry, not created here.
        return ApplicationManager.getApplication().getComponent(PluginSettingsComponent.class);
    }

    public String getRebelPath() {
        // When the embedded flag is set, the stored manual path is ignored.
        if (settings.isEmbedded()) {
            return EmbeddedJRebelPath.getRebelPath();
        }
        return settings.getJavaRebelPath();
    }

    @NotNull
    public String getComponentName() {
        return "PluginSettingsComponent";
    }

    public void initComponent() {}
    public void disposeComponent() {}
    
    /// Configurable stuff

    @Nls
    public String getDisplayName() {
        return "JRebel";
    }

    @Nullable
    public Icon getIcon() {
        return JRebelIcons.JREBEL_ICON_16x16;
    }

    @Nullable
    @NonNls
    public String getHelpTopic() {
        return null;
    }

    public JComponent createComponent() {
        return getEditor().getRootComponent();
    }

    public boolean isModified() {
        return getEditor().isModified(settings);
    }

    public void apply() throws ConfigurationException {
        // checkConfig throws before exportTo, so invalid input leaves the settings unchanged and
        // the platform shows the message.
        getEditor().checkConfig();
        getEditor().exportTo(settings);
        // The notification components get the updated settings after export, so they follow the
        // new notifications flag.
        StatsNotificationComponent.getInstance().startOrStopNotifications(settings);
        LicenseNotificationComponent.getInstance().startOrStopNotifications(settings);
    }

    public void reset() {
        getEditor().importFrom(settings);
    }

    private PluginSettingsEditor getEditor() {
        if (editor == null) {
            editor = new PluginSettingsEditor();
        }
        return editor;
    }

    public void disposeUIResources() {
        editor = null;
    }

    public PluginSettings getState() {
        // The platform serializes this same instance, which exportTo updates in place.
        return settings;
    }

    public void loadState(PluginSettings state) {
        // Replaces the instance wholesale and uses the loaded object directly.
        this.settings = state;
    }
}
