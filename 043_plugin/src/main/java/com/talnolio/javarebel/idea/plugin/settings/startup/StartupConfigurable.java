/*
 * Puts the Startup page into the JRebel settings by creating one StartupInfoPanel lazily on first
 * use; createComponent, isModified, apply and reset all delegate to it. disposeUIResources drops
 * the panel, so the next call to getEditor builds a new one. The static open() jumps to this page.
 * If no JRebel configurable has been instantiated yet, it opens the settings dialog by display
 * name. Otherwise it takes a DataContext from an existing configurable's component and tries two
 * reflective routes into the open settings editor, falling back to the plain dialog when both
 * fail.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Startup
 * ---
 * Ability to select a startup method and save the selection.
 */
public class StartupConfigurable implements JRebelSettingsComponent.JRebelSettingsConfigurable {
    private static final Log log = Log.getInstance(StartupConfigurable.class);
    private static final String DISPLAY_NAME = "Startup";

    /**
     * Null until getEditor first runs and again after disposeUIResources; isEditorInstantiated
     * reports exactly this.
     */
    private StartupInfoPanel editor = null;

    public StartupConfigurable() {
    }

    @Override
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

    @Override
    @Nullable
    public JComponent createComponent() {
        StartupInfoPanel editor = getEditor();
        return editor.getRootComponent();
    }

    /**
     * Each call also stores the active list panel's current path into the preferences model, but
     * only the radio index is compared, so a changed path alone never counts as modified.
     */
    public boolean isModified() {
        StartupInfoPanel editorPanel = getEditor();

        // update the current prefs model with the user's directories selected
        editorPanel.saveCurrentPathForActivePanel();

        // modified when the selected radio differs from the saved one
        return editorPanel.getSelectedRadio() != JRebelSettingsState.getSettings().getSettingsStartupRadioSelection();
    }

    public void apply() throws ConfigurationException {
        // Stores the active path, the selected scenario in the preferences and the radio index in
        // JRebelSettingsState.
        getEditor().saveRadioButtonPosition();
    }

    public void reset() {
        // The saved index is applied through doClick, which fires the panel's listener; that
        // listener saves the selection again and rebuilds the content area.
        getEditor().restoreRadioButtonPosition();
    }

    public void disposeUIResources() {
        editor = null;
    }

    private StartupInfoPanel getEditor() {
        if (editor == null) {
            editor = new StartupInfoPanel();
        }
        return editor;
    }

    @Override
    public boolean isEditorInstantiated() {
        return editor != null;
    }

    /**
     * Open the Startup page of the JRebel settings
     */
    public static void open() {
        JRebelSettingsComponent jRebelSettingsComponent = JRebelSettingsComponent.getInstance();
        // A configurable whose editor already exists can supply a component that sits inside the
        // open settings window.
        Configurable anyJRebelSettingsConfigurable = jRebelSettingsComponent.findAnyAlreadyInstantiatedJRebelConfigurable();
        if (anyJRebelSettingsConfigurable == null) {
            ShowSettingsUtil.getInstance().showSettingsDialog(null, DISPLAY_NAME);
            return;
        }
        // The DataContext of that component is what both reflective routes read the open settings
        // editor from.
        DataContext dataContext = DataManager.getInstance().getDataContext(anyJRebelSettingsConfigurable.createComponent());

        // Tried in order: Settings.KEY first, then the OptionsEditor route, and only if both
        // return false a new settings dialog.
        if (!openStartupConfigurable(dataContext)) {
            if (!openStartupConfigurableFallback(dataContext, jRebelSettingsComponent, anyJRebelSettingsConfigurable)) {
                ShowSettingsUtil.getInstance().showSettingsDialog(null, DISPLAY_NAME);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean openStartupConfigurable(DataContext dataContext) {
        try {
            // Every lookup goes through reflection, so an absent class or member throws inside the
            // try, is caught, and turns into false without logging.
            Class<?> settingsClass = Class.forName("com.intellij.openapi.options.ex.Settings");
            Method findMethod = settingsClass.getMethod("find", Class.class);
            Method selectMethod = settingsClass.getMethod("select", Configurable.class);
            Field keyField = settingsClass.getField("KEY");
            DataKey dataKey = (DataKey) keyField.get(settingsClass);
            Object settingsObject = dataKey.getData(dataContext);
            if (settingsObject == null) {
                return false;
            }
            // find returns the registered instance of this configurable class, and select switches
            // the visible page to it.
            selectMethod.invoke(settingsObject, findMethod.invoke(settingsObject, StartupConfigurable.class));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean openStartupConfigurableFallback(DataContext dataContext, JRebelSettingsComponent jRebelSettingsComponent, Configurable anyJRebelSettingsConfigurable) {
        try {
            Class<?> optionsEditorClass = Class.forName("com.intellij.openapi.options.newEditor.OptionsEditor");
            // A second path into the same settings window, reading the editor from
            // OptionsEditor.KEY instead.
            Field keyField = optionsEditorClass.getDeclaredField("KEY");

            // The receiver is null because KEY is read as a static field.
            Object key = keyField.get(null);

            Class<?> keyClass = key.getClass();
            Method getDataMethodDataContext = keyClass.getDeclaredMethod("getData", DataContext.class);

            Object optionsEditor = getDataMethodDataContext.invoke(key, dataContext);

            Class<?> optionsEditorDialogClass = Class.forName("com.intellij.openapi.options.newEditor.OptionsEditorDialog");

            // When the context carries no editor, the enclosing dialog is looked up from the first
            // component's ancestry, then from each JRebel configurable's component until one is
            // found.
            if (optionsEditor == null) {
                Method findInstanceMethod = optionsEditorDialogClass.getMethod("findInstance", Component.class);
                DialogWrapper dialogWrapper = (DialogWrapper) findInstanceMethod.invoke(null, anyJRebelSettingsConfigurable.createComponent());
                if (dialogWrapper == null) {
                    for (Configurable c : jRebelSettingsComponent.getConfigurables()) {
                        dialogWrapper = (DialogWrapper) findInstanceMethod.invoke(null, c.createComponent());
                        if (dialogWrapper != null) {
                            break;
                        }
                    }
                }
                // Only an OptionsEditorDialog is asked for the editor, through getData(String)
                // with the key's name.
                if (dialogWrapper != null && optionsEditorDialogClass.isAssignableFrom(dialogWrapper.getClass())) {
                    Method keyGetNameMethod = keyClass.getDeclaredMethod("getName");
                    Object keyName = keyGetNameMethod.invoke(key);
                    Method getDataMethodString = keyClass.getDeclaredMethod("getData", String.class);
                    optionsEditor = getDataMethodString.invoke(dialogWrapper, keyName);
                }
            }

            if (optionsEditor != null) {
                // The target page is matched by its display name, "Startup", among the JRebel
                // configurables.
                Configurable startupConfigurable = null;
                for (Configurable configurable : jRebelSettingsComponent.getConfigurables()) {
                    if (DISPLAY_NAME.equals(configurable.getDisplayName())) {
                        startupConfigurable = configurable;
                        break;
                    }
                }
                Method selectMethod = optionsEditorClass.getDeclaredMethod("select", Configurable.class);
                selectMethod.invoke(optionsEditor, startupConfigurable);
                return true;
            }

            return false;
        } catch (Throwable throwable) {
            // Unlike openStartupConfigurable, this route logs the failure before open() falls back
            // to the settings dialog.
            log.warn(throwable);
            return false;
        }
    }
}
