/*
 * Settings page that edits one value, the selected startup radio option, and provides a static
 * helper that brings the page into view. The panel is created lazily by getEditor and shared by
 * createComponent, isModified, apply and reset, which compare or copy the radio selection between
 * it and JRebelSettingsState. disposeUIResources drops the panel, so the next call builds a new
 * one. open looks for a sibling configurable with a live editor to reach an open settings dialog.
 * It tries to select this page reflectively, then through OptionsEditor, and otherwise shows a new
 * settings dialog for the page name.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.newEditor.OptionsEditor;
import com.intellij.openapi.options.newEditor.OptionsEditorDialog;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class StartupConfigurable implements JRebelSettingsComponent.JRebelSettingsConfigurable {
    /**
     * Serves as the page title and as the key used to find this page by name.
     */
    private static final String DISPLAY_NAME = "Startup";

    /**
     * Null until first use and again after disposeUIResources.
     */
    private StartupInfoPanel editor = null;

    @Nls
    public String getDisplayName() {
        return DISPLAY_NAME;
    }


    public Icon getIcon() {
        return null;
    }


    @Nullable
    public String getHelpTopic() {
        return null;
    }


    @Nullable
    public JComponent createComponent() {
        StartupInfoPanel editor = getEditor();
        return editor.getRootComponent();
    }


    /**
     * Goes through getEditor like apply and reset, so it creates a panel if none exists.
     */
    public boolean isModified() {
        if (getEditor().getSelectedRadio() != JRebelSettingsState.getSettings().getSettingsStartupRadioSelection()) {
            return true;
        }

        return false;
    }


    public void apply() throws ConfigurationException {
        JRebelSettingsState.getSettings().setSettingsStartupRadioSelection(getEditor().getSelectedRadio());
    }


    public void reset() {
        getEditor().setSelectedRadio(JRebelSettingsState.getSettings().getSettingsStartupRadioSelection());
    }


    public void disposeUIResources() {
        // The next getEditor call builds a fresh panel; isEditorInstantiated reports false until
        // then.
        editor = null;
    }


    private StartupInfoPanel getEditor() {
        if (editor == null) {
            editor = new StartupInfoPanel();
        }
        return editor;
    }


    /**
     * Checks for a panel without creating one, unlike getEditor.
     */
    public boolean isEditorInstantiated() {
        return editor != null;
    }

    /*
     * UI Helper methods.
     */

    public static void open() {
        JRebelSettingsComponent jRebelSettingsComponent = JRebelSettingsComponent.getInstance();
        Configurable anyJRebelSettingsConfigurable = jRebelSettingsComponent.findAnyAlreadyInstantiatedJRebelConfigurable();
        
        // Null leaves no existing component from which to locate an open dialog.
        if (anyJRebelSettingsConfigurable == null) {
            // fall back to showing settings dialog with default startup configurable
            ShowSettingsUtil.getInstance().showSettingsDialog(null, new String[] {DISPLAY_NAME});
            return;
        }
        
        // try selecting our configurable in the already open settings dialog, reflectively first, then via OptionsEditor
        DataContext dataContext = DataManager.getInstance().getDataContext(anyJRebelSettingsConfigurable.createComponent());
        // The OptionsEditor path runs only if the reflective one returns false, and a new dialog
        // opens only if both fail.
        if (!openStartupConfigurable(dataContext) && !openStartupConfigurableFallback(dataContext, jRebelSettingsComponent, anyJRebelSettingsConfigurable)) {
            // fall back to showing settings dialog with default startup configurable
            ShowSettingsUtil.getInstance().showSettingsDialog(null, new String[]{DISPLAY_NAME});
            return;
        }
    }

    /**
     * Loads the Settings class by name, so any missing class, method or field is caught and
     * reported as false.
     */
    private static boolean openStartupConfigurable(DataContext dataContext) {
        // exception (e.g. from the reflective lookups) just means it is not possible to open our Configurable
        try {
            Class<?> settings = Class.forName("com.intellij.openapi.options.ex.Settings");
            Method find = settings.getMethod("find", new Class[] {Class.class});
            Method select = settings.getMethod("select", new Class[] {Configurable.class});
            Field KEY = settings.getField("KEY");
            // KEY is read as a static field, and its data key gives the Settings object for the
            // dialog holding the component.
            Object settingsObject = ((DataKey<?>)KEY.get(settings)).getData(dataContext);
            if (settingsObject == null) {
                return false;
            }
            // find returns the registered instance of this page's class, and select shows it.
            select.invoke(settingsObject, find.invoke(settingsObject, StartupConfigurable.class));
        } catch (Throwable ignoreClassDef) {
            return false;
        }
        return true;
    }

    /**
     * Takes the OptionsEditor from the data context, else from the dialog holding the known
     * configurable's component, else from the dialog of any configurable in the group.
     */
    private static boolean openStartupConfigurableFallback(DataContext dataContext, JRebelSettingsComponent jRebelSettingsComponent, Configurable anyJRebelSettingsConfigurable) {
        OptionsEditor optionsEditor = (OptionsEditor)OptionsEditor.KEY.getData(dataContext);
        if (optionsEditor == null) {
            DialogWrapper dialogWrapper = OptionsEditorDialog.findInstance(anyJRebelSettingsConfigurable.createComponent());
            if (dialogWrapper == null) {
                for (Configurable c : jRebelSettingsComponent.getConfigurables()) {
                    // createComponent may build each page's panel; the first page found inside a
                    // dialog ends the search.
                    if ((dialogWrapper = OptionsEditorDialog.findInstance(c.createComponent())) != null) {
                        break;
                    }
                }
            }
            // Only an OptionsEditorDialog can supply the editor by its key name.
            if (dialogWrapper != null && dialogWrapper instanceof OptionsEditorDialog) {
                optionsEditor = (OptionsEditor) ((OptionsEditorDialog)dialogWrapper).getData(OptionsEditor.KEY.getName());
            }
        }
        
        if (optionsEditor != null) {
            Configurable startupConfigurable = null;
            for (Configurable configurable : jRebelSettingsComponent.getConfigurables()) {
                // Matches by display name rather than by class; if no page matches, select
                // receives null.
                if (DISPLAY_NAME.equals(configurable.getDisplayName())) {
                    startupConfigurable = configurable;
                    break;
                }
            }
            optionsEditor.select(startupConfigurable);
        } else {
            // No editor was found, so open falls back to a new dialog.
            return false;
        }
        return true;
    }
}
